/*
 * Pairs a map coordinate with a speed and a timestamp as one point. Until set, the fields hold
 * null, 0.0 and 0.
 */
package com.dranero.security.bean;

import com.amap.api.maps.model.LatLng;

public class LocationBean {
	private LatLng Latlng;
	private double speed;
	private long time;
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public LatLng getLatlng() {
		return Latlng;
	}
	public void setLatlng(LatLng latlng) {
		Latlng = latlng;
	}
	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}
	
}
