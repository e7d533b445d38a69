/*
 * Builds a QR grant text with AccessDoorControl.GetQRCodeString and decodes it as a reader would,
 * checking each field's place in the 44-byte frame. Bytes 0 and 1 stay clear and seed the
 * keystream, and only bytes 2 to 43 are XORed with it.
 */
package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.junit.Test;

// The access door's QR text, decoded as a door reader would: Base64, then the keystream seeded by its first two bytes.
public class AccessDoorControlTest {

    @Test
    public void qrTextCarriesTheGrant() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        Date start = format.parse("2017-05-01 08:00:00+0800"), end = format.parse("2017-05-02 20:30:00+0800");
        String text = AccessDoorControl.GetQRCodeString("A1-0301", "张三", start, end, (byte) 1, (byte) 2, (byte) 3, (byte) 9);

        // The MIME decoder skips line breaks, so a wrapped text still decodes.
        byte[] frame = Base64.getMimeDecoder().decode(text);
        assertEquals(44, frame.length);
        // The key is made from the frame as received; the loop below XORs in place, so the decode
        // works on the frame itself.
        byte[] key = SecurityEncode.PrngEncptyControl(frame);
        for (int i = 2; i < 44; i++)
            frame[i] ^= key[i];

        assertArrayEquals(new byte[] {0x26, 0x1C}, Arrays.copyOfRange(frame, 2, 4));
        // Apartment fills 12 bytes from 4 and name 9 bytes from 17; trim drops the padding.
        assertEquals("A1-0301", new String(frame, 4, 12, StandardCharsets.UTF_8).trim());
        assertEquals(0x29, frame[16]);
        assertEquals("张三", new String(frame, 17, 9, StandardCharsets.UTF_8).trim());
        assertArrayEquals(new byte[] {0x34, 1, 2, 3, 9, 0x44}, Arrays.copyOfRange(frame, 26, 32));
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        // Times are little-endian second counts at offsets 32 and 37, added to the fixed base used
        // here.
        assertEquals(start, new Date(1420041600000L + in.getInt(32) * 1000L));
        assertEquals(0x54, frame[36]);
        assertEquals(end, new Date(1420041600000L + in.getInt(37) * 1000L));
        // The byte sum over 2 to 40 wraps modulo 256 and must sit at 42, after 0xF1 at 41, with 43
        // zero.
        byte sum = 0;
        for (int i = 2; i < 41; i++)
            sum += frame[i];
        assertArrayEquals(new byte[] {(byte) 0xF1, sum, 0}, Arrays.copyOfRange(frame, 41, 44));
    }
}
