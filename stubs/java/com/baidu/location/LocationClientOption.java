// Stand-in for Baidu's location SDK class com.baidu.location.LocationClientOption (SDK not served):
// written from this app's callers. LocationClient uses the coordinate type ("bd09ll" gives BD-09,
// any other WGS-84 as the device reports it), the scan span (least time between updates, ms) and
// whether GPS is used besides the network. The other settings are accepted and have no effect here:
// addresses, descriptions and nearby places need Baidu's servers, the stand-in runs in the app's
// own process, collects no crash data, and reports every update it gets.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	String coorType;
	int scanSpan;
	boolean openGps;

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setLocationNotify(boolean locationNotify) {
	}

	public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
	}

	public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
	}

	public void SetIgnoreCacheException(boolean ignoreCacheException) {
	}

	public void setEnableSimulateGps(boolean enableSimulateGps) {
	}
}
