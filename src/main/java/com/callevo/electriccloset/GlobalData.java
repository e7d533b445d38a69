/*
 * Holds process-wide login state shared by the screens: the user, the device, group, key and
 * application lists, and a picker-open flag. It also has helpers for bytes, dates, gzip, Base64
 * and bitmaps. ClearGlobalData puts every field back to its starting value. IsManager and
 * GetVerifyCode read loginuser, so before login they return false, or a code with no department
 * bytes.
 */
package com.callevo.electriccloset;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.callevo.electriccloset.datatype.DataApply;
import com.callevo.electriccloset.datatype.DataDevice;
import com.callevo.electriccloset.datatype.DataGroup;
import com.callevo.electriccloset.datatype.DataLockKey;
import com.callevo.electriccloset.datatype.DataUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

//全局数据与公用方法
public class GlobalData {

	public static DataUser loginuser = null;  //登录用户,未登录为null
	public static ArrayList<DataDevice> devicelist = new ArrayList<DataDevice>();  //用户的钥匙设备
	public static ArrayList<DataGroup> grouplist = new ArrayList<DataGroup>();  //部门的分组树
	public static ArrayList<DataLockKey> lockkeylist = null;  //用户已授权的钥匙
	public static ArrayList<DataApply> applylist = null;  //用户的钥匙申请
	public static boolean isshow = false;  //日期/时间选择框是否已打开

	//退出时清除
	public static void ClearGlobalData() {
		loginuser = null;
		// The two list fields are emptied in place, not replaced, so code that kept these list
		// references sees them empty.
		devicelist.clear();
		grouplist.clear();
		lockkeylist = null;
		applylist = null;
		isshow = false;
	}

	//管理角色(manager,authinit)可初始化门锁、读锁日志、修改电房信息
	public static boolean IsManager() {
		if (loginuser == null || loginuser.getRole() == null)
			return false;
		// Trimming ignores padding around the role, but the comparison is case-sensitive.
		String role = loginuser.getRole().trim();
		return role.equals("manager") || role.equals("authinit");
	}

	//蓝牙设备系统验证码(14字节):登录用户所在部门(供电所)的编号,不足补0
	public static byte[] GetVerifyCode() {
		byte[] verifycode = new byte[14];
		if (loginuser != null && loginuser.getDepartid() != null) {
			// Uses the platform default charset. Math.min cuts ids longer than 14 bytes, and a
			// shorter id leaves the remaining bytes untouched; for example, a 6-byte id fills
			// bytes 0 to 5.
			byte[] depart = loginuser.getDepartid().trim().getBytes();
			System.arraycopy(depart, 0, verifycode, 0, Math.min(depart.length, verifycode.length));
		}
		return verifycode;
	}

	//分组钥匙的规则码:低6字节,低位在前(与初始化门锁时相同)
	public static byte[] ParseRule(long rulecode) {
		byte[] rule = new byte[6];
		// Byte i takes bits 8i to 8i+7 of rulecode, so 0x0102030405L gives {05,04,03,02,01,00}.
		// Bits above 48 are dropped.
		for (int i = 0; i < rule.length; i++)
			rule[i] = (byte) (rulecode >> (8 * i));
		return rule;
	}

	//服务端日期:yyyy-MM-ddTHH:mm:ss[.fff][时区] 或 yyyy-MM-dd HH:mm:ss,空串为null
	public static Date PreaseDate(String strdate) throws ParseException {
		// A null argument throws NullPointerException at trim. Replacing T lets the ISO form match
		// the pattern with a space.
		String str = strdate.trim().replace("T", " ");
		if (str.equals(""))
			return null;
		// Keeping the first 19 characters drops fractional seconds and any zone suffix. The time
		// is then read in the device's default zone.
		if (str.length() > 19)
			str = str.substring(0, 19);
		// A string that does not match the pattern throws ParseException to the caller.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
	}

	//gzip压缩后Base64编码
	public static String compress(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes("UTF-8"));
		// close must come before toByteArray: it finishes the deflate data and writes the gzip
		// trailer, and the output is incomplete without them.
		gzip.close();
		// Base64.DEFAULT inserts line breaks, so the returned string can contain newlines.
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	public static boolean isMNC() {
		// True from API level 23 on, where dangerous permissions are granted at run time.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static byte[] StringToBase64(String str) {
		return Base64.decode(str, Base64.DEFAULT);
	}

	public static Bitmap Bytes2Bimap(byte[] b) {
		// An empty array returns null without calling the decoder. Bytes that cannot be decoded
		// also give null from decodeByteArray.
		if (b.length == 0)
			return null;
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	//按宽度等比缩放
	public static Bitmap resizeBitmap(Bitmap bitmap, int newwidth) {
		// Height keeps the aspect ratio using integer math, floored at 1. For example, 400x300
		// resized to width 100 gives 300*100/400 = 75.
		int newheight = Math.max(1, bitmap.getHeight() * newwidth / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, newwidth, newheight, true);
	}

	//按目标大小取样读图片文件
	public static Bitmap getBitmapFromFile(File file, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first decode only fills outWidth and outHeight; it allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		int samplesize = 1;
		// samplesize doubles while a further halving still meets both targets. For a 4000x3000
		// file with target 1000x750 it goes 1, 2, 4, then stops because 4000/8 = 500 < 1000, and
		// the decode is 1000x750.
		while (opts.outWidth / (samplesize * 2) >= width && opts.outHeight / (samplesize * 2) >= height)
			samplesize *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = samplesize;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	public static void deleteFile(File file) {
		if (file != null && file.exists())
			file.delete();
	}
}
