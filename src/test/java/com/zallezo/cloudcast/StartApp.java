package com.zallezo.cloudcast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cloudstub.CloudServer;

/**
 * The README's start command: starts the cloud stand-in server, points the app at it, boots the app
 * in Robolectric through the manifest's launcher activity and saves a screenshot of MainAct.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		CloudServer server = CloudServer.start(0);
		try {
			App app = (App) RuntimeEnvironment.getApplication();
			Robo.pointAt(server);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The activity class is taken from the manifest's launch intent, so the test follows
			// whatever activity the launcher would open.
			Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			// Unlike Robo.launchMain, no EULA preference is set and only DEV_ID is awaited, not
			// app.devices.
			Robo.waitFor(() -> Robo.prefs().getString("DEV_ID", null) != null);
			View root = main.getWindow().getDecorView();
			// The decor view has been laid out at 411x820 dp by setup(), so its width and height
			// are not zero here.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory and made absolute so that the printed
			// location is complete.
			File out = new File("target/mainact.png").getAbsoluteFile();
			try (FileOutputStream stream = new FileOutputStream(out)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println("Registered as " + Robo.prefs().getString("DEV_ID", null) + " with the cloud stand-in at " + server.url());
			System.out.println("MainAct screenshot: " + out);
		} finally {
			server.stop();
		}
	}
}
