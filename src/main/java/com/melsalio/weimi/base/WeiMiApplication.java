/*
 * At process start it restores the last device serial from the default preferences and creates a
 * location client whose listener copies each reported city into a static field.
 */
package com.melsalio.weimi.base;

import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.anjoyo.base.BaseApplication;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.melsalio.weimi.constant.Constant;

/**
 * Holds the location client the profile screen starts, the city it last reported and the serial
 * of the last connected device.
 */
public class WeiMiApplication extends BaseApplication {
	public static String cityName;
	public static String weimi_device;
	public LocationClient mLocationClient;
	public Vibrator mVibrator01;

	@Override
	public void onCreate() {
		super.onCreate();
		// Null when the key has never been written.
		weimi_device = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(Constant.APP_WEIMI_DEVICE_SN, null);
		mLocationClient = new LocationClient(this);
		// The listener is only registered here; this class never starts the client, so cityName
		// stays null until a location arrives.
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				cityName = location.getCity();
			}
		});
	}
}
