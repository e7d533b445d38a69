// Stand-in for Baidu's location SDK class com.baidu.location.BDLocation (SDK not served): written
// from this app's callers; one position reported by LocationClient, in the coordinate type its
// option asks for, with its accuracy radius in metres.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final float radius;

	BDLocation(double latitude, double longitude, float radius) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}
}
