package com.zallezo.cloudcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zallezo.cloudcast.acts.DeviceAct;
import com.zallezo.cloudcast.acts.PlayerVdoAct;
import com.zallezo.cloudcast.acts.PlayerYTAct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** PlayerService's routing of the messages other devices send. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

	/**
	 * Port 0 gives each test its own free port; tearDown stops the server so ports and threads do
	 * not leak between tests.
	 */
	private CloudServer server;
	private App app;
	/**
	 * The Den device's registration token, kept so that replies sent to Den can be read back from
	 * the server.
	 */
	private String denToken;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start(0);
		Robo.pointAt(server);
		app = Robo.app();
		// Tokens must come from the server: it queues sends only for ids it handed out and counts
		// any other id as a failure.
		denToken = Robo.register(server);
		// Device(id, name, deviceId, token, blocked, notify, hideCtrls)
		app.devices = new ArrayList<>(Arrays.asList(new Device(1, "Den", "devDen", denToken, false, false, false),
				new Device(2, "Blocked", "devBlocked", Robo.register(server), true, false, false),
				new Device(3, "Notify", "devNotify", Robo.register(server), false, true, false)));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loadOpensThePlayerOfItsWindowUnlessBlockedOrDoNotDisturb() {
		Intent vdo = run(message("devDen", "load", "vdo"));
		assertEquals(PlayerVdoAct.class.getName(), vdo.getComponent().getClassName());
		assertEquals("http://media.example/clip.mp4", vdo.getStringExtra("ccUrl"));
		assertEquals(PlayerYTAct.class.getName(), run(message("devDen", "load", "yt")).getComponent().getClassName());
		// The blocked device sends the same load, but no activity is started.
		assertNull(run(message("devBlocked", "load", "vdo")));
		// Set after the blocked case, so this is the only assertion that sees NO_DISTURB.
		Robo.prefs().edit().putBoolean("NO_DISTURB", true).commit();
		assertNull(run(message("devDen", "load", "yt")));
	}

	@Test
	public void loadFromANotifyingDevicePostsANotificationInstead() {
		// A notify device starts no activity; the single posted notification's content intent
		// targets the player that a direct start would have opened.
		assertNull(run(message("devNotify", "load", "vdo")));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notes = shadowOf(manager).getAllNotifications();
		assertEquals(1, notes.size());
		assertEquals(PlayerVdoAct.class.getName(), shadowOf(notes.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void syncWithNoActivePlayerAnswersInactive() throws Exception {
		// The reply's ccDev is read from this preference, as the assertion on "ownDev" shows.
		Robo.prefs().edit().putString("DEV_ID", "ownDev").commit();
		assertNull(run(message("devDen", "sync", null)));
		JSONObject answer = receiveOne(denToken);
		assertEquals("inactive", answer.getString("ccAct"));
		assertEquals("ownDev", answer.getString("ccDev"));
	}

	@Test
	public void pairRequestIsAcknowledgedAndOpensTheDeviceManager() throws Exception {
		app.deviceName = "ownDev";
		app.deviceId = "ownRegId";
		String other = Robo.register(server);
		// The reply goes to the token in ccReg, not to a known device, so the sender does not need
		// to be in app.devices.
		Intent opened = run(message("newDev", "pair", null).putExtra("ccReg", other));
		assertEquals(DeviceAct.class.getName(), opened.getComponent().getClassName());
		JSONObject ack = receiveOne(other);
		assertEquals("pairAck", ack.getString("ccAct"));
		assertEquals("ownDev", ack.getString("ccDev"));
		assertEquals("ownRegId", ack.getString("ccReg"));
	}

	/** A message as the cloud client delivers it: every field a string extra. */
	private static Intent message(String dev, String act, String win) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("ccDev", dev).putExtra("ccAct", act)
				.putExtra("ccUrl", "http://media.example/clip.mp4").putExtra("ccTitle", "Clip");
		// A null window leaves ccWin out completely, as in the sync and pair messages.
		return win == null ? intent : intent.putExtra("ccWin", win);
	}

	/** Runs PlayerService on the message; returns the activity it started, or null. */
	private static Intent run(Intent message) {
		// handleIntent runs on the test thread, so anything the service started is recorded by the
		// time it returns.
		Robolectric.buildIntentService(PlayerService.class, message).create().handleIntent();
		// getNextStartedActivity consumes what it returns, so each run sees only the activity
		// started since the previous call; null means none.
		return Robo.nextActivity();
	}

	/** Waits for the server to queue a message for the token and returns the first. */
	private JSONObject receiveOne(String token) throws Exception {
		String[] got = new String[1];
		// The server drops a queue once it has answered, so the first non-empty answer is kept in
		// got[0]; an id with nothing queued answers "[]".
		Robo.waitFor(() -> !"[]".equals(got[0] = Robo.receive(server, token)));
		return new JSONArray(got[0]).getJSONObject(0);
	}
}
