// Stand-in for Baidu's map SDK class com.baidu.mapapi.model.LatLng (SDK not served): written from
// this app's callers; a latitude and longitude in degrees.
package com.baidu.mapapi.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
