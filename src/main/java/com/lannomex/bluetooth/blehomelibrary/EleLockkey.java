/*
 * Holds one key for an electrical-cabinet lock: a lock code or a rule code, and the start and end
 * of the time it is valid.
 */
package com.lannomex.bluetooth.blehomelibrary;

import java.util.Date;

/*
*电柜钥匙: 锁码或规则码, 有效起止时间
* */
public class EleLockkey {
    private int lockcode;
    /**
     * Stored and returned as the same array, so a caller changing it changes this key.
     */
    private byte[] rulecode;
    private Date timestart;
    private Date timeend;

    public int getLockcode() {
        return lockcode;
    }

    public void setLockcode(int lockcode) {
        this.lockcode = lockcode;
    }

    public byte[] getRulecode() {
        return rulecode;
    }

    public void setRulecode(byte[] rulecode) {
        this.rulecode = rulecode;
    }

    public Date getTimestart() {
        return timestart;
    }

    public void setTimestart(Date timestart) {
        this.timestart = timestart;
    }

    public Date getTimeend() {
        return timeend;
    }

    public void setTimeend(Date timeend) {
        this.timeend = timeend;
    }
}
