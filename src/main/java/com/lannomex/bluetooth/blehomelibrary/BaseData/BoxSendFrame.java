/*
 * Describes one frame waiting in a WiFi-box send queue: the protocol object to send, plus flags
 * and parameter names for reading or writing a value, the command's return byte and an end mark.
 * Only the protocol data, return byte and end mark can be changed through this class.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

/*
*WiFi盒子发送帧 (同 SendFrame, 协议为 LannomexWifiBoxProtocol)
* */
public class BoxSendFrame {
    //protocol object
    private LannomexWifiBoxProtocol protocoldata = null;
    private boolean isresult = false;
    private boolean iswaitparm = false;
    private String readparmname = "";
    private String writeparmname = "";
    private int readparmpos;
    /**
     * The getter returns this same array, not a copy, so changes through it alter the frame.
     */
    private byte[] writeparm;
    private byte commandreturn;
    /**
     * Starts false; setIsend marks the frame as the end.
     */
    private boolean isend = false;

    public LannomexWifiBoxProtocol getProtocoldata() {
        return protocoldata;
    }

    public void setProtocoldata(LannomexWifiBoxProtocol exchangeprotocol) {
        this.protocoldata = exchangeprotocol;
    }

    public boolean isresult() {
        return isresult;
    }

    public boolean iswaitparm() {
        return iswaitparm;
    }

    public int getReadparmpos() {
        return readparmpos;
    }

    public String getReadparmname() {
        return readparmname;
    }

    public String getWriteparmname() {
        return writeparmname;
    }

    public byte[] getWriteparm() {
        return writeparm;
    }

    public byte getCommandreturn() {
        return commandreturn;
    }

    public void setCommandreturn(byte commandreturn) {
        this.commandreturn = commandreturn;
    }

    public boolean isend() {
        return isend;
    }

    public void setIsend(boolean isend) {
        this.isend = isend;
    }
}
