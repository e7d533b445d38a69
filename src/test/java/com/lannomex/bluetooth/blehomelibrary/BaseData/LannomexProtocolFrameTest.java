package com.lannomex.bluetooth.blehomelibrary.BaseData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

// Robolectric only for android.util.Log inside ToTargetDevice; the app's own Application is not needed.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LannomexProtocolFrameTest {

    @Test
    public void sentFrameDecodesToCommandMarkAndData() throws Exception {
        byte[] name = "张三".getBytes("GB2312");
        byte[] data = new byte[14];
        data[0] = 0x04;
        data[1] = 0x03;
        data[2] = 0x02;
        data[3] = 0x01;
        System.arraycopy(name, 0, data, 4, name.length);

        // The seed is random per frame, so decode several.
        for (int n = 0; n < 20; n++) {
            byte[] wire = LannomexProtocolOperate.EleSendCommandSetUserinfo(0x01020304, "张三").ToTargetDevice();

            // Same mapping as BleEleCloset.ProcessReceiveData.
            byte[] key = SecurityEncode.PrngDecpty(wire);
            wire[1] = (byte) (key[0] ^ wire[1]);
            wire[19] = (byte) (key[1] ^ wire[19]);
            for (int i = 2; i < 19; i++) {
                wire[i] = (byte) (wire[i] ^ key[i]);
            }

            assertEquals((byte) 0xAA, wire[0]);
            assertEquals(0x5A, wire[1]);
            assertEquals(0x02, wire[2]);
            assertEquals((byte) 0x81, wire[3]);
            assertArrayEquals(data, Arrays.copyOfRange(wire, 4, 18));
            assertEquals((byte) 0xA5, wire[19]);
        }
    }

    @Test
    public void openRecordGivesItsUserName() throws Exception {
        // An open-log record (type 30): d0 the kind (1x = by name), d1..4 the time, d5..13 the name in GB2312.
        byte[] data = new byte[14];
        data[0] = 0x12;
        byte[] name = "张三".getBytes("GB2312");
        System.arraycopy(name, 0, data, 5, name.length);
        assertEquals("张三", new LannomexProtocol((byte) 0x11, (byte) 0x30, data).getLogUserName());
    }
}
