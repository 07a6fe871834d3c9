package com.zallezo.cloudcast;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test host helpers: the app's settings, the cloud stand-in and waiting for background work. */
public class Robo {

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Points GCM_URL and MANAGE_URL at the stand-in server and clears the send rate limit. */
	public static void pointAt(CloudServer server) {
		prefs().edit().putString("GCM_URL", server.url() + "/gcm/send")
				.putString("MANAGE_URL", server.url() + "/Cloudcast/Manage.jsp").commit();
		App.throttleUntil = null;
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
}
