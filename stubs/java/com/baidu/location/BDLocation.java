// Stand-in for the location service SDK's location result: the city and district of the device.
package com.baidu.location;

public class BDLocation {

	private String city;
	private String district;

	BDLocation(String city, String district) {
		this.city = city;
		this.district = district;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
