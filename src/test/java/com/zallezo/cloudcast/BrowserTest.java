/*
 * Robolectric tests that drive MainAct through its browser features: the address bar, back and
 * forward, tabs, suggestions, context menus, incoming links, login and certificate dialogs and
 * local video. Each test gets a fresh CloudServer from setUp, starts MainAct through launch, then
 * acts on views or calls the WebView client and chrome client callbacks directly and checks the
 * result. Work that MainAct posts to the main looper only runs when idle is called, so every
 * helper that clicks also idles before the test asserts. Background tasks are awaited with settle,
 * which queues a marker behind them on the serial executor.
 */
package com.zallezo.cloudcast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zallezo.cloudcast.acts.CastWebView;
import com.zallezo.cloudcast.acts.MainAct;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import cloudstub.CloudServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The browser jobs of MainAct: address bar, navigation, tabs, suggestions, menus, incoming links, dialogs, video. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/**
	 * Started before each test and stopped after it, so no test sees a server left from another.
	 */
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start(0);
		// The history list is cleared so that counts asserted in a test, such as the single entry
		// after one finished page, start from zero.
		HistoryManager.getInstance().getEntries().clear();
		// A device shows a resumed activity's window, so the address bar's drop-down opens.
		System.setProperty("robolectric.areWindowsMarkedVisible", "true");
	}

	@After
	public void tearDown() {
		server.stop();
		// Cleared so the visibility setting does not carry over into other test classes run in the
		// same JVM.
		System.clearProperty("robolectric.areWindowsMarkedVisible");
	}

	/** Starts MainAct with the EULA accepted and waits until its start-up tasks have all finished. */
	private ActivityController<MainAct> launch(Intent intent) throws Exception {
		ActivityController<MainAct> c = Robo.launchMain(server, intent);
		// Settling here means tasks queued during start-up have finished and posted their results
		// before the test reads any state.
		settle();
		return c;
	}

	private static Intent launcher() {
		// The intent the home screen would use; the EULA test builds the activity from it directly
		// instead of going through launch.
		return Robo.app().getPackageManager().getLaunchIntentForPackage(Robo.app().getPackageName());
	}

	/** Waits for the AsyncTasks queued so far and runs what they posted. */
	private static void settle() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in the order they were queued, so this marker
		// runs only after every task queued before it on that executor; tasks sent to another
		// executor are not awaited.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		Robo.waitFor(done::get);
		// onPostExecute and other results are posted to the main looper, so they only take effect
		// once it is idled here.
		idle();
	}

	private static void idle() {
		// Runs everything already queued on the main looper; without it, posted UI work would not
		// have happened when the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String loaded(MainAct main) {
		// The last URL given to loadUrl, that is what MainAct asked the WebView to load, not a
		// page that finished loading.
		return shadowOf(main.webView).getLastLoadedUrl();
	}

	private static String bar(MainAct main) {
		return ((AutoCompleteTextView) main.findViewById(R.id.adrs)).getText().toString();
	}

	private static void click(MainAct main, int id) {
		main.findViewById(id).performClick();
		idle();
	}

	private static AlertDialog dialog() {
		// Only the newest alert dialog; the SSL test reads ShadowDialog's shown list instead
		// because it stacks three.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void launcherShowsStartPageAndEulaUntilAccepted() throws Exception {
		Robo.pointAt(server);
		MainAct declined = Robolectric.buildActivity(MainAct.class, launcher()).setup().get();
		assertEquals("http://www.youtube.com", bar(declined));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		// The start page is in the bar even before the EULA is answered, and declining it finishes
		// the activity.
		assertTrue(declined.isFinishing());

		ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class, launcher()).setup();
		AlertDialog eula = dialog();
		assertTrue(eula.isShowing());
		press(eula, AlertDialog.BUTTON_POSITIVE);
		int shown = ShadowDialog.getShownDialogs().size();
		c.pause().resume();
		// Pausing and resuming after acceptance must not show the EULA again, so the number of
		// shown dialogs stays the same.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertFalse(c.get().isFinishing());
		// Waits for the device id to be stored, then drains the remaining tasks so none is still
		// running when the test ends.
		Robo.waitFor(() -> Robo.prefs().getString("DEV_ID", null) != null);
		settle();
	}

	@Test
	public void addressBarLoadsUrlDomainOrSearch() throws Exception {
		MainAct main = launch(null).get();
		AutoCompleteTextView adrs = main.findViewById(R.id.adrs);
		String[][] cases = {
				{ "https://example.com/a?b=1", "https://example.com/a?b=1" },
				{ "example.com:8080/path", "http://example.com:8080/path" },
				{ "file:///android_asset/yt_player.html", "file:///android_asset/yt_player.html" },
				{ "cloudcast", "http://www.google.com/search?nota=1&q=cloudcast" } };
		for (String[] c : cases) {
			adrs.setText(c[0]);
			// IME_ACTION_GO stands for the Go key of the soft keyboard.
			adrs.onEditorAction(EditorInfo.IME_ACTION_GO);
			idle();
			assertEquals(c[1], loaded(main));
		}
	}

	@Test
	public void backForwardRefreshStopAndDoubleBackExit() throws Exception {
		// Set before launch so the final exit clears both the WebView history and the history
		// list, which the end of the test checks.
		Robo.prefs().edit().putBoolean("CLEAR_HISTORY", true).commit();
		MainAct main = launch(null).get();
		ShadowWebView web = shadowOf(main.webView);
		web.pushEntryToHistory("http://a.example.com/");
		web.pushEntryToHistory("http://b.example.com/");
		// Two pushed entries give the WebView a back history; the finished page adds the one
		// history entry asserted next.
		web.getWebViewClient().onPageFinished(main.webView, "http://b.example.com/");
		idle();
		assertEquals(1, HistoryManager.getInstance().getEntries().size());
		assertTrue(main.findViewById(R.id.back).isEnabled());
		click(main, R.id.back);
		assertEquals("http://a.example.com/", main.webView.getUrl());
		click(main, R.id.fwd);
		assertEquals("http://b.example.com/", main.webView.getUrl());

		View refresh = main.findViewById(R.id.refresh);
		// Progress below 100 puts the refresh button into stop mode, so the click that follows
		// stops loading and does not reload.
		web.getWebChromeClient().onProgressChanged(main.webView, 40);
		assertEquals("STOP", refresh.getTag());
		click(main, R.id.refresh);
		assertNull(refresh.getTag());
		assertEquals(0, web.getReloadInvocations());
		web.getWebChromeClient().onProgressChanged(main.webView, 100);
		// At progress 100 the tag is gone and the same button reloads once.
		click(main, R.id.refresh);
		assertEquals(1, web.getReloadInvocations());

		main.onBackPressed();
		assertEquals("http://a.example.com/", main.webView.getUrl());
		// At the start of the history, back does not exit the first time but shows the press_again
		// toast.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(main.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		// Settling lets any work queued by the exit run before the cleared histories are checked.
		settle();
		assertTrue(main.isFinishing());
		assertTrue(web.wasClearHistoryCalled());
		assertTrue(HistoryManager.getInstance().getEntries().isEmpty());
	}

	@Test
	public void tabsOpenSelectCloseAndComeBackAtNextStart() throws Exception {
		ActivityController<MainAct> c = launch(null);
		MainAct main = c.get();
		ListView tabList = main.findViewById(R.id.tList);
		// Set before tAdd so the new tab opens this page instead of the default.
		Robo.prefs().edit().putString("NEW_TAB_PG", "http://newtab.example.com/").commit();
		click(main, R.id.tAdd);
		assertEquals("http://newtab.example.com/", loaded(main));
		assertEquals(1, tabList.getAdapter().getCount());
		// The page that was current moves to app.channels as the one background tab.
		CastWebView background = main.app.channels.get(0);
		assertEquals("http://www.youtube.com", background.getUrl());

		tabList.getAdapter().getView(0, null, tabList).findViewById(R.id.lytTab).performClick();
		// Selecting the row swaps the same WebView object back in as the current page.
		assertSame(background, main.webView);
		assertEquals("http://www.youtube.com", bar(main));
		c.pause().resume();
		// Pausing saves the tabs joined by |*|, the current page first and the background tab
		// after it.
		assertEquals("http://www.youtube.com|*|http://newtab.example.com/", Robo.prefs().getString("SAVED_TABS", null));

		CastWebView closed = main.app.channels.get(0);
		tabList.getAdapter().getView(0, null, tabList).findViewById(R.id.tabClose).performClick();
		assertEquals(0, tabList.getAdapter().getCount());
		// Closing a tab destroys its WebView as well as removing the row.
		assertTrue(shadowOf(closed).wasDestroyCalled());
		click(main, R.id.tAdd);
		click(main, R.id.tAdd);
		assertEquals(2, tabList.getAdapter().getCount());
		Robo.pickOption(main, R.id.mnuTabs);
		Robo.waitFor(() -> tabList.getChildCount() == 2);
		// The row must be drawn before it can be long-pressed, hence the wait for two children.
		tabList.getChildAt(0).findViewById(R.id.lytTab).performLongClick();
		pick(R.id.mnuReplaceTab);
		assertEquals(1, tabList.getAdapter().getCount());
		shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, "http://replaced.example.com/");
		assertEquals("http://replaced.example.com/", bar(main));
		// Close all is sent straight to onContextItemSelected, without opening the menu.
		main.onContextItemSelected(new RoboMenuItem(R.id.mnuCloseAllTab));
		assertEquals(0, tabList.getAdapter().getCount());
		assertEquals("No open tabs", ((TextView) tabList.getEmptyView()).getText().toString());

		MainAct next = launch(null).get();
		assertEquals("http://www.youtube.com", next.webView.getUrl());
		assertEquals(1, next.app.channels.size());
		// In this second launch, the first saved URL becomes the current page and the second one a
		// background tab.
		assertEquals("http://newtab.example.com/", next.app.channels.get(0).getUrl());
	}

	@Test
	public void suggestionsComeFromBookmarksAndHistoryAndTapLoads() throws Exception {
		ActivityController<MainAct> c = launch(null);
		MainAct main = c.get();
		main.getBookmarks().add(new MediaItem("World News", "http://bbc.example.com/"));
		shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, "http://www.newsroom.example.org/");
		settle();
		// "news" matches the bookmark by its title and the history entry by its URL, and the
		// bookmark row comes first.
		ListView rows = suggest(c, "news", 2);
		assertEquals("http://bbc.example.com/", ((MediaItem) rows.getItemAtPosition(0)).getUrl());
		assertEquals("http://www.newsroom.example.org/", ((MediaItem) rows.getItemAtPosition(1)).getUrl());
		rows.getChildAt(1).findViewById(R.id.lytDrop).performClick();
		idle();
		assertEquals("http://www.newsroom.example.org/", loaded(main));
		assertEquals("http://www.newsroom.example.org/", bar(main));

		// After a restart the history suggestion comes from the database with its own row id.
		ActivityController<MainAct> restarted = launch(null);
		MainAct next = restarted.get();
		// After a restart the row is long-pressed to bookmark the history entry through the
		// drop-down's own menu.
		suggest(restarted, "newsroom", 1).getChildAt(0).findViewById(R.id.lytDrop).performLongClick();
		pick(R.id.mnuAddBkDrop);
		AlertDialog add = dialog();
		((EditText) add.findViewById(R.id.bkName)).setText("Newsroom");
		press(add, AlertDialog.BUTTON_POSITIVE);
		// The save task starts the reload task when it is done, so the list is awaited.
		Robo.waitFor(() -> next.getBookmarks().size() == 5);
		List<String> names = new ArrayList<>();
		for (MediaItem bookmark : next.getBookmarks()) names.add(bookmark.getTitle());
		// Five names: the new one among the four others, all in name order.
		assertEquals(asList("MSN Video", "Newsroom", "Portal One", "Portal Two", "YouTube"), names);
	}

	/** Types into the address bar of a focused window, as a user does; returns the drop-down's own list once it has drawn the rows. */
	private static ListView suggest(ActivityController<MainAct> c, String prefix, int count) throws Exception {
		// The drop-down only opens for a focused view in a focused window, so both kinds of focus
		// are set first.
		c.windowFocusChanged(true);
		AutoCompleteTextView adrs = c.get().findViewById(R.id.adrs);
		adrs.requestFocus();
		adrs.setText(prefix);
		// mPopup is a private field of AutoCompleteTextView, read by reflection because no public
		// method hands out the popup's list.
		ListPopupWindow popup = ReflectionHelpers.getField(adrs, "mPopup");
		// Filtering runs off the main thread, so the test waits until the popup shows exactly the
		// expected number of rows.
		Robo.waitFor(() -> popup.isShowing() && popup.getListView().getChildCount() == count);
		return popup.getListView();
	}

	/** Picks an item of the context menu that opened last. */
	private static void pick(int itemId) {
		AlertDialog menu = dialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		// Reached only when no item has the id, so a wrong or changed menu fails here instead of
		// clicking something else.
		fail("menu item missing");
	}

	/** Long-presses the page on a link or image and picks an item of the context menu that opens. */
	private static void longPress(MainAct main, int type, String url, int itemId) {
		// The hit test result tells MainAct's context menu what is under the press, a link or an
		// image, and at which URL.
		shadowOf(main.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
		main.webView.showContextMenu();
		pick(itemId);
	}

	@Test
	public void linkAndImageMenus() throws Exception {
		MainAct main = launch(null).get();
		String link = "http://example.com/link";
		longPress(main, WebView.HitTestResult.SRC_ANCHOR_TYPE, link, R.id.mnuCopyLink);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		CastWebView first = main.webView;
		longPress(main, WebView.HitTestResult.SRC_ANCHOR_TYPE, link, R.id.mnuOpenNewTabLink);
		assertNotSame(first, main.webView);
		assertEquals(link, loaded(main));
		// Opening a link in a new tab makes a new WebView current and leaves the old one as the
		// single background tab.
		assertEquals(1, main.app.channels.size());

		String image = "http://example.com/cat.png";
		longPress(main, WebView.HitTestResult.IMAGE_TYPE, image, R.id.mnuViewImg);
		assertEquals(image, loaded(main));
	}

	@Test
	public void incomingLinksOpenInCurrentOrNewTab() throws Exception {
		ActivityController<MainAct> c = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://view.example.com/page")));
		MainAct main = c.get();
		assertEquals("http://view.example.com/page", loaded(main));
		c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " shared.example.org/x "));
		assertEquals("http://shared.example.org/x", loaded(main));
		assertEquals(0, main.app.channels.size());

		// With this set, the next incoming link goes into a new tab instead.
		Robo.prefs().edit().putBoolean("INTENT_NEW_TAB_MODE", true).commit();
		CastWebView first = main.webView;
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tab.example.com/")));
		assertNotSame(first, main.webView);
		assertEquals("https://tab.example.com/", loaded(main));
		assertEquals(1, main.app.channels.size());
	}

	@Test
	public void sharedPlainTextIsSearchedUrlEncoded() throws Exception {
		ActivityController<MainAct> c = launch(null);
		c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "cats & dogs"));
		// The ampersand becomes %26 and each space %20, not a plus sign.
		assertEquals("http://www.google.com/search?nota=1&q=cats%20%26%20dogs", loaded(c.get()));
	}

	static class Auth extends HttpAuthHandler {
		/**
		 * Records which handler method the dialog called, and with what name and password.
		 */
		String result;
		@Override public void proceed(String user, String password) { result = user + ":" + password; }
		@Override public void cancel() { result = "cancel"; }
	}

	static class Ssl extends SslErrorHandler {
		String result;
		@Override public void proceed() { result = "proceed"; }
		@Override public void cancel() { result = "cancel"; }
	}

	@Test
	public void httpAuthAndSslDialogsAnswerTheirHandlers() throws Exception {
		MainAct main = launch(null).get();
		Auth login = new Auth(), refused = new Auth();
		shadowOf(main.webView).getWebViewClient().onReceivedHttpAuthRequest(main.webView, login, "host.example.com", "Members");
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.username)).setText("bob");
		((EditText) d.findViewById(R.id.password)).setText("s3cret");
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("bob:s3cret", login.result);
		shadowOf(main.webView).getWebViewClient().onReceivedHttpAuthRequest(main.webView, refused, "host.example.com", "Members");
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cancel", refused.result);

		Ssl[] ssl = { new Ssl(), new Ssl(), new Ssl() };
		// A null error is enough here, since only the handler's answer is checked.
		for (Ssl h : ssl) shadowOf(main.webView).getWebViewClient().onReceivedSslError(main.webView, h, null);
		// three stacked dialogs, each left by another path: proceed, cancel, back (cancel)
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		int n = shown.size();
		// n - 3 is the first of the three dialogs; the earlier ones belong to the login part of
		// the test.
		press((AlertDialog) shown.get(n - 3), AlertDialog.BUTTON_POSITIVE);
		press((AlertDialog) shown.get(n - 2), AlertDialog.BUTTON_NEGATIVE);
		// Cancelling the dialog stands for the back key, which must also cancel its handler.
		shown.get(n - 1).cancel();
		idle();
		assertEquals("proceed", ssl[0].result);
		assertEquals("cancel", ssl[1].result);
		assertEquals("cancel", ssl[2].result);
	}

	@Test
	public void mp4LinkPlaysLocallyAndOffersCast() throws Exception {
		MainAct main = launch(null).get();
		String clip = "http://media.example.com/clip.mp4?t=1";
		int shown = ShadowDialog.getShownDialogs().size();
		// True means MainAct handles the mp4 link itself, even with a query after the extension,
		// and the WebView does not load it.
		assertTrue(shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, clip));
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.vdo).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.webPane).getVisibility());
		VideoView video = main.findViewById(R.id.vdoView);
		assertEquals(clip, shadowOf(video).getVideoURIString());
		// A null player is passed; preparing starts playback and hides the loading message.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		assertEquals(View.GONE, main.findViewById(R.id.msgLoad).getVisibility());
		// With no paired device, playing locally opens no cast dialog, so the shown count is
		// unchanged.
		assertEquals("no paired device, no cast dialog", shown, ShadowDialog.getShownDialogs().size());

		main.onBackPressed();
		assertEquals(View.VISIBLE, main.findViewById(R.id.webPane).getVisibility());
		// Adding a device means the same link now offers a choice of where to cast.
		main.app.devices.add(new Device(1, "Living Room", "dev1", "token1", true, true, true));
		shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, clip);
		idle();
		AlertDialog cast = dialog();
		assertEquals(main.getString(R.string.where_cast), shadowOf(cast).getTitle());
		ListAdapter options = ((ListView) cast.findViewById(R.id.listMenu)).getAdapter();
		assertEquals(2, options.getCount());
		// The device's name is the second of the two options.
		assertEquals("Living Room", options.getItem(1));
	}
}
