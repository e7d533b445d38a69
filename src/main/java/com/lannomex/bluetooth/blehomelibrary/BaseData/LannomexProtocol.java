/*
 * Builds and reads the 20-byte frames exchanged with the target device. A frame object holds a
 * command code, a data mark and a 14-byte payload in frameData. ToTargetDevice places these
 * between the 0xAA/0x5A head and the 0xA5 tail, adds the CheckSum byte, and then XORs every byte
 * but the first with bytes returned by SecurityEncode.PrngEncpty. The first constructor starts an
 * empty outgoing frame that callers fill through frameData. The second wraps a received 14-byte
 * payload, from which getUserName and getLogUserName decode GB2312 text.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import android.util.Log;

import sun.misc.BASE64Encoder;

//协议格式
//||0xAA|0x5A|COMMAND(1byte)|DATA_MARK(1byte)|DATA(14byte)|CHECK(1byte)|0XA5||

public class LannomexProtocol {
	/**
	 * Public so callers can write the payload directly after the first constructor; ToTargetDevice
	 * sends indices 0 to 13 as frame bytes 4 to 17.
	 */
	public byte[] frameData  = new byte[15];//数据内容(15)
	private byte framePackageHead = 0x5A;   //数据包头 0x5A
	private byte framePackageCommand;       //数据包号
	private byte framePackageDataMark;      //数据信息位
	/**
	 * Frame byte 0. The XOR step in ToTargetDevice starts at byte 1, so this is the only byte sent
	 * unmasked.
	 */
	private byte frameSynHead = (byte) 0xAA;//头标识
	private byte frameEnd;                  //尾标识
	/**
	 * Recomputed on every ToTargetDevice call, so payload changes made after construction are
	 * covered.
	 */
	private byte frameVerify;               //数据验证校验和,取低8位
	private byte lengthData;                //数据包长度
	private static final String TAG = "LannomexProtocol";
	/**********************operate type*****************************/
	public static final byte LANNOMEX_COMMAND_NULL = 0x10; //16
	public static final byte LANNOMEX_COMMAND_SEARCH = 0x01;       //1
	public static final byte LANNOMEX_COMMAND_SETTING = 0x02;      //2
	public static final byte LANNOMEX_COMMAND_BROADCASE = 0x03;    //3
	public static final byte LANNOMEX_COMMAND_ADD = 0x04;          //4
	public static final byte LANNOMEX_COMMAND_DELETE = 0x05;       //5
	public static final byte LANNOMEX_COMMAND_OPENDOOR = 0x06;     //6
	public static final byte LANNOMEX_COMMAND_LOCK = 0x07;         //7
	public static final byte LANNOMEX_COMMAND_UNLOCK = 0x08;       //8
	public static final byte LANNOMEX_COMMAND_VERIFY = 0x09;       //9
	public static final byte LANNOMEX_COMMAND_BREAK = 0x0A;        //10

	public static final byte LANNOMEX_COMMAND_SEARCH_RETURN = 0x11; //0x01 + 0x10
	public static final byte LANNOMEX_COMMAND_SETTING_RETURN = 0x12;//0x02 + 0x10
	public static final byte LANNOMEX_COMMAND_BROADCASE_RETURN = 0x13;//0x03 + 0x10
	public static final byte LANNOMEX_COMMAND_ADD_RETURN = 0x14;      //0x04 + 0x10
	public static final byte LANNOMEX_COMMAND_DELETE_RETURN = 0x15;   //0x05 + 0x10
	public static final byte LANNOMEX_COMMAND_OPENDOOR_RETURN = 0x16; //0x06 + 0x10
	public static final byte LANNOMEX_COMMAND_LOCK_RETURN = 0x17;     //0x07 + 0x10
	public static final byte LANNOMEX_COMMAND_UNLOCK_RETURN = 0x18;   //0x08 + 0x10
	public static final byte LANNOMEX_COMMAND_VERIFY_RETURN = 0x19;   //0x09 + 0x10
	public static final byte LANNOMEX_COMMAND_BREAK_RETURN = 0x1A;    //0x0A + 0x10

	/**********************error type********************************/
	public static final byte LANNOMEX_PARM_ERROR = (byte) 0xFF;//-1
	/**********************data parm type************************************************************/
	public static final byte LANNOMEX_PARM_NULL = 0x00;                                                //0
	public static final byte LANNOMEX_PARM_NULL_SPACE = 0;
	public static final byte LANNOMEX_PARM_TIME = 0x01;                                                //1
	public static final byte LANNOMEX_PARM_TIME_SPACE = 4;
	public static final byte LANNOMEX_PARM_LOCKNAME = 0x02;                                            //2
	public static final byte LANNOMEX_PARM_LOCKNAME_SPACE = 8;
	public static final byte LANNOMEX_PARM_VOLTAGE = 0x03;                                             //3
	public static final byte LANNOMEX_PARM_VOLTAGE_SPACE =2;
	public static final byte LANNOMEX_PARM_USERCOUNT = 0x04;                                           //4
	public static final byte LANNOMEX_PARM_USERCOUNT_SPACE =1;
	public static final byte LANNOMEX_PARM_LOCKATTR = 0x05;                                            //5
	public static final byte LANNOMEX_PARM_LOCKATTR_SPACE = 1;
	public static final byte LANNOMEX_PARM_LOCKKEY = 0x06;                                             //6
	public static final byte LANNOMEX_PARM_LOCKBUILDFLOOR = 0x07;                                      //7
    public static final byte LANNOMEX_PARM_ADMINACCOUNT_SPACE =10;
    public static final byte LANNOMEX_PARM_USERNO_SPACE = 1;
    public static final byte LANNOMEX_PARM_USERNAME_SPACE =9;
    public static final byte LANNOMEX_PARM_VALIDTIME_SPACE = 14;

     public static final byte LANNOMEX_PARM_OPENCARD_SPACE= 5;
     public static final byte LANNOMEX_PARM_OPENRECORD_SPACE= 14;
    public static final byte LANNOMEX_PARM_ROOMINFO = 0x61;                                            //97
    public static final byte LANNOMEX_PARM_USERINFO =0x12;                                             //18
    public static final byte LANNOMEX_PARM_ADMINACCOUNT= 0x60;                                         //96
	public static final byte LANNOMEX_PARM_CHECKINTIME =0x62;                                          //98
	public static final byte LANNOMEX_PARM_APARTNO = 0x63;                                             //99

    /**
     * Values above 0x7F need the (byte) cast and are stored negative, so 0x80 becomes -128; a
     * received byte read as (b & 0xff) will not equal these constants.
     */
    public static final byte LANNOMEX_PARM_ELESYS = (byte) 0x80;
    public static final byte LANNOMEX_PARM_ELEUSER = (byte) 0x81;
     public static final byte LANNOMEX_PARM_ELEKEY = (byte) 0x82;
    public static final byte LANNOMEX_PARM_ELELOG= (byte) 0x83;
	public static final byte LANNOMEX_PARM_FINGER = 0x21;                                              //33
	public static final byte LANNOMEX_PARM_FINGER_SPACE = 1;
    public static final byte LANNOMEX_PARM_OPENCARD = 0x20;          //32
    public static final byte LANNOMEX_PARM_OPENPASS1 = 0x22;                                              //34
    public static final byte LANNOMEX_PARM_OPENPASS2= 0x23;
    public static final byte LANNOMEX_PARM_OPENPASS3 = 0x24;
    public static final byte LANNOMEX_PARM_OPENPASS4 = 0x25;
    public static final byte LANNOMEX_PARM_OPENPASS5= 0x26;
    public static final byte LANNOMEX_PARM_OPENPASS6 = 0x27;
    public static final byte LANNOMEX_PARM_OPENPASS7= 0x28;
    public static final byte LANNOMEX_PARM_OPENPASS8 = 0x29;
    public static final byte LANNOMEX_PARM_OPENPASS9 = 0x2a;
    public static final byte LANNOMEX_PARM_OPENPASSA= 0x2b;
    public static final byte LANNOMEX_PARM_OPENPASS_SPACE= 8;
    public static final byte LANNOMEX_PARM_SWITCH= 0x31;                                               //49
    public static final byte LANNOMEX_PARM_OPENRECORD = 0x30;                                          //48
    public static final byte LANNOMEX_PARM_VALIDTIME1 = 0x40;        //64
    public static final byte LANNOMEX_PARM_VALIDTIME2 = 0x41;
    public static final byte LANNOMEX_PARM_VALIDTIME3 = 0x42;
    public static final byte LANNOMEX_PARM_VALIDTIME4 = 0x43;
    public static final byte LANNOMEX_PARM_VALIDTIME5 = 0x44;
    public static final byte LANNOMEX_PARM_VALIDTIME6 = 0x45;
    public static final byte LANNOMEX_PARM_USERNO = 0x10;           //16
    public static final byte LANNOMEX_PARM_USERNAME = 0x11; 	//17
    public static final byte LANNOMEX_PARM_USERINFO_SPACE =12;
	public static final byte LANNOMEX_PARM_ROMVER = (byte)0x51;                                           //81
	public static final byte LANNOMEX_PARM_PROMPT = (byte)0x50;                                          //80
	public static final byte LANNOMEX_PARM_PROMPT_SPACE = 1;
    public static final byte LANNOMEX_PARM_ELEAUTH = (byte)0x52;
    //控制指令的构造函数
	public LannomexProtocol(byte commandType, byte dataMark, byte lenth)
	{
		this.framePackageCommand=commandType;//包号
		this.framePackageDataMark=dataMark;
		for (int i=0;i<14;i++)
			this.frameData[i]=0;
		this.frameVerify=0;
		this.frameEnd=(byte)0xA5;
		this.lengthData=lenth;
	}
	//应答控制指令的构造函数
	public LannomexProtocol(byte commandType, byte dataMark,byte[] receiveData)
	{
		this.framePackageCommand=commandType;//包号
		this.framePackageDataMark=dataMark;
		this.lengthData=14;
		for (int i=0;i<14;i++)
			this.frameData[i]=receiveData[i];
		this.frameVerify=0;
		this.frameEnd=(byte)0xA5;
	}
	public byte getFramePackageCommand()
	{
		return framePackageCommand;
	}
	public void setFramePackageCommand(byte framePackageCommand)
	{
		this.framePackageCommand = framePackageCommand;
	}
	public byte getFramePackageDataMark()
	{
		return framePackageDataMark;
	}
	public void setFramePackageDataMark(byte framePackageDataMark)
	{
		this.framePackageDataMark = framePackageDataMark;
	}
	/**
	 * Decodes frameData[1..13], 13 bytes that skip byte 0, as GB2312. trim() also drops zero bytes
	 * padding a shorter name, because String.trim removes chars up to U+0020. Any exception gives
	 * an empty string.
	 */
	public String getUserName()
	{
		String resultData = "";
		try
		{
			byte[] name = new byte[13];
			BASE64Encoder encoder = new BASE64Encoder();
			System.arraycopy(this.frameData, 1, name, 0, 13);
			resultData = (new String(name, "GB2312")).trim();
		} catch (Exception ex)
		{
			return resultData;
		}

		return resultData;
	}
	/**
	 * Same decoding as getUserName, but over frameData[5..13], the last 9 bytes of the 14-byte
	 * payload.
	 */
	public String getLogUserName()
	{
		String resultData = "";
		try
		{
			byte[] name = new byte[9];
			BASE64Encoder encoder = new BASE64Encoder();
			System.arraycopy(this.frameData, 5, name, 0, 9);
			resultData = (new String(name, "GB2312")).trim();
		} catch (Exception ex)
		{
			return resultData;
		}

		return resultData;
	}
	//protocol send to target device
	public byte[] ToTargetDevice()
	{
		// Plain layout: 0 is 0xAA, 1 is 0x5A, 2 is the command, 3 is the data mark, 4 to 17 are
		// frameData[0..13], 18 is the checksum and 19 is 0xA5.
		byte[] returnData=new byte[20];
		// The checksum covers the unmasked command, mark and payload, so it can only be checked
		// after the XOR is undone.
		this.frameVerify=this.CheckSum();
		try
		{
			returnData[0]= this.frameSynHead;
			returnData[1]=this.framePackageHead;
			returnData[2]= this.framePackageCommand;
			returnData[3]= this.framePackageDataMark;
			for (int i=4;i<18;i++)
			{
				returnData[i]=this.frameData[i-4];
			}
			returnData[18]= this.frameVerify;
			returnData[19]= this.frameEnd;
			
			
			// PrngEncpty receives the finished plain frame. Only indices 0 to 18 of the array it
			// returns are read below; a shorter array throws, and the method then returns null.
			byte[] returnDataEncpty = SecurityEncode.PrngEncpty(returnData);
			
			// Bytes print as signed decimals, so a mark such as LANNOMEX_PARM_ELESYS shows as
			// -128.
			Log.w(TAG, "lannomex write TXchar command=" + this.framePackageCommand + " mark=" + this.framePackageDataMark);
			
			// Mask index 0 goes to byte 1 and index 1 to tail byte 19. Indices 2 to 18 mask the
			// bytes at the same positions.
			returnData[1] ^= returnDataEncpty[0] ;
			returnData[19] ^=returnDataEncpty[1] ;
			
			for (int i = 2; i < 19; i++)
			{
				returnData[i] ^= returnDataEncpty[i] ;
			}
			
		} catch (Exception ex)
		{
			// Any exception, including one from PrngEncpty, returns null rather than a partly
			// masked frame, so callers must check for null.
			returnData=null;
		}
		return returnData;
	}
	//check result check
	public byte CheckSum()
	{
		// Adds the command and mark as unsigned values and the 15 frameData bytes as signed ones,
		// then keeps the low 8 bits. A signed and an unsigned byte differ by 256, so the result is
		// the same either way. Example: command 0x06, mark 0x00, frameData[0] = 0xFF (-1), rest 0:
		// 6 + 0 - 1 = 5, checksum 0x05.
		int tempValue=0;
		tempValue=this.framePackageCommand & 0xff;
		tempValue +=this.framePackageDataMark & 0xff;
		for (int i=0;i<15;i++)
		{
			tempValue=tempValue+this.frameData[i];
		}
		return (byte)(tempValue & 0xff);
	}
}
