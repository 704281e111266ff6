/*
 * Template base that fixes the order in which every screen sets up layout, views and data.
 */
package com.melsalio.weimi.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Base of every screen: onCreate sets mSharedPreferences, the one preferences file the whole app
 * shares, then calls setContentLayout(), findViewById() and getDataFromServer() in that order, so
 * subclasses can use their views right after super.onCreate.
 */
public abstract class WeiMiBaseActivity extends Activity {
	protected SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the three hooks run, so any of them may already read or write preferences.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentLayout();
		// This is the class's abstract no-argument hook, an overload of Activity's
		// findViewById(int), not a view lookup.
		findViewById();
		getDataFromServer();
	}

	public abstract void setContentLayout();

	public abstract void findViewById();

	public abstract void getDataFromServer();
}
