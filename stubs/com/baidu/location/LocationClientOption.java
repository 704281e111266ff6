/*
 * Stand-in for the Baidu location SDK (served by no registry): see LocationClient. Only the GPS
 * choice changes what the stand-in does; the other settings belong to Baidu's service.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setServiceName(String serviceName) {
	}

	public void setAddrType(String addrType) {
	}

	public void setPriority(int priority) {
	}

	public void setPoiNumber(int poiNumber) {
	}

	public void disableCache(boolean disable) {
	}
}
