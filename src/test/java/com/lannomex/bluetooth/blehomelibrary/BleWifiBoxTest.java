package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DeviceStandIn;
import standin.WifiBox;

// BleWifiBox against the WiFi box stand-in: connect, write the set-up, the box restarts with it.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleWifiBoxTest {

    @Test
    public void boxTakesItsSetup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiBox box = new WifiBox("E0:5A:1B:00:20:01", "WifiBox-2001");
        DeviceStandIn.install(app, box);
        Broadcasts broadcasts = new Broadcasts(app);
        BleWifiBox ble = BleWifiBox.getInstance(app);

        assertEquals(0, ble.BleConnect(new BleDeviceItem(box.mac, box.name, -60)));
        broadcasts.next("CONNECTED");
        assertEquals(0, ble.WriteBoxSetup("A1-0301", "192.168.1.10", "8899", "客厅盒子", "HomeAP", "secret88", "3", "", "", ""));
        broadcasts.next("DISCONNECTED");
        assertEquals("", broadcasts.next("OPERATE_COMPLETED").getStringExtra("WriteBoxSetup"));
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
}
