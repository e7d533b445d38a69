/*
 * Drives the signed-in app through AppDriver to the key page and checks the card grid, the details
 * dialog, both reloads, deletion by long press, and leaving while lists load. Each test gets a
 * fresh AppDriver in start(), and stop() goes back to the menu and stops it, so no app state
 * carries between tests. Loading is asynchronous, so after each action the checks wait through
 * AppDriver.waitUntil for the grid or its adapter to change instead of asserting at once.
 */
package com.callevo.electriccloset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.callevo.electriccloset.cardui.ColorCard;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

//电子钥匙 / 授权钥匙 (LockkeyFragment): the user's keys load, show their kind, open their details,
//and the ones chosen by long press are deleted on the service
@RunWith(RobolectricTestRunner.class)
public class LockkeyTest {
	/**
	 * Replaced in every start(), so each test drives its own app.
	 */
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void stop() {
		app.backToMenuAndStop();
	}

	@Test
	public void keysAreListedAndTheChosenOnesDeleted() {
		app.signInAndOpen("zhangsan", "电子钥匙");
		View page = app.main.get().findViewById(R.id.key_header_list_view_frame);
		GridView grid = page.findViewById(R.id.myGrid);
		// Waiting for exactly three children also ties every index below to the three seeded keys.
		AppDriver.waitUntil(() -> grid.getChildCount() == 3);
		//a one-room key, a group key, and a key whose time is over (grey, with the expired badge)
		int[] colours = {R.color.demo_card_background_color1, R.color.demo_card_background_color4, R.color.demo_card_background_disenable};
		String[] names = {"东一路1号开关房", "东二路配电房", "西环路1号配电房"};
		for (int i = 0; i < 3; i++) {
			View card = grid.getChildAt(i);
			assertTrue(AppDriver.screenText(card).startsWith(names[i]));
			// Colours are compared as resolved ARGB values, so the card background must be a
			// ColorDrawable or the cast fails.
			assertEquals(ContextCompat.getColor(card.getContext(), colours[i]), ((ColorDrawable) card.getBackground()).getColor());
			// Only the third card (i == 2) may show the badge view; for i 0 and 1 it must not be
			// visible.
			assertEquals(i == 2, card.findViewById(R.id.imgkeyattrib).getVisibility() == View.VISIBLE);
		}
		grid.getChildAt(1).performClick();
		// Details open in a dialog, so the text is read from the latest dialog's window, not from
		// the activity.
		String details = AppDriver.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(details, details.contains("钥匙类型: 分组钥匙") && details.contains("钥匙编号: 2"));
		ShadowDialog.getLatestDialog().dismiss();

		//a pull-down (once the load on open has closed its header) and the refresh button each load the list again
		PtrFrameLayout frame = (PtrFrameLayout) page;
		// The drag starts only when no refresh is running and the content is back at top 0, so it
		// begins from rest.
		AppDriver.waitUntil(() -> !frame.isRefreshing() && frame.getContentView().getTop() == 0);
		// A reload shows up as a new adapter instance, so the current one is kept for the
		// comparison.
		ListAdapter shown = grid.getAdapter();
		pullDown(frame);
		AppDriver.waitUntil(() -> grid.getAdapter() != shown);
		ListAdapter pulled = grid.getAdapter();
		// Comparing against the adapter from the pull keeps the button's reload apart from the
		// pull's.
		app.main.get().findViewById(R.id.imgbtn2).performClick();
		AppDriver.waitUntil(() -> grid.getAdapter() != pulled);

		app.main.get().findViewById(R.id.btnlockkeydel).performClick();
		AppDriver.idle();
		// With no card long-pressed, delete only shows the hint, and all three keys stay.
		assertTrue(AppDriver.screenText(app.main.get()).contains("没有选中的钥匙,长按钥匙选择"));
		assertEquals(3, grid.getChildCount());

		grid.getChildAt(2).performLongClick();
		// The long press marks the card, seen as its text turning opaque red.
		assertEquals(0xFFCC0000, ((TextView) grid.getChildAt(2).findViewById(R.id.txt_colorcard)).getCurrentTextColor());
		app.main.get().findViewById(R.id.btnlockkeydel).performClick();
		// Deletion goes through the service, so the check waits for the grid to drop to two cards.
		AppDriver.waitUntil(() -> grid.getChildCount() == 2);
		String screen = AppDriver.screenText(app.main.get());
		assertTrue(screen.contains("删除钥匙成功"));
		assertFalse(screen.contains("西环路1号配电房"));
	}

