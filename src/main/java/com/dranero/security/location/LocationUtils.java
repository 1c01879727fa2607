/*
 * Computes the distance between two map points with the haversine formula on a sphere of the
 * Earth's mean radius.
 */
package com.dranero.security.location;

import com.amap.api.maps.model.LatLng;

public class LocationUtils {

	/** 地球平均半径 (km) */
	private static final double EARTH_RADIUS = 6371.0;

	/**
	 * Great-circle (haversine) distance between two points, in km.
	 */
	public static double CalculationByDistance(LatLng start, LatLng end) {
		double lat1 = Math.toRadians(start.latitude);
		double lat2 = Math.toRadians(end.latitude);
		// The latitude difference is taken from the already converted radians; the longitude
		// difference is converted after subtracting.
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(end.longitude - start.longitude);
		// a is the haversine term, sin²(dLat/2) + cos(lat1)·cos(lat2)·sin²(dLng/2).
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// min(1, …) stops rounding from pushing asin's argument above 1. For example, one degree
		// of longitude along the equator gives a ≈ 7.615e-5 and sqrt ≈ 0.008727, so 2 × 6371 ×
		// 0.008727 ≈ 111.19 km.
		return EARTH_RADIUS * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
