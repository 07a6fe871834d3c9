// Stand-in for Play services' cloud messaging client (com.google.android.gms.gcm.GoogleCloudMessaging).
// Registers with the cloud stand-in server (cloudstub.CloudServer) and, as Play services would,
// polls that server from one background thread and broadcasts every message it receives as a
// com.google.android.c2dm.intent.RECEIVE intent to this app. The server URL comes from the app's
// default preference "GCM_URL" (the send URL); register and receive sit next to it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public class GoogleCloudMessaging {

	private static final String DEFAULT_URL = "https://android.googleapis.com/gcm/send";
	private static final String PREFS_NAME = "gcm_stub";
	private static final String KEY_REG_ID = "regId";
	private static final long POLL_MILLIS = 300;
	private static final int TIMEOUT_MILLIS = 5000;

	private static GoogleCloudMessaging instance;
	private static volatile Context currentContext;
	private static Thread deliveryThread;

	private GoogleCloudMessaging() {
	}

	/**
	 * One instance per process. Every call makes the given context's application context the
	 * current one, so the latest Application is always used.
	 */
	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		Context app = context.getApplicationContext();
		currentContext = app != null ? app : context;
		if (storedRegId(currentContext) != null) {
			startDelivery();
		}
		return instance;
	}

	/**
	 * Registers with the server for the first sender id and returns the registration id.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("No sender id");
		}
		Context context = currentContext;
		String url = endpoint(context, "register");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		String regId;
		try {
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			byte[] body = ("sender=" + URLEncoder.encode(String.valueOf(senderIds[0]), "UTF-8")).getBytes("UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Registration failed: HTTP " + code);
			}
			regId = readAll(conn.getInputStream()).trim();
		} finally {
			conn.disconnect();
		}
		if (regId.length() == 0) {
			throw new IOException("Registration failed: empty answer");
		}
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_REG_ID, regId).commit();
		startDelivery();
		return regId;
	}

	/**
	 * The intent's "message_type" extra, or "gcm" for an ordinary message.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}

	private static String storedRegId(Context context) {
		try {
			return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_REG_ID, null);
		} catch (Exception e) {
			return null;
		}
	}

	/** The send URL with its last path segment replaced by the given name. */
	@SuppressWarnings("deprecation")
	private static String endpoint(Context context, String name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String url = prefs.getString("GCM_URL", DEFAULT_URL);
		if (url == null || url.length() == 0) {
			url = DEFAULT_URL;
		}
		return url.substring(0, url.lastIndexOf('/') + 1) + name;
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			return new String(buf.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static synchronized void startDelivery() {
		if (deliveryThread != null) {
			return;
		}
		deliveryThread = new Thread(new Runnable() {
			public void run() {
				deliveryLoop();
			}
		}, "gcm-stub-delivery");
		deliveryThread.setDaemon(true);
		deliveryThread.start();
	}

	private static void deliveryLoop() {
		while (true) {
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (Throwable t) {
				// keep going
			}
			try {
				pollOnce();
			} catch (Throwable t) {
				// server down, no id yet, bad answer: try again next round
			}
		}
	}

	private static void pollOnce() throws Exception {
		Context context = currentContext;
		if (context == null) {
			return;
		}
		String regId = storedRegId(context);
		if (regId == null || regId.length() == 0) {
			return;
		}
		String url = endpoint(context, "receive") + "?regId=" + URLEncoder.encode(regId, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		String body;
		try {
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			body = readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
		JSONArray messages = new JSONArray(body);
		String pkg = context.getPackageName();
		for (int i = 0; i < messages.length(); i++) {
			JSONObject data = messages.optJSONObject(i);
			if (data == null) {
				continue;
			}
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
			intent.setPackage(pkg);
			intent.addCategory(pkg);
			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				intent.putExtra(key, data.optString(key));
			}
			context.sendBroadcast(intent);
		}
	}
}
