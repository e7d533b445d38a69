/*
 * Static factories that each build one LannomexWifiBoxProtocol frame with command
 * WIFIBOX_COMMAND_WRITE, choosing the setting through a WIFIBOX_PARM_ data mark. Array arguments
 * are copied to the start of the 16-byte frameData, and their length becomes the frame's length
 * byte. Single-byte arguments go into frameData[0] with length 1. Each method catches its own
 * exceptions, logs them and returns null, so a caller must check the result before calling
 * ToTargetDevice on it.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import android.util.Log;

public class LannomexWifiBoxOperate
{
    private static final String TAG = "LannomexWifiBoxOperate";

    //设置wifi模块所在楼栋、层和户号
    public static LannomexWifiBoxProtocol SendCommandSetWifiApart(byte[] apartno )
    {
        LannomexWifiBoxProtocol sendData = null;
        try
        {
            // The length byte is apartno.length cast to byte. An array longer than 16 makes the
            // arraycopy below throw, and the method returns null: 16 bytes fit, 17 do not. A null
            // array throws at .length and also gives null.
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE,LannomexWifiBoxProtocol.WIFIBOX_PARM_APARTNO, (byte)apartno.length);
            System.arraycopy(apartno, 0, sendData.frameData, 0, apartno.length);
        }
        catch (Exception ex)
        {
            // The failure is only logged here; the caller receives null with no reason attached.
            Log.e(TAG,ex.getMessage());
            sendData = null;
        }
        return sendData;
    }
    //设置远程服务器IP
    public static LannomexWifiBoxProtocol SendCommandSetWifiIp(byte[] serverip )
    {
        LannomexWifiBoxProtocol sendData = null;
        try
        {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_IP, (byte)serverip.length);
            System.arraycopy(serverip, 0, sendData.frameData, 0, serverip.length);
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData = null;
        }
        return sendData;
    }
    //设置远程服务器端口
    public static LannomexWifiBoxProtocol SendCommandSetWifiPort(byte[] port )
    {
        LannomexWifiBoxProtocol sendData = null;
        try
        {
            // The port bytes are copied as given, in the caller's byte order; nothing here
            // converts a number.
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_PORT, (byte)port.length);
            System.arraycopy(port, 0, sendData.frameData, 0, port.length);
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData = null;
        }
        return sendData;
    }
    //设置WiFi的AP名称
    public static LannomexWifiBoxProtocol SendCommandSetWifiSSID(byte[] ssid )
    {
        LannomexWifiBoxProtocol sendData = null;
        try
        {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSID, (byte)ssid.length);
            System.arraycopy(ssid, 0, sendData.frameData, 0, ssid.length);
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData = null;
        }
        return sendData;
    }
    //设置WiFi的AP密码
    public static LannomexWifiBoxProtocol SendCommandSetWifiSSIDPASS(byte[] ssidpass )
    {
        LannomexWifiBoxProtocol sendData = null;
        try
        {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDPASS, (byte)ssidpass.length);
            System.arraycopy(ssidpass, 0, sendData.frameData, 0, ssidpass.length);
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData = null;
        }
        return sendData;
    }
    //设置wifi SSID加密方式
    public static LannomexWifiBoxProtocol SendCommandSetWifiSSIDType(byte ssidtype )
    {
        LannomexWifiBoxProtocol sendData = null;
        try
        {
            // Length is fixed at 1 and only frameData[0] carries the type; the other 15 payload
            // bytes stay zero.
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDTYPE, (byte)1);
            sendData.frameData[0] =ssidtype;
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData = null;
        }
        return sendData;
    }
    //设置wifi模块别名
    public static LannomexWifiBoxProtocol SendCommandSetWifiBoxName(byte[] boxname )
    {
        LannomexWifiBoxProtocol sendData = null;
        try
        {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_DEVICENAME, (byte)boxname.length);
            System.arraycopy(boxname, 0, sendData.frameData, 0, boxname.length);
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData = null;
        }
        return sendData;
    }
    //重启wifi模块
    public static LannomexWifiBoxProtocol SendCommandRestart()
    {
        LannomexWifiBoxProtocol sendData = null;
        try
        {
            // Takes no argument: the length is 1 and the payload is left all zero.
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_BOXRESTART, (byte)1);
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData = null;
        }
        return sendData;
    }

    //设置WiFi的AP名称,备用路由器
    public static LannomexWifiBoxProtocol SendCommandSetWifiSSIDBAK(byte[] ssid )
    {
        LannomexWifiBoxProtocol sendData = null;
        try
        {
            // Same as SendCommandSetWifiSSID with the WIFIBOX_PARM_SSIDBAK mark, so the same
            // 16-byte limit applies.
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDBAK, (byte)ssid.length);
            System.arraycopy(ssid, 0, sendData.frameData, 0, ssid.length);
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData = null;
        }
        return sendData;
    }
    //设置WiFi的AP密码,备用路由器
    public static LannomexWifiBoxProtocol SendCommandSetWifiSSIDPASSBAK(byte[] ssidpass )
    {
        LannomexWifiBoxProtocol sendData = null;
        try
        {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDPASSBAK, (byte)ssidpass.length);
            System.arraycopy(ssidpass, 0, sendData.frameData, 0, ssidpass.length);
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData = null;
        }
        return sendData;
    }
    //设置wifi SSID加密方式,备用路由器
    public static LannomexWifiBoxProtocol SendCommandSetWifiSSIDTypeBAK(byte ssidtype )
    {
        LannomexWifiBoxProtocol sendData = null;
        try
        {
            // Same layout as SendCommandSetWifiSSIDType, using the WIFIBOX_PARM_SSIDTYPEBAK mark.
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDTYPEBAK, (byte)1);
            sendData.frameData[0] =ssidtype;
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData = null;
        }
        return sendData;
    }
}
