package com.callevo.electriccloset;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.callevo.electriccloset.netaccess.CloudService;
import com.callevo.electriccloset.sqlitedb.DBManager;
import com.callevo.electriccloset.sqlitedb.SendCloudData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.MainService;

//Test helper: runs the app as a user does, against the service stand-in: MainActivity as Android starts it,
//the sign-in it opens, the main menu's entries, and waits that idle the main looper while the app's threads work.
public final class AppDriver {
	public final MainService service;
	public final ActivityController<MainActivity> main;
	public ActivityController<LoginActivity> login;
	public final CloudService cloud;

	private AppDriver() throws Exception {
		service = startService();
		//the host creates the upload service that MainActivity binds
		Application app = RuntimeEnvironment.getApplication();
		cloud = Robolectric.buildService(CloudService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudService.class),
				cloud.onBind(new Intent(app, CloudService.class)));
		main = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
		login = Robolectric.buildActivity(LoginActivity.class, next.intent).setup();
	}

	//the port is the one the app's URLs name; another run still holding it is waited for
	public static MainService startService() throws Exception {
		for (int tries = 0; ; tries++) {
			try {
				return MainService.start(8888, Paths.get("stubs/service-seed.txt"));
			} catch (java.net.BindException ex) {
				if (tries > 300)
					throw ex;
				Thread.sleep(500);
			}
		}
	}

	public static AppDriver start() throws Exception {
		return new AppDriver();
	}

	//types the user and password into the login screen, taps 登录, and hands its answer to MainActivity once it closes
	public void signIn(String username, String password) {
		LoginActivity activity = login.get();
		((TextView) activity.findViewById(R.id.edit_login_username)).setText(username);
		((TextView) activity.findViewById(R.id.edit_login_password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> activity.isFinishing() || screenText(activity).contains("错误"));
		if (activity.isFinishing())
			returnResult(activity, 0);
	}

	public void signInAndOpen(String username, String menuTitle) {
		signIn(username, "123456");
		openMenu(menuTitle);
	}

	//what a finished activity answers goes back to MainActivity, as Android does
	public void returnResult(Activity finished, int requestCode) {
		Intent data = shadowOf(finished).getResultIntent();
		shadowOf(main.get()).receiveResult(new Intent(main.get(), finished.getClass()),
				shadowOf(finished).getResultCode(), data);
		idle();
	}

	//taps the main menu's entry that shows this title
	public void openMenu(String title) {
		AdapterView<?> grid = find(main.get().findViewById(R.id.fragment_container), AdapterView.class);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			if (screenText(item).contains(title)) {
				item.performClick();
				idle();
				return;
			}
		}
		fail("no menu entry " + title);
	}

	//runs the main looper's due tasks (a bounded number: a running scroller posts itself again at once),
	//then lets the clock go on a little, as time passes on a device
	public static void idle() {
		ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
		for (int n = 0; n < 500 && !looper.isIdle(); n++)
			looper.runOneTask();
		ShadowSystemClock.advanceBy(Duration.ofMillis(20));
	}

	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out");
	}

	//waits for the app's threads alone: the main looper stands still, so what they post stays queued
	public static void waitWithoutIdle(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	//the texts of the shown views below this one, one a line
	public static String screenText(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	public static String screenText(Activity activity) {
		return screenText(activity.getWindow().getDecorView());
	}

	private static void collect(View view, StringBuilder text) {
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}

	//the shown view below this one whose text is exactly this
	public static View withText(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	//back to the menu, as the user leaves the screen, before the app closes
	public void backToMenuAndStop() {
		main.get().onBackPressed();
		waitUntil(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
		stop();
	}

	public void stop() {
		//the upload service's timer outlives the run: what is left queued would reach the next run's service
		DBManager queue = new DBManager(main.get());
		for (SendCloudData data : queue.query())
			queue.delete(data);
		try {
			main.pause().stop().destroy();
		} finally {
			service.stop();
		}
	}
}
