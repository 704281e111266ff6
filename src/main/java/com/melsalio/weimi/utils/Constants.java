/*
 * Holds fixed settings for one geofence: its ID, centre latitude and longitude, radius type,
 * coordinate system name and validity period. The period is int arithmetic, 10 * 3600 * 1000 =
 * 36,000,000, which fits in an int before it widens to long.
 */
package com.melsalio.weimi.utils;

public class Constants
{

	/** 地理围栏ID */
	public static final String GEOFENCE_ID = "奎科大厦";
	/** 地理围栏纬度 */
	public static final double GEOFENCE_LATITUDE = 40.041730;
	/** 地理围栏经度 */
	public static final double GEOFENCE_LONGTITUDE = 116.306770;
	/** 地理围栏半径类型 */
	public static final int GEOFENCE_RADIUS_TYPE = 1;
	/** 地理围栏的坐标系类型 */
	public static final String GEOFENCE_COORD_TYPE = "gcj02";
	/** 地理围栏的有效期 */
	public static final long GEOFENCE_EXPIRATION = 10 * 3600 * 1000;
}
