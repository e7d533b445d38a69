// Stand-in for Baidu's map SDK class com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException (SDK
// not served): written from this app's callers; thrown when no installed map app takes a
// navigation request.
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {

	public BaiduMapAppNotSupportNaviException(String message) {
		super(message);
	}
}
