/*
 * Holds one electrical-cabinet lock record: its ID, time, user ID and lock ID. The time can be set
 * from a Date or from the lock's raw four bytes, and toString gives one comma-separated line.
 */
package com.lannomex.bluetooth.blehomelibrary;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
*电柜锁记录: 记录ID,时间,用户ID,锁ID
* */
public class DataEleLog {
    private int logid;
    private Date logtime;
    private int userid;
    private int lockid;

    public int getLogid() {
        return logid;
    }

    public void setLogid(int logid) {
        this.logid = logid;
    }

    public Date getLogtime() {
        return logtime;
    }

    public void setLogtime(Date logtime) {
        this.logtime = logtime;
    }

    /**
     * Four little-endian bytes of seconds since 2015-01-01, decoded at once as LogData does, so
     * the caller may reuse the array.
     */
    public void setLogtime(byte[] timebyte) {
        LogData logdata = new LogData();
        logdata.setOpentime(timebyte);
        this.logtime = logdata.getOpentime();
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public int getLockid() {
        return lockid;
    }

    public void setLockid(int lockid) {
        this.lockid = lockid;
    }

    //记录ID,yyyy-MM-dd HH:mm:ss,用户ID,锁ID
    @Override
    public String toString() {
        // A new formatter on each call, since SimpleDateFormat keeps state; it uses the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A record with no time set throws NullPointerException here. For example, ID 5, user 12,
        // lock 3 gives "5,2016-03-01 08:00:00,12,3".
        return logid + "," + sdf.format(logtime) + "," + userid + "," + lockid;
    }
}
