/*
 * Drives BleEleCloset end to end against the Bluetooth devices that DeviceStandIn installs under
 * Robolectric, checking both each call's return code and the local broadcasts that follow it. Each
 * test installs its devices and connects through connect(), which waits for the verification
 * broadcast. It then starts one operation and reads the result from the next matching broadcast
 * through next(). Broadcasts only arrive while the main looper is idled, so every wait goes
 * through DeviceStandIn.waitFor. tearDown drops the link and the receiver so that the next test
 * starts with neither.
 */
package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DeviceStandIn;
import standin.EleDevice;
import standin.KeyDevice;
import standin.RoomLock;

// BleEleCloset against the Bluetooth device stand-in: connect, verify, initialise a room lock,
// write keys, read logs, and what a link left open, dropped or unanswered gives.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleEleClosetTest {
    /**
     * Bytes 0-1 hold the lock code low byte first (0x2714 = 10004), and bytes 4-9 hold the rule
     * exactly as DeviceStandIn.rule(2200) returns it: 98 08 00 00 00 00.
     */
    private static final byte[] INITKEY = {0x14, 0x27, 0, 0, (byte) 0x98, 0x08, 0, 0, 0, 0}; // lock code 10004, rule 2200
    /**
     * Filled only by the receiver that initialisesRoomLock registers: index 0 is the verification
     * and index 1 the operation result.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every broadcast of the four actions registered in setUp, in arrival order; next() consumes
     * it from the front.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    private Application app;
    private BleEleCloset ble;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only these four actions reach events, and they are the only ones any test waits on:
        // verification, disconnection, completion and error.
        IntentFilter filter = new IntentFilter("com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS");
        for (String action : new String[] {"DISCONNECTED", "OPERATE_COMPLETED", "ERROR"})
            filter.addAction("com.lannomex.ACTION_DEVICE_" + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        ble = BleEleCloset.getInstance(app);
    }

    @After
    public void tearDown() {
        // Closes whatever link the test left open, so the next test's connect starts from none.
        ble.BleDisconnect();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void initialisesRoomLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The default set of five devices; NEW_LOCK_MAC is the lock that has never been
        // initialised.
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
        // A return of 0 only means the connection was started; verification is reported later by
        // broadcast, hence the wait.
        assertEquals(0, ble.BleConnectDevice(item, DeviceStandIn.department("1001"), "InitLock"));
        // Waits on received rather than events, because this test reads its own receiver.
        assertTrue(DeviceStandIn.waitFor(() -> !received.isEmpty(), 5000));
        assertEquals("com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS", received.get(0).getAction());
        assertEquals("InitLock", received.get(0).getStringExtra("com.lannomex.EXTRA_DATA"));

        // lock code 10004 and rule 2200, low byte first, as MainActivity builds them
        assertEquals(0, ble.EleInitLock(INITKEY));
        // After the completion, the lock's own state is checked directly: its code and rule must
        // match what INITKEY carries.
        assertTrue(DeviceStandIn.waitFor(() -> received.size() > 1, 5000));
        assertEquals("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", received.get(1).getAction());
        assertEquals("EleInitLock", received.get(1).getStringExtra("com.lannomex.EXTRA_DATA"));
        assertEquals(10004, lock.code);
        assertArrayEquals(DeviceStandIn.rule(2200), lock.rule);
    }

    @Test
    public void logRecordsWhoseTimeBytesAddUpTo256AreKept() throws Exception {
        // 2017-03-04 10:20:16 is E0 06 16 04 seconds since 2015-01-01 +08:00: its bytes add up to 256
        KeyDevice key = new KeyDevice("C8:FD:19:3A:5B:11", "EleKey-5B11");
        // Both devices hold the same three records, including the one whose time bytes sum to 256,
        // so both log reads must list all three.
        RoomLock lock = new RoomLock("D4:36:39:6E:10:11", "EleLock-1011");
        for (String time : new String[] {"2017-03-02 09:15:20", "2017-03-04 10:20:16", "2017-03-06 14:02:41"}) {
            key.log.add(new EleDevice.Record(date(time), 1, 10001));
            lock.log.add(new EleDevice.Record(date(time), 1, 10001));
        }
        DeviceStandIn.install(app, key, lock);

        connect(key, "GetKeyLog");
        // Reads the key's log from the given date on; each record prints as its index, its time
        // and the two values given to EleDevice.Record, joined by '|', newest first.
        assertEquals(0, ble.EleGetEleLog(date("2017-03-01 00:00:00")));
        assertEquals("1,2017-03-06 14:02:41,1,10001|2,2017-03-04 10:20:16,1,10001|3,2017-03-02 09:15:20,1,10001",
                next("DEVICE_OPERATE_COMPLETED").getStringExtra("EleGetEleLog"));
        connect(lock, "GetLockLog");
        // The lock log is read by the index range 1 to 100 instead of by date, and it comes back
        // oldest first.
        assertEquals(0, ble.EleGetEleLockLog(1, 100));
        assertEquals("1,2017-03-02 09:15:20,1,10001|2,2017-03-04 10:20:16,1,10001|3,2017-03-06 14:02:41,1,10001",
                next("DEVICE_OPERATE_COMPLETED").getStringExtra("EleGetEleLockLog"));
    }

    @Test
    public void emptyKeyListSetsTheUserAndCompletes() throws Exception {
        KeyDevice key = new KeyDevice("C8:FD:19:3A:5B:12", "EleKey-5B12");
        // The key starts with one entry, so that the empty list below can be shown to clear it.
        key.keys.put(1, new KeyDevice.Key(date("2017-03-01 08:00:00"), date("2017-12-31 18:00:00"), 10001, null));
        DeviceStandIn.install(app, key);
        connect(key, "PostKey");
        // The user id and name are still written and the operation completes, even though the list
        // is empty.
        assertEquals(0, ble.ElePutKey(7, "李四", new ArrayList<EleLockkey>()));
        assertEquals("ElePutKey", next("DEVICE_OPERATE_COMPLETED").getStringExtra("com.lannomex.EXTRA_DATA"));
        assertEquals(7, key.userid);
        assertEquals("李四", key.username);
        assertTrue(key.keys.isEmpty());
    }

    @Test
    public void shortAuthorisationIsRefusedAndTheLockStaysUsable() throws Exception {
        RoomLock lock = new RoomLock("D4:36:39:6E:10:13", "EleLock-1013");
        DeviceStandIn.install(app, lock);
        connect(lock, "InitLock");
        // Ten bytes, shorter than the 14 that department() builds, are refused with 1008 straight
        // away and no broadcast is awaited. The init that follows shows the link still works.
        assertEquals(1008, ble.EleSetAutherNo(new byte[10]));
        assertEquals(0, ble.EleInitLock(INITKEY));
        assertEquals("EleInitLock", next("DEVICE_OPERATE_COMPLETED").getStringExtra("com.lannomex.EXTRA_DATA"));
        assertEquals(10004, lock.code);
    }

    @Test
    public void unansweredRequestIsReportedAfter25Seconds() throws Exception {
        // This lock swallows every request, so only the library's own reply timeout can end the
        // operation.
        RoomLock lock = new RoomLock("D4:36:39:6E:10:14", "EleLock-1014") {
            @Override
            protected boolean answer(byte cmd, byte mark, byte[] data) {
                return true; // takes the frame, never answers
            }
        };
        DeviceStandIn.install(app, lock);
        connect(lock, "InitLock");
        // A return of 0 only means the frame was sent; the failure is reported later.
        assertEquals(0, ble.EleInitLock(INITKEY));
        // next() waits up to 30 s of looper time, which covers the 25 s timeout named in the test.
        BleError error = next("DEVICE_ERROR").getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
        assertEquals(1007, error.getErrorCode());
        assertEquals(1004, ble.EleInitLock(INITKEY)); // the link is closed
    }

    @Test
    public void connectingToAnotherDeviceClosesTheFirstLink() throws Exception {
        RoomLock lock = new RoomLock("D4:36:39:6E:10:15", "EleLock-1015");
        KeyDevice key = new KeyDevice("C8:FD:19:3A:5B:15", "EleKey-5B15");
        DeviceStandIn.install(app, lock, key);
        connect(lock, "InitLock");
        // Connects to the key without disconnecting from the lock first.
        connect(key, "GetKeyLog");
        // Every GATT ever opened to the lock must be closed, not just the latest one.
        for (BluetoothGatt link : links(lock))
            assertTrue(shadowOf(link).isClosed());
    }

    @Test
    public void linkDroppedByTheDeviceNoLongerCountsAsConnected() throws Exception {
        RoomLock lock = new RoomLock("D4:36:39:6E:10:16", "EleLock-1016");
        DeviceStandIn.install(app, lock);
        connect(lock, "InitLock");
        List<BluetoothGatt> links = links(lock);
        // The last GATT in the list is the current link; earlier entries belong to links made
        // before it.
        shadowOf(links.get(links.size() - 1)).notifyDisconnection(lock.mac); // out of range
        // Waiting for the disconnect broadcast ensures the library has handled the drop before its
        // state is checked.
        next("DEVICE_DISCONNECTED");
        assertEquals(1004, ble.EleInitLock(INITKEY));
    }

    @Test
    public void deviceWithoutTheReceiveServiceIsReportedAsSuch() throws Exception {
        RoomLock lock = new RoomLock("D4:36:39:6E:10:17", "EleLock-1017");
        // The device then offers only the battery service, so discovery finds no receive service.
        lock.offersService = false;
        DeviceStandIn.install(app, lock);
        assertEquals(0, ble.BleConnectDevice(new BleDeviceItem(lock.mac, lock.name, -60), DeviceStandIn.department("1001"), "InitLock"));
        BleError error = next("DEVICE_ERROR").getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
        assertEquals(1002, error.getErrorCode()); // not 1001, the null GATT's
    }

    // Connects and waits for the verification to pass (the stand-ins here hold no authorisation).
    private void connect(DeviceStandIn device, String tag) throws InterruptedException {
        // The tag given with the connection comes back as EXTRA_DATA of the verification
        // broadcast, which ties that broadcast to this call.
        assertEquals(0, ble.BleConnectDevice(new BleDeviceItem(device.mac, device.name, -60), DeviceStandIn.department("1001"), tag));
        assertEquals(tag, next("ELEDEVICE_VERIFYSYS_SUCCESS").getStringExtra("com.lannomex.EXTRA_DATA"));
    }

    // Waits for the next broadcast com.lannomex.ACTION_<action>, passing over the others before it.
    private Intent next(String action) throws InterruptedException {
        String wanted = "com.lannomex.ACTION_" + action;
        // 30 s of looper time lets a wait span the library's 25 s reply timeout.
        assertTrue("waiting for " + action, DeviceStandIn.waitFor(() -> events.stream().anyMatch(i -> i.getAction().equals(wanted)), 30000));
        // Drops earlier broadcasts of other actions; get(0) cannot run past the end because
        // anyMatch has already proved a match is queued.
        while (!events.get(0).getAction().equals(wanted))
            events.remove(0);
        return events.remove(0);
    }

    // Every GATT the phone opened to the device.
    private static List<BluetoothGatt> links(DeviceStandIn device) {
        // Robolectric's shadow keeps every GATT created for the remote device, closed ones
        // included, in the order they were created.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mac)).getBluetoothGatts();
    }

    private static Date date(String text) throws Exception {
        // Parsed in the JVM's default zone with the same pattern DeviceStandIn.date uses, so the
        // expected log strings match the records.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }
}
