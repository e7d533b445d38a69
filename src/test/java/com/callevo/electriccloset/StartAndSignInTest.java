/*
 * Starts the app through AppDriver and signs in from the login activity, then checks the drawer
 * header, refused sign-ins, back on the login screen, and the fragment that each main-menu entry
 * puts into fragment_container. Each test gets its own AppDriver in start(), and stop() ends it.
 */
package com.callevo.electriccloset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

//The app starts as Android starts it, signs in, and the main menu opens each screen
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void goodUserFillsTheDrawerHeader() {
		app.signIn("zhangsan", "123456");
		MainActivity main = app.main.get();
		// Both header labels are compared in full, prefix included.
		assertEquals("用户姓名:张三", ((TextView) main.findViewById(R.id.txtloginusername)).getText().toString());
		assertEquals("班组:城东供电所/运维一班", ((TextView) main.findViewById(R.id.txtlogingroup)).getText().toString());
	}

	@Test
	public void emptyFieldAndWrongPasswordAreRefused() {
		LoginActivity login = app.login.get();
		login.findViewById(R.id.btn_login).performClick();
		AppDriver.idle();
		// Pressing sign-in with the fields left empty must show the prompt.
		assertTrue(AppDriver.screenText(login).contains("请输入用户名"));
		app.signIn("zhangsan", "wrong");
		// A wrong password keeps the login screen open and leaves GlobalData.loginuser unset.
		assertFalse(login.isFinishing());
		assertTrue(AppDriver.screenText(login).contains("用户名或密码错误"));
		assertNull(GlobalData.loginuser);
	}

	@Test
	public void backOnTheLoginClosesTheApp() {
		app.login.get().onBackPressed();
		// The main activity acts on the login's result; result code 0 after back makes it finish.
		app.returnResult(app.login.get(), 0);
		assertTrue(app.main.get().isFinishing());
	}

	@Test
	public void eachMenuEntryOpensItsScreen() {
		app.signIn("lisi", "123456");
		String[][] entries = {{"电子钥匙", "TabLockkeyFragment"}, {"蓝牙设备", "DeviceFragment"},
				{"申请审核", "TabAuthFragment"}, {"电房管理", "InstallToolNewFragment"}, {"设置", "SettingFragment"},
				{"帮助", "MainFragment"}};
		for (String[] entry : entries) {
			app.openMenu(entry[0]);
			Fragment shown = app.main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			// The menu label is the failure message, so a wrong fragment names its entry.
			assertEquals(entry[0], entry[1], shown.getClass().getSimpleName());
			//the screen finishes loading before the user goes back
			AppDriver.waitUntil(() -> {
				ProgressBar progress = AppDriver.find(shown.getView(), ProgressBar.class);
				return progress == null || progress.getVisibility() != View.VISIBLE;
			});
			// Every other screen is popped at once so the next entry opens from the menu; the help
			// entry is not popped.
			if (!entry[0].equals("帮助"))
				app.main.get().getSupportFragmentManager().popBackStackImmediate();
		}
	}
}
