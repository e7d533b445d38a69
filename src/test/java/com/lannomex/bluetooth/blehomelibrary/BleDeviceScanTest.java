/*
 * Runs BleDeviceScan with a KeyDevice installed through DeviceStandIn and listens to its
 * broadcasts on LocalBroadcastManager. setUp registers the receiver before the scan starts, so the
 * first broadcasts reach it, and tearDown stops the scan before unregistering. The receiver writes
 * list and one, which the tests poll with DeviceStandIn.waitFor.
 */
package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DeviceStandIn;
import standin.KeyDevice;

// BleDeviceScan against the Bluetooth device stand-in: the scan list and the items it broadcasts.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleDeviceScanTest {
    private Application app;
    private KeyDevice key;
    private BleDeviceScan scan;
    private List<BleDeviceItem> list = new ArrayList<>(); // the scan list as last broadcast
    private BleDeviceItem one;                              // the last device broadcast alone
    /**
     * Single-device broadcasts carry a Parcelable and list broadcasts a serialized ArrayList under
     * the same extra; both list actions replace list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lannomex.ACTION_SCAN_ONEDEVICE"))
                one = intent.getParcelableExtra("com.lannomex.EXTRA_DATA");
            else
                list = (ArrayList<BleDeviceItem>) intent.getSerializableExtra("com.lannomex.EXTRA_DATA");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device is seen at signal -60 until a test changes key.rssi.
        key = new KeyDevice("C8:FD:19:3A:5B:21", "EleKey-5B21");
        DeviceStandIn.install(app, key);
        IntentFilter filter = new IntentFilter("com.lannomex.ACTION_SCAN_ONEDEVICE");
        filter.addAction("com.lannomex.ACTION_SCAN_LISTCHANGED");
        filter.addAction("com.lannomex.ACTION_SCAN_LISTFINISH");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        scan = new BleDeviceScan(app);
        // Started only after the receiver is registered.
        scan.startScan(10000);
    }

    @After
    public void tearDown() {
        scan.stopScan();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void deviceSeenAgainGetsItsNewSignal() throws Exception {
        // Waits up to 3000 ms for the first list.
        assertTrue(DeviceStandIn.waitFor(() -> !list.isEmpty(), 3000));
        assertEquals(-60, list.get(0).getDeivceRssi());
        key.rssi = -45; // the user comes closer
        // Seeing the same address again must update that entry's signal in place, leaving one
        // entry, not a duplicate.
        assertTrue(DeviceStandIn.waitFor(() -> list.get(0).getDeivceRssi() == -45, 3000));
        assertEquals(1, list.size());
    }

    @Test
    public void scannedDeviceKeepsItsTypeThroughAParcel() throws Exception {
        assertTrue(DeviceStandIn.waitFor(() -> one != null, 3000));
        // Written and read back from position 0, every field must survive the parcel, scan time
        // included; this device scans as type 1.
        Parcel parcel = Parcel.obtain();
        one.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BleDeviceItem item = BleDeviceItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(1, item.getDeviceType());
        assertEquals(key.mac, item.getDeviceAddr());
        assertEquals("EleKey-5B21", item.getDeviceName());
        assertEquals(-60, item.getDeivceRssi());
        assertEquals(one.getScantime(), item.getScantime());
    }
}
