/*
 * Builds and reads the 20-byte frames exchanged with the lock. Each frame holds a command byte, a
 * parameter mark and up to 14 payload bytes in frameData, which callers fill in directly after
 * construction. ToTargetDevice gets the checksum from CheckSum, lays out the frame and then masks
 * it with the bytes returned by SecurityEncode.PrngEncpty, so every payload edit must come before
 * that call. The second constructor wraps received payload bytes, and the two name getters decode
 * GB2312 text from fixed offsets in that payload.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import sun.misc.BASE64Encoder;

//
//锁体通信协议，20个字节传输包
//
public class LannomexHomeProtocol {
	// 用于构建函数8位参数的数据
	public byte[] frameData = new byte[15];

	/**
	 * Fixed leading bytes of every outgoing frame; byte 0 goes out unmasked, while the 0x5a head
	 * is masked in ToTargetDevice.
	 */
	private byte frameSynHead = (byte) 0xaa;	// 帧同步头
	private byte framePackageHead = 0x5a;
	private byte framePackageCommand;
	private byte framePackageDataMark;
	private byte lengthData;
	/**
	 * ToTargetDevice recomputes this on each call, so the 0 set by the constructors is never sent.
	 */
	private byte frameVerify;
	/**
	 * Both constructors set this to 0xa5; it is written to frame byte 19 and then masked.
	 */
	private byte frameEnd;

	private static final String TAG = "LannomexHomeProtocol";

	// 协议指令
	public static final byte LANNOMEX_COMMAND_SEARCH = 0x01;
	public static final byte LANNOMEX_COMMAND_SETTING = 0x02;
	public static final byte LANNOMEX_COMMAND_BROADCASE = 0x03;
	public static final byte LANNOMEX_COMMAND_ADD = 0x04;
	public static final byte LANNOMEX_COMMAND_DELETE = 0x05;
	public static final byte LANNOMEX_COMMAND_OPENDOOR = 0x06;
	public static final byte LANNOMEX_COMMAND_LOCK = 0x07;
	public static final byte LANNOMEX_COMMAND_UNLOCK = 0x08;
	public static final byte LANNOMEX_COMMAND_VERIFY = 0x09;
	public static final byte LANNOMEX_COMMAND_BREAK = 0x0a;

	// 响应指令
	public static final byte LANNOMEX_COMMAND_SEARCH_RETURN = 0x11;
	public static final byte LANNOMEX_COMMAND_SETTING_RETURN = 0x12;
	public static final byte LANNOMEX_COMMAND_BROADCASE_RETURN = 0x13;
	public static final byte LANNOMEX_COMMAND_ADD_RETURN = 0x14;
	public static final byte LANNOMEX_COMMAND_DELETE_RETURN = 0x15;
	public static final byte LANNOMEX_COMMAND_OPENDOOR_RETURN = 0x16;
	public static final byte LANNOMEX_COMMAND_LOCK_RETURN = 0x17;
	public static final byte LANNOMEX_COMMAND_UNLOCK_RETURN = 0x18;
	public static final byte LANNOMEX_COMMAND_VERIFY_RETURN = 0x19;
	public static final byte LANNOMEX_COMMAND_BREAK_RETURN = 0x1a;

	// 特殊指令
	public static final byte LANNOMEX_COMMAND_NULL = 0x10;

	// 变量指令
	public static final byte LANNOMEX_PARM_NULL = 0x00;
	public static final byte LANNOMEX_PARM_LOCKNAME = 0x02;
	public static final byte LANNOMEX_PARM_LOCKATTR = 0x05;
	public static final byte LANNOMEX_PARM_VOLTAGE = 0x03;
	public static final byte LANNOMEX_PARM_TIME = 0x01;
	public static final byte LANNOMEX_PARM_ROMVER = 0x51;
	public static final byte LANNOMEX_PARM_PROMPT = 0x50;
	public static final byte LANNOMEX_PARM_ADMINACCOUNT = 0x60;
	public static final byte LANNOMEX_PARM_USERCOUNT = 0x04;
	public static final byte LANNOMEX_PARM_USERNO = 0x10;
	public static final byte LANNOMEX_PARM_USERNAME = 0x11;
	public static final byte LANNOMEX_PARM_USERINFO = 0x12;
	public static final byte LANNOMEX_PARM_FINGER = 0x21;
	public static final byte LANNOMEX_PARM_OPENCARD = 0x20;
	public static final byte LANNOMEX_PARM_OPENPASS1 = 0x22;
	public static final byte LANNOMEX_PARM_OPENPASS2 = 0x23;
	public static final byte LANNOMEX_PARM_OPENPASS3 = 0x24;
	public static final byte LANNOMEX_PARM_OPENPASS4 = 0x25;
	public static final byte LANNOMEX_PARM_OPENPASS5 = 0x26;
	public static final byte LANNOMEX_PARM_OPENPASS6 = 0x27;
	public static final byte LANNOMEX_PARM_OPENPASS7 = 0x28;
	public static final byte LANNOMEX_PARM_OPENPASS8 = 0x29;
	public static final byte LANNOMEX_PARM_OPENPASS9 = 0x2a;
	public static final byte LANNOMEX_PARM_OPENPASSA = 0x2b;
	public static final byte LANNOMEX_PARM_OPENRECORD = 0x30;

	public static final byte LANNOMEX_PARM_VALIDTIME1 = 0x40;
	public static final byte LANNOMEX_PARM_VALIDTIME2 = 0x41;
	public static final byte LANNOMEX_PARM_VALIDTIME3 = 0x42;
	public static final byte LANNOMEX_PARM_VALIDTIME4 = 0x43;
	public static final byte LANNOMEX_PARM_VALIDTIME5 = 0x44;
	public static final byte LANNOMEX_PARM_VALIDTIME6 = 0x45;

	public static final byte LANNOMEX_PARM_ERROR = (byte) 0xff;

	// 变量指令字节数
	public static final byte LANNOMEX_PARM_NULL_SPACE = 0;
	/**
	 * Payload byte counts paired with the parameter marks above; for example, LOCKNAME takes 8
	 * bytes and VALIDTIME takes 14.
	 */
	public static final byte LANNOMEX_PARM_LOCKNAME_SPACE = 8;
	public static final byte LANNOMEX_PARM_LOCKATTR_SPACE = 1;
	public static final byte LANNOMEX_PARM_VOLTAGE_SPACE = 2;
	public static final byte LANNOMEX_PARM_TIME_SPACE = 4;
	public static final byte LANNOMEX_PARM_PROMPT_SPACE = 1;
	public static final byte LANNOMEX_PARM_ADMINACCOUNT_SPACE = 10;
	public static final byte LANNOMEX_PARM_USERNO_SPACE = 1;
	public static final byte LANNOMEX_PARM_USERINFO_SPACE = 12;
	public static final byte LANNOMEX_PARM_USERNAME_SPACE = 9;
	public static final byte LANNOMEX_PARM_USERCOUNT_SPACE = 1;
	public static final byte LANNOMEX_PARM_FINGER_SPACE = 1;
	public static final byte LANNOMEX_PARM_OPENCARD_SPACE = 5;
	public static final byte LANNOMEX_PARM_OPENPASS_SPACE = 8;
	public static final byte LANNOMEX_PARM_VALIDTIME_SPACE = 14;
	public static final byte LANNOMEX_PARM_OPENRECORD_SPACE = 14;

	// 构造函数
	// command指令，dataMark变量,dataCount有效数据个数
	public LannomexHomeProtocol(byte command, byte dataMark, byte dataCount) {
		// 应用数据
		int i = 0;

		// Command and mark become frame bytes 2 and 3. The payload starts zeroed, so a caller
		// writes only the bytes its parameter uses; index 14 is already 0 from array creation.
		framePackageCommand = command;
		framePackageDataMark = dataMark;
		for (i = 0; i < 14; i++)
			this.frameData[i] = 0;

		this.frameVerify = 0;
		this.frameEnd = (byte) 0xa5;
		lengthData = dataCount;
	}

	//
	// 接收函数，还有带参数的返回请求
	//
	public LannomexHomeProtocol(byte command, byte dataMark, byte[] data) {

		framePackageCommand = command;
		framePackageDataMark = dataMark;

		int i = 0;
		// Received frames always carry the full 14-byte payload. data must hold at least 14 bytes
		// or the copy throws ArrayIndexOutOfBoundsException, and bytes past index 13 are ignored.
		lengthData = 14;

		for (i = 0; i < 14; i++) {
			frameData[i] = data[i];
		}

		frameVerify = 0;

		frameEnd = (byte) 0xa5;
	}

	//
	// 获取锁端用户名
	//
	public String getUserName() {
		String resultData = "";
		try {
			byte[] name = new byte[9];
			new BASE64Encoder();
			// The user name fills payload bytes 1 to 9, and byte 0 is skipped. trim also strips
			// trailing NUL padding, because String.trim drops every char at or below U+0020. Any
			// exception leaves the empty string as the result.
			System.arraycopy(this.frameData, 1, name, 0, 9);
			resultData = new String(name, "GB2312").trim();
		} catch (Exception ex) {
		}
		return resultData;
	}

	//
	// 获取开门记录用户名
	//
	public String getLogUserName() {
		String resultData = "";
		try {
			byte[] name = new byte[9];
			new BASE64Encoder();
			// A record name starts at payload byte 5, so bytes 0 to 4 are skipped; 5 + 9 = 14
			// reaches the end of the sent payload.
			System.arraycopy(this.frameData, 5, name, 0, 9);
			resultData = new String(name, "GB2312").trim();
		} catch (Exception ex) {
		}
		return resultData;
	}

	//
	// 基础字符串返回函数
	//
	public byte[] ToTargetDevice() {
		// 校验和计算
		byte[] returnData = new byte[20];
		// The checksum covers the plain command, mark and payload, so it must be computed before
		// the masking below.
		this.frameVerify = CheckSum();

		try {
			returnData[0] = frameSynHead;
			returnData[1] = framePackageHead;
			returnData[2] = framePackageCommand;
			returnData[3] = framePackageDataMark;
			int i = 0;
			// Index i-4 maps frameData[0..13] onto frame bytes 4..17; frameData[14] is never
			// placed in the frame.
			for (i = 4; i < 18; i++) {
				returnData[i] = this.frameData[i - 4];
			}
			returnData[18] = this.frameVerify;
			returnData[19] = this.frameEnd;

			// The mask comes from SecurityEncode.PrngEncpty applied to the plain frame. Byte 0
			// stays clear, byte 1 takes mask byte 0, byte 19 takes mask byte 1, and bytes 2 to 18
			// each take the mask byte at the same index.
			byte[] returnDataEncpty = SecurityEncode.PrngEncpty(returnData);

			returnData[1] = (byte) (returnData[1] ^ returnDataEncpty[0]);
			returnData[19] = (byte) (returnData[19] ^ returnDataEncpty[1]);

			for (i = 2; i < 19; i++) {
				returnData[i] = (byte) (returnData[i] ^ returnDataEncpty[i]);
			}
		} catch (Exception ex) {
			// Any failure, such as a mask array shorter than 19 bytes, yields null instead of a
			// partly masked frame.
			returnData= null;
		}

		return returnData;
	}

	//
	// 校验和函数
	//
	public byte CheckSum() {
		/* 计算校验和 */
		int tempValue = 0;

		// Example: command 0x01, mark 0x51 and an all-zero payload give 0x52.
		tempValue += framePackageCommand & 0xff;

		tempValue += framePackageDataMark & 0xff;

		// Payload bytes are added as signed values, and each differs from its unsigned form by
		// exactly 256 when negative. Keeping only the low 8 bits below therefore gives the
		// unsigned sum mod 256. All 15 entries count, including frameData[14], which
		// ToTargetDevice does not send.
		for (int i = 0; i < 15; i++)
			tempValue += frameData[i];

		return (byte) (tempValue & 0xff);
	}

}
