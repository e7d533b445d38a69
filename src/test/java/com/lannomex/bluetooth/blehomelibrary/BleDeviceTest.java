/*
 * Drives BleDevice, obtained through getInstance, against a HomeLock installed with DeviceStandIn,
 * checking both the lock's fields and the broadcasts BleDevice sends. Each session keeps one
 * order: a BleConnectFor call returns 0 at once, then CONNECTED and USERLOGIN_SUCCESS arrive, and
 * only then are commands run. A command also returns 0 at once, and its outcome comes later in an
 * OPERATE_COMPLETED broadcast, read with broadcasts.next for that kind. Codes 1004, 1005 and 1006
 * are returned at once for commands after the link is gone, before login, and after a refused
 * login.
 */
package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DeviceStandIn;
import standin.HomeLock;

// BleDevice against the home lock stand-in: the administrator's, a user's and the access-control sessions.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleDeviceTest {
    /**
     * Given to every connect; the lock is built with the same value.
     */
    private static final String APART = "A1-0301";
    /**
     * Written by admin init and passed to every keyed command.
     */
    private static final String KEY = "LK0301";
    private Application app;
    private Broadcasts broadcasts;
    private BleDevice ble;
    private HomeLock lock;
    private BleDeviceItem item;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The fourth argument is the admin password that admin connects must match.
        lock = new HomeLock("D4:36:39:6E:20:01", "HomeLock-0301", APART, "888888");
        DeviceStandIn.install(app, lock);
        item = new BleDeviceItem(lock.mac, lock.name, -60);
        // Made before any connect call, so it collects from the first broadcast on.
        broadcasts = new Broadcasts(app);
        ble = BleDevice.getInstance(app);
    }

    @After
    public void tearDown() {
        // Unlinks the shared device before the listener is closed.
        ble.BleDisconnect();
        broadcasts.close();
    }

    @Test
    public void adminInitialisesAndManagesUsers() throws Exception {
        // A user added before init must be gone after it.
        lock.add("旧住户");
        // The connect returns 0 at once; login follows CONNECTED, and its success broadcast names
        // the login call.
        assertEquals(0, ble.BleConnectForAdmin(item, APART, "888888"));
        broadcasts.next("CONNECTED");
        assertEquals("BleLoginLockForAdmin", broadcasts.next("USERLOGIN_SUCCESS").getStringExtra("callname"));

        // Init sets the lock key and name and removes every user.
        assertEquals(0, ble.BleInitLock_Admin(KEY, "301室"));
        assertEquals("BleInitLock_Admin", completed());
        assertEquals(KEY, lock.lockKey);
        assertEquals("301室", lock.name);
        assertTrue(lock.users.isEmpty());

        Date start = date("2017-05-01 08:00:00"), end = date("2017-08-01 12:00:00"), later = date("2017-12-31 12:00:00");
        assertEquals(0, ble.BleCheckIn_Admin(KEY, new LockUser("张三", "123456", "2580", start, end)));
        // Each check-in answers with the new user's number, 1 then 2; the lock's users are looked
        // up by that number below.
        assertEquals("1", broadcasts.next("OPERATE_COMPLETED").getStringExtra("BleCheckIn_Admin"));
        assertEquals(0, ble.BleCheckIn_Admin(KEY, new LockUser("李四", "654321", "1357", start, end)));
        assertEquals("2", broadcasts.next("OPERATE_COMPLETED").getStringExtra("BleCheckIn_Admin"));
        HomeLock.User zhang = lock.users.get(1);
        // The lock keeps a hash of the user password, compared through HomeLock.hash, while the
        // door code is kept as given.
        assertArrayEquals(HomeLock.hash("123456"), zhang.pass);
        assertEquals("2580", zhang.openPass);
        assertEquals(end, zhang.end);
        assertEquals(0, ble.BleOpenDoor());
        assertEquals("BleOpenDoor", completed());
        assertEquals(0, ble.BleGetLockLog(KEY, 1, 2));
        // A log entry is a label with the session's name, a comma and a 19-character time.
        assertTrue(broadcasts.next("OPERATE_COMPLETED").getStringExtra("BleGetLockLog").matches("手机开门--管理员,[-0-9: ]{19}"));

        // By name only the end changes, to later; by number 2 both dates become the user's new
        // period, so that user now starts at the old end.
        assertEquals(0, ble.BleContinueForName_Admin(KEY, "张三", start, later));
        assertEquals("BleContinueForName_Admin", completed());
        assertEquals(0, ble.BleContinueForId_Admin(KEY, (byte) 2, end, later));
        assertEquals("BleContinueForId_Admin", completed());
        assertEquals(later, zhang.end);
        assertEquals(end, lock.users.get(2).start);

        // Users come back as a serialized list of LockUser in number order, showing both
        // extensions.
        assertEquals(0, ble.BleGetAllUserForAdmin(KEY));
        @SuppressWarnings("unchecked")
        ArrayList<LockUser> users = (ArrayList<LockUser>) broadcasts.next("OPERATE_COMPLETED").getSerializableExtra("BleGetAllUserForAdmin");
        assertEquals(2, users.size());
        assertEquals("张三", users.get(0).getUsername());
        assertEquals(start, users.get(0).getLimitedstart());
        assertEquals(later, users.get(0).getLimitedend());
        assertEquals(2, users.get(1).getUserid());
        assertEquals("李四", users.get(1).getUsername());
        assertEquals(end, users.get(1).getLimitedstart());

        assertEquals(0, ble.BleGetLockInfo_Admin(KEY));
        // Info is one '|'-separated string: user count, second field 90, the lock clock within 5 s
        // of lock.now(), and the version text.
        String[] info = broadcasts.next("OPERATE_COMPLETED").getStringExtra("BleGetLockInfo_Admin").split("\\|");
        assertEquals("2", info[0]);
        assertEquals("90", info[1]);
        assertTrue(info[2], Math.abs(date(info[2]).getTime() - lock.now().getTime()) < 5000);
        assertEquals("HL-V2.0.3", info[3]);

        // Check-out works by name or by number; after both, no user is left.
        assertEquals(0, ble.BleCheckoutForName_Admin(KEY, "李四"));
        assertEquals("BleCheckoutForName_Admin", completed());
        assertEquals(0, ble.BleCheckoutForId_Admin(KEY, (byte) 1));
        assertEquals("BleCheckoutForId_Admin", completed());
        assertTrue(lock.users.isEmpty());

        // Clear-all also removes a user added straight on the lock.
        lock.add("王五");
        assertEquals(0, ble.BleClearAllUser_Admin(KEY));
        assertEquals("BleClearAllUser_Admin", completed());
        assertTrue(lock.users.isEmpty());
    }

    @Test
    public void userOpensAndManagesHisAccess() throws Exception {
        // The lock is set up directly: key, another user, then the user whose password hash and
        // period allow the login.
        lock.lockKey = KEY;
        lock.add("李四");
        HomeLock.User zhang = lock.add("张三");
        zhang.pass = HomeLock.hash("123456");
        zhang.start = date("2017-01-01 00:00:00");
        zhang.end = date("2040-12-31 00:00:00");
        assertEquals(0, ble.BleConnectForUser(item, APART, KEY, "张三", "123456"));
        broadcasts.next("CONNECTED");
        assertEquals("BleLoginLockForUser", broadcasts.next("USERLOGIN_SUCCESS").getStringExtra("callname"));

        Date set = date("2017-05-01 10:00:00");
        // No completion is awaited for the clock; the lock's time is polled until within 5 s of
        // the set value.
        assertEquals(0, ble.BleSetLockTime(set));
        assertTrue(DeviceStandIn.waitFor(() -> Math.abs(lock.now().getTime() - set.getTime()) < 5000, 2000));
        assertEquals(0, ble.BleOpenDoor());
        assertEquals("BleOpenDoor", completed());

        // Adding a card is an exchange: put-card prompt, the swipe on the lock, add-success
        // prompt, then completion; the added card then opens.
        assertEquals(0, ble.BleAddCard());
        BlePrompt prompt = broadcasts.next("OPERATE_PROMPT").getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
        assertEquals(PromptConst.PROMPT_CARD_PUTCARD, prompt.getPromptCode());
        assertTrue(lock.swipe(0x1A2B3C4DL));
        prompt = broadcasts.next("OPERATE_PROMPT").getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
        assertEquals(PromptConst.PROMPT_CARD_ADDSUCCESS, prompt.getPromptCode());
        assertEquals("卡片添加成功", broadcasts.next("OPERATE_COMPLETED").getStringExtra("BleAddCard"));
        assertTrue(lock.swipe(0x1A2B3C4DL));

        // The range 1 to 3 returns two entries, phone then card, both in the minute set above.
        assertEquals(0, ble.BleGetLockLog(KEY, 1, 3));
        String[] log = broadcasts.next("OPERATE_COMPLETED").getStringExtra("BleGetLockLog").split("\\|");
        assertEquals(2, log.length);
        assertTrue(log[0], log[0].startsWith("手机开门--张三,2017-05-01 10:00:"));
        assertTrue(log[1], log[1].startsWith("卡片开门--1A2B3C4D,2017-05-01 10:00:"));

        assertEquals(0, ble.BleClearCard());
        assertEquals("BleClearCard", completed());
        // After clearing, the same card is refused.
        assertFalse(lock.swipe(0x1A2B3C4DL));
        assertEquals(0, ble.BleSetPassForUser("112233"));
        assertEquals("BleSetPassForUser", completed());
        // Only the new password's hash remains; the new door code opens on the keypad.
        assertArrayEquals(HomeLock.hash("112233"), zhang.pass);
        assertEquals(0, ble.BleSetOpenDoorPass("2468"));
        assertEquals("BleSetOpenDoorPass", completed());
        assertTrue(lock.keypad("2468"));
    }

    @Test
    public void accessControlIsInitialised() throws Exception {
        // An access-control connect takes only the apartment; init writes name, building, floor
        // and room into the lock.
        assertEquals(0, ble.BleConnectForAccessControl(item, APART));
        broadcasts.next("CONNECTED");
        assertEquals("BleLoginLockForAccessControl", broadcasts.next("USERLOGIN_SUCCESS").getStringExtra("callname"));

        assertEquals(0, ble.BleInitAccessControl("1栋大门", (byte) 1, (byte) 3, (short) 301));
        assertEquals("BleInitAccessControl", completed());
        assertEquals("1栋大门", lock.name);
        assertEquals(1, lock.build);
        assertEquals(3, lock.floor);
        assertEquals(301, lock.room);
    }

    @Test
    public void wrongAdminPasswordIsRefusedAndAGoneLinkAnswers1004() throws Exception {
        // A wrong admin password gives error 2001 and the link drops, after which commands get
        // 1004 at once.
        assertEquals(0, ble.BleConnectForAdmin(item, APART, "000000"));
        broadcasts.next("CONNECTED");
        BleError error = broadcasts.next("ERROR").getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
        assertEquals(2001, error.getErrorCode());
        broadcasts.next("DISCONNECTED");
        assertEquals(1004, ble.BleOpenDoor());

        assertEquals(0, ble.BleConnectForAdmin(item, APART, "888888"));
        broadcasts.next("CONNECTED");
        broadcasts.next("USERLOGIN_SUCCESS");
        // Dropping the link ourselves leads to the same 1004.
        ble.BleDisconnect();
        broadcasts.next("DISCONNECTED");
        assertEquals(1004, ble.BleOpenDoor());
        // Connecting again makes commands work, so the refusal does not stick.
        assertEquals(0, ble.BleConnectForAdmin(item, APART, "888888"));
        broadcasts.next("CONNECTED");
        broadcasts.next("USERLOGIN_SUCCESS");
        assertEquals(0, ble.BleOpenDoor());
        assertEquals("BleOpenDoor", completed());
    }

    @Test
    public void aCommandOnTheConnectedBroadcastWaitsForTheLogin() throws Exception {
        // An array so the anonymous receiver can hand back the code.
        int[] early = {0};
        BroadcastReceiver onConnected = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs during the CONNECTED broadcast, before login has finished.
                early[0] = ble.BleOpenDoor();
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(onConnected, new IntentFilter("com.lannomex.ACTION_DEVICE_CONNECTED"));
        try {
            assertEquals(0, ble.BleConnectForAdmin(item, APART, "888888"));
            broadcasts.next("CONNECTED");
        } finally {
            // Removed whether or not the connect checks pass.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(onConnected);
        }
        // The early command was refused with 1005; after login the same call works.
        assertEquals(1005, early[0]);
        broadcasts.next("USERLOGIN_SUCCESS");
        assertEquals(0, ble.BleOpenDoor());
        assertEquals("BleOpenDoor", completed());
    }

    @Test
    public void aLoginTheLockRefusesEndsWithNoRoleLeftFromTheDroppedLink() throws Exception {
        lock.lockKey = KEY;
        HomeLock.User zhang = lock.add("张三");
        zhang.pass = HomeLock.hash("123456");
        // The user's period ended long before now, so the lock refuses this login.
        zhang.start = date("2016-01-01 00:00:00");
        zhang.end = date("2016-12-31 00:00:00");
        // An admin session is opened and closed first, so a role from it could linger.
        assertEquals(0, ble.BleConnectForAdmin(item, APART, "888888"));
        broadcasts.next("CONNECTED");
        broadcasts.next("USERLOGIN_SUCCESS");
        ble.BleDisconnect();
        broadcasts.next("DISCONNECTED");

        assertEquals(0, ble.BleConnectForUser(item, APART, KEY, "张三", "123456"));
        broadcasts.next("CONNECTED");
        BleError error = broadcasts.next("ERROR").getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
        // The lock refuses with 2105, and an admin command then gets 1006 rather than acting on
        // the earlier admin role.
        assertEquals(2105, error.getErrorCode());
        assertEquals(1006, ble.BleInitLock_Admin(KEY, "301室"));
    }

    @Test
    public void aRequestWithNoLinkEndsInAnError() throws Exception {
        // A keyed request with no link still returns 0 and fails later in an ERROR whose message
        // starts with SendData:, while BleOpenDoor is refused at once.
        assertEquals(0, ble.BleGetAllUserForAdmin(KEY));
        BleError error = broadcasts.next("ERROR").getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
        assertTrue(error.getErrorMessage(), error.getErrorMessage().startsWith("SendData:"));
        assertEquals(1004, ble.BleOpenDoor());
    }

    @Test
    public void aFailingNotificationSetupIsRetriedThreeTimes() throws Exception {
        String mac = "D4:36:39:6E:20:02";
        // The remote device's shadow records every GATT link opened to it, which the loop counts.
        BluetoothDevice remote = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(mac);
        // A lock that takes each connection after 10 ms but fails every write of the notification descriptor.
        shadowOf(remote).setGattConnectionInterceptor(link -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            shadowOf(link).notifyConnection(mac);
            shadowOf(link).getGattCallback().onDescriptorWrite(link, null, BluetoothGatt.GATT_FAILURE);
        }, 10));
        BleDeviceItem failing = new BleDeviceItem(mac, "HomeLock-0302", -60);
        // Each connection: the first link and three retries, then it is given up.
        for (int links = 4; links <= 8; links += 4) {
            int expected = links;
            assertEquals(0, ble.BleConnectForAdmin(failing, APART, "888888"));
            assertFalse(DeviceStandIn.waitFor(() -> shadowOf(remote).getBluetoothGatts().size() > expected, 1000));
            assertEquals(links, shadowOf(remote).getBluetoothGatts().size());
        }
    }

    /**
     * For commands whose completion carries the command name in callname.
     */
    private String completed() throws InterruptedException {
        return broadcasts.next("OPERATE_COMPLETED").getStringExtra("callname");
    }

    private static Date date(String text) throws Exception {
        // Parsed in the default time zone, as the lock's dates are compared here.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }
}
