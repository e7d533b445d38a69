/*
 * Builds the 20-byte frame for the wifi module. It has a 0xCC head, one byte packing the command
 * into the high nibble and the data mark into the low nibble, a length byte, 16 payload bytes and
 * a checksum. Unlike LannomexProtocol, it has no tail byte and no XOR masking step. The first
 * constructor starts a zeroed outgoing frame; the second copies a received payload of up to 16
 * bytes.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import android.util.Log;

//||0xCC|COMMAND(4bit)+DATA_MARK(4bit)|dataSIZE(8bit)|DATA(16byte)|CHECK(1byte)||

public class LannomexWifiBoxProtocol
{
    /**
     * Public so callers can copy a setting straight in; all 16 bytes are sent as frame bytes 3 to
     * 18.
     */
    public byte[] frameData  = new byte[16];//数据内容(16)
    private byte framePackageCommand;       //数据包号
    private byte framePackageDataMark;      //数据信息位
    private byte frameSynHead = (byte) 0xCC;//头标识
    private byte frameVerify;               //数据验证校验和,取低8位
    private byte lengthData;                //数据包长度
    private static final String TAG = "LannomexWifiBoxProtocol";
    /**********************operate type*****************************/
    public static final byte WIFIBOX_COMMAND_WRITE = 0x01;       //1
    /**
     * ToTargetDevice shifts the command left by 4, so 0x16 becomes (byte)0x60 and only its low
     * nibble 6 reaches the wire.
     */
    public static final byte WIFIBOX_COMMAND_READ = (byte)0x16;       //0x16
    /**********************data parm type************************************************************/
    public static final byte WIFIBOX_PARM_APARTNO=0x01;                                               //1
    public static final byte WIFIBOX_PARM_IP=0x02;                                               //2
    public static final byte WIFIBOX_PARM_PORT=0x03;                                               //3
    public static final byte WIFIBOX_PARM_SSID=0x04;                                               //4
    public static final byte WIFIBOX_PARM_SSIDPASS= 0x05;                                               //5
    public static final byte WIFIBOX_PARM_SSIDTYPE= 0x06;                                               //6
    public static final byte WIFIBOX_PARM_DEVICENAME= 0x08;                                               //8
    public static final byte WIFIBOX_PARM_HEARTBEAT= 0x09;                                               //9
    public static final byte WIFIBOX_PARM_BOXRESTART= 0x0F;                                               //15
    public static final byte WIFIBOX_PARM_SSIDBAK = 0x0A;                                               //10
    public static final byte WIFIBOX_PARM_SSIDPASSBAK = 0x0B;                                               //11
    public static final byte WIFIBOX_PARM_SSIDTYPEBAK = 0x0C;                                               //12
    //控制指令的构造函数
    public LannomexWifiBoxProtocol(byte commandType, byte dataMark, byte lenth)
    {
        this.framePackageCommand=commandType;//包号
        this.framePackageDataMark=dataMark;
        for (int i=0;i<16;i++)
            this.frameData[i]=0;
        this.frameVerify=0;
        this.lengthData=lenth;
    }
    //应答控制指令的构造函数
    public LannomexWifiBoxProtocol(byte commandType, byte dataMark,byte[] receiveData)
    {
        this.framePackageCommand=commandType;//包号
        this.framePackageDataMark=dataMark;
        // receiveData longer than 16 throws ArrayIndexOutOfBoundsException. Shorter data leaves
        // the rest of frameData at Java's default zeros, and its actual length, not 16, becomes
        // lengthData.
        for (int i=0;i<receiveData.length;i++)
            this.frameData[i]=receiveData[i];
        this.frameVerify=0;
        this.lengthData= (byte) receiveData.length;
    }
    public byte getFramePackageDataMark()
    {
        return framePackageDataMark;
    }
    public void setFramePackageDataMark(byte framePackageDataMark)
    {
        this.framePackageDataMark = framePackageDataMark;
    }
    //protocol send to target device
    public byte[] ToTargetDevice()
    {
        byte[] returnData=new byte[20];
        this.frameVerify=this.CheckSum();
        try
        {
            returnData[0]= this.frameSynHead;
            // Example: WIFIBOX_COMMAND_WRITE with WIFIBOX_PARM_SSID gives 0x10 | 0x04 = 0x14.
            returnData[1]= (byte) (((byte)(this.framePackageCommand << 4))| this.framePackageDataMark);
            returnData[2]= this.lengthData;
            for (int i=3;i<19;i++)
            {
                returnData[i]=this.frameData[i-3];
            }
            returnData[19]= this.frameVerify;

            Log.w(TAG, "lannomex write TXchar command=" + this.framePackageCommand + " mark=" + this.framePackageDataMark);
        } catch (Exception ex)
        {
            returnData=null;
        }
        return returnData;
    }
    //check result check
    public byte CheckSum()
    {
        int tempValue=0;
        // Sums the packed byte sent at index 1 (unsigned), the length and all 16 payload bytes,
        // keeping the low 8 bits. Example for SendCommandRestart: 0x1F + 1 + 0 = 0x20.
        byte temp=(byte)(this.framePackageCommand << 4);
        tempValue= ((byte)(temp | this.framePackageDataMark)) & 0xff;
        tempValue +=this.lengthData;
        for (int i=0;i<16;i++)
        {
            tempValue=tempValue+this.frameData[i];
        }
        return (byte)(tempValue & 0xff);
    }

}