	@Test
	public void keyDetailsShowWhenTheKeyWasPairedAndACellBoundAgainOnlyItsOwnBadge() {
		app.signInAndOpen("zhangsan", "电子钥匙");
		GridView grid = app.main.get().findViewById(R.id.myGrid);
		AppDriver.waitUntil(() -> grid.getChildCount() == 3);
		grid.getChildAt(2).performClick();
		String details = AppDriver.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The newlines in both checks pin the creator line directly above the pairing-time line;
		// for the first key the time after the label is empty.
		assertTrue(details, details.contains("钥匙创建: lisi\n配匙时间: 2017-01-05 09:00\n"));
		ShadowDialog.getLatestDialog().dismiss();
		grid.getChildAt(0).performClick();
		details = AppDriver.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(details, details.contains("钥匙创建: lisi\n配匙时间: \n"));
		ShadowDialog.getLatestDialog().dismiss();

		//a list reusing the expired key's cell for the valid key (as cardslib's adapter does) binds that card into it
		ViewGroup cell = (ViewGroup) grid.getChildAt(2);
		// Before rebinding, the cell still holds the expired card, whose badge is visible.
		assertEquals(View.VISIBLE, cell.findViewById(R.id.imgkeyattrib).getVisibility());
		((ColorCard) grid.getAdapter().getItem(0)).setupInnerViewElements(cell, null);
		assertTrue(AppDriver.screenText(cell).startsWith("东一路1号开关房"));
		assertEquals(View.GONE, cell.findViewById(R.id.imgkeyattrib).getVisibility());
	}

	@Test
	public void leavingWhileBothListsLoadIsSafe() throws Exception {
		app.signInAndOpen("zhangsan", "电子钥匙");
		LockkeyFragment keys = null;
		ApplyFragment applies = null;
		for (Fragment page : app.main.get().getSupportFragmentManager().getFragments()) {
			if (page instanceof LockkeyFragment)
				keys = (LockkeyFragment) page;
			if (page instanceof ApplyFragment)
				applies = (ApplyFragment) page;
		}
		// Final copies, because the lambdas below can only capture effectively final locals.
		LockkeyFragment keyPage = keys;
		ApplyFragment applyPage = applies;
		//both lists are asked for; the service answers (its calls hold its lock) once the user has gone back
		synchronized (app.service) {
			// Both reloads are started while the lock is held, so the service cannot answer until
			// the block ends.
			app.main.get().findViewById(R.id.imgbtn2).performClick();
			app.main.get().findViewById(R.id.imgreflist).performClick();
			app.main.get().onBackPressed();
			// Still inside the block: waits until back has detached both fragments.
			AppDriver.waitUntil(() -> keyPage.getActivity() == null && applyPage.getActivity() == null);
		}
		// waitWithoutIdle leaves the answers queued until both handlers hold message 1; idle()
		// then delivers them to the detached fragments.
		AppDriver.waitWithoutIdle(() -> keyPage.handlergz.hasMessages(1) && applyPage.handlergz.hasMessages(1));
		AppDriver.idle();
		// The app must survive and show MainFragment.
		assertTrue(app.main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
	}

	//a finger drags the list's frame down by 400 px and lets go
	private static void pullDown(View frame) {
		// All events share down time t; each move steps 20 ms and 20 px at x 100, twenty moves
		// from y 40 to 420.
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 420; y += 20)
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 440, MotionEvent.ACTION_UP, 100, 420, 0));
	}
}
