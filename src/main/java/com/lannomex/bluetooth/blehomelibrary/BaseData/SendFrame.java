/*
 * Keeps the state of one outgoing command as plain fields: the LannomexProtocol frame, three flags
 * (isresult, iswaitparm, isend) that start false, the names and byte buffers of parameters to read
 * or write with a read position, the returned command byte, and a result object with a type
 * string. Each method reads or writes exactly one field, so any order between them is left to the
 * code using this object.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

/*
*发送帧
* */
public class SendFrame {
    //protocol object
    private LannomexProtocol protocoldata = null;
    private boolean isresult = false;
    private boolean iswaitparm = false;
    private String readparmname = "";
    private String writeparmname = "";
    private byte[] readparm;
    /**
     * Starts at 0; nothing here bounds it by readparm's length.
     */
    private int readparmpos;
    private byte[] writeparm;
    private byte commandreturn;
    private boolean isend = false;
    /**
     * endreturn is an untyped Object and returntype is set separately; nothing here checks that
     * the two agree.
     */
    private Object endreturn;
    private String returntype;
    public LannomexProtocol getProtocoldata() {
        return protocoldata;
    }

    public void setProtocoldata(
            LannomexProtocol exchangeprotocol) {
        this.protocoldata = exchangeprotocol;
    }
    public boolean isresult() {
        return isresult;
    }
    public void setIsresult(boolean result) {
        this.isresult = result;
    }
    public boolean iswaitparm() {
        return iswaitparm;
    }

    public void setIswaitparm(boolean iswaitparm) {
        this.iswaitparm = iswaitparm;
    }
    /**
     * Returns the stored array itself, not a copy, so a caller's changes show up in this frame;
     * the same holds for setReadparm and the writeparm accessors.
     */
    public byte[] getReadparm() {
        return readparm;
    }
    public void setReadparm(byte[] readparm) {
        this.readparm = readparm;
    }

    public int getReadparmpos() {
        return readparmpos;
    }

    public void setReadparmpos(int readparmpos) {
        this.readparmpos = readparmpos;
    }

    public String getReadparmname() {
        return readparmname;
    }

    public void setReadparmname(String readparmname) {
        this.readparmname = readparmname;
    }

    public String getWriteparmname() {
        return writeparmname;
    }

    public void setWriteparmname(String writeparmname) {
        this.writeparmname = writeparmname;
    }

    public byte[] getWriteparm() {
        return writeparm;
    }

    public void setWriteparm(byte[] writeparm) {
        this.writeparm = writeparm;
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

    public Object getEndreturn() {
        return endreturn;
    }
    public void setEndreturn(Object endreturn) {
        this.endreturn = endreturn;
    }

    public String getReturntype() {
        return returntype;
    }
    public void setReturntype(String returntype) {
        this.returntype = returntype;
    }
}
