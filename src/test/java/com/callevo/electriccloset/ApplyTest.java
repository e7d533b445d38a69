package com.callevo.electriccloset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.callevo.electriccloset.cardui.ColorCard;
import com.callevo.electriccloset.cardui.LockCard;
import com.callevo.electriccloset.customerdialog.ApplyAddlockDialog;

import it.gmariotti.cardslib.library.internal.Card;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

//电子钥匙 / 申请钥匙 (ApplyFragment) lists and deletes the user's applications; a new one is made in
//AddApplyActivity from rooms picked in ApplyAddlockDialog
@RunWith(RobolectricTestRunner.class)
public class ApplyTest {
	/**
	 * Set by start() before every test and stopped by stop() after it.
	 */
	private AppDriver app;
	/**
	 * The grid of application cards, found once in start() and read by the tests and by the wait
	 * conditions.
	 */
	private GridView applies;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
		app.signInAndOpen("zhangsan", "电子钥匙");
		applies = app.main.get().findViewById(R.id.applygrid);
		// The first load must have shown its one card before the adapter is captured, or the later
		// adapter check could match this first load instead of the tab's reload.
		AppDriver.waitUntil(() -> applies.getChildCount() == 1);
		//the tab 申请钥匙 loads the list again when it is shown
		ListAdapter loaded = applies.getAdapter();
		// The TabLayout is found by type inside the fragment container; its child 0 is the tab
		// strip, and child 1 of that strip is the second tab, 申请钥匙.
		TabLayout tabs = AppDriver.find(app.main.get().findViewById(R.id.fragment_container), TabLayout.class);
		((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
		// The list gets a new adapter on each load, so a changed adapter object marks the end of
		// the reload the tab started.
		AppDriver.waitUntil(() -> applies.getAdapter() != loaded);
	}

	@After
	public void stop() {
		// Leaves the screen before stopping the app.
		app.backToMenuAndStop();
	}

	@Test
	public void applicationsAreListedAndTheChosenOnesDeleted() {
		assertTrue(AppDriver.screenText(applies).startsWith("东一路2号开关房"));
		ListAdapter loaded = applies.getAdapter();
		// The refresh icon reloads the list; as in start(), the change of adapter shows the reload
		// has finished.
		app.main.get().findViewById(R.id.imgreflist).performClick();
		AppDriver.waitUntil(() -> applies.getAdapter() != loaded);

		// Deleting with no card selected only shows a hint, and the list stays as it is.
		app.main.get().findViewById(R.id.btnapplydelete).performClick();
		AppDriver.idle();
		assertTrue(AppDriver.screenText(app.main.get()).contains("没有选中的申请项,长按申请选择"));

		// A long click selects the card, so the next delete removes it and the grid empties.
		applies.getChildAt(0).performLongClick();
		app.main.get().findViewById(R.id.btnapplydelete).performClick();
		AppDriver.waitUntil(() -> applies.getChildCount() == 0);
		String screen = AppDriver.screenText(app.main.get());
		// Both the success message and the empty-list hint must be on screen together.
		assertTrue(screen.contains("删除申请成功") && screen.contains("没有申请中的钥匙,下拉刷新数据!"));
	}

	@Test
	public void anApplicationMadeThroughTheDialogIsListed() {
		AddApplyActivity form = openForm();
		GridView chosen = form.findViewById(R.id.gridlock);
		View dialog = openRoomsOf(form, "西环路配电房");
		GridView rooms = dialog.findViewById(R.id.gridlock);
		// 西环路配电房 holds six rooms before any search or choice.
		AppDriver.waitUntil(() -> rooms.getChildCount() == 6);

		//the search keeps the rooms whose name or address holds the text; a click moves one into the application
		((TextView) dialog.findViewById(R.id.beditlocksearch)).setText("3号");
		AppDriver.idle();
		// Of the six rooms, only one matches "3号".
		assertEquals(1, rooms.getChildCount());
		assertEquals(0, chosen.getChildCount());
		rooms.getChildAt(0).performClick();
		AppDriver.idle();
		// Lock code 10007 is the single room the "3号" search left.
		assertEquals("[10007]", chosen(form));
		assertTrue(AppDriver.screenText(chosen).contains("西环路南段20号"));
		((TextView) dialog.findViewById(R.id.beditlocksearch)).setText("");
		AppDriver.idle();
		// With the search cleared, five rooms are offered: the six less the one already chosen.
		assertEquals(5, rooms.getChildCount());

		//five at most: the fifth of these clicks adds nothing
		for (int i = 0; i < 5; i++) {
			// Child 0 is always the first room still offered. The first four clicks bring the
			// count from 1 to 5; the fifth finds the application full.
			rooms.getChildAt(0).performClick();
			AppDriver.idle();
		}
		// Codes appear in the order the rooms were chosen: 10007 from the search, then the four
		// clicked in grid order.
		assertEquals("[10007, 10006, 10008, 10009, 10010]", chosen(form));
		//the rooms already chosen are not offered again
		ShadowDialog.getLatestDialog().onBackPressed();
		GridView offered = openRoomsOf(form, "西环路配电房").findViewById(R.id.gridlock);
		// Of the six rooms under the group, five are chosen, so one is left to offer.
		AppDriver.waitUntil(() -> offered.getChildCount() == 1);
		assertTrue(AppDriver.screenText(offered).contains("西环路南段60号"));
		ShadowDialog.getLatestDialog().onBackPressed();

		// A valid save finishes the form with RESULT_ADDAPPLY; returnResult then hands that result
		// to the main activity, which reloads the list.
		form.findViewById(R.id.btnapplysave).performClick();
		AppDriver.waitUntil(form::isFinishing);
		assertEquals(MainActivity.RESULT_ADDAPPLY, shadowOf(form).getResultCode());
		app.returnResult(form, 0);
		//the list reloads from the service: the pending application and the five new ones
		AppDriver.waitUntil(() -> applies.getAdapter().getCount() == 6);
		List<String> listed = new ArrayList<>();
		for (int i = 0; i < 6; i++)
			listed.add(((ColorCard) applies.getAdapter().getItem(i)).applyKey.getKeyname());
		assertEquals("[东一路2号开关房, 西环路3号配电房, 西环路2号配电房, 西环路4号配电房, 西环路5号配电房, 西环路6号配电房]", listed.toString());
	}

	@Test
	public void saveWithoutRoomOrWithEndNotAfterStartIsRefused() {
		AddApplyActivity form = openForm();
		// With no room chosen, the save stops at this message.
		form.findViewById(R.id.btnapplysave).performClick();
		AppDriver.idle();
		assertTrue(AppDriver.screenText(form).contains("没有选中的房间"));

		View dialog = openRoomsOf(form, "东二路配电房");
		GridView rooms = dialog.findViewById(R.id.gridlock);
		// 东二路配电房 has one room; it is chosen, and the dialog is closed.
		AppDriver.waitUntil(() -> rooms.getChildCount() == 1);
		rooms.getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		//the end set through the pickers to the start's own day and time
		TextView startdate = form.findViewById(R.id.edit_addapply_startdate);
		// The start date reads year-month-day. DatePicker months count from zero, so "2030-03-05"
		// becomes updateDate(2030, 2, 5).
		String[] day = startdate.getText().toString().split("-");
		// The start time field is trimmed before splitting, since the end field's text is compared
		// without any padding.
		String[] time = ((TextView) form.findViewById(R.id.edit_addapply_starttime)).getText().toString().trim().split(":");
		DatePickerDialog datepicker = (DatePickerDialog) touch(form.findViewById(R.id.edit_addapply_enddate));
		datepicker.updateDate(Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
		datepicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		TimePickerDialog timepicker = (TimePickerDialog) touch(form.findViewById(R.id.edit_addapply_endtime));
		timepicker.updateTime(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
		timepicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		// This shows the end now equals the start to the minute, the boundary the save must
		// reject.
		assertEquals(((TextView) form.findViewById(R.id.edit_addapply_starttime)).getText().toString().trim(),
				((TextView) form.findViewById(R.id.edit_addapply_endtime)).getText().toString());

		form.findViewById(R.id.btnapplysave).performClick();
		AppDriver.idle();
		assertTrue(AppDriver.screenText(form).contains("开始时间不能小于等于结束时间"));
		// The form stays open after the refusal.
		assertFalse(form.isFinishing());
	}

	@Test
	public void theAddApplyPageShowsTheRoomPicker() {
		AddApplyFragment page = AddApplyFragment.newInstance();
		// Added on the back stack so that onBackPressed in this test pops it again.
		app.main.get().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, page).addToBackStack(null).commit();
		AppDriver.idle();
		assertNotNull(page.getView().findViewById(R.id.beditlocksearch));
		assertNotNull(page.getView().findViewById(R.id.gridlock));
		// The page has the search field and the room grid, but not the list of applications.
		assertNull(page.getView().findViewById(R.id.applygrid));
		app.main.get().onBackPressed();
		AppDriver.idle();
	}

	@Test
	public void closingTheRoomsDialogBeforeItsGroupsComeIsSafe() throws Exception {
		AddApplyActivity form = openForm();
		ApplyAddlockDialog rooms;
		//the service answers (its calls hold its lock) once the dialog is closed
		synchronized (app.service) {
			// The add button opens ApplyAddlockDialog as a fragment tagged "aa", and its request
			// for the groups blocks on the lock held here.
			form.findViewById(R.id.btn_apply_add).performClick();
			AppDriver.idle();
			rooms = (ApplyAddlockDialog) form.getFragmentManager().findFragmentByTag("aa");
			ShadowDialog.getLatestDialog().onBackPressed();
			// The dialog fragment is detached before the lock is released.
			AppDriver.waitUntil(() -> rooms.getActivity() == null);
		}
		// Reads the dialog's private handler by reflection, because the late answer arrives as
		// message 1 on it.
		Field field = ApplyAddlockDialog.class.getDeclaredField("handlergz");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(rooms);
		// Waits without running the looper, so the message stays queued until the dialog is surely
		// detached; idle() then handles it.
		AppDriver.waitWithoutIdle(() -> handler.hasMessages(1));
		AppDriver.idle();
		// The late answer left the form open.
		assertFalse(form.isFinishing());
	}

	//the add button of the list opens the form
	private AddApplyActivity openForm() {
		//the host runs the looper until idle when it starts an activity: a pull-to-refresh header must have stopped moving
		AppDriver.waitUntil(() -> shadowOf(Looper.getMainLooper()).isIdle());
		// The click records a start-for-result but Robolectric does not launch it, so the form is
		// built from the recorded intent; setup() runs it to resumed.
		app.main.get().findViewById(R.id.imgaddapply).performClick();
		return Robolectric.buildActivity(AddApplyActivity.class, shadowOf(app.main.get()).getNextStartedActivityForResult().intent)
				.setup().get();
	}

	//the lock codes of the rooms in the application
	private static String chosen(AddApplyActivity form) {
		// Codes follow the order of form.cards, which is the order the rooms were chosen.
		List<Integer> codes = new ArrayList<>();
		for (Card card : form.cards)
			codes.add(((LockCard) card).lockitem.getLockcode());
		return codes.toString();
	}

	//opens the rooms dialog and taps through the group tree down to this leaf
	private static View openRoomsOf(AddApplyActivity form, String leaf) {
		form.findViewById(R.id.btn_apply_add).performClick();
		AppDriver.idle();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Until 东区 shows, the group tree has not arrived from the service.
		AppDriver.waitUntil(() -> AppDriver.screenText(dialog).contains("东区"));
		// Leaves whose names start with 东 sit under 东区; every other leaf is taken to be under 西区.
		String[] path = leaf.startsWith("东") ? new String[] {"东区", leaf} : new String[] {"西区", leaf};
		for (String node : path) {
			// The node's text view may not take clicks itself, so the climb stops at the first
			// ancestor that has a listener.
			View text = AppDriver.withText(dialog, node);
			while (!text.hasOnClickListeners())
				text = (View) text.getParent();
			text.performClick();
			AppDriver.idle();
		}
		return dialog;
	}

	//a finger touches the field; the picker it opens
	private static Dialog touch(View field) {
		// Down time and event time are the same instant. The point (5, 5) lies inside the field,
		// and a single ACTION_DOWN is enough to open its picker.
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		AppDriver.idle();
		return ShadowDialog.getLatestDialog();
	}
}
