/*
 * Shows the app name and the installed version name, with a back text that closes the screen; the
 * base class calls setContentLayout, findViewById and getDataFromServer in that order, so the
 * views are bound before their texts are set.
 */
package com.melsalio.weimi;

import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melsalio.weimi.base.WeiMiBaseActivity;

/**
 * 
 * @function:关于 应用名称与版本
 */
public class AboutActivity extends WeiMiBaseActivity implements
		View.OnClickListener {
	private TextView textBack;
	private TextView textViewAppName;
	private TextView textViewClientVersion;

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_about);
	}

	@Override
	public void findViewById() {
		textBack = (TextView) findViewById(R.id.textBack);
		textViewAppName = (TextView) findViewById(R.id.textViewAppName);
		textViewClientVersion = (TextView) findViewById(R.id.textViewClientVersion);
		textBack.setOnClickListener(this);
	}

	@Override
	public void getDataFromServer() {
		textViewAppName.setText(R.string.app_name);
		// If the package lookup fails, the version text keeps whatever the layout gives it and
		// only a warning is logged.
		try {
			textViewClientVersion.setText(getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("AboutActivity", e);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.textBack) {
			finish();
		}
	}
}
