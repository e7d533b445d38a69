package com.callevo.electriccloset;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.DeviceStandIn;

//Start of the app under Robolectric, its host here, as a device starts it (not a test: it asserts nothing;
//surefire's default includes skip it, `mvn -q test -Dtest=AppStart` runs it): the SOAP service stand-in and
//the Bluetooth devices' stand-in, MainActivity, the login it opens, signed in as zhangsan; then prints the
//texts the screen shows and saves a picture of it to target/app-start.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		DeviceStandIn.install(RuntimeEnvironment.getApplication());
		AppDriver app = AppDriver.start();
		try {
			System.out.println("== 登录 ==\n" + AppDriver.screenText(app.login.get()));
			app.signIn("zhangsan", "123456");
			for (int i = 0; i < 25; i++)
				AppDriver.idle();
			System.out.println("== 主菜单 ==\n" + AppDriver.screenText(app.main.get()));
			View screen = app.main.get().getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File file = new File("target/app-start.png");
			try (OutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture: " + file.getAbsolutePath());
		} finally {
			app.stop();
		}
	}
}
