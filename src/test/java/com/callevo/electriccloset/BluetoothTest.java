/*
 * Runs the app's Bluetooth work the way a user would, against the DeviceStandIn devices: adding a
 * key device, writing keys into one, uploading its log, initialising or reauthorising room locks,
 * reading a lock's log, and timing out when nothing answers. Setup records each message view the
 * app puts on the content. On every device-operation-completed broadcast it also takes a snapshot
 * of the upload queue from DBManager, which queued() and uploaded() read later, decoding the
 * gzip-compressed log. Private helpers sign in, walk the group tree, find a lock card and its
 * header menu, and pick a scanned device by MAC; each waits on AppDriver until the screen is
 * ready.
 */
package com.callevo.electriccloset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.callevo.electriccloset.cardui.LockCard;
import com.callevo.electriccloset.cardui.UserCardHeader;
import com.callevo.electriccloset.netaccess.CallWebService;
import com.callevo.electriccloset.sqlitedb.DBManager;
import com.callevo.electriccloset.sqlitedb.SendCloudData;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceItem;

import it.gmariotti.cardslib.library.view.CardGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import standin.DeviceStandIn;
import standin.KeyDevice;
import standin.RoomLock;

//What the app does over Bluetooth, as a user runs it, against the device stand-in
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	/**
	 * The MAC of the key device zhangsan already has on the service.
	 */
	private static final String KEY = DeviceStandIn.KEY_MAC;
	private AppDriver app;
	private MainActivity main;
	/**
	 * Kept in order of appearance; tests check membership, so a message shown twice does no harm.
	 */
	private final List<String> messages = new ArrayList<>();

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
		main = app.main.get();
		DeviceStandIn.install(RuntimeEnvironment.getApplication());
		//every message the app shows (AppMsg puts it on the content, one at a time)
		((ViewGroup) main.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				// Keeps the whole text of the added message view, trimmed of spaces.
				messages.add(AppDriver.screenText(child).trim());
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		// Registered on the main activity's local broadcast manager under the action the app sends
		// when a device operation completes.
		LocalBroadcastManager.getInstance(main).registerReceiver(completed, new IntentFilter("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED"));
	}

	//the upload queue as the app leaves it on each Bluetooth completion (read before the queue's timer may send it)
	private List<SendCloudData> queue = new ArrayList<>();
	private final BroadcastReceiver completed = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Each completion replaces the snapshot, so after several operations it shows the
			// queue as the last one left it.
			queue = new DBManager(main).query();
		}
	};

	@After
	public void stop() {
		// Unregistered before the app stops, so no completion arriving later reaches the receiver.
		LocalBroadcastManager.getInstance(main).unregisterReceiver(completed);
		app.stop();
	}

	@Test
	public void addKeyDevice() {
		addNewKeyDevice();
		AppDriver.waitUntil(() -> messages.contains("设备添加成功"));
		KeyDevice key = DeviceStandIn.get(DeviceStandIn.NEW_KEY_MAC);
		// Taken as UTF-8, four characters of three bytes fill 12 of the 14 bytes; a fifth would
		// need 15.
		AppDriver.waitUntil(() -> key.name.equals("陈明的备")); //cut to whole characters within the device's 14 bytes
		assertTrue(shown().contains("机器码: " + DeviceStandIn.NEW_KEY_MAC));
		// The session's device list joins MACs with commas: the existing key first, then the new
		// one.
		assertEquals(KEY + "," + DeviceStandIn.NEW_KEY_MAC, GlobalData.loginuser.getDevicearray());
		backToMenu(); //the service lists it when the screen is opened again
		app.openMenu("蓝牙设备");
		AppDriver.waitUntil(() -> shown().contains("陈明的备用钥匙") && shown().contains("机器码: " + DeviceStandIn.NEW_KEY_MAC));
	}

	@Test
	public void addKeyDeviceLeavingTheScreenBeforeTheServiceAnswers() {
		addNewKeyDevice();
		//the user leaves the screen at once: the device is still added and known to the session
		main.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.waitUntil(() -> messages.contains("设备添加成功"));
		assertEquals(KEY + "," + DeviceStandIn.NEW_KEY_MAC, GlobalData.loginuser.getDevicearray());
	}

	//the user adds the new key device by name on the 蓝牙设备 screen
	private void addNewKeyDevice() {
		app.signInAndOpen("zhangsan", "蓝牙设备");
		AppDriver.waitUntil(() -> shown().contains("机器码: " + KEY));
		main.findViewById(R.id.btnDeviceAdd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		pick(dialog.findViewById(R.id.list_dialog_device), DeviceStandIn.NEW_KEY_MAC);
		((EditText) dialog.findViewById(R.id.edit_dialog_keyname)).setText("陈明的备用钥匙");
		// The positive button submits the picked device and the typed name together.
		dialog.findViewById(R.id.btn_dialog_positive).performClick();
	}

	@Test
	public void writeKeysIntoTheUsersOnlyDevice() throws Exception {
		openKeys();
		// With one device on the account, no scan dialog appears: the keys are written, then the
		// device's log is uploaded.
		main.findViewById(R.id.imgbtn1).performClick();
		AppDriver.waitUntil(() -> messages.contains("2条开锁记录已上传"));
		assertTrue(messages.contains("2条钥匙已成功配入到设备"));
		KeyDevice key = DeviceStandIn.get(KEY);
		// The key device now carries the signed-in user's id, 1.
		assertEquals(1, key.userid);
		assertEquals(2, key.keys.size()); //the expired key stays out
		// The keys are looked up by entry 1 and entry 2.
		assertEquals(10001, key.keys.get(1).code);
		assertEquals(date("2030-12-31 18:00:00"), key.keys.get(1).end);
		assertArrayEquals(DeviceStandIn.rule(2200), key.keys.get(2).rule);
		// Two log records separated by "|", each with four comma-separated fields, the newest
		// first.
		assertEquals("1,2017-03-06 14:02:41,1,10001|2,2017-03-02 09:15:20,1,10001", uploaded(KEY));
		backToMenu();
	}

	@Test
	public void writeKeysWithSeveralDevicesScansFirst() throws Exception {
		//张三 has a second device on the service
		HashMap<String, Object> params = new HashMap<>(Map.of("name", "EleKey-5B02", "address", DeviceStandIn.NEW_KEY_MAC,
				"userid", "1", "departid", "1001", "remark", ""));
		// Calls the service directly to give user 1 a second key device; with two devices, writing
		// keys opens a scan to choose one.
		CallWebService.CallWebServiceObject("http://service.example:8888/MainService.asmx", "http://tempuri.org/", "AddDeviceNew", params);
		openKeys();
		main.findViewById(R.id.imgbtn1).performClick();
		AppDriver.idle();
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.listscandevice), DeviceStandIn.NEW_KEY_MAC);
		// The chosen new device has no log, so no record is uploaded.
		AppDriver.waitUntil(() -> messages.contains("该设备没有开锁日志上传"));
		assertTrue(messages.contains("2条钥匙已成功配入到设备"));
		assertEquals(2, DeviceStandIn.<KeyDevice>get(DeviceStandIn.NEW_KEY_MAC).keys.size());
		// The first device keeps the one key it already had and gets none of the new ones.
		assertEquals(1, DeviceStandIn.<KeyDevice>get(KEY).keys.size());
		backToMenu();
	}

	@Test
	public void uploadKeyDeviceLogSinceItsLastTime() throws Exception {
		app.signInAndOpen("zhangsan", "蓝牙设备");
		AppDriver.waitUntil(() -> shown().contains("机器码: " + KEY));
		main.findViewById(R.id.btn_upload_log).performClick();
		AppDriver.waitUntil(() -> messages.contains("2条开锁记录已上传"));
		//the waiting dialog told of the key device's log, not of a lock's
		assertTrue(AppDriver.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("正在取开锁日志"));
		// The device's log time moves to its newest uploaded record.
		assertEquals(date("2017-03-06 14:02:41"), GlobalData.devicelist.get(0).getLogtime());
		KeyDevice key = DeviceStandIn.get(KEY);
		// One unlock after the stored log time; the next upload sends only that record, not the
		// two already sent.
		key.unlock(DeviceStandIn.get(DeviceStandIn.LOCK_MAC), date("2017-03-08 10:00:00"));
		main.findViewById(R.id.btn_upload_log).performClick();
		AppDriver.waitUntil(() -> messages.contains("1条开锁记录已上传"));
		assertEquals("1,2017-03-08 10:00:00,1,10001", uploaded(KEY));
	}

	@Test
	public void managerInitialisesNewLock() throws Exception {
		LockCard card = openLock("lisi", "东二路2号配电房", "东区", "东二路配电房");
		// For lisi, a long click on the card asks to initialise the lock; confirming starts a
		// scan.
		cardView(card).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.listscandevice), DeviceStandIn.NEW_LOCK_MAC);
		AppDriver.waitUntil(() -> messages.contains("东二路2号配电房 初使化成功"));
		RoomLock lock = DeviceStandIn.get(DeviceStandIn.NEW_LOCK_MAC);
		// The lock gets the room's code and rule from the service.
		assertEquals(10004, lock.code);
		assertArrayEquals(DeviceStandIn.rule(2200), lock.rule);
		// After success, the card header switches to the info colour.
		assertEquals(R.color.info, ((UserCardHeader) card.getCardHeader()).headercolor);
		// Initialisation queues one WebInitLock call for the lock's id.
		assertEquals("lockid=L0004", queued("WebInitLock"));
	}

	@Test
	public void authinitUserReauthorisesLockOfAnotherDepartment() throws Exception {
		LockCard card = openLock("wangwu", "西环路1号配电房", "西区", "西环路配电房");
		// Menu order 300 starts initialisation from the card's header menu.
		menu(card, 300);
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.listscandevice), DeviceStandIn.OTHER_LOCK_MAC);
		AppDriver.waitUntil(() -> messages.contains("西环路1号配电房 初使化成功"));
		RoomLock lock = DeviceStandIn.get(DeviceStandIn.OTHER_LOCK_MAC);
		// The lock's department changes from 1002 to wangwu's 1001.
		assertArrayEquals(DeviceStandIn.department("1001"), lock.auth);
		assertEquals(10005, lock.code);
		assertArrayEquals(DeviceStandIn.rule(3100), lock.rule);
		assertEquals("lockid=L0005", queued("WebInitLock"));
	}

	@Test
	public void otherUserIsRefusedLockOfAnotherDepartment() throws Exception {
		LockCard card = openLock("lisi", "西环路1号配电房", "西区", "西环路配电房");
		menu(card, 300);
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.listscandevice), DeviceStandIn.OTHER_LOCK_MAC);
		AppDriver.waitUntil(() -> messages.contains("该锁已在其它供电所注册,无权操作"));
		RoomLock lock = DeviceStandIn.get(DeviceStandIn.OTHER_LOCK_MAC);
		// The refusal leaves the lock as it was: still in department 1002, with no code, and
		// nothing sent to the cloud.
		assertArrayEquals(DeviceStandIn.department("1002"), lock.auth);
		assertEquals(0, lock.code);
		assertEquals(0, app.cloud.getSendCount());
	}

	@Test
	public void readLockLog() throws Exception {
		LockCard card = openLock("lisi", "东一路1号开关房", "东区", "东一路开关站");
		// Menu order 301 reads the picked lock's log.
		menu(card, 301);
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.listscandevice), DeviceStandIn.LOCK_MAC);
		AppDriver.waitUntil(() -> shown().contains("2017-03-06 14:02:41"));
		assertTrue(shown().contains("2017-03-02 09:15:20"));
		// One list row per log record.
		assertEquals(2, ((ListView) main.findViewById(R.id.listlocklog)).getAdapter().getCount());
	}

	@Test
	public void aLockLogRestoredFromItsSavedStateShowsAgain() throws Exception {
		LockCard card = openLock("lisi", "东一路1号开关房", "东区", "东一路开关站");
		menu(card, 301);
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.listscandevice), DeviceStandIn.LOCK_MAC);
		AppDriver.waitUntil(() -> shown().contains("2017-03-06 14:02:41"));
		//the page as Android builds it again from the state it saved (a rotation, the app brought back)
		android.support.v4.app.FragmentManager fragments = main.getSupportFragmentManager();
		LocklogFragment again = LocklogFragment.newInstance();
		// Saves the state of the current log page and gives it to a fresh instance; commitNow
		// shows that instance at once, with no second scan.
		again.setInitialSavedState(fragments.saveFragmentInstanceState(fragments.findFragmentById(R.id.fragment_container)));
		fragments.beginTransaction().replace(R.id.fragment_container, again).commitNow();
		assertEquals(2, ((ListView) again.getView().findViewById(R.id.listlocklog)).getAdapter().getCount());
	}

	@Test
	public void noDeviceAnsweringTimesOut() {
		// Installs again with an empty device array, replacing the devices that start() put in
		// place.
		DeviceStandIn.install(RuntimeEnvironment.getApplication(), new DeviceStandIn[0]); //none in range
		app.signInAndOpen("zhangsan", "蓝牙设备");
		AppDriver.waitUntil(() -> shown().contains("机器码: " + KEY));
		main.findViewById(R.id.btn_upload_log).performClick();
		AppDriver.waitUntil(() -> {
			// Each check moves the clock one second forward until the connect timeout passes.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			return messages.contains("错误:连接设备超时");
		});
	}

	private String shown() {
		return AppDriver.screenText(main);
	}

	//电子钥匙 with the user's keys listed
	private void openKeys() {
		app.signInAndOpen("zhangsan", "电子钥匙");
		CardGridView grid = main.findViewById(R.id.myGrid);
		// Waits until all three of zhangsan's keys are listed.
		AppDriver.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
	}

	//the user leaves the screen (电子钥匙 must be closed before the app: its onDestroy commits a transaction)
	private void backToMenu() {
		// The screen is taken before going back, so the wait can see it detach.
		Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		main.onBackPressed();
		AppDriver.waitUntil(() -> screen.getActivity() == null);
	}

	//电房管理: opens the tree's groups one after another and gives the card of the lock
	private LockCard openLock(String user, String lockname, String... groups) {
		app.signInAndOpen(user, "电房管理");
		for (String group : groups) {
			// Each group's node is waited for, because it shows only once the group above it has
			// been opened.
			AppDriver.waitUntil(() -> node(group) != null);
			node(group).performClick();
			AppDriver.idle();
		}
		CardGridView grid = main.findViewById(R.id.gridlock);
		// The grid may be filled before this room's card is in it, so the wait checks for the card
		// itself.
		AppDriver.waitUntil(() -> grid.getAdapter() != null && card(grid, lockname) != null);
		return card(grid, lockname);
	}

	private View node(String text) {
		// Null when no view shows the text; otherwise the climb stops at the first ancestor that
		// takes clicks.
		View view = AppDriver.withText(main.findViewById(R.id.container), text);
		while (view != null && !view.hasOnClickListeners())
			view = (View) view.getParent();
		return view;
	}

	private static LockCard card(CardGridView grid, String lockname) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((LockCard) grid.getAdapter().getItem(i)).lockitem.getLockname().equals(lockname))
				return (LockCard) grid.getAdapter().getItem(i);
		return null;
	}

	//the card's view as the grid shows it
	private View cardView(LockCard card) {
		CardGridView grid = main.findViewById(R.id.gridlock);
		AppDriver.waitUntil(() -> AppDriver.withText(grid, card.lockitem.getLockname()) != null);
		View view = AppDriver.withText(grid, card.lockitem.getLockname());
		// Climbs to the grid's direct child, the view of the whole card.
		while (view.getParent() != grid)
			view = (View) view.getParent();
		return view;
	}

	//the card header's menu, the item of this order
	private void menu(LockCard card, int order) {
		// The header's ImageButton opens the card menu.
		AppDriver.find(cardView(card), ImageButton.class).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			// Calls the listener directly for the item with this order, as a tap on it would.
			if (item.getOrder() == order)
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		}
		AppDriver.idle();
	}

	//waits until the scan lists the device, then taps it
	private static void pick(ListView list, String mac) {
		AppDriver.waitUntil(() -> position(list, mac) >= 0);
		int p = position(list, mac);
		// The position serves as the item id as well; the row view comes from the adapter.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
		AppDriver.idle();
	}

	private static int position(ListView list, String mac) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Disabled rows are passed over, so only enabled device rows can match.
			Object item = list.getAdapter().isEnabled(i) ? list.getAdapter().getItem(i) : null;
			if (item instanceof BleDeviceItem && mac.equals(((BleDeviceItem) item).getDeviceAddr()))
				return i;
		}
		return -1;
	}

	//the parameters of the newest queued record of this web method, null if none
	private String queued(String method) {
		String parm = null;
		for (SendCloudData data : queue)
			if (data.servicename.equals(method))
				parm = data.serviceparm;
		return parm;
	}

	//the log text of the newest queued upload, checked to be this device's and this user's
	private String uploaded(String mac) throws Exception {
		// The upload's parameters begin with the user, the MAC, the department and then the zip.
		String prefix = "username=张三,mac=" + mac + ",departid=1001,logzip=";
		String parm = queued("UploadLogNew");
		assertTrue(parm, parm.startsWith(prefix));
		// %2B and %3D are turned back into + and = before decoding; the MIME decoder skips any
		// line breaks in the Base64.
		byte[] zip = Base64.getMimeDecoder().decode(parm.substring(prefix.length()).replace("%2B", "+").replace("%3D", "="));
		// The gunzipped bytes are read as UTF-8 text.
		return new String(new GZIPInputStream(new ByteArrayInputStream(zip)).readAllBytes(), StandardCharsets.UTF_8);
	}

	private static java.util.Date date(String text) throws Exception {
		// Parsed with the pattern the app's log texts use, in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
	}
}
