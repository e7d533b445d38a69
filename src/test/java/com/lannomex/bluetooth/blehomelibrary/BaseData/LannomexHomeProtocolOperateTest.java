/*
 * Builds door-password frames with LannomexHomeProtocolOperate and decodes them with
 * SecurityEncode.PrngDecpty, the way the lock would, to check their 14 data bytes.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

// The home lock's frames; Robolectric only for android.util.Log.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LannomexHomeProtocolOperateTest {

    @Test
    public void doorPasswordFrameTakesUpToEightBytes() {
        // A four-byte password is zero-padded to 14; a nine-byte one keeps only its first eight.
        assertArrayEquals(Arrays.copyOf("1234".getBytes(StandardCharsets.UTF_8), 14),
                data(LannomexHomeProtocolOperate.SendCommandOpenPassSeting((byte) 0x23, "1234"), 0x23));
        assertArrayEquals(Arrays.copyOf("12345678".getBytes(StandardCharsets.UTF_8), 14),
                data(LannomexHomeProtocolOperate.SendCommandOpenPassSeting((byte) 0x23, "123456789"), 0x23));
    }

    // Decodes a frame as the lock would (BleDevice.ProcessReceiveData's mapping); checks command 2 and the mark.
    private static byte[] data(byte[] wire, int mark) {
        // The key is taken from the frame itself; byte 0 stays clear, bytes 1 and 19 use key bytes
        // 0 and 1, and 2 to 18 use the key at their own index. wire is changed in place.
        byte[] key = SecurityEncode.PrngDecpty(wire);
        wire[1] ^= key[0];
        wire[19] ^= key[1];
        for (int i = 2; i < 19; i++)
            wire[i] ^= key[i];
        assertEquals(0x02, wire[2]);
        assertEquals((byte) mark, wire[3]);
        return Arrays.copyOfRange(wire, 4, 18);
    }
}
