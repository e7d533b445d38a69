// Stand-in for Baidu's map SDK class com.baidu.mapapi.utils.OpenClientUtil (SDK not served): written
// from this app's callers; opens the Baidu map app's page in an app store, or its web site when no
// app store is installed, so the user can install the app.
package com.baidu.mapapi.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OpenClientUtil {

	public static void getLatestBaiduMapApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.baidu.BaiduMap"));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://map.baidu.com/"));
		}
		context.startActivity(intent);
	}
}
