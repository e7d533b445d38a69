/*
 * Robolectric tests that sign in through AppDriver and open 电房管理. Tapping tree nodes down to a
 * group shows its locks as cards with a search box, and tapping a lock opens its details screen,
 * the fragment tagged "LockContent", where fields, photos and the position are checked. Setup
 * grants the camera, storage and location permissions so those paths run without prompts. Helpers
 * find a view by its shown text and climb to the nearest clickable parent, fake a long press by
 * holding a touch across looper idles, and act as the camera by writing a red JPEG to the file the
 * capture intent names. Some tests pause with the tree fragment's handler message 2 still queued,
 * to act before the lock list is delivered.
 */
package com.callevo.electriccloset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevo.electriccloset.cardui.LockCard;
import com.callevo.electriccloset.datatype.DataLock;

import it.gmariotti.cardslib.library.view.CardGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

//电房管理: the group tree, a group's locks with a search, and the lock details screen
@RunWith(RobolectricTestRunner.class)
public class LockTest {
	/**
	 * A fresh driver per test, released in stop.
	 */
	private AppDriver app;
	/**
	 * The main activity taken once in start; every helper reads views from it.
	 */
	private MainActivity main;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
		main = app.main.get();
		//the user has allowed the camera, the storage and the location
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void treeToLockListWithSearch() {
		app.signInAndOpen("lisi", "电房管理");
		//the tree's nodes show their icon
		tap("东区");
		// The node icon is read from the txt_node_icon view in the same row as the node's label.
		assertEquals("🔒", iconOf("东二路配电房"));
		tap("东二路配电房");
		AppDriver.waitUntil(() -> screen().contains("东二路36号"));
		assertEquals("锁列表:东二路配电房", text(R.id.txtlocklist));
		assertTrue(screen().contains("东二路1号配电房\n东二路18号\n"));
		// headerColour reads the background of the lock name's parent, which must be a plain
		// colour; the two states give different colours.
		assertEquals(0xFF1565C0, headerColour("东二路1号配电房"));   //正常
		assertEquals(0xFFE65100, headerColour("东二路2号配电房"));   //新增
		//the search keeps the locks whose name or address holds the text
		search("36号");
		assertFalse(screen().contains("东二路1号配电房"));
		assertTrue(screen().contains("东二路2号配电房"));
		search("1号");
		assertTrue(screen().contains("东二路1号配电房"));
		assertFalse(screen().contains("东二路2号配电房"));
		search("");
		assertTrue(screen().contains("东二路1号配电房") && screen().contains("东二路2号配电房"));
	}

