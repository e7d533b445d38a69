// Stand-in for Baidu's map SDK class com.baidu.mapapi.SDKInitializer (SDK not served): written from
// this app's callers. The stand-in SDK keeps no state of its own, so there is nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
