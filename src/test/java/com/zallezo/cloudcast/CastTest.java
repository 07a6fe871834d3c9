/*
 * Runs the controller side of casting end to end, with this app paired to its own registration
 * through a local CloudServer. setUp launches MainAct and stores the app's own DEV_ID and REG_ID
 * as a device named "Myself", so the cast dialog offers exactly one remote device. Each test
 * starts media in the web view, which raises the cast dialog, then picks "Myself" and presses
 * remote play. It then checks the intent the service receives and the activity that service opens.
 * The video test goes on to the player's loadAck, which comes back into the running MainAct as a
 * new intent.
 */
package com.zallezo.cloudcast;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zallezo.cloudcast.acts.MainAct;
import com.zallezo.cloudcast.acts.PlayerVdoAct;
import com.zallezo.cloudcast.acts.PlayerYTAct;
import com.zallezo.cloudcast.database.DbDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cloudstub.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The controller side of casting: this app paired with itself through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

	private CloudServer server;
	private ActivityController<MainAct> controller;
	private MainAct main;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start(0);
		controller = Robo.launchMain(server, null);
		main = controller.get();
		App app = Robo.app();
		// The device carries this app's own stored DEV_ID and REG_ID, so anything cast to it is
		// delivered back to this same app.
		Device self = new Device(-1, "Myself", Robo.prefs().getString("DEV_ID", null), Robo.prefs().getString("REG_ID", null), false, false, false);
		DbDevice db = new DbDevice(app);
		db.open();
		db.saveDevice(self, app.devices);
		// app.devices is replaced with what the database returns, so the app's list matches the
		// stored row rather than the unsaved object.
		app.devices = db.getDevices();
		db.close();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void videoLinkCastsToPairedPlayerAndRemoteFollowsIt() throws Exception {
		String url = "http://media.example.com/clip.mp4";
		// Gives the shadow MediaPlayer a 125000 ms duration for this URL; the remote pane later
		// shows that figure as 2:05.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(125000, 0));
		main.webView.loadUrl(url);
		VideoView local = main.findViewById(R.id.vdoView);
		// Simulates the VideoView's player becoming ready; the local playback is what brings up
		// the cast dialog that pickDevice reads.
		prepare(local, url);
		assertTrue(local.isPlaying());
		pickDevice("Myself");
		// Choosing a remote device instead of "play here" reveals the remote control pane.
		assertEquals(View.VISIBLE, main.findViewById(R.id.rmtPane).getVisibility());

		main.findViewById(R.id.rPlay).performClick();
		// The play click sends a load message through the server; the delivered intent's extras
		// carry the action, the window kind ("vdo" for a plain video) and the URL.
		Intent load = Robo.deliverToService();
		assertEquals("load", load.getStringExtra("ccAct"));
		assertEquals("vdo", load.getStringExtra("ccWin"));
		assertEquals(url, load.getStringExtra("ccUrl"));
		Intent open = Robo.nextActivity();
		assertEquals(PlayerVdoAct.class.getName(), open.getComponent().getClassName());

		// The player is built from the intent the service opened, as the service would start it;
		// preparing its VideoView makes it answer with loadAck.
		PlayerVdoAct player = Robolectric.buildActivity(PlayerVdoAct.class, open).setup().get();
		prepare(player.findViewById(R.id.vdoView), url);
		assertEquals("loadAck", Robo.deliverToService().getStringExtra("ccAct"));
		Intent ack = Robo.nextActivity();
		assertEquals(MainAct.class.getName(), ack.getComponent().getClassName());
		// The acknowledgement reopens MainAct with REMOTE set, and newIntent hands it to the
		// activity that is already running.
		assertTrue(ack.getBooleanExtra("REMOTE", false));
		controller.newIntent(ack);
		// 125000 ms is 125 s, which is 2 minutes 5 seconds, hence "2:05".
		assertEquals("2:05", ((TextView) main.findViewById(R.id.rSeekMax)).getText().toString());
		assertTrue(main.findViewById(R.id.rPause).isEnabled());
	}

	@Test
	public void youTubeFullscreenVideoCastsToYouTubePlayer() throws Exception {
		main.webView.loadUrl("http://m.youtube.com/watch?v=abcdefghijk");
		boolean[] hidden = new boolean[1];
		// Simulates the YouTube page going fullscreen; the callback flips hidden[0] when the app
		// dismisses the custom view, which happens once a device is picked.
		shadowOf(main.webView).getWebChromeClient().onShowCustomView(new View(main), () -> hidden[0] = true);
		pickDevice("Myself");
		assertTrue(hidden[0]);

		main.findViewById(R.id.rPlay).performClick();
		Intent load = Robo.deliverToService();
		assertEquals("yt", load.getStringExtra("ccWin"));
		// Only the video id from the watch URL is sent, prefixed with "ccYT=", and the window kind
		// becomes "yt".
		assertEquals("ccYT=abcdefghijk", load.getStringExtra("ccUrl"));
		assertEquals(PlayerYTAct.class.getName(), Robo.nextActivity().getComponent().getClassName());
	}

	/** Checks the cast dialog offers "play here" and the device, then picks the device. */
	private void pickDevice(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.findViewById(R.id.listMenu);
		ListAdapter items = list.getAdapter();
		// One stored device plus the "play here" entry gives exactly two items, with the device at
		// position 1.
		assertEquals(2, items.getCount());
		assertEquals(main.getString(R.string.play_here), items.getItem(0));
		assertEquals(name, items.getItem(1));
		list.performItemClick(null, 1, 1);
	}

	/** Host part: the platform's VideoView prepares a MediaPlayer for its source and reports it. */
	private static void prepare(VideoView view, String url) throws Exception {
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(url);
		media.prepare();
		// Calls the listener the activity set on the VideoView with a prepared player, which runs
		// the activity's on-prepared code.
		shadowOf(view).getOnPreparedListener().onPrepared(media);
		media.start();
	}
}
