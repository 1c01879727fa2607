// Stand-in for the AMap SDK's MyLocationStyle.
package com.amap.api.maps.model;

public class MyLocationStyle {

	public static final int LOCATION_TYPE_LOCATE = 1;

	private int myLocationType = LOCATION_TYPE_LOCATE;

	public MyLocationStyle myLocationType(int type) {
		myLocationType = type;
		return this;
	}
}
