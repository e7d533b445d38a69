// Stand-in for Baidu's location SDK interface com.baidu.location.BDLocationListener (SDK not
// served): written from this app's callers; receives each position a LocationClient reports.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
