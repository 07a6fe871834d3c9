/*
 * Tests PlayerVdoAct and PlayerYTAct as the receiving side of casting. setUp gives this device the
 * DEV_ID "playerDev" and registers a second client as the controller. It then stores that client
 * in app.devices under "remoteDev", which is the sender every command names. command builds the
 * intents the players receive. ack polls the controller's queue on the server and keeps what it
 * gets in inbox, so several messages from one poll are checked one at a time, in order. The video
 * player is driven through a prepared shadow MediaPlayer, and the YouTube player through its
 * page's "cloudcast" object, called by reflection. The trial test moves the main looper clock
 * forward.
 */
package com.zallezo.cloudcast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.VideoView;

import com.zallezo.cloudcast.acts.PlayerVdoAct;
import com.zallezo.cloudcast.acts.PlayerYTAct;

import java.lang.reflect.Method;
import java.time.Duration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cloudstub.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player side: PlayerVdoAct and PlayerYTAct answering a controller through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private static final String URL = "http://media.example.com/clip.mp4";

	private CloudServer server;
	private String controller;
	private final List<JSONObject> inbox = new ArrayList<>();
	private App app;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start(0);
		Robo.pointAt(server);
		app = Robo.app();
		App.appContext = app;
		Robo.prefs().edit().putString("DEV_ID", "playerDev").commit();
		controller = Robo.register(server);
		app.devices = new ArrayList<>(Arrays.asList(new Device(-1, "Remote", "remoteDev", controller, false, false, false)));
		// Gives the shadow MediaPlayer a 125000 ms duration for URL, which loadAck reports back as
		// ccDuration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(125000, 0));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void videoPlayerAnswersEveryRemoteCommand() throws Exception {
		ActivityController<PlayerVdoAct> player = Robolectric.buildActivity(PlayerVdoAct.class, command("load", "vdo", "ccUrl", URL, "ccTitle", "Clip")).setup();
		MediaPlayer media = prepare(player.get().findViewById(R.id.vdoView));
		JSONObject load = ack("loadAck");
		assertEquals("125000", load.getString("ccDuration"));
		// loadAck identifies the player by its own DEV_ID.
		assertEquals("playerDev", load.getString("ccDev"));

		player.newIntent(command("pause", "vdo"));
		ack("pauseAck");
		player.newIntent(command("seek", "vdo", "ccPos", "30000"));
		ack("seekAck");
		assertEquals(30000, media.getCurrentPosition());
		// "half" is not a number, so the seek is answered with an error ack instead of seekAck.
		player.newIntent(command("seek", "vdo", "ccPos", "half"));
		ack("error");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A ccVol of 50 sets the music stream to half its maximum, rounded: with a maximum of 15,
		// 7.5 becomes 8.
		player.newIntent(command("volume", "vdo", "ccVol", "50"));
		ack("volumeAck");
		assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		player.newIntent(command("mute", "vdo", "ccMuted", "true"));
		assertEquals("true", ack("muteAck").getString("ccMuted"));
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

		player.newIntent(command("stop", "vdo"));
		// Stop is answered with complete, finishes the activity and clears app.vdoPlayer.
		ack("complete");
		assertTrue(player.get().isFinishing());
		assertNull(app.vdoPlayer);
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		player.destroy();

		// A load whose sender is no longer stored plays without answering anyone.
		Intent stranger = command("load", "vdo", "ccUrl", URL).putExtra("ccDev", "strangerDev");
		prepare(Robolectric.buildActivity(PlayerVdoAct.class, stranger).setup().get().findViewById(R.id.vdoView));
		assertEquals(0, new JSONArray(Robo.receive(server, controller)).length());
	}

	@Test
	public void youTubePlayerRelaysBetweenPageAndRemote() throws Exception {
		PlayerYTAct player = Robolectric.buildActivity(PlayerYTAct.class, command("load", "yt", "ccUrl", "ccYT=abcdefghijk", "ccTitle", "Song")).setup().get();
		WebView web = player.findViewById(R.id.ytWeb);
		// The id after "ccYT=" is passed as the v parameter of the bundled player page.
		assertEquals("file:///android_asset/yt_player.html?v=abcdefghijk", shadowOf(web).getLastLoadedUrl());
		Object page = shadowOf(web).getJavascriptInterface("cloudcast");
		// The page's ready call reports the duration, 212000 ms, which the player relays as the
		// loadAck duration.
		call(page, "ready", 212000, 0, 100, false, false, false, false, false);
		assertEquals("212000", ack("loadAck").getString("ccDuration"));

		player.handleCommand(command("pause", "yt"));
		// A pause is only passed to the page; pauseAck is sent after the page reports the paused
		// state, and its ccPos comes from that report.
		assertEquals("javascript:cmd('pause', 0)", shadowOf(web).getLastLoadedUrl());
		call(page, "state", "pause", 4000, 100, false, false, false, false, false);
		assertEquals("4000", ack("pauseAck").getString("ccPos"));

		call(page, "ended");
		ack("complete");
		assertNull(app.ytPlayer);
		assertTrue(player.isFinishing());
	}

	@Test
	public void trialLimitStopsBothPlayersAfterTenMinutes() throws Exception {
		PlayerVdoAct video = Robolectric.buildActivity(PlayerVdoAct.class, command("load", "vdo", "ccUrl", URL, "ccTitle", "Clip")).setup().get();
		prepare(video.findViewById(R.id.vdoView));
		ack("loadAck");
		// At 9 minutes the player is still running; one more minute reaches the 10-minute limit,
		// which stops playback, sends complete and shows the limit dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
		assertNotNull(app.vdoPlayer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		ack("complete");
		assertNull(app.vdoPlayer);
		assertLimitDialog();

		PlayerYTAct yt = Robolectric.buildActivity(PlayerYTAct.class, command("load", "yt", "ccUrl", "ccYT=abcdefghijk")).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		ack("complete");
		// The YouTube player is stopped by sending stop to the page.
		assertEquals("javascript:cmd('stop', 0)", shadowOf((WebView) yt.findViewById(R.id.ytWeb)).getLastLoadedUrl());
		assertNull(app.ytPlayer);
		assertLimitDialog();

		// With app.connected set, the limit no longer applies, and the player is still current
		// after 30 minutes.
		app.connected = true;
		PlayerYTAct paid = Robolectric.buildActivity(PlayerYTAct.class, command("load", "yt", "ccUrl", "ccYT=abcdefghijk")).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		assertSame(paid, app.ytPlayer);
	}

	private void assertLimitDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.limit_msg), shadowOf(dialog).getTitle().toString());
	}

	/** A message from the controller as PlayerService hands it on: ccDev, ccWin, ccAct and extras. */
	private static Intent command(String act, String window, String... extras) {
		Intent intent = new Intent().putExtra("ccDev", "remoteDev").putExtra("ccWin", window).putExtra("ccAct", act);
		// Extras come as name and value pairs, so an odd count runs past the end of the array.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return intent;
	}

	/** Waits for the next message the server queued for the controller and checks its ccAct. */
	private JSONObject ack(String act) throws Exception {
		// Each poll drains every message the server returns into inbox; the wait ends once at
		// least one message is buffered.
		Robo.waitFor(() -> {
			JSONArray got = new JSONArray(Robo.receive(server, controller));
			for (int i = 0; i < got.length(); i++) inbox.add(got.getJSONObject(i));
			return !inbox.isEmpty();
		});
		JSONObject message = inbox.remove(0);
		assertEquals(act, message.getString("ccAct"));
		// Every message a player sends back to the controller uses the window "ack".
		assertEquals("ack", message.getString("ccWin"));
		return message;
	}

	/** Host part: the page calls the activity's "cloudcast" object. */
	private static void call(Object page, String name, Object... args) throws Exception {
		// The first public method with a matching name is used, whatever its parameters; arguments
		// that do not fit its parameter types make invoke throw.
		for (Method m : page.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				// setAccessible lets reflection call a public method declared on a class that is
				// not itself public.
				m.setAccessible(true);
				m.invoke(page, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Host part: the platform's VideoView prepares a MediaPlayer for its source, reports it and starts it. */
	private static MediaPlayer prepare(VideoView view) throws Exception {
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(URL);
		media.prepare();
		shadowOf(view).getOnPreparedListener().onPrepared(media);
		media.start();
		return media;
	}
}
