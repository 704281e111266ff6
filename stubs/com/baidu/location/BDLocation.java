/* Stand-in for the Baidu location SDK (served by no registry): see LocationClient. */
package com.baidu.location;

public class BDLocation {
	private final String city;

	public BDLocation(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}
}
