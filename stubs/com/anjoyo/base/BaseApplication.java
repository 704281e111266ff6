/*
 * Stand-in for the anjoyo base library's BaseApplication (outside library, served by no registry):
 * an Application that keeps the app's label in mAppName before any activity runs.
 */
package com.anjoyo.base;

import android.app.Application;

public class BaseApplication extends Application {
	public static String mAppName;

	@Override
	public void onCreate() {
		super.onCreate();
		mAppName = getApplicationInfo().loadLabel(getPackageManager()).toString();
	}
}
