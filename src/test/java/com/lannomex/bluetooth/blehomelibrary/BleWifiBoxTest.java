/*
 * Drives BleWifiBox end to end against WifiBox devices installed through DeviceStandIn: it
 * connects, writes a set-up, and checks what the box stored and what the library broadcast. Most
 * tests call start(), which installs the boxes and sets the broadcasts and ble fields that the
 * helpers and tearDown use; boxTakesItsSetup uses locals instead. Broadcasts must be consumed
 * strictly in order, because Broadcasts.next checks the very next one rather than searching for a
 * match. A set-up makes the box restart, so DISCONNECTED arrives before OPERATE_COMPLETED.
 */
package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DeviceStandIn;
import standin.WifiBox;

// BleWifiBox against the WiFi box stand-in: connect, write the set-up, the box restarts with it;
// what a finished, dropped or replaced link leaves behind.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleWifiBoxTest {
    /**
     * Set by start(); left null in tests that use locals, hence the null checks in tearDown.
     */
    private Broadcasts broadcasts;
    private BleWifiBox ble;

    @After
    public void tearDown() {
        if (ble != null)
            ble.BleDisconnect();
        if (broadcasts != null)
            broadcasts.close();
    }

    @Test
    public void boxTakesItsSetup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiBox box = new WifiBox("E0:5A:1B:00:20:01", "WifiBox-2001");
        DeviceStandIn.install(app, box);
        Broadcasts broadcasts = new Broadcasts(app);
        BleWifiBox ble = BleWifiBox.getInstance(app);

        assertEquals(0, ble.BleConnect(new BleDeviceItem(box.mac, box.name, -60)));
        broadcasts.next("CONNECTED");
        // Arguments 1, 2, 3, 5, 6 and 7 land in the box's settings 0x01 to 0x06, and the fourth
        // becomes its name, as the assertions below show.
        assertEquals(0, ble.WriteBoxSetup("A1-0301", "192.168.1.10", "8899", "客厅盒子", "HomeAP", "secret88", "3", "", "", ""));
        // The box restarts, which drops the link before the completion broadcast arrives.
        broadcasts.next("DISCONNECTED");
        // The completion carries an empty string under the WriteBoxSetup extra.
        assertEquals("", broadcasts.next("OPERATE_COMPLETED").getStringExtra("WriteBoxSetup"));
        // Closed here because this local receiver is not the field that tearDown closes.
        broadcasts.close();

        assertEquals("A1-0301", box.setting(0x01));
        assertEquals("192.168.1.10", box.setting(0x02));
        assertEquals("8899", box.setting(0x03));
        assertEquals("HomeAP", box.setting(0x04));
        assertEquals("secret88", box.setting(0x05));
        assertEquals("3", box.setting(0x06));
        assertEquals(1, box.restarts);
        assertEquals("客厅盒子", box.name);
    }

    @Test
    public void finishedSetupLeavesTheNextLinkUp() throws Exception {
        WifiBox box = new WifiBox("E0:5A:1B:00:20:02", "WifiBox-2002");
        start(box);
        connect(box);
        setup(box);
        connect(box);
        // Idling past the first set-up's timeout checks that the timeout does not cut the new
        // link; the second set-up still succeeds, so the box counts two restarts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51)); // past the set-up's 50 s reply timeout
        setup(box);
        assertEquals(2, box.restarts);
    }

    @Test
    public void linkDroppedByTheBoxNoLongerCountsAsConnected() throws Exception {
        WifiBox box = new WifiBox("E0:5A:1B:00:20:03", "WifiBox-2003");
        start(box);
        connect(box);
        List<BluetoothGatt> links = links(box);
        shadowOf(links.get(links.size() - 1)).notifyDisconnection(box.mac); // out of range
        broadcasts.next("DISCONNECTED");
        assertEquals(ErrorConst.ERROR_DEVICE_NOCONNECT, ble.WriteBoxSetup("A1-0301", "192.168.1.10", "8899", "客厅盒子", "HomeAP", "secret88", "3", "", "", ""));
    }

    @Test
    public void connectingAgainClosesTheOldLink() throws Exception {
        WifiBox box = new WifiBox("E0:5A:1B:00:20:04", "WifiBox-2004");
        WifiBox other = new WifiBox("E0:5A:1B:00:20:05", "WifiBox-2005");
        start(box, other);
        connect(box);
        assertEquals(0, ble.BleConnect(new BleDeviceItem(other.mac, other.name, -60))); // while the first box is linked
        // The first link's disconnect is broadcast before the new connection.
        broadcasts.next("DISCONNECTED");
        broadcasts.next("CONNECTED");
        for (BluetoothGatt link : links(box))
            assertTrue(shadowOf(link).isClosed());

        // Taken before the drop: links.get(0) is the link that falls, and the reconnect must close
        // it and open a second GATT.
        List<BluetoothGatt> links = links(other);
        shadowOf(links.get(0)).notifyDisconnection(other.mac); // out of range
        broadcasts.next("DISCONNECTED");
        connect(other);
        assertTrue(shadowOf(links.get(0)).isClosed());
        assertEquals(2, links(other).size());
    }

    @Test
    public void boxWithoutTheReceiveServiceIsReportedAsSuch() throws Exception {
        WifiBox box = new WifiBox("E0:5A:1B:00:20:06", "WifiBox-2006");
        box.offersService = false;
        start(box);
        assertEquals(0, ble.BleConnect(new BleDeviceItem(box.mac, box.name, -60)));
        BleError error = broadcasts.next("ERROR").getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
        assertEquals(1002, error.getErrorCode()); // not 1001, the null GATT's
    }

    /**
     * Registers the broadcasts before any connect, so no early broadcast is missed.
     */
    private void start(WifiBox... boxes) {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStandIn.install(app, boxes);
        broadcasts = new Broadcasts(app);
        ble = BleWifiBox.getInstance(app);
    }

    private void connect(WifiBox box) throws InterruptedException {
        assertEquals(0, ble.BleConnect(new BleDeviceItem(box.mac, box.name, -60)));
        broadcasts.next("CONNECTED");
    }

    // Writes a set-up; the box restarts and the link closes.
    private void setup(WifiBox box) throws InterruptedException {
        // Same values as boxTakesItsSetup; only the order of the two broadcasts is checked here.
        assertEquals(0, ble.WriteBoxSetup("A1-0301", "192.168.1.10", "8899", "客厅盒子", "HomeAP", "secret88", "3", "", "", ""));
        broadcasts.next("DISCONNECTED");
        broadcasts.next("OPERATE_COMPLETED");
    }

    // Every GATT the phone opened to the box.
    private static List<BluetoothGatt> links(WifiBox box) {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(box.mac)).getBluetoothGatts();
    }
}
