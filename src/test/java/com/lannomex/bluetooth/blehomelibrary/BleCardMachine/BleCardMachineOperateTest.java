/*
 * Checks that SendCommandSetWifiApart puts the apartment bytes at the start of frameData and
 * zero-fills it to 16 bytes.
 */
package com.lannomex.bluetooth.blehomelibrary.BleCardMachine;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

// The card machine's apartment frame.
public class BleCardMachineOperateTest {

    @Test
    public void apartmentFrameCarriesTheApartmentNumber() {
        byte[] apart = "A1-0301".getBytes(StandardCharsets.UTF_8);
        BleCardMachineProtocol frame = BleCardMachineOperate.SendCommandSetWifiApart(apart);
        assertArrayEquals(apart, Arrays.copyOf(frame.frameData, apart.length));
        assertArrayEquals(new byte[16 - apart.length], Arrays.copyOfRange(frame.frameData, apart.length, 16));
    }
}
