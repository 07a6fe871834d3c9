/*
 * Tests MainAct's browsing tools and the screens around it: bookmarks, history recorded from
 * finished pages, settings preferences, the about share link, help and the ads bar. setUp starts a
 * fresh CloudServer and empties HistoryManager's shared entry list, because that singleton
 * outlives a single test. The helpers drive the UI the way the screens expect. rows inflates each
 * adapter row and reads one field. item builds a context-menu item carrying a list position, so
 * onContextItemSelected acts on that row. latestDialog runs the main looper first, so a dialog
 * just requested is already showing. storedHistory reads DbHistory directly to confirm that
 * changes reached the database.
 */
package com.zallezo.cloudcast;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zallezo.cloudcast.acts.AboutAct;
import com.zallezo.cloudcast.acts.CastWebView;
import com.zallezo.cloudcast.acts.HelpAct;
import com.zallezo.cloudcast.acts.HistoryAct;
import com.zallezo.cloudcast.acts.MainAct;
import com.zallezo.cloudcast.acts.SettingsAct;
import com.zallezo.cloudcast.database.DbHistory;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudServer;

import static android.app.Activity.RESULT_OK;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookmarks, history, settings, about, help and the ads bar. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start(0);
		HistoryManager.getInstance().getEntries().clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void bookmarksAreListedAddedEditedAndDeleted() throws Exception {
		MainAct main = Robo.startMain(server, null);
		ListView list = main.findViewById(R.id.bList);
		// The four default bookmarks load later, so the test waits for them; they are listed
		// sorted by name.
		Robo.waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(asList("MSN Video", "Portal One", "Portal Two", "YouTube"), rows(list, R.id.bName));

		main.findViewById(R.id.bAdd).performClick();
		AlertDialog add = latestDialog();
		// The add dialog is prefilled with the current page's URL.
		assertEquals(main.webView.getUrl(), text(add.findViewById(R.id.bkAdrs)));
		// A name made only of spaces is refused with a toast, and the dialog stays open.
		save(add, "  ");
		assertEquals(main.getString(R.string.enter_bkval), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isShowing());
		save(add, "A start page");
		assertFalse(add.isShowing());
		Robo.waitFor(() -> list.getAdapter().getCount() == 5);
		// "A start page" sorts before "MSN Video", so the new bookmark appears at position 0.
		assertEquals("A start page", rows(list, R.id.bName).get(0));
		assertEquals(main.webView.getUrl(), rows(list, R.id.bAdrs).get(0));

		main.onContextItemSelected(item(R.id.mnuEditBk, list, 0));
		save(latestDialog(), "Z page");
		// Position 0 stops reading "Z page" only after the list reloads and re-sorts, which moves
		// it to the end.
		Robo.waitFor(() -> !rows(list, R.id.bName).get(0).equals("Z page")); // reloaded and sorted
		assertEquals(asList("MSN Video", "Portal One", "Portal Two", "YouTube", "Z page"), rows(list, R.id.bName));

		// In the sorted list, position 1 is "Portal One".
		main.onContextItemSelected(item(R.id.mnuDeleteBk, list, 1));
		Robo.waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(asList("MSN Video", "Portal Two", "YouTube", "Z page"), rows(list, R.id.bName));

		main.onContextItemSelected(item(R.id.mnuDeleteAllBk, list, 0));
		// Deleting everything asks for confirmation first, and an empty list shows the no_bkmarks
		// status.
		latestDialog().getButton(BUTTON_POSITIVE).performClick();
		Robo.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(main.getString(R.string.no_bkmarks), text(main.findViewById(R.id.bkStatus)));
	}

	@Test
	public void finishedPagesAreListedNewestFirstReopenedAndDeleted() throws Exception {
		MainAct main = Robo.startMain(server, null);
		idle();
		WebViewClient client = shadowOf(main.webView).getWebViewClient();
		// Calling the client's onPageFinished directly records pages the way finished loads would.
		client.onPageFinished(main.webView, "http://one.example/");
		// The pause keeps the two pages from being recorded within the same millisecond.
		Thread.sleep(5);
		client.onPageFinished(main.webView, "http://two.example/");
		Robo.waitFor(() -> storedHistory().size() == 2);

		Robo.pickOption(main, R.id.mnuHistory);
		Intent started = Robo.nextActivity();
		HistoryAct hist = Robo.start(HistoryAct.class, started);
		ListView list = hist.findViewById(R.id.hList);
		assertEquals(asList("http://two.example/", "http://one.example/"), rows(list, R.id.bAdrs));
		// Position 1 is one.example, the older page. The click finishes HistoryAct with RESULT_OK,
		// and receiveResult passes the result to MainAct, which loads that URL.
		list.performItemClick(null, 1, 1);
		assertTrue(hist.isFinishing());
		assertEquals(RESULT_OK, shadowOf(hist).getResultCode());
		shadowOf(main).receiveResult(started, RESULT_OK, shadowOf(hist).getResultIntent());
		assertEquals("http://one.example/", main.webView.getUrl());

		HistoryAct again = Robo.start(HistoryAct.class, started);
		ListView list2 = again.findViewById(R.id.hList);
		// Deleting position 0, two.example, removes it from both the list and the database.
		again.onContextItemSelected(item(R.id.mnuDeleteHist, list2, 0));
		Robo.waitFor(() -> list2.getAdapter().getCount() == 1);
		assertEquals(asList("http://one.example/"), rows(list2, R.id.bAdrs));
		assertEquals(asList("http://one.example/"), storedHistory());
		again.onContextItemSelected(item(R.id.mnuDeleteAllHist, list2, 0));
		latestDialog().getButton(BUTTON_POSITIVE).performClick();
		Robo.waitFor(() -> list2.getAdapter().getCount() == 0);
		assertTrue(storedHistory().isEmpty());
	}

	@Test
	public void settingsWarnFollowTheChoiceRefuseEmptyClearAndReachEveryTab() throws Exception {
		MainAct main = Robo.startMain(server, null);
		idle();
		main.findViewById(R.id.tAdd).performClick();
		// The finished page leaves exactly one history entry for the clear-all checks further
		// down.
		shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, "http://one.example/");
		ActivityController<SettingsAct> screen = Robolectric.buildActivity(SettingsAct.class, new Intent(main, SettingsAct.class)).setup();
		SettingsAct settings = screen.get();

		Preference start = settings.findPreference("START_PG");
		int shown = ShadowDialog.getShownDialogs().size();
		// A start page without a protocol brings up the missing_protocol dialog, so one more
		// dialog has been shown. An https address adds no dialog and becomes the summary.
		start.getOnPreferenceChangeListener().onPreferenceChange(start, "www.example.com");
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(settings.getString(R.string.missing_protocol), shadowOf(latestDialog()).getTitle());
		start.getOnPreferenceChangeListener().onPreferenceChange(start, "https://www.example.com");
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals("https://www.example.com", start.getSummary());

		Preference zoom = settings.findPreference("ZOOM_OUT_LEVEL");
		assertEquals("Medium", zoom.getSummary());
		// The summary shows the label for the stored value: "CLOSE" appears as "Close".
		zoom.getOnPreferenceChangeListener().onPreferenceChange(zoom, "CLOSE");
		assertEquals("Close", zoom.getSummary());

		Preference clearAll = settings.findPreference("CLEAR_ALL");
		clearAll.getOnPreferenceClickListener().onPreferenceClick(clearAll);
		idle();
		AlertDialog clear = latestDialog();
		// Confirming with nothing checked gives the select_clear toast, keeps the dialog open and
		// leaves the one history entry. Once History is checked, confirming closes the dialog and
		// empties the list.
		clear.getButton(BUTTON_POSITIVE).performClick();
		assertEquals(settings.getString(R.string.select_clear), ShadowToast.getTextOfLatestToast());
		assertTrue(clear.isShowing());
		assertEquals(1, HistoryManager.getInstance().getEntries().size());
		((CheckBox) clear.findViewById(R.id.chkHistory)).setChecked(true);
		clear.getButton(BUTTON_POSITIVE).performClick();
		assertFalse(clear.isShowing());
		Robo.waitFor(() -> HistoryManager.getInstance().getEntries().isEmpty());

		Preference pwd = settings.findPreference("SAVE_PWD");
		// Turning on SAVE_PWD applies the setting to the main web view and to every tab in
		// app.channels.
		pwd.getOnPreferenceChangeListener().onPreferenceChange(pwd, true);
		assertTrue(main.webView.getSettings().getSavePassword());
		assertEquals(1, main.app.channels.size());
		for (CastWebView tab : main.app.channels) assertTrue(tab.getSettings().getSavePassword());

		// No billing service resolved, so nothing was bound; as on a device, unbinding it would throw.
		shadowOf(main.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
		screen.destroy();
	}

	@Test
	public void aboutShowsVersionAndItsShareLinkStartsTheChooser() {
		Robo.pointAt(server);
		ActivityController<AboutAct> about = Robolectric.buildActivity(AboutAct.class).setup();
		assertEquals("Version 2.0", text(about.get().findViewById(R.id.txtVersion)));
		// A link to any host other than shareApp starts nothing. shareApp starts a chooser around
		// a text/plain SEND carrying share_msg.
		about.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.zallezo.cloudcast://other")));
		assertNull(Robo.nextActivity());
		about.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.zallezo.cloudcast://shareApp")));
		Intent chooser = Robo.nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(about.get().getString(R.string.share_msg), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helpOpensFromTheOptionsMenuAndCloses() throws Exception {
		MainAct main = Robo.startMain(server, null);
		Robo.pickOption(main, R.id.mnuHelp);
		Intent intent = Robo.nextActivity();
		assertEquals(HelpAct.class.getName(), intent.getComponent().getClassName());
		HelpAct help = Robo.start(HelpAct.class, intent);
		help.findViewById(R.id.close).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void adsShowPurchaseWithoutBillingIsRefusedAndTheBannerFollowsConfiguration() throws Exception {
		MainAct main = Robo.startMain(server, null);
		assertTrue(main.findViewById(R.id.adBox).isShown());
		assertTrue(main.findViewById(R.id.adMsgBtn).isShown());
		// Resetting first ensures the toast read below comes from the purchase click.
		ShadowToast.reset();
		// With no billing service available, the purchase is refused with the no_bill toast and
		// app.connected stays false.
		main.findViewById(R.id.adMsgBtn).performClick();
		assertEquals(main.getString(R.string.no_bill), ShadowToast.getTextOfLatestToast());
		assertFalse(main.app.connected);

		ViewGroup frame = main.findViewById(R.id.adFrame);
		main.onConfigurationChanged(new Configuration(main.getResources().getConfiguration()));
		main.onConfigurationChanged(new Configuration(main.getResources().getConfiguration()));
		// After two configuration changes the frame holds exactly one AdView, so each change
		// replaces the banner rather than adding another.
		assertEquals(1, frame.getChildCount());
		assertTrue(frame.getChildAt(0) instanceof AdView);
		assertTrue(main.findViewById(R.id.adBox).isShown());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(android.view.View view) {
		return ((TextView) view).getText().toString();
	}

	/** Types the name into the bookmark dialog and presses save. */
	private static void save(AlertDialog dialog, String name) {
		((TextView) dialog.findViewById(R.id.bkName)).setText(name);
		dialog.getButton(BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The texts of one field of every row the list's adapter draws. */
	private static List<String> rows(ListView list, int field) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(text(list.getAdapter().getView(i, null, list).findViewById(field)));
		return texts;
	}

	private static MenuItem item(int id, ListView list, int position) {
		// Position and id are both set to the position; the subclass returns this info because
		// handlers find the row through getMenuInfo.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
		};
	}

	private static List<String> storedHistory() {
		DbHistory db = new DbHistory(Robo.app());
		db.open();
		List<String> urls = new ArrayList<>();
		for (HistoryEntry entry : db.getHistory()) urls.add(entry.getUrl());
		db.close();
		return urls;
	}
}
