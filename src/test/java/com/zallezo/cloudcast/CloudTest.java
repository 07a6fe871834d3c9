/*
 * Tests registration, cloud messaging, pairing keys and device editing, each against a fresh
 * CloudServer. The pairing tests drive DeviceAct's dialogs through helpers: pairMenu opens a
 * pairing button, enterKey submits a key and returns the toast that answers it, and saveDevice
 * fills the device dialog and saves it. manage calls the server's key endpoint directly, to plant
 * keys or read them back. rows and assertRows read the device table from DbDevice. Many results
 * only appear after later work finishes, so the tests poll with Robo.waitFor instead of asserting
 * at once.
 */
package com.zallezo.cloudcast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zallezo.cloudcast.acts.DeviceAct;
import com.zallezo.cloudcast.database.DbDevice;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void messageSentWithSenderReachesPlayerService() throws Exception {
		Robo.startMain(server, null);
		String regId = Robo.prefs().getString("REG_ID", null);
		// A pair message naming an unknown device is sent to this app's own registration; the
		// service receives it and opens DeviceAct so the user can answer it.
		new Sender().send(regId, "{\"ccDev\" : \"unknownDev\", \"ccAct\" : \"pair\", \"ccReg\" : \"" + regId + "\"}");
		Intent delivered = Robo.deliverToService();
		assertEquals("pair", delivered.getStringExtra("ccAct"));
		Intent opened = Robo.nextActivity();
		assertEquals("com.zallezo.cloudcast.acts.DeviceAct", opened.getComponent().getClassName());
	}

	@Test
	public void firstLaunchRegistersAndAnOlderVersionRegistersAnew() throws Exception {
		Robo.startMain(server, null);
		String regId = Robo.prefs().getString("REG_ID", null);
		assertTrue(regId.startsWith("APA91"));
		assertEquals(regId, Robo.app().deviceId);
		assertEquals(2, Robo.prefs().getInt("APP_VER", 0));
		// DEV_ID is the last 10 characters of REG_ID: for a 20-character id, substring(10) keeps
		// characters 10 to 19.
		assertEquals(regId.substring(regId.length() - 10), Robo.prefs().getString("DEV_ID", null));

		// Storing APP_VER 1, below the current 2, makes the next launch treat the app as updated:
		// it shows the update dialog, registers again, and writes APP_VER 2 back.
		Robo.prefs().edit().putInt("APP_VER", 1).commit();
		Robo.startMain(server, null);
		assertEquals(Robo.app().getString(R.string.update_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// regId is the default value, so a missing REG_ID counts as unchanged and the wait
		// continues.
		Robo.waitFor(() -> !regId.equals(Robo.prefs().getString("REG_ID", regId)));
		assertEquals(2, Robo.prefs().getInt("APP_VER", 0));
	}

	@Test
	public void pairingKeyIsStoredForThisDeviceAndAnEnteredKeySendsPairToItsHolder() throws Exception {
		Robo.startMain(server, null);
		String regId = Robo.prefs().getString("REG_ID", null);
		DeviceAct act = Robo.start(DeviceAct.class, new Intent(Robo.app(), DeviceAct.class));
		pairMenu(act, R.id.btnGetKey);
		String title = Robo.app().getString(R.string.pairing_key);
		Robo.waitFor(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The key is the word that follows "device: " in the dialog message and must be 7
		// characters long.
		Matcher key = Pattern.compile("device: (\\w+)").matcher(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(key.find());
		assertEquals(7, key.group(1).length());
		// deleteKey answers with the registration stored under the key, which shows the key was
		// stored for this device.
		assertEquals(regId, manage("deleteKey", "x"));

		String other = Robo.register(server);
		// Storing the second registration under the key means any 7-character key entered next
		// resolves to that other device.
		manage("storeKey", other);
		assertEquals(Robo.app().getString(R.string.wait_respond), enterKey(act, "1234abc"));
		String[] got = new String[1];
		// receive answers "[]" while nothing is queued; got[0] is assigned inside the lambda so
		// that the last non-empty reply stays available after the wait.
		Robo.waitFor(() -> !"[]".equals(got[0] = Robo.receive(server, other)));
		JSONObject pair = new JSONArray(got[0]).getJSONObject(0);
		assertEquals("pair", pair.getString("ccAct"));
		assertEquals(regId, pair.getString("ccReg"));
	}

	@Test
	public void enteredKeyOfWrongLengthOwnOrUnknownIsRefused() throws Exception {
		Robo.startMain(server, null);
		DeviceAct act = Robo.start(DeviceAct.class, new Intent(Robo.app(), DeviceAct.class));
		// "123456" has 6 characters and fails the length check. "1234abc" passes it, but at first
		// no key is stored, and once one is stored it points to this device, which cannot pair
		// with itself.
		assertEquals(Robo.app().getString(R.string.enter_valid_key), enterKey(act, "123456"));
		assertEquals(Robo.app().getString(R.string.unable_find_key), enterKey(act, "1234abc"));
		manage("storeKey", Robo.prefs().getString("REG_ID", null));
		assertEquals(Robo.app().getString(R.string.no_self_pair), enterKey(act, "1234abc"));
	}

	@Test
	public void deviceEditsAreSavedAndReadBack() throws Exception {
		// Starting from an empty list makes Alpha the only device when the first wait ends.
		Robo.app().devices = new ArrayList<>();
		// A pairAck intent opens DeviceAct as if the other device had accepted, and it shows the
		// dialog for naming dev1 with token tok1.
		ActivityController<DeviceAct> ctl = Robolectric.buildActivity(DeviceAct.class, pairAck("dev1", "tok1")).setup();
		idle();
		// A name of only a space is refused with a toast, and the dialog stays open.
		assertEquals(Robo.app().getString(R.string.enter_valid_name), saveDevice(" ", true, false, true));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		saveDevice("Alpha", true, false, true);
		Robo.waitFor(() -> Robo.app().devices.size() == 1);
		ctl.newIntent(pairAck("dev2", "tok2"));
		idle();
		saveDevice("Beta", false, true, true);
		assertRows("Alpha dev1 tok1 true false true;Beta dev2 tok2 false true true;");

		ListView list = ctl.get().findViewById(R.id.devList);
		// Clicking a row reopens the dialog with the stored values; saving writes over that same
		// row and keeps its device id and token.
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals("Alpha true false true", shown());
		saveDevice("Ace", false, true, false);
		assertRows("Ace dev1 tok1 false true false;Beta dev2 tok2 false true true;");
		list.performItemClick(null, 1, 1);
		idle();
		assertEquals("Beta false true true", shown());
		saveDevice("Beta", true, true, false);
		assertRows("Ace dev1 tok1 false true false;Beta dev2 tok2 true true false;");
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so dialogs and toasts caused by a click exist
		// before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Asks the stand-in's key server about the key "null", which every key encrypts to. */
	private String manage(String action, String regId) throws Exception {
		// The second argument goes into ccReg, and the server's response body is returned.
		return Robo.http(server.url() + "/Cloudcast/Manage.jsp?ccAct=" + action + "&ccKey=null&ccReg=" + regId, null);
	}

	/** Clicks "pair a device" and then the given button of its menu. */
	private static void pairMenu(DeviceAct act, int button) {
		act.findViewById(R.id.add).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
		idle();
	}

	/** Enters a key in the pairing dialog and returns the toast that answers it. */
	private static String enterKey(DeviceAct act, String key) throws Exception {
		pairMenu(act, R.id.btnEnterKey);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtKey)).setText(key);
		// The count is taken before the click, so a toast left from an earlier step is not
		// mistaken for the answer.
		int toasts = ShadowToast.shownToastCount();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Robo.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	private static Intent pairAck(String dev, String reg) {
		return new Intent(Robo.app(), DeviceAct.class).putExtra("ccAct", "pairAck").putExtra("ccDev", dev).putExtra("ccReg", reg);
	}

	/** Fills the open device dialog, clicks Save and returns the latest toast. */
	private static String saveDevice(String name, boolean block, boolean notify, boolean hide) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtDevName)).setText(name);
		((CheckBox) dialog.findViewById(R.id.chkDevBlock)).setChecked(block);
		((CheckBox) dialog.findViewById(R.id.chkDevNotify)).setChecked(notify);
		((CheckBox) dialog.findViewById(R.id.chkDevHideCtrls)).setChecked(hide);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Name and flags the open device dialog shows. */
	private static String shown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((EditText) dialog.findViewById(R.id.edtDevName)).getText() + " " + ((CheckBox) dialog.findViewById(R.id.chkDevBlock)).isChecked()
				+ " " + ((CheckBox) dialog.findViewById(R.id.chkDevNotify)).isChecked() + " " + ((CheckBox) dialog.findViewById(R.id.chkDevHideCtrls)).isChecked();
	}

	private static String rows() {
		DbDevice db = new DbDevice(Robo.app());
		db.open();
		StringBuilder rows = new StringBuilder();
		// Fields are name, device id, token and the block, notify and hide-controls flags, and
		// each row ends with ";".
		for (Device d : db.getDevices()) rows.append(d.getName() + " " + d.getDeviceId() + " " + d.getToken() + " " + d.isBlocked() + " " + d.isNotify() + " " + d.isHideCtrls() + ";");
		db.close();
		return rows.toString();
	}

	/** Waits until the database holds the expected rows, and shows what it holds if it never does. */
	private static void assertRows(String expected) throws Exception {
		try {
			Robo.waitFor(() -> expected.equals(rows()));
		} catch (AssertionError e) {
			assertEquals(expected, rows());
		}
	}
}