	@Test
	public void lockListAnswerIsTakenOnTheUiThread() throws Exception {
		app.signInAndOpen("lisi", "电房管理");
		tap("东区");
		tap("东一路开关站");
		AppDriver.waitUntil(() -> screen().contains("东一路1号开关房"));
		// The tree fragment is kept so its handler can be watched after the next tap.
		InstallToolNewFragment tree = (InstallToolNewFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		//another group is tapped, and a search typed while its answer waits for the UI thread
		clickable("东二路配电房").performClick();
		// The test waits until message 2, the new group's lock list, is queued but not yet
		// handled. The search typed now meets an empty grid; only after idle does the answer
		// arrive, filtered by "号", with 东二路1号配电房 first.
		AppDriver.waitWithoutIdle(() -> tree.handlergz.hasMessages(2));
		type(R.id.beditlocksearch, "号");
		CardGridView grid = (CardGridView) view(R.id.gridlock);
		assertEquals(0, grid.getAdapter().getCount());
		AppDriver.idle();
		assertEquals("东二路1号配电房", ((LockCard) grid.getAdapter().getItem(0)).lockitem.getLockname());
	}

	@Test
	public void leavingBeforeTheLockListArrives() throws Exception {
		app.signInAndOpen("lisi", "电房管理");
		tap("东区");
		InstallToolNewFragment tree = (InstallToolNewFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		AppDriver.waitUntil(() -> AppDriver.withText(main.getWindow().getDecorView(), "东一路开关站") != null);
		//the user leaves before the group's locks arrive: their answer finds the screen gone
		clickable("东一路开关站").performClick();
		// The screen is left right after the tap, so the lock list comes back for a fragment no
		// longer shown.
		main.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.waitWithoutIdle(() -> tree.handlergz.hasMessages(2));
		// Handling the late answer must leave the menu in place and create no lock grid.
		AppDriver.idle();
		assertTrue(screen().contains("电房管理"));
		assertNull(main.findViewById(R.id.gridlock));
	}

	@Test
	public void networkErrorGivesItsMessage() {
		app.signIn("lisi", "123456");
		app.service.stop();
		app.openMenu("电房管理");
		AppDriver.waitUntil(() -> screen().contains("网络获取数据失败,请重新刷新列表"));
	}

	@Test
	public void detailsSavedAndReadBack() {
		app.signInAndOpen("lisi", "电房管理");
		openLock("东一路开关站", "东一路1号开关房");
		// These values are what the service holds for lock L0001.
		assertEquals("L0001", text(R.id.txt_lockcontent_lockid));
		assertEquals("东一路1号", text(R.id.edit_lockcontent_lockaddr));
		assertEquals("10kV开关房", text(R.id.edit_lockcontent_lockcontent));
		assertEquals("2017-02-10 09:00", text(R.id.txt_lockcontent_createtime));
		assertEquals("lisi", text(R.id.txt_lockcontent_createuser));
		assertEquals("23.129163,113.264435", text(R.id.txt_lockcontent_gcode));
		// The name is typed with a trailing space; the value read back after reopening has none.
		type(R.id.edit_lockcontent_lockname, "东一路1号开关站 ");
		type(R.id.edit_lockcontent_lockaddr, "东一路1号院");
		type(R.id.edit_lockcontent_lockcontent, "10kV开关站");
		type(R.id.edit_lockcontent_remark, "已换锁");
		tap("保存锁信息");
		AppDriver.waitUntil(() -> screen().contains("锁信息保存成功"));
		main.getSupportFragmentManager().popBackStackImmediate();
		// The lock is reopened under its new name, since the group's list now shows that name.
		openLock("东一路开关站", "东一路1号开关站");
		assertEquals("东一路1号开关站", text(R.id.edit_lockcontent_lockname));
		assertEquals("东一路1号院", text(R.id.edit_lockcontent_lockaddr));
		assertEquals("10kV开关站", text(R.id.edit_lockcontent_lockcontent));
		assertEquals("已换锁", text(R.id.edit_lockcontent_remark));
	}

	@Test
	public void photoUploadedAndReadBackIntoItsSlot() throws Exception {
		app.signInAndOpen("lisi", "电房管理");
		openLock("东一路开关站", "东一路2号开关房");
		ShadowActivity.IntentForResult shot = shoot(R.id.img_lockcotent_two);
		// The camera answers with no intent at all; the picture must still be read from the file
		// it was told to write.
		shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
		AppDriver.idle();
		assertTrue(isRed(slot(R.id.img_lockcotent_two)));
		tap("上传图片");
		AppDriver.waitUntil(() -> screen().contains("锁信息保存成功"));
		//a reopened screen downloads the picture into its slot, the others stay empty
		main.getSupportFragmentManager().popBackStackImmediate();
		openLock("东一路开关站", "东一路2号开关房");
		AppDriver.waitUntil(() -> slot(R.id.img_lockcotent_two) != null && isRed(slot(R.id.img_lockcotent_two)));
		// The downloaded picture shown in its slot is 60 pixels wide, while the full-screen view
		// shows it at its taken width of 480.
		assertEquals(60, slot(R.id.img_lockcotent_two).getWidth());
		// Slot one has no bitmap, so slot returns null and isRed is false.
		assertFalse(isRed(slot(R.id.img_lockcotent_one)));
		//a tap on the filled slot shows the whole picture
		view(R.id.img_lockcotent_two).performClick();
		Intent show = shadowOf(main).getNextStartedActivity();
		assertEquals(ShowImgActivity.class.getName(), show.getComponent().getClassName());
		ShowImgActivity full = Robolectric.buildActivity(ShowImgActivity.class, show).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) full.findViewById(R.id.img_showimg)).getDrawable()).getBitmap();
		assertEquals(480, shown.getWidth());
		assertTrue(isRed(shown));
	}

	@Test
	public void photoLoadedWhenTheCameraAlsoAnswersAnIntent() throws Exception {
		app.signInAndOpen("lisi", "电房管理");
		openLock("东一路开关站", "东一路2号开关房");
		//a camera that answers with an intent has still written its picture where it was told
		ShadowActivity.IntentForResult shot = shoot(R.id.img_lockcotent_three);
		// This time the camera answers with an empty intent instead of null.
		shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
		AppDriver.idle();
		assertTrue(isRed(slot(R.id.img_lockcotent_three)));
	}

	//a long press on a slot calls the camera once, which writes a red picture where it is told
	private ShadowActivity.IntentForResult shoot(int slot) throws Exception {
		longPress(view(slot));
		// The long press must start exactly one activity for a result, the capture, which the null
		// check below confirms.
		ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		// A 480 by 320 all-red picture is saved as JPEG at quality 90 to the path of EXTRA_OUTPUT,
		// as a camera would.
		Bitmap picture = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return shot;
	}

	@Test
	public void detailsMadeByNewInstanceShowTheirLock() {
		app.signInAndOpen("lisi", "电房管理");
		tap("东区");
		tap("东一路开关站");
		AppDriver.waitUntil(() -> screen().contains("东一路1号开关房"));
		//a details screen made by newInstance from a lock shows that lock
		DataLock lock = ((LockCard) ((CardGridView) view(R.id.gridlock)).getAdapter().getItem(0)).lockitem;
		// The tag "LockContent" matches the one openLock waits for, so the details screen is found
		// the same way.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, LockContentFragment.newInstance(lock), "LockContent")
				.addToBackStack(null).commit();
		AppDriver.waitUntil(() -> view(R.id.txt_lockcontent_lockid) != null);
		assertEquals(lock.getLockid(), text(R.id.txt_lockcontent_lockid));
		assertEquals(lock.getLockname(), text(R.id.edit_lockcontent_lockname));
	}

	@Test
	public void longPressOnALockAsksToInitialiseOnly() {
		app.signInAndOpen("lisi", "电房管理");
		tap("东区");
		tap("东一路开关站");
		AppDriver.waitUntil(() -> screen().contains("东一路1号开关房"));
		//a manager's long press on a lock asks to initialise it and does not also open its details
		View card = AppDriver.withText(view(R.id.gridlock), "东一路1号开关房");
		// Climbs from the text to the grid's direct child, the card itself, so the long press
		// reaches the card's own handler.
		while (card.getParent() != view(R.id.gridlock))
			card = (View) card.getParent();
		longPress(card);
		assertEquals("电房锁:东一路1号开关房", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No details fragment must exist after the long press.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("LockContent"));
	}

	@Test
	public void locationStopsWhileTheDetailsAreNotShown() {
		app.signInAndOpen("lisi", "电房管理");
		openLock("东一路开关站", "东一路1号开关房");
		//the position is listened for while the details show: it stops when they are left, and starts again on return
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// Listener count while the details show; 查看位置 drops it to 0, one pop back restores it, and
		// leaving the details drops it to 0 again.
		int listening = shadowOf(locations).getLocationUpdateListeners().size();
		assertTrue(listening > 0);
		tap("查看位置");
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
		main.getSupportFragmentManager().popBackStackImmediate();
		assertEquals(listening, shadowOf(locations).getLocationUpdateListeners().size());
		main.getSupportFragmentManager().popBackStackImmediate();
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
	}

	@Test
	public void positionFilledAndNavigatedTo() {
		app.signInAndOpen("lisi", "电房管理");
		openLock("东一路开关站", "东一路1号开关房");
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(23.135);
		here.setLongitude(113.27);
		here.setTime(System.currentTimeMillis());
		// A simulated fix at 23.135, 113.27 must appear with six decimals as
		// "23.135000,113.270000".
		shadowOf(locations).simulateLocation(here);
		tap("获取当前位置");
		AppDriver.waitUntil(() -> text(R.id.txt_lockcontent_gcode).equals("23.135000,113.270000"));
		// The get-position button must be enabled again once the position has come.
		assertTrue(view(R.id.btn_lockcotent_getgps).isEnabled());
		tap("查看位置");
		assertTrue(screen().contains("纬度:23.135000\n经度:113.270000"));
		main.getSupportFragmentManager().popBackStackImmediate();
		//without the map app the user is asked to install it
		tap("导航到电房");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您尚未安装百度地图app或app版本过低，点击确认安装？", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		// Confirming opens a view intent carrying the map app's web page.
		assertEquals("https://map.baidu.com/", shadowOf(main).getNextStartedActivity().getDataString());
		//with it, the route goes from the user's position to the lock
		ComponentName mapApp = new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Navi");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(mapApp);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("baidumap");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(mapApp, filter);
		tap("导航到电房");
		Uri route = shadowOf(main).getNextStartedActivity().getData();
		// The route starts at the user's position, named 我的位置, and ends at the lock, named by its
		// lock name.
		assertTrue(route.getQueryParameter("origin").endsWith("|name:我的位置"));
		assertTrue(route.getQueryParameter("destination").endsWith("|name:东一路1号开关房"));
	}

	@Test
	public void noLocationProviderGivesItsMessage() {
		app.signInAndOpen("lisi", "电房管理");
		openLock("东一路开关站", "东一路1号开关房");
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// With both GPS and network providers off, asking for the position must give a toast
		// instead of a result.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		tap("获取当前位置");
		AppDriver.waitUntil(() -> "没有可用的位置提供器".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void plainUserSeesDetailsReadOnly() {
		app.signInAndOpen("zhangsan", "电房管理");
		openLock("东一路开关站", "东一路1号开关房");
		assertEquals("东一路1号开关房", text(R.id.edit_lockcontent_lockname));
		// A plain user gets no save, photo-upload or position buttons, cannot edit the name,
		// address or content, but can still view the position.
		for (int id : new int[] {R.id.btn_lockcontent_save, R.id.btn_lockcontent_saveimage, R.id.btn_lockcotent_getgps})
			assertEquals(View.GONE, view(id).getVisibility());
		for (int id : new int[] {R.id.edit_lockcontent_lockname, R.id.edit_lockcontent_lockaddr, R.id.edit_lockcontent_lockcontent})
			assertFalse(view(id).isEnabled());
		assertTrue(screen().contains("查看位置"));
	}

	//from the tree's top group to a lock of one of its groups, whose details screen opens
	private void openLock(String group, String lock) {
		tap("东区");
		tap(group);
		// The tree's progress bar must be hidden, that is, the group's locks loaded, before the
		// lock is tapped.
		AppDriver.waitUntil(() -> view(R.id.progressinstallnew).getVisibility() != View.VISIBLE);
		tap(lock);
		// Both the tagged fragment and its lock id view must exist before the fields are read.
		AppDriver.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("LockContent") != null
				&& view(R.id.txt_lockcontent_lockid) != null);
	}

	private String screen() {
		return AppDriver.screenText(main);
	}

	private View view(int id) {
		return main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	private void search(String text) {
		type(R.id.beditlocksearch, text);
		AppDriver.idle();
	}

	private Bitmap slot(int id) {
		// Returns null when the slot holds no BitmapDrawable, such as an empty slot.
		return ((ImageView) view(id)).getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap() : null;
	}

	private static boolean isRed(Bitmap bitmap) {
		// A null bitmap counts as pixel 0, so it is never red. The centre pixel is tested with
		// margins that allow for JPEG compression.
		int pixel = bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
	}

	private String iconOf(String node) {
		// The label's parent is the tree row, and the icon is the row's txt_node_icon view.
		ViewGroup row = (ViewGroup) AppDriver.withText(main.getWindow().getDecorView(), node).getParent();
		return ((TextView) row.findViewById(R.id.txt_node_icon)).getText().toString();
	}

	private int headerColour(String lock) {
		// The lock name's parent carries the card header colour, which must be a ColorDrawable.
		return ((ColorDrawable) ((View) AppDriver.withText(main.getWindow().getDecorView(), lock).getParent()).getBackground()).getColor();
	}

	//presses the view with a finger held past the long-press time
	private static void longPress(View view) {
		long down = SystemClock.uptimeMillis();
		// Down and up share the same down time. The 40 idles run the looper so the long-press
		// callback posted on ACTION_DOWN fires before the finger lifts.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		for (int i = 0; i < 40; i++)
			AppDriver.idle();
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		AppDriver.idle();
	}

	//taps the shown view that holds this text, or the clickable one around it
	private void tap(String text) {
		// Waits until the text is shown, since tree nodes and lock cards arrive after service
		// calls.
		AppDriver.waitUntil(() -> AppDriver.withText(main.getWindow().getDecorView(), text) != null);
		clickable(text).performClick();
		AppDriver.idle();
	}

	private View clickable(String text) {
		View view = AppDriver.withText(main.getWindow().getDecorView(), text);
		// Climbs parents until a view with a click listener, so tapping a label reaches the row or
		// card that handles it.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		return view;
	}
}
