/*
 * Screen that shows only its layout and closes when its back text is tapped.
 */
package com.melsalio.weimi;

import android.view.View;
import android.widget.TextView;

import com.melsalio.weimi.base.WeiMiBaseActivity;

/**
 * 
 * @function:皮肤
 */
public class UserPiFuActivity extends WeiMiBaseActivity implements
		View.OnClickListener {
	private TextView textBack;

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_user_pi_fu);
	}

	@Override
	public void findViewById() {
		textBack = (TextView) findViewById(R.id.textBack);
		textBack.setOnClickListener(this);
	}

	/**
	 * Left empty: the screen shows only what its layout holds.
	 */
	@Override
	public void getDataFromServer() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.textBack) {
			finish();
		}
	}
}
