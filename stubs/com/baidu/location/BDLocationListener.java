/* Stand-in for the Baidu location SDK (served by no registry): see LocationClient. */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
