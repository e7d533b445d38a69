/*
 * Builds one log-record payload the way a device sends it, reads it back field by field into a
 * DataEleLog and checks the text it prints. Each test runs in Asia/Shanghai time and restores the
 * previous zone afterwards, so the +08:00 epoch and the printed local time agree on any machine.
 */
package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertEquals;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DataEleLogTest {
    private TimeZone savedZone;

    @Before
    public void setZone() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void keyLogRecordGivesLogText() throws Exception {
        // Record payload: id (2 B), seconds since 2015-01-01 +08:00, user id, lock id; all LE.
        Date logtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2019-03-04 05:06:07");
        // 14 bytes: the id at 0-1, the time at 2-5, the user id at 6-9 and the lock id at 10-13.
        byte[] fd = new byte[14];
        // 0x012C, low byte first, which is 300 in the expected text.
        fd[0] = 0x2C;
        fd[1] = 0x01;
        // 1420041600000 ms is 2015-01-01 00:00 at +08:00, the base from which GetTimeByte counts
        // seconds.
        System.arraycopy(LannomexProtocolOperate.GetTimeByte(new Date(1420041600000L), logtime), 0, fd, 2, 4);
        // palm_swap32 before int2Byte stores the value low byte first; the read side below swaps
        // it back.
        System.arraycopy(SecurityEncode.int2Byte(SecurityEncode.palm_swap32(1234)), 0, fd, 6, 4);
        System.arraycopy(SecurityEncode.int2Byte(SecurityEncode.palm_swap32(56789)), 0, fd, 10, 4);

        // Read as BleEleCloset.ProcessReceiveData reads a 0x83 record, reusing one array.
        DataEleLog elelog = new DataEleLog();
        byte[] tempbyte = new byte[4];
        // The id bytes go into the high end reversed, giving {0, 0, 0x01, 0x2C}, which reads as
        // 300; bytes 0-1 are still zero from allocation.
        tempbyte[3] = fd[0];
        tempbyte[2] = fd[1];
        elelog.setLogid(SecurityEncode.byteToInt2(tempbyte));
        // Each copy overwrites all four bytes, so reusing the array carries nothing over from the
        // id.
        System.arraycopy(fd, 2, tempbyte, 0, 4);
        elelog.setLogtime(tempbyte);
        System.arraycopy(fd, 6, tempbyte, 0, 4);
        elelog.setUserid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
        System.arraycopy(fd, 10, tempbyte, 0, 4);
        elelog.setLockid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));

        assertEquals("300,2019-03-04 05:06:07,1234,56789", elelog.toString());
    }
}
