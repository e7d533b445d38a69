package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DeviceStandIn;
import standin.RoomLock;

// BleEleCloset against the Bluetooth device stand-in: connect, verify, initialise a room lock.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleEleClosetTest {
    private final List<Intent> received = new ArrayList<>();

    @Test
    public void initialisesRoomLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStandIn.install(app);
        RoomLock lock = DeviceStandIn.get(DeviceStandIn.NEW_LOCK_MAC);
        IntentFilter filter = new IntentFilter("com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS");
        filter.addAction("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED");
        filter.addAction("com.lannomex.ACTION_DEVICE_ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        BleEleCloset ble = BleEleCloset.getInstance(app);
        BleDeviceItem item = new BleDeviceItem(lock.mac, lock.name, -60);
        assertEquals(0, ble.BleConnectDevice(item, DeviceStandIn.department("1001"), "InitLock"));
        assertTrue(DeviceStandIn.waitFor(() -> !received.isEmpty(), 5000));
        assertEquals("com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS", received.get(0).getAction());
        assertEquals("InitLock", received.get(0).getStringExtra("com.lannomex.EXTRA_DATA"));

        // lock code 10004 and rule 2200, low byte first, as MainActivity builds them
        byte[] initkey = {0x14, 0x27, 0, 0, (byte) 0x98, 0x08, 0, 0, 0, 0};
        assertEquals(0, ble.EleInitLock(initkey));
        assertTrue(DeviceStandIn.waitFor(() -> received.size() > 1, 5000));
        assertEquals("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", received.get(1).getAction());
        assertEquals("EleInitLock", received.get(1).getStringExtra("com.lannomex.EXTRA_DATA"));
        assertEquals(10004, lock.code);
        assertArrayEquals(DeviceStandIn.rule(2200), lock.rule);
    }
}
