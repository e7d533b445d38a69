// Stand-in for Baidu's map SDK class com.baidu.mapapi.navi.BaiduMapNavigation (SDK not served):
// written from this app's callers; asks the Baidu map app, through its public "baidumap://" URI,
// for a driving route between the option's points (BD-09), and throws
// BaiduMapAppNotSupportNaviException when no installed app handles that URI. Without a start point
// the map app starts from the device's own position.
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapNavigation {

	public static void openBaiduMapNavi(NaviParaOption para, Context context)
			throws BaiduMapAppNotSupportNaviException {
		StringBuilder uri = new StringBuilder("baidumap://map/direction?");
		if (para.startPoint != null) {
			uri.append("origin=").append(point(para.startPoint, para.startName)).append('&');
		}
		uri.append("destination=").append(point(para.endPoint, para.endName));
		uri.append("&coord_type=bd09ll&mode=driving");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			throw new BaiduMapAppNotSupportNaviException("没有可处理导航的百度地图app");
		}
		context.startActivity(intent);
	}

	private static String point(LatLng point, String name) {
		String text = "latlng:" + point.latitude + "," + point.longitude;
		if (name != null) {
			text += "|name:" + Uri.encode(name);
		}
		return text;
	}
}
