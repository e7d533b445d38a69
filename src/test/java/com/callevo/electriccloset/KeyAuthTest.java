/*
 * Robolectric tests that drive the app through AppDriver to the 申请审核 screen as a manager (lisi) or
 * a plain user (zhangsan) and check three things: the pending list's approve and refuse buttons,
 * the history tab's date search, and how DataApply reads a SOAP item. Helpers read a list's rows
 * once its adapter holds an expected count, tap a row button and confirm the dialog, pull the list
 * down with raw touch events, and pick dates through the picker dialog. Two tests stop the
 * fragments' handler message 2 (pending) or 1 (history) in the queue, shift the list by a pixel,
 * and only then let the answer through.
 */
package com.callevo.electriccloset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.callevo.electriccloset.datatype.DataApply;
import com.callevo.electriccloset.netaccess.CallWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import in.srain.cube.views.ptr.PtrFrameLayout;

//申请审核: the department's pending applications approved or refused, and the history by dates
@RunWith(RobolectricTestRunner.class)
public class KeyAuthTest {
	/**
	 * Address the refusal test calls directly with CallWebService, acting as a second manager
	 * outside this screen.
	 */
	private static final String URL = "http://service.example:8888/MainService.asmx";
	/**
	 * A fresh driver per test from start, released in stop, so no screen or sign-in carries over.
	 */
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void stop() {
		app.stop();
	}

