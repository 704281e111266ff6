/*
 * Groups Tapjoy string constants: preference file and key names, plus an app ID, secret key and
 * currency ID list for each of a managed and a non-managed setup.
 */
package com.melsalio.weimi.utils;

public class TapjoySampleConstants {

	public static final String TAPJOY_SAMPLE_PREFS = "tapjoySamplePrefs";
	public static final String TAPJOY_PREFS_KEY = "tapjoyPrefsKey";
	/**
	 * These five key names each hold their own field name as the value.
	 */
	public static final String MANAGED = "MANAGED";
	public static final String ACTIVE_CURRENCY_ID = "ACTIVE_CURRENCY_ID";
	public static final String CURRENCY_IDS = "CURRENCY_IDS";
    public static final String APP_ID = "APP_ID";
    public static final String SECRET_KEY = "SECRET_KEY";
	
	// Tapjoy - app keys, replace with your own values
	public static final String APP_ID_NONMANAGED =     "YOUR_NONMANAGED_APP_ID";
	public static final String SECRET_KEY_NONMANAGED = "YOUR_NONMANAGED_SECRET_KEY";
	/**
	 * The non-managed list holds two entries and the managed list one, so code reading these
	 * arrays cannot assume a fixed length.
	 */
	public static final String[] CURRENCY_IDS_NONMANAGED = new String[] {
			"YOUR_NONMANAGED_APP_ID",
			"YOUR_NONMANAGED_CURRENCY_ID"
	};
	
	public static final String APP_ID_MANAGED =     "YOUR_MANAGED_APP_ID";
	public static final String SECRET_KEY_MANAGED = "YOUR_MANAGED_SECRET_KEY";
	public static final String[] CURRENCY_IDS_MANAGED = new String[] {
			"YOUR_MANAGED_APP_ID"
	};
}
