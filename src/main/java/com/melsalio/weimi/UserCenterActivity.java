/*
 * Personal center menu with four rows, each bound in findViewById to this activity's click
 * handler. The handler opens the matching screen: user info, skin, the mask reminder
 * (MianMoActivity) or about.
 */
package com.melsalio.weimi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.melsalio.weimi.base.WeiMiBaseActivity;

/**
 * 
 * @function:个人中心
 */
public class UserCenterActivity extends WeiMiBaseActivity implements
		View.OnClickListener {
	private RelativeLayout linUserInfo;
	private RelativeLayout linPiFu;
	private RelativeLayout linMianMo;
	private RelativeLayout linAbout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_user_center);
	}

	@Override
	public void findViewById() {
		linUserInfo = (RelativeLayout) findViewById(R.id.linUserInfo);
		linPiFu = (RelativeLayout) findViewById(R.id.linPiFu);
		linMianMo = (RelativeLayout) findViewById(R.id.linMianMo);
		linAbout = (RelativeLayout) findViewById(R.id.linAbout);
		linUserInfo.setOnClickListener(this);
		linPiFu.setOnClickListener(this);
		linMianMo.setOnClickListener(this);
		linAbout.setOnClickListener(this);
	}

	@Override
	public void getDataFromServer() {

	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// One Intent is created per click and given a target only by the matching case; a view
		// with any other id leaves it unused and starts nothing.
		Intent mIntent = new Intent();
		switch (viewId) {
		case R.id.linUserInfo:
			mIntent.setClass(this, UserInfoActivity.class);
			startActivity(mIntent);
			break;
		case R.id.linPiFu:
			mIntent.setClass(this, UserPiFuActivity.class);
			startActivity(mIntent);
			break;
		case R.id.linMianMo:
			mIntent.setClass(this, MianMoActivity.class);
			startActivity(mIntent);
			break;
		case R.id.linAbout:
			mIntent.setClass(this, AboutActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}
}