	//the rows the list's adapter shows, once it holds count of them
	private List<View> rows(int listId, int count) {
		ListView list = (ListView) app.main.get().findViewById(listId);
		// Waiting for the exact count, not just an adapter, lets callers wait for a change: after
		// an approval, rows(listviewapply, 1) waits until the two rows become one.
		AppDriver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		List<View> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// getView with a null convertView builds a new row per position. Its buttons carry the
		// adapter's listeners, so tapAndConfirm can click them though the row is not the one on
		// screen.
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getView(i, null, list));
		return rows;
	}

	//taps a row's button, then the confirming dialog's first button, and waits for the service's answer
	private void tapAndConfirm(View row, int buttonId, String message, String shown) {
		row.findViewById(buttonId).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog message must match exactly, for example "是否审核钥匙:" followed by the key name of
		// the tapped row.
		assertEquals(message, shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The service's answer is awaited as text anywhere on the main screen, so a caller passes
		// the success or refusal wording it expects.
		AppDriver.waitUntil(() -> AppDriver.screenText(app.main.get()).contains(shown));
	}

	@Test
	public void approvedApplicationBecomesTheApplicantsKey() {
		app.signInAndOpen("lisi", "申请审核");
		List<View> rows = rows(R.id.listviewapply, 2);
		String first = AppDriver.screenText(rows.get(0));
		assertTrue(first, first.contains("东一路2号开关房\n申请用户:城东供电所/运维一班&张三\n目标电房:城东供电所/东区/东一路开关站/东一路2号开关房\n"
				+ "开锁时段:2017-03-20 08:00 -> 2030-03-20 18:00"));
		tapAndConfirm(rows.get(0), R.id.btnapply, "是否审核钥匙:东一路2号开关房", "审核成功");
		// The approved row leaves the list; the remaining one is 王五's application.
		assertTrue(AppDriver.screenText(rows(R.id.listviewapply, 1).get(0)).contains("王五"));

		//the applicant signs in on this phone and finds the key under 电子钥匙
		app.main.get().getSupportFragmentManager().popBackStackImmediate();
		// A new login activity is needed because signInAndOpen signs in through app.login, and the
		// next user is the applicant.
		app.login = Robolectric.buildActivity(LoginActivity.class).setup();
		app.signInAndOpen("zhangsan", "电子钥匙");
		AbsListView keys = (AbsListView) app.main.get().findViewById(R.id.myGrid);
		// After the approval zhangsan holds four keys, the approved one is the last (position 3),
		// and it carries the approved time range.
		AppDriver.waitUntil(() -> keys.getAdapter() != null && keys.getAdapter().getCount() == 4);
		String key = AppDriver.screenText(keys.getAdapter().getView(3, null, keys));
		assertTrue(key, key.contains("东一路2号开关房") && key.contains("2017-03-20 08:00") && key.contains("2030-03-20 18:00"));
		//leaving the screen lets its pages go before the app closes
		app.main.get().getSupportFragmentManager().popBackStackImmediate();
		// Only one fragment should remain once the key screen is popped, showing its pages were
		// released with it.
		AppDriver.waitUntil(() -> app.main.get().getSupportFragmentManager().getFragments().size() == 1);
	}

	@Test
	public void refusedApplicationLeavesTheListForGood() {
		app.signInAndOpen("lisi", "申请审核");
		// The second row, 东二路1号配电房, is refused, and the list drops to one row at once.
		tapAndConfirm(rows(R.id.listviewapply, 2).get(1), R.id.btnrefuse, "是否拒绝钥匙:东二路1号配电房", "已拒绝申请");
		assertEquals(1, rows(R.id.listviewapply, 1).size());
		//pulled down, the list comes again from the service, without the refused one
		PtrFrameLayout frame = pullDown();
		// The test first waits for the refresh to start, proving the drag triggered it, then for
		// it to end, so the rows read next come from the service's fresh answer.
		AppDriver.waitUntil(frame::isRefreshing);
		AppDriver.waitUntil(() -> !frame.isRefreshing());
		assertTrue(AppDriver.screenText(rows(R.id.listviewapply, 1).get(0)).contains("张三"));
	}

	@Test
	public void aPlainUserIsToldTheServicesRefusal() {
		app.signInAndOpen("zhangsan", "申请审核");
		tapAndConfirm(rows(R.id.listviewapply, 2).get(0), R.id.btnapply, "是否审核钥匙:东一路2号开关房", "无权审核");
		// The service refuses a plain user, so both pending rows stay.
		assertEquals(2, rows(R.id.listviewapply, 2).size());
	}

	@Test
	public void historyListsTheRangesApplicationsWithTheirState() {
		app.signInAndOpen("lisi", "申请审核");
		// Tab 1 is the history page; idle lets its fragment build before its fields are read.
		AppDriver.find(app.main.get().findViewById(R.id.tab_layout_auth), TabLayout.class).getTabAt(1).select();
		AppDriver.idle();
		EditText from = (EditText) app.main.get().findViewById(R.id.edit_applylog_startdate);
		EditText to = (EditText) app.main.get().findViewById(R.id.edit_applylog_enddate);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Calendar threeDaysAgo = Calendar.getInstance();
		threeDaysAgo.add(Calendar.DATE, -3);
		// The default range runs from three days ago to today, written zero-padded as yyyy-MM-dd.
		assertEquals(day.format(threeDaysAgo.getTime()), from.getText().toString());
		assertEquals(day.format(new java.util.Date()), to.getText().toString());

		//the last three days hold no application
		app.main.get().findViewById(R.id.btnsearchapplylog).performClick();
		// A count of 0 waits for the adapter to exist and hold no rows.
		rows(R.id.listviewapplylog, 0);
		assertTrue(AppDriver.screenText(app.main.get()).contains("没有申请数据"));

		// The picker's month is zero-based, so 1 means February: the range is 26 to 28 February
		// 2017.
		pickDate(from, 2017, 1, 26);
		pickDate(to, 2017, 1, 28);
		// A picked date is written without zero padding and with the month plus one, unlike the
		// default dates.
		assertEquals("2017-2-26", from.getText().toString());
		app.main.get().findViewById(R.id.btnsearchapplylog).performClick();
		List<View> rows = rows(R.id.listviewapplylog, 2);
		// The refused application comes first, then the approved one. In history neither row
		// offers the approve or refuse buttons.
		int[] icons = {R.drawable.refuse96, R.drawable.auth96};
		for (int i = 0; i < 2; i++) {
			ImageView icon = (ImageView) rows.get(i).findViewById(R.id.imageviewlistapply);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(View.INVISIBLE, rows.get(i).findViewById(R.id.btnapply).getVisibility());
			assertEquals(View.INVISIBLE, rows.get(i).findViewById(R.id.btnrefuse).getVisibility());
		}
		assertTrue(AppDriver.screenText(rows.get(0)).contains("西环路1号配电房"));
	}

	@Test
	public void anApplicationNotYetVerifiedIsRead() throws Exception {
		//as the service sends it: the verify time an empty element
		SoapObject item = new SoapObject("http://tempuri.org/", "DataApply").addProperty("applyId", "5")
				.addProperty("keyName", "东一路2号开关房").addProperty("state", "待审")
				.addProperty("start", "2017-03-20T08:00:00").addProperty("end", "2030-03-20T18:00:00")
				.addProperty("verifyUser", new SoapObject("http://tempuri.org/", "verifyUser"))
				.addProperty("verifyTime", new SoapObject("http://tempuri.org/", "verifyTime"));
		DataApply apply = new DataApply(item);
		assertEquals("东一路2号开关房", apply.getKeyname());
		assertNull(apply.getVerifytime());
	}

	@Test
	public void aPendingListChangesOnlyWhenItsNewRowsAreShown() throws Exception {
		app.signInAndOpen("lisi", "申请审核");
		ListView pending = (ListView) app.main.get().findViewById(R.id.listviewapply);
		rows(R.id.listviewapply, 2);
		//another manager refuses one meanwhile; the list is pulled down again and lays itself out before the answer shows
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Refusing application 2 as user 2 straight on the service leaves one pending application
		// there, while the screen still shows two; "1" is the service's success answer.
		params.put("applyid", "2");
		params.put("userid", "2");
		assertEquals("1", CallWebService.CallWebServiceObject(URL, "http://tempuri.org/", "RefuseApplyForid", params).toString());
		pullDown();
		KeyAuthFragment page = page(KeyAuthFragment.class);
		// waitWithoutIdle returns once handler message 1 is queued but not yet handled, so the
		// layout below runs before the new rows reach the adapter.
		AppDriver.waitWithoutIdle(() -> page.handlergz.hasMessages(1));
		layOut(pending);
		assertEquals(1, rows(R.id.listviewapply, 1).size());
	}

	@Test
	public void aHistoryListChangesOnlyWhenItsNewRowsAreShown() throws Exception {
		//a range with two applications, then one with none
		app.signInAndOpen("lisi", "申请审核");
		AppDriver.find(app.main.get().findViewById(R.id.tab_layout_auth), TabLayout.class).getTabAt(1).select();
		AppDriver.idle();
		pickDate((EditText) app.main.get().findViewById(R.id.edit_applylog_startdate), 2017, 1, 26);
		pickDate((EditText) app.main.get().findViewById(R.id.edit_applylog_enddate), 2017, 1, 28);
		app.main.get().findViewById(R.id.btnsearchapplylog).performClick();
		rows(R.id.listviewapplylog, 2);
		AppDriver.idle();
		// Zero-based month 0: 1 to 2 January 2016, a range with no applications, so the list must
		// go from two rows to none.
		pickDate((EditText) app.main.get().findViewById(R.id.edit_applylog_startdate), 2016, 0, 1);
		pickDate((EditText) app.main.get().findViewById(R.id.edit_applylog_enddate), 2016, 0, 2);
		app.main.get().findViewById(R.id.btnsearchapplylog).performClick();
		KeyAuthLogFragment history = page(KeyAuthLogFragment.class);
		// As in the pending test, the answer is held in the history fragment's handler while the
		// list is laid out.
		AppDriver.waitWithoutIdle(() -> history.handlergz.hasMessages(1));
		layOut(app.main.get().findViewById(R.id.listviewapplylog));
		rows(R.id.listviewapplylog, 0);
	}

	//the user pulls the pending list down to refresh it
	private PtrFrameLayout pullDown() {
		PtrFrameLayout frame = (PtrFrameLayout) app.main.get().findViewById(R.id.rotate_header_list_view_frame);
		// The drag starts only once the content sits at the top, that is, when no earlier refresh
		// header still offsets it.
		AppDriver.waitUntil(() -> frame.getContentView().getTop() == 0);
		// The finger goes down at y 10, moves in steps of 20 from 30 to 390 (19 moves), and lifts
		// at 400. Each event time equals its y value in milliseconds.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 400; y += 20)
			frame.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 420, MotionEvent.ACTION_UP, 100, 400, 0));
		return frame;
	}

	/**
	 * Returns the first fragment of the given type attached to the main activity's manager, or
	 * null when there is none.
	 */
	private <T> T page(Class<T> type) {
		for (Fragment fragment : app.main.get().getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return type.cast(fragment);
		return null;
	}

	//the list's parent places it a pixel lower, as the pull frame places its content, without measuring it again
	private static void layOut(View list) {
		// Top and bottom move together, so the list keeps its height and only its position
		// changes.
		list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
	}

	//touching a date field opens its picker; the user picks a day and confirms
	private void pickDate(EditText field, int year, int month, int day) {
		// A single ACTION_DOWN on the field is enough to open its picker.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		picker.updateDate(year, month, day);
		// Confirming writes the date into the field. The idle lets the dialog close, which the
		// next assert checks.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertFalse(picker.isShowing());
	}
}
