/*
 * Represents one lock access-log entry: its ID, raw open-type byte, username, open time and a
 * display color derived from that byte. setOpentype stores the byte and chooses the color from its
 * low four bits, while toString turns the same bits into a Chinese label followed by the username
 * and the formatted time. setOpentime decodes a four-byte protocol timestamp into a Date, and
 * toString formats opentime directly, so one of the two time setters runs first.
 */
package com.lannomex.bluetooth.blehomelibrary;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.text.SimpleDateFormat;
import java.util.Date;

class LogData {

    private int color;       //颜色
    private String content;      //内容
    private int logid;    //记录ID
    private byte opentype;        //开锁类型
    private String username; //用户名称
    private Date opentime;

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        this.color = value;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        this.content = value;
    }

    public int getLogid() {
        return logid;
    }

    public void setLogid(int id) {
        this.logid = id;
    }

    public byte getOpentype() {
        return opentype;
    }

    /**
     * Only the low nibble picks the color, so 0x12 and 0x02 both give 0xFF009CDE; low nibbles
     * outside 1 to 4 give opaque black.
     */
    public void setOpentype(byte type) {
        this.opentype = type;
        int temptype = this.opentype & 0x0f;
        switch(temptype){
            case 0x01:
                color = 0xFFB8B056;
                break;
            case 0x02:
                color = 0xFF009CDE;
                break;
            case 0x03:
                color = 0xFF238C0F;
                break;
            case 0x04:
                color = 0xFFD77926;
                break;
            default:
                color = 0xFF000000;
                break;

        }

    }

    public void setUsername(String name) {
        username = name;
    }

    public String getUsername() {
        return username;
    }

    public Date getOpentime() {
        return opentime;
    }


    /**
     * Reverses the first four bytes before conversion: {b0,b1,b2,b3} becomes {b3,b2,b1,b0}, which
     * byteToInt2 turns into an int that callSumTime maps to epoch milliseconds. The input must
     * hold at least four bytes.
     */
    public void setOpentime(byte[] timebyte){
        byte[] opentimebyte = new byte[4];

        for(int i=0; i<4; i++){
            opentimebyte[i] = timebyte[3-i];
        }
        int tempint = SecurityEncode.byteToInt2(opentimebyte);
        long timemilsec = LannomexProtocolOperate.callSumTime(tempint);
        this.opentime = new Date(timemilsec);
    }

    public void setOpentime2(Date value) {
        opentime = value;
    }

    @Override
    public String toString() {
        String strOpentype = "";
        // The high part affects only the fingerprint case below: for 0x02 it is 0, for 0x12 it is
        // 1.
        int temptype2 = opentype / 0x10;
        int temptype = opentype & 0x0f;
        // Types 5 to 8 and unknown types overwrite the stored username with an empty string, so
        // the field remains cleared after this call.
        switch (temptype){
            case 0x01:
                strOpentype += "手机开门--";
                break;
            case 0x02:
                strOpentype += "指纹开门--";
                break;
            case 0x03:
                strOpentype += "卡片开门--";
                break;
            case 0x04:
                strOpentype += "密码开门--";
                break;
            case 0x05:
                strOpentype += "房内开门";
                username = "";
                break;
            case 0x06:
                strOpentype += "常开门";
                username = "";
                break;
            case 0x07:
                strOpentype += "强制开门";
                username = "";
                break;
            case 0x08:
                strOpentype += "刷授权卡";
                username = "";
                break;
            default:
                strOpentype += "未知类型";
                username = "";
                break;
        }
        // A fingerprint open whose high part is 0, such as 0x02, shows a fixed label in place of
        // the username and also stores that label in the field.
        if ((temptype2 == 0) && (temptype == 0x02))
            username = "锁自配指纹";

        // The result is the label and username joined, a comma, then opentime as year-month-day
        // hours:minutes:seconds in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return String.format("%s,%s", strOpentype + username, sdf.format(opentime));
    }

}
