// Stand-in for Baidu's location SDK class com.baidu.location.LocationClient (SDK not served): written
// from this app's callers; takes the device's position from Android's LocationManager (the newest
// last known position of the network and, if the option opens it, GPS providers, then their
// updates on the main thread, until stop) and gives it to the registered listeners, converted to
// BD-09 when the option asks for "bd09ll".
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager mLocationManager;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();

	private final LocationListener mUpdates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.NETWORK_PROVIDER);
		if (mOption.openGps) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		Location newest = null;
		for (String provider : providers) {
			// A device may lack a provider; asking one it lacks for updates throws.
			if (!mLocationManager.getAllProviders().contains(provider)) {
				continue;
			}
			try {
				Location last = mLocationManager.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
				mLocationManager.requestLocationUpdates(provider, mOption.scanSpan, 0, mUpdates,
						Looper.getMainLooper());
			} catch (SecurityException e) {
				// No location permission: this provider reports nothing.
			}
		}
		if (newest != null) {
			report(newest);
		}
	}

	public void stop() {
		mLocationManager.removeUpdates(mUpdates);
	}

	private void report(Location location) {
		LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
		if ("bd09ll".equals(mOption.coorType)) {
			point = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(point).convert();
		}
		BDLocation bdLocation = new BDLocation(point.latitude, point.longitude, location.getAccuracy());
		for (BDLocationListener listener : mListeners) {
			listener.onReceiveLocation(bdLocation);
		}
	}
}
