package com.zallezo.cloudcast;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;

import com.zallezo.cloudcast.acts.MainAct;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import cloudstub.CloudServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test host helpers: the app's settings, the cloud stand-in and waiting for background work. */
public class Robo {

	public static App app() {
		return (App) RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Points GCM_URL and MANAGE_URL at the stand-in server and clears the send rate limit. */
	public static void pointAt(CloudServer server) {
		prefs().edit().putString("GCM_URL", server.url() + "/gcm/send")
				.putString("MANAGE_URL", server.url() + "/Cloudcast/Manage.jsp").commit();
		App.throttleUntil = null;
	}

	/** Starts MainAct as the launcher does, with the EULA accepted, and waits for its registration. */
	public static MainAct startMain(CloudServer server, Intent intent) throws Exception {
		return launchMain(server, intent).get();
	}

	/** As startMain, keeping the controller so that later intents can be delivered to MainAct. */
	public static ActivityController<MainAct> launchMain(CloudServer server, Intent intent) throws Exception {
		pointAt(server);
		prefs().edit().putBoolean("EULA", true).commit();
		if (intent == null) intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		ActivityController<MainAct> main = Robolectric.buildActivity(MainAct.class, intent).setup();
		waitFor(() -> prefs().getString("DEV_ID", null) != null && app().devices != null);
		return main;
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * Waits for the cloud client to hand a message to CloudReceiver, then runs PlayerService on the
	 * intent that the receiver started, as the platform would. Returns that intent.
	 */
	public static Intent deliverToService() throws Exception {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(app()).getNextStartedService()) != null);
		Robolectric.buildIntentService(PlayerService.class, started[0]).create().handleIntent();
		return started[0];
	}

	/** The next activity started (by PlayerService or an activity), or null. */
	public static Intent nextActivity() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Builds and shows the activity that the intent names. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens MainAct's options menu and picks the item. */
	public static void pickOption(MainAct main, int id) {
		main.findViewById(R.id.option).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
	}

	/** Registers another device with the stand-in server, as its own cloud client would; returns its id. */
	public static String register(CloudServer server) throws Exception {
		return http(server.url() + "/gcm/register", "sender=test").trim();
	}

	/** The messages the stand-in server holds for a registration id (a JSON array); it then drops them. */
	public static String receive(CloudServer server, String regId) throws Exception {
		return http(server.url() + "/gcm/receive?regId=" + URLEncoder.encode(regId, "UTF-8"), null);
	}

	/** A GET, or a POST of the body when there is one; returns the answer's body. */
	public static String http(String url, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
