/*
 * Runs the main screen: a tabbed web browser whose pages can be cast to player devices, plus a
 * remote-control pane, bookmarks, ads and an in-app purchase that removes the ads. onCreate wires
 * the views in a fixed order, loads the active tab and any saved background tabs, and starts
 * Google Cloud Messaging registration, bookmark and device loading, and the Google Play billing
 * connection. The active page is the CastWebView held in webView and given id 3201, while the
 * other tabs live in the tabs list, which App also receives as channels. Casting sends JSON
 * commands through Sender to the selected device's token, and the player's replies come back as
 * intents marked REMOTE that update the remote controls. Billing runs from service binding to an
 * inventory query whose result sets app.connected, and that flag decides whether banners and
 * interstitials are shown.
 */
package com.zallezo.cloudcast.acts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.cloudcast.App;
import com.zallezo.cloudcast.BillingUtils;
import com.zallezo.cloudcast.Device;
import com.zallezo.cloudcast.HistoryManager;
import com.zallezo.cloudcast.KeyValue;
import com.zallezo.cloudcast.MediaItem;
import com.zallezo.cloudcast.R;
import com.zallezo.cloudcast.Sender;
import com.zallezo.cloudcast.acts.billing.IabException;
import com.zallezo.cloudcast.acts.billing.IabResult;
import com.zallezo.cloudcast.acts.billing.Inventory;
import com.zallezo.cloudcast.acts.billing.Purchase;
import com.zallezo.cloudcast.acts.billing.Security;
import com.zallezo.cloudcast.acts.billing.SkuDetails;
import com.zallezo.cloudcast.database.DbBookmark;
import com.zallezo.cloudcast.database.DbDevice;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MainAct extends Activity {
	/**
	 * Search prefix: normalizeUrl appends the raw address-bar text to it, while
	 * normalizeIncomingUrl appends the URI-encoded text.
	 */
	private static final String DEFAULT_URL = "http://www.google.com/search?nota=1&q="; 
	private static final String DEFAULT_SCHEME = "http://"; 
	/**
	 * Request codes passed to startActivityForResult and to the purchase flow, and matched in
	 * onActivityResult. BILLING_ACTIVITY is also stored in purchaseRequestCode when a buy intent
	 * is launched, and handlePurchaseResult acts only when the two match.
	 */
	private static final int ACTIVITY_HIST = 15064;
	private static final int BILLING_ACTIVITY = 15065;

	/**
	 * Set by the first back press on the last page and cleared 3 seconds later or on resume. A
	 * second back press while it is set exits.
	 */
	private boolean exitPending;
	/**
	 * Pane flags that restorePanes applies and showWebPane clears. The options menu and doTool set
	 * them when they switch panes.
	 */
	private boolean bookmarksVisible;
	private boolean tabsVisible;
	private ListView bookmarkList;
	private BookmarkAdapter bookmarkAdapter;
	private SuggestAdapter suggestionAdapter;
	private MediaItem contextBookmark;
	private ListView tabList;
	private TabAdapter tabAdapter;
	/**
	 * Position in tabs of the tab whose row was long-pressed. onCreateContextMenu reads it from
	 * the row's tag, and the tab context-menu actions use it.
	 */
	private int contextTabIndex;
	/**
	 * Playlist state reported by the player through applyRemoteState. listMode is also set from
	 * the playlist checkbox when a load is sent.
	 */
	private boolean listMode;
	private boolean hasNext;
	private boolean hasPrev;
	/**
	 * Icon shown beside the cast title. showCastDialog sets it from the page favicon or a default
	 * drawable, and a syncAck that carries a different title clears it.
	 */
	private Drawable favicon;
	//REGISTRATION
	private boolean remoteVisible;
	private View remotePane;
	private View syncButton;
	private Spinner playerSpinner;
	private TextView castMsg;
	private View titleBox;
	private ImageView castFavicon;
	private TextView castTitle;
	private ImageView speakerIcon;
	private SeekBar volumeBar;
	private View muteButton;
	private View playButton;
	private View pauseButton;
	private View stopButton;
	private View seekRewindButton;
	private View loopButton;
	private View seekForwardButton;
	private TextView seekPos;
	private TextView seekMax;
	private SeekBar seekBar;
	private View playlistBar;
	private CheckBox playlistCheck;
	private View playlistMsg;
	private View playlistBtns;
	private View prevButton;
	private View nextButton;
	private GoogleCloudMessaging gcm;
	private ViewGroup adFrame;
	private View adBox;
	private AdView adView;
	private AdRequest adRequest;
	private TextView adMessage;
	/**
	 * Purchase read from the inventory in handleInventory.
	 */
	private Purchase lastPurchase;
	private IInAppBillingService billingService;
	private ServiceConnection billingConnection;
	/**
	 * Saved by launchPurchaseFlow. handlePurchaseResult compares the request code with the
	 * result's and builds the Purchase with the item type.
	 */
	private int purchaseRequestCode;
	private String purchaseItemType;
	/**
	 * Key string from BillingUtils that Security.verifyPurchase uses for every signature check.
	 * initAds sets it before billing starts.
	 */
	private String publicKey = null;
	//WEB PAD
	public App app;
	public CastWebView webView;
	/**
	 * Link under the last long-press, or the URL given to showBookmarkMenu. The link and drop-down
	 * context-menu actions read it.
	 */
	public String currentLink;
	public float touchX;
	public float touchY;
	/**
	 * True between onStart and onStop.
	 */
	public boolean started;
	InterstitialAd interstitialAd;
	private ViewGroup webFrame;
	private View webPane;
	private View bookmarkPane;
	private View tabPane;
	private View anchorView;
	private ViewGroup videoFrame;
	private View fullscreenView;
	private WebChromeClient.CustomViewCallback fullscreenCallback;
	private AutoCompleteTextView addressBar;
	private ProgressBar progressBar;
	private PopupMenu optionsMenu;
	private View backButton;
	private View forwardButton;
	private View refreshButton;
	private View optionButton;
	private String imageUrl;
	private BillingUtils utils = new BillingUtils();
	/**
	 * Background tabs only; the active page is held in webView and moves in and out of this list
	 * through activateTab and switchTab. The same list object is handed to App as channels and to
	 * the tab adapter, so each change here is followed by notifyDataSetChanged.
	 */
	private List<CastWebView> tabs = new ArrayList<CastWebView>();
	private List<MediaItem> bookmarks = new ArrayList<MediaItem>();
	/**
	 * Page chosen for casting: the key is the link sent as ccUrl and the value is the title shown
	 * in the remote pane. It stays null until showCastDialog or a syncAck sets it.
	 */
	private KeyValue castWindow = null;
	/**
	 * Device the remote pane controls. Null means the spinner placeholder is selected, and in that
	 * case every player reply is ignored.
	 */
	private Device selectedDevice = null;
	/**
	 * True while the player reports playback. It gates every command except load and sync, and
	 * updateRemoteControls enables the transport controls from it.
	 */
	private boolean playing = false;
	/**
	 * Track length from the player's loadAck or syncAck, in the same unit as ccPos. The seek bar
	 * maps its 0 to 100 progress onto this value.
	 */
	private int duration = 0;
	private boolean muted;
	private boolean looped;
	boolean billingReady = false; //Indicates ready state for in-app purchases.
	boolean billingClosed = false; //Indicates whether the billing service has been shut down.

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// History results load the chosen URL into the active tab, and purchase results go to the
		// billing handler. Other request codes, such as the 1001 used by the Play services error
		// dialog, match no case and do nothing.
		switch(requestCode) {
			case ACTIVITY_HIST: // RELOAD PAGE ON RETURN FROM HISTORY
				if(resultCode == RESULT_OK && data.getStringExtra("HIST_URL") != null) this.webView.loadUrl(data.getStringExtra("HIST_URL"));
				break;
			case BILLING_ACTIVITY: { // RETURN PURCHASE ACTIVITY RESULT CODE TO ENGINE
				this.handlePurchaseResult(requestCode, resultCode, data);

				break;
			}
		}
	}

   @Override
   public void onBackPressed() { // HANDLE MEDIAPLAYER CONTROLLER ON BACK KEY PRESS AND LOGIC FOR HIDING MENUS
   	// Back is consumed in priority order. A fullscreen video closes first, then the remote pane,
   	// then a bookmark or tab pane returns to the web pane, and then page history goes back. The
   	// double-press exit logic runs only when none of these applies.
   	if(!closeFullscreen() && !hideRemote()) {
	      if(this.webPane.getVisibility() == View.GONE) {
				this.showWebPane();
	      }else if(this.webView.canGoBack()) {
				this.webView.goBack();
		   }else if(this.exitPending) { //CAPTURE DOUBLE CLICK BACK PRESS ON EXIT APP
		      // Browsing data is cleared according to the CLEAR_* settings before the activity
		      // finishes.
		      this.clearBrowsingData();
		      super.onBackPressed();
		   }else { //DISPLAY EXIT APP INSTRUCTIONS		     
		      this.exitPending = true;
		      Toast.makeText(this, R.string.press_again, Toast.LENGTH_SHORT).show();
		      // The flag expires after 3000 ms, so both presses must fall within that window.
		      new Handler().postDelayed(new Runnable() { public void run() {
		    	  MainAct.this.exitPending = false; }}, 3000);
		   }
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { // RESPOND TO ORIENTATION CHANGE 
	   super.onConfigurationChanged(newConfig);  
	   // The banner view is torn down and rebuilt for the new configuration. loadBannerAd skips
	   // this when app.connected is true.
	   this.loadBannerAd();	   
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onContextItemSelected(MenuItem item) { // PROCESS ACTION FOR INDIVIDUAL MENU OPTION
		int index;
		
	   // Bookmark actions take the row position from the list's AdapterContextMenuInfo, which
	   // indexes the bookmarks list the adapter shows. Tab actions use contextTabIndex, saved when
	   // the menu was created. Link and image actions use currentLink and imageUrl, captured from
	   // the hit test.
	   switch(item.getItemId()) {
	      case R.id.mnuOpenBk:
				index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
				this.webView.loadUrl(this.bookmarks.get(index).getUrl());
				this.showWebPane();
				break;
	      case R.id.mnuOpenNewTabBk:
				index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
				this.openInNewTab(this.bookmarks.get(index).getUrl());
				this.showWebPane();
				break;
	      case R.id.mnuEditBk:
				index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
				this.editBookmark(this.bookmarks.get(index));
				break;
	      case R.id.mnuDeleteBk:
				index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
				new DeleteBookmarkTask().execute(this.bookmarks.get(index));
				break;
	      case R.id.mnuDeleteAllBk:
				this.confirmDeleteAllBookmarks();
				break;
	      case R.id.mnuOpenNewTabLink:
				if(this.currentLink != null) this.openInNewTab(this.currentLink);
				break;
	      case R.id.mnuAddBkDrop:
				// Reached from the drop-down menu opened by showBookmarkMenu, which set
				// currentLink and contextBookmark together. A new MediaItem built from
				// contextBookmark's title, URL and icon goes to the editor.
				if(this.isBookmarked(this.currentLink)) {
				   Toast.makeText(this, R.string.bk_exists, Toast.LENGTH_SHORT).show();
				} else {
				   this.editBookmark(new MediaItem(this.contextBookmark.getTitle(), this.contextBookmark.getUrl(), this.contextBookmark.getIcon()));
				}
				break;
	      case R.id.mnuCopyLink:
				if(this.currentLink != null) {
					// isLegacyAndroid selects the older text-only android.text.ClipboardManager.
					// Otherwise the content ClipboardManager receives a plain-text ClipData
					// labeled with the link string.
					if (utils.isLegacyAndroid()) {
						ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(this.currentLink);
					}else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(this.getString(R.string.link), this.currentLink);
						clipboard.setPrimaryClip(clip);
					}
					Toast.makeText(this, R.string.copied_link, Toast.LENGTH_SHORT).show();
				}
				break;
	      case R.id.mnuBkmarkLink:
				if(this.currentLink != null) {
				   if(this.isBookmarked(this.currentLink)) {
				      Toast.makeText(this, R.string.bk_exists, Toast.LENGTH_SHORT).show();
				   }else {
				      // The title is null here: the editor shows only the URL, and the user must
				      // type a non-blank name before Save succeeds.
				      this.editBookmark(new MediaItem(null, this.currentLink));
				   }
				}
				break;
	      case R.id.mnuViewImg:
				this.webView.loadUrl(this.imageUrl);
				break;
	      case R.id.mnuViewNewTabImg:
				this.openInNewTab(this.imageUrl);
				break;
	      case R.id.mnuOpenTab:
				// mnuOpenTab swaps the long-pressed tab in and keeps the old active page as a tab.
				// mnuReplaceTab swaps it in and destroys the old active page.
				this.activateTab(this.tabs.get(this.contextTabIndex));
				this.showWebPane();
				break;
	      case R.id.mnuReplaceTab:
				this.switchTab(this.tabs.get(this.contextTabIndex));
				this.showWebPane();
				break;
	      case R.id.mnuAddBkTab:
				if(this.isBookmarked(this.tabs.get(this.contextTabIndex).getUrl())) {
				   Toast.makeText(this, R.string.bk_exists, Toast.LENGTH_SHORT).show();
				} else {
				   this.editBookmark(new MediaItem(this.tabs.get(this.contextTabIndex).getTitle(), this.tabs.get(this.contextTabIndex).getUrl(), this.tabs.get(this.contextTabIndex).getFavicon()));
				}
				break;
	      case R.id.mnuCloseTab:
				this.closeTab(this.contextTabIndex);
				break;
	      case R.id.mnuCloseAllTab:
				// Only background tabs are destroyed; the active page in webView stays open.
				for(CastWebView tab : this.tabs) this.releaseWebView(tab);
				this.tabs.clear();
				this.tabAdapter.notifyDataSetChanged();
				break;
	   }
	   return true;
	}
	
	@Override
	@SuppressLint("InlinedApi") public void onCreate(Bundle savedInstanceState) {
	   // Hardware acceleration is set only while HW_ACCEL_OFF_MODE is off.
	   super.onCreate(savedInstanceState); // ENABLE HARDWARE ACCELERATION
	   if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HW_ACCEL_OFF_MODE", false)) {
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);			
		}
		// MAKE APP CONTEXT AVAILABLE TO STATIC METHODS
	   App.appContext = this.getApplicationContext();
	   // Other classes reach this activity through app.mainActivity, which onDestroy sets back to
	   // null.
	   this.app = (App) this.getApplication();
	   this.app.mainActivity = this;
	   // Order matters. Defaults are written before initViews reads START_PG and RESTORE_TABS, and
	   // the layout is inflated before initAds and initViews look up views. The intent is handled
	   // last because openUrl needs the web view and the panes.
	   this.initDefaultPrefs();
	   this.setContentView(R.layout.main_act);
	   this.initAds();
	   this.initViews();
	   this.handleIntent(this.getIntent()); // HANDLE INCOMING LINK
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) { // DISPLAY CONTEXT MENU FOR SPECIFIC VIEW
	   // 3201 is the id given to the active CastWebView. Its hit test picks the link menu for
	   // anchors or the image menu for images, and any other hit type gets no menu.
	   if(view.getId() == 3201) { // SPECIAL HANDLING FOR LINKS / IMAGES
	      WebView.HitTestResult result = ((WebView) view).getHitTestResult();
	      // Only the active page has id 3201, so background tabs get no link menu.
	      if(result != null && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
				this.currentLink = result.getExtra();
				menu.setHeaderTitle(this.currentLink);
				this.getMenuInflater().inflate(R.menu.ctx_link_menu, menu);
	      }else if(result != null && (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.IMAGE_TYPE)) {
				this.imageUrl = result.getExtra();
				menu.setHeaderTitle(this.imageUrl);
				this.getMenuInflater().inflate(R.menu.ctx_img_menu, menu);
	      }
	   }else if(view.getId() == R.id.back || view.getId() == R.id.fwd) { // POPULATE MENU OPTIONS FOR BACK / FORWARD BUTTON
	      // A long press on back or forward opens the history dialog instead of filling this
	      // context menu.
	      this.showHistoryMenu();
	   }else if(view.getId() == R.id.anchor) { // DISPLAY BOOKMARK DROPDOWN MENU
	      menu.setHeaderTitle(this.currentLink);
	      this.getMenuInflater().inflate(R.menu.ctx_drop_menu, menu);
	   }else if(view.getId() == R.id.bList) { // DISPLAY BOOKMARK CONTEXT MENU
	      menu.setHeaderTitle(R.string.bkmarks);
	      this.getMenuInflater().inflate(R.menu.ctx_bkmark_menu, menu);
	   }else if(view.getId() == R.id.lytTab) { // DISPLAY TAB CONTEXT MENU
	      // The row's tag must be an Integer position. It is saved for the tab actions in
	      // onContextItemSelected.
	      this.contextTabIndex = (Integer) view.getTag();
	      menu.setHeaderTitle(R.string.tabs);
	      this.getMenuInflater().inflate(R.menu.ctx_tab_menu, menu);
	   }
	}

   @Override
   public boolean onCreateOptionsMenu(Menu menu) { // INFLATE OPTIONS MENU FROM XML DEFINITION
      this.getMenuInflater().inflate(R.menu.main_menu, menu);
      return true;
   }

	@Override
	protected void onDestroy() {
		// Teardown order: zoom controls off and loading stopped, then the view is detached from
		// webFrame before destroy, then the background tabs and the billing connection. All of it
		// sits in one try, so an exception skips the remaining steps, but super.onDestroy still
		// runs.
		try {
			this.webView.getSettings().setBuiltInZoomControls(false);
			this.webView.stopLoading();
			this.webView.clearView();
			this.webView.freeMemory();
			this.webFrame.removeAllViews();
			this.webView.destroy();
			// Clears App's reference so it no longer points at this destroyed activity.
			this.app.mainActivity = null;
		   for(CastWebView tab : this.tabs) {
		   	tab.freeMemory();
		   	tab.destroy();
		   }
			this.stopBillingService();
		}catch(Exception e) {
			Log.e("CLOUDCAST", "MainAct.onDestroy.tabs", e);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) { // HANDLE CLOUD MESSAGE
	   super.onNewIntent(intent);
	   // Incoming links, shared text and player replies arrive here when the activity already
	   // exists, and they take the same path as the launch intent.
	   this.handleIntent(intent);
	}

   @Override
   public boolean onOptionsItemSelected(MenuItem item) { // PROCESS ACTION FOR INDIVIDUAL MENU ITEM
		switch(item.getItemId()) {
			case R.id.mnuRemote :
				this.showRemote();
				break;
			case R.id.mnuSettings:
				this.startActivity(new Intent(this, SettingsAct.class));
	         break;
			case R.id.mnuExit: // EXIT APP
				this.exitApp();
				break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Tabs are saved on every pause so that a restart can restore them, and fullscreen video
		// is closed. The framework requires super.onPause, so the catch block calls it again if an
		// earlier step threw before it ran.
		try {
			this.saveTabs();
			this.closeFullscreen();
			super.onPause();
		}catch(Exception e) {
			Log.e("CLOUDCAST", "MainAct.onPause Error: ", e);
			try { super.onPause(); }catch(Exception e2) { Log.e("CLOUDCAST", "MainAct.onPause2 Error: ", e2); }
		}
	}

	@Override
	protected void onResume() {
	   super.onResume();
	   // The EULA dialog appears on every resume until it is accepted. Declining finishes the
	   // activity.
	   this.showEula();
	   this.exitPending = false; // PREVENT IMMEDIATE EXIT ON BACK PRESS
	   // Refreshes the address bar, favicon, progress and nav buttons from the active tab.
	   this.onTabUpdated(this.webView.getId(), this.webView.getUrl());
	   this.checkNetwork();
	}

	@Override
	protected void onStart() {
	   super.onStart();
	   this.started = true;
	}

	@Override
	protected void onStop() {
	   super.onStop();
	   this.started = false;
	}

	/**
	 * Clears the bookmarks on a worker thread and reloads the list on the UI thread.
	 * clearBookmarks receives the activity's shown bookmarks list. confirmDeleteAllBookmarks
	 * starts the task with no arguments.
	 */
	private class DeleteAllBookmarksTask extends AsyncTask<MediaItem, Void, Boolean> {
		// DELETE COLLECTION FROM DATABASE IN BACKGROUND THREAD
		protected Boolean deleteAllBookmarks(MediaItem... bookmarks) {
		   boolean success = true;
			try {
				DbBookmark db = new DbBookmark(MainAct.this);
				db.open();
				db.clearBookmarks(MainAct.this.bookmarks);
				db.close();
			}catch(Exception e) {
				success = false;
			   Log.e("CLOUDCAST", "MainAct.DeleteBookmarkTask", e);
			}
		   return success;
		}

		// UPDATE UI ONCE EXECUTE COMPLETES
		protected void onDeleteAllDone(Boolean success) {
		   // The reload replaces the shown list with whatever remains in the database.
		   if(success) {
				new LoadBookmarksTask().execute();
		   }else {
				Toast.makeText(MainAct.this, R.string.error_del_bks, Toast.LENGTH_SHORT).show();
		   }
		}
		@Override
		protected Boolean doInBackground(MediaItem... bookmarks) { return this.deleteAllBookmarks(bookmarks); }
		//UI UPDATE AFTER PROCESSING COMPLETES
		@Override
		protected void onPostExecute(Boolean result) { this.onDeleteAllDone(result); }
	}

	/**
	 * Deletes bookmarks[0] only. The caller passes the single item picked from the context menu.
	 */
	private class DeleteBookmarkTask extends AsyncTask<MediaItem, Void, Boolean> {
		// DELETE ITEM FROM DATABASE IN BACKGROUND THREAD
		protected Boolean deleteBookmark(MediaItem... bookmarks) {
		   boolean success = true;
			try {
				DbBookmark db = new DbBookmark(MainAct.this);
				db.open();
				db.deleteBookmark(bookmarks[0]);
				db.close();
			}catch(Exception e) {
			   Log.e("CLOUDCAST", "MainAct.DeleteBookmarkTask", e);
				success = false;
			}
		   return success;
		}

		// UPDATE UI ONCE EXECUTE COMPLETES
		protected void onDeleteDone(Boolean success) {
		   if(success) {
		      new LoadBookmarksTask().execute();
		   }else {
				Toast.makeText(MainAct.this, R.string.error_del_bk, Toast.LENGTH_SHORT).show();
		   }
		}
		@Override
		protected Boolean doInBackground(MediaItem... bookmarks) { return this.deleteBookmark(bookmarks); }
		// UI UPDATE AFTER PROCESSING COMPLETES
		@Override
		protected void onPostExecute(Boolean result) { this.onDeleteDone(result); }
	}

	/**
	 * Reads the bookmarks and their favicon files on a worker thread into a private list. It then
	 * swaps the contents into the shared bookmarks list on the UI thread, so the adapter sees the
	 * change only on that thread.
	 */
	private class LoadBookmarksTask extends AsyncTask<Void, List<MediaItem>, Boolean>  {
		private List<MediaItem> bookmarkList = new ArrayList<MediaItem>();

		/**
		 * Favicons are stored as private app files named by getFileName. A bookmark with no file
		 * name gets no icon, and a file that fails to open or read is logged and skipped while the
		 * remaining icons still load.
		 */
		private void loadFavicons() {
		   for(MediaItem bookmark : this.bookmarkList) {
		      if(bookmark.getFileName() != null) {
		         try {
		            FileInputStream in = MainAct.this.openFileInput(bookmark.getFileName());
		            bookmark.setIcon(BitmapFactory.decodeStream(in));
		            in.close();
		         }catch(IOException e) {
		            Log.e("CLOUDCAST", "MainAct.loadFavIcons", e);		            
		         }
		      }
		   }
		}

		// RETRIEVE BOOKMARK COLLECTION FROM SQLITE DATABASE
		protected Boolean loadBookmarks(Void... params) {
		   boolean success = true;
		   DbBookmark db = new DbBookmark(MainAct.this);
			try {
			   db.open();
				this.bookmarkList = db.getBookmarks();
				this.loadFavicons(); // ALSO GRAB FAVICONS
			}catch(Exception e) {
				success = false;
				Log.e("CLOUDCAST", "MainAct.GetBookmarksTask.app", e);
			}finally {
			   // close runs even when open or the query failed.
			   db.close();
			}
		   return success;
		}

		// REFRESH BOOKMARKS TAB ONCE LOAD TASK IS COMPLETE
		protected void onBookmarksLoaded(Boolean success) {
		   if(success) {
		      // The list is cleared and refilled in place rather than replaced, because
		      // bookmarkAdapter was built on this same list object.
		      MainAct.this.bookmarks.clear();
		      MainAct.this.bookmarks.addAll(this.bookmarkList);
				this.bookmarkList.clear();
				MainAct.this.bookmarkAdapter.notifyDataSetChanged();
		      // bkStatus is the list's empty view, so it is visible only while the list is empty.
		      if(MainAct.this.bookmarks.isEmpty()) {
		         MainAct.this.utils.setTextFromResource(MainAct.this, R.id.bkStatus, R.string.no_bkmarks);
		      }else {
		         MainAct.this.utils.setTextFromResource(MainAct.this, R.id.bkStatus, R.string.loading_bkmarks);
		      }
		   }else {			
		      MainAct.this.utils.setTextFromResource(MainAct.this, R.id.bkStatus, R.string.error_load);
		   }
		}
		@Override
		protected Boolean doInBackground(Void... params) { return this.loadBookmarks(params); }
		//UI UPDATE AFTER PROCESSING COMPLETES
		@Override
		protected void onPostExecute(Boolean result) { this.onBookmarksLoaded(result); }
	}

	/**
	 * Replaces app.devices with the stored players. It starts as an empty list, so app.devices is
	 * non-null even when the database read fails.
	 */
	private class LoadDevicesTask extends AsyncTask<Void, Void, Void> {
		// RETRIEVE DEVICE COLLECTION FROM SQLITE DATABASE
		protected Void loadDevices(Void... params) {
		   MainAct.this.app.devices = new ArrayList<Device>();
		   DbDevice db = new DbDevice(MainAct.this);
			try {
			   db.open();
				MainAct.this.app.devices = db.getDevices();
			}catch(Exception e) {
				Log.e("CLOUDCAST", "MainAct.GetDevicesTask.app", e);
			}finally {
			   db.close();
			}
		   return null;
		}

		@Override
		protected Void doInBackground(Void... params) { return this.loadDevices(params); }
	}
	
	/**
	 * Writes bookmarks[0] to the database. On success a toast confirms and LoadBookmarksTask
	 * refreshes the list, so the edit appears.
	 */
	private class SaveBookmarkTask extends AsyncTask<MediaItem, Void, Boolean> {
		// SAVE ITEM TO DATABASE IN BACKGROUND THREAD
		protected Boolean saveBookmark(MediaItem... bookmarks) {
		   boolean success = true;
			try {
				DbBookmark db = new DbBookmark(MainAct.this);
				db.open();
				db.saveBookmark(bookmarks[0]);
				db.close();
			}catch(Exception e) {
				Log.e("CLOUDCAST", "MainAct.SaveBookmarkTask", e);
				success = false;
			}
		   return success;
		}
 
		// UPDATE UI ONCE EXECUTE COMPLETES
		protected void onSaveDone(Boolean success) {
		   if(success) {
				Toast.makeText(MainAct.this, R.string.bk_saved, Toast.LENGTH_SHORT).show();
		      new LoadBookmarksTask().execute(); // TRIGGER REFRESH
		   }else {
				Toast.makeText(MainAct.this, R.string.error_save_bk, Toast.LENGTH_SHORT).show();
		   }
		}
		@Override
		protected Boolean doInBackground(MediaItem... bookmarks) { return this.saveBookmark(bookmarks); }
		// UI UPDATE AFTER PROCESSING COMPLETES
		@Override
		protected void onPostExecute(Boolean result) { this.onSaveDone(result); }
	}

	/**
	 * Obtains a GCM registration id off the UI thread, with at most six attempts. On success it
	 * saves the id, the app version code and a short device name to preferences, and
	 * getRegistrationId reads them on later launches.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Void> {
		int attempts = 0;
		@Override
		protected Void doInBackground(Void... params) { return this.registerDevice(params); }
		// ACQUIRE DEVICE REGISTRATION ID FROM GOOGLE CLOUD MESSAGING
		protected Void registerDevice(Void... params) { // MUST BE RUN IN BACKGROUND THREAD
			// Backoff: after failures 1 to 5 the thread sleeps 1, 2, 4, 8 and 16 seconds. The
			// sixth failure shows a dialog that closes the activity, and the loop ends.
			int wait = 1000;
			do {
			   try { // INIT CLOUD SERVER CONNECT OBJECT
					if(MainAct.this.gcm == null) {
					   MainAct.this.gcm = GoogleCloudMessaging.getInstance(MainAct.this);
					}//REGISTER WITH SERVER AND ASSIGN ID
					// gcm.register blocks on the network, which is why this runs in
					// doInBackground.
					MainAct.this.app.deviceId = MainAct.this.gcm.register("00000" + App.getCipherKeySuffix() + "0000");
			   	// deviceName is the last 10 characters of the id, or the whole id when it has 10
			   	// or fewer. For a 150-character id that is substring(140).
			   	MainAct.this.app.deviceName = MainAct.this.app.deviceId.substring(MainAct.this.app.deviceId.length() - 10 > 0 ? MainAct.this.app.deviceId.length() - 10 : 0);
					//PERSIST REGISTRATION ID
					PreferenceManager.getDefaultSharedPreferences(MainAct.this).edit().putString("REG_ID", MainAct.this.app.deviceId).putInt("APP_VER", MainAct.this.getAppVersion()).putString("DEV_ID", MainAct.this.app.deviceName).commit();
					// 7 exceeds the limit of 6, so the loop condition ends the loop after a
					// success.
					this.attempts = 7; // EXIT WITHOUT ERROR
				}catch(Exception e) {
					this.attempts++;			   
			   	// IF RETRY LIMIT HAS NOT BEEN REACHED WAIT AND TRY AGAIN
				   if(this.attempts < 6) {
				   	// Toasts and dialogs must be created on the UI thread, so this worker thread
				   	// posts them with runOnUiThread.
				   	MainAct.this.runOnUiThread(new Runnable() { public void run() {
				         Toast.makeText(MainAct.this, MainAct.this.getString(R.string.no_connect_retry, Integer.valueOf(RegisterTask.this.attempts)), Toast.LENGTH_SHORT).show();
			   	   }});
					   Log.e("CLOUDCAST", "MainAct.RegisterTask Error", e);
						try { Thread.sleep(wait); }catch(InterruptedException e3) { //LOG, NON-FATAL ERROR
							Log.e("CLOUDCAST", "MainAct.RegisterTask Sleep Error", e3);
						}
					   wait = wait * 2; // DOUBLE THE WAIT AFTER EACH FAILED ATTEMPT
				   	}else {
				   	//CLOSE APP IF RETRY LIMITS REACHED AND STOP PROCESSING
			   		MainAct.this.runOnUiThread(new Runnable() { public void run() {
			            new AlertDialog.Builder(MainAct.this).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int which) { MainAct.this.finish(); }
								}).setMessage(R.string.no_connect_cloud).setCancelable(false).setTitle(R.string.cc_svc).show();
			   			}});
				   	}
				}
			}while(this.attempts < 6); // STAY IN LOOP UNTIL REGISTRATION IS SUCCESSFUL OR RETRIES HAVE BEEN EXHAUSTED
		   return null;
		}
	}
	
	/**
	 * Persists an icon found for a bookmark after a page load. A failure is only logged, and the
	 * in-memory icon stays set.
	 */
	private class UpdateBookmarkIconTask extends AsyncTask<MediaItem, Void, Void> {	 
		// SAVE FAVICON TO DATABASE IN BACKGROUND THREAD
		protected Void saveFavicon(MediaItem... bookmarks) {
			try {
				DbBookmark db = new DbBookmark(MainAct.this);
				db.open();
				db.updateIcon(bookmarks[0]);
				db.close();
			}catch(Exception e) {
				Log.e("CLOUDCAST", "MainAct.UpdateBookmarkIconTask", e);
			}
		   return null;
		}
 
		@Override
		protected Void doInBackground(MediaItem... bookmarks) { return this.saveFavicon(bookmarks); }
	}

	/**
	 * Start page, with the same default that initDefaultPrefs writes.
	 */
	private String getStartPage() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("START_PG", "http://www.youtube.com");		
	}

	private void initDefaultPrefs() {
		// Each default is written only when its key is missing, so values chosen in settings are
		// kept.
		if(PreferenceManager.getDefaultSharedPreferences(this).getString("START_PG", null) == null) {
	      PreferenceManager.getDefaultSharedPreferences(this).edit().putString("START_PG", "http://www.youtube.com").commit();
		} // DISPLAY THIS PAGE BY DEFAULT UPON LAUNCHING BROWSER
		if(PreferenceManager.getDefaultSharedPreferences(this).getString("NEW_TAB_PG", null) == null) {
	      PreferenceManager.getDefaultSharedPreferences(this).edit().putString("NEW_TAB_PG", "http://www.google.com").commit();
		} // DISPLAY THIS PAGE FOR NEW TABS OPENED FROM WITHIN THE APP
		// A boolean key counts as missing only when both calls return their defaults. Missing
		// gives true and !false; stored true gives true and !true; stored false fails the first
		// test. So RESTORE_TABS and WIDEN_ADRS are set to true only when they were never stored.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RESTORE_TABS", true)
				&& !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RESTORE_TABS", false)) {
	      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("RESTORE_TABS", true).commit();
		} // RELOAD ALL TABS FROM LAST EXIT BY DEFAULT
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WIDEN_ADRS", true)
				&& !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WIDEN_ADRS", false)) {
	      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("WIDEN_ADRS", true).commit();
		} // EXTEND WIDTH OF ADDRESS BAR ON FOCUS
	   if(PreferenceManager.getDefaultSharedPreferences(this).getString("ZOOM_OUT_LEVEL", null) == null) {
	      PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ZOOM_OUT_LEVEL", "MEDIUM").commit();
		} // STARTING ZOOM LEVEL 
	}

	/**
	 * Saves the active page's URL first, then each background tab's URL, joined by |*|; tabs
	 * without a URL are skipped. An active page A with tabs B and C is stored as A|*|B|*|C.
	 * Nothing is written while the active page has no URL, so the previous saved value remains.
	 */
	private void saveTabs() {
		if(this.webView.getUrl() != null) {
			String urls = this.webView.getUrl();
			for(CastWebView tab : this.tabs) urls += tab.getUrl() != null ? "|*|" + tab.getUrl() : "";
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("SAVED_TABS", urls).commit();
		}
	}

	/**
	 * Builds the active CastWebView with id 3201 and loads either the saved tabs or the start
	 * page. It then registers the view's context menu, syncs the address bar and adds the view to
	 * webFrame.
	 */
	private void initWebView() {
		try { // INITIALIZE WEBVIEW
		   this.suggestionAdapter = new SuggestAdapter(this, R.layout.drop_list_itm, new ArrayList<MediaItem>());
			HistoryManager.getInstance().load(this);
		   WebIconDatabase.getInstance().open(this.getDir("favicon", Context.MODE_PRIVATE).getPath()); // OPEN FAVICON DATABASE
		   // App.channels and this activity share one list object, so tabs added or removed here
		   // are seen there.
		   this.app.channels = this.tabs;
		   this.webView = new CastWebView(this);
		   this.webView.setId(3201);	    
			this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	   	// With restore on, entry 0 of SAVED_TABS becomes the active page and entries 1 and up
	   	// become background tabs. If nothing was saved, the start page is the only entry.
	   	if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RESTORE_TABS", true)) {
	   	   this.webView.loadUrl(this.getSavedTab(0));
	   	   this.restoreTabs();
	   	}else {
	   	   this.webView.loadUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("START_PG", "http://www.youtube.com"));
	   	}    
		   this.registerForContextMenu(this.webView);
	   	this.onTabUpdated(this.webView.getId(), this.webView.getUrl());
	   	this.webFrame.addView(this.webView);
		}catch(Exception e) {
		   Log.e("CLOUDCAST", "MainAct.initWebPad", e);
		}
	}

	/**
	 * Order: views used by later steps are found first. initWebView comes after them because its
	 * onTabUpdated call touches the address bar, the refresh button and the nav buttons.
	 * initAddressBar needs the suggestionAdapter that initWebView creates.
	 */
	private void initViews() {
	   this.webPane = this.findViewById(R.id.webPane);
	   this.bookmarkPane = this.findViewById(R.id.bkPane);
	   this.tabPane = this.findViewById(R.id.tbPane);
	   this.webFrame = (ViewGroup) this.findViewById(R.id.webFrame);
	   this.videoFrame = (ViewGroup) this.findViewById(R.id.vdo);
	   this.progressBar = (ProgressBar) this.findViewById(R.id.prog);
	   this.anchorView = this.findViewById(R.id.anchor);
	   this.addressBar = (AutoCompleteTextView) this.findViewById(R.id.adrs);		
	   this.backButton = this.findViewById(R.id.back);		
	   this.registerForContextMenu(this.backButton);
	   this.forwardButton = this.findViewById(R.id.fwd);
	   this.registerForContextMenu(this.forwardButton);
	   this.refreshButton = this.findViewById(R.id.refresh);
	   this.optionButton = this.findViewById(R.id.option);
	   this.initRegistration();
	   // BIND CONTROL REFERENCES FROM XML LAYOUT
	   this.bindRemoteViews();
	   this.initWebView();		
	   this.restorePanes();		
	   this.initAddressBar();		
	   this.initOptionsMenu();		
	   this.initBookmarksAndTabs();		
	}

	/**
	 * Reapplies the pane flags, checking the tab pane after bookmarks. A flagged remote pane is
	 * shown through showRemote, so the device spinner is filled.
	 */
	private void restorePanes() {
	   if(this.bookmarksVisible) {
	      this.bookmarkPane.setVisibility(View.VISIBLE);
	      this.webPane.setVisibility(View.GONE);
	   }
	   if(this.tabsVisible) {
	      this.tabPane.setVisibility(View.VISIBLE);
	      this.webPane.setVisibility(View.GONE);
	   }
	   if(this.remoteVisible) this.showRemote();
	}

	/**
	 * Returns to the browser by hiding the bookmark and tab panes. The remote pane and the
	 * fullscreen frame are left as they are.
	 */
	private void showWebPane() {
	   this.bookmarksVisible = false;
	   this.bookmarkPane.setVisibility(View.GONE);
	   this.tabsVisible = false;
	   this.tabPane.setVisibility(View.GONE);
	   this.webPane.setVisibility(View.VISIBLE);
	}

	/**
	 * Splits SAVED_TABS on the literal |*| separator, escaped for the regex, and returns the entry
	 * at index, or null when there are fewer entries. With no saved value, the start page is the
	 * only entry.
	 */
	private String getSavedTab(int index) {
		String saved = PreferenceManager.getDefaultSharedPreferences(this).getString("SAVED_TABS", this.getStartPage());
		String[] tabs = saved.split("\\|\\*\\|");
		return tabs.length > index ? tabs[index] : null;
	}

	/**
	 * Entry 0 is the active page, already loaded by initWebView, so restoring starts at 1.
	 */
	private void restoreTabs() {
		String[] tabs = PreferenceManager.getDefaultSharedPreferences(this).getString("SAVED_TABS", this.getStartPage()).split("\\|\\*\\|");
		if(tabs.length > 1) {
			for(int i = 1; i < tabs.length; i++) this.restoreTab(tabs[i]);
		}
	}

	private void initAddressBar() {
	   // LISTENER TO HANDLE URL BAR ENTER / GO
		TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_GO) {
					MainAct.this.loadFromAddressBar(v);
					return true;
				}else {
					return false;
				}
			}};
		this.addressBar.setOnEditorActionListener(editorListener);
		// Hardware Enter loads the address. If the previous key event on this same view was a Ctrl
		// key, the text first goes through BillingUtils.normalizeUrl. lastViewId and lastKeyCode
		// record every key event, down or up.
		View.OnKeyListener keyListener = new View.OnKeyListener() {
			private int lastViewId, lastKeyCode;
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if(keyCode == KeyEvent.KEYCODE_ENTER) {
				   TextView addressBar = (TextView) v;
					if(this.lastViewId == addressBar.getId() && (this.lastKeyCode == KeyEvent.KEYCODE_CTRL_LEFT || this.lastKeyCode == KeyEvent.KEYCODE_CTRL_RIGHT)) {
						String url = addressBar.getText().toString();
						addressBar.setText(MainAct.this.utils.normalizeUrl(url));
					}
					MainAct.this.loadFromAddressBar(addressBar);
					handled = true;
				}
				this.lastViewId = v.getId();
				this.lastKeyCode = keyCode;
				return handled;
			}};
		this.addressBar.setOnKeyListener(keyListener);
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() { // EXPAND/COLLAPSE ADDRESS BAR ON FOCUS
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// With WIDEN_ADRS on, focus hides the four toolbar buttons and sets each side
				// margin to a fifth of the back button's width. Losing focus restores zero margins
				// and the buttons whatever the setting.
				if(hasFocus) {
					if(PreferenceManager.getDefaultSharedPreferences(MainAct.this).getBoolean("WIDEN_ADRS", true)) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
						params.leftMargin = MainAct.this.backButton.getWidth() / 5;
						params.rightMargin = MainAct.this.backButton.getWidth() / 5;
						v.setLayoutParams(params);
						MainAct.this.backButton.setVisibility(View.GONE);
						MainAct.this.forwardButton.setVisibility(View.GONE);
						MainAct.this.refreshButton.setVisibility(View.GONE);
						MainAct.this.optionButton.setVisibility(View.GONE);
					}
				}else {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
					params.leftMargin = 0;
					params.rightMargin = 0;
					v.setLayoutParams(params);
					MainAct.this.backButton.setVisibility(View.VISIBLE);
					MainAct.this.forwardButton.setVisibility(View.VISIBLE);
					MainAct.this.refreshButton.setVisibility(View.VISIBLE);
					MainAct.this.optionButton.setVisibility(View.VISIBLE);
				}
			}};
		this.addressBar.setOnFocusChangeListener(focusListener);
		this.addressBar.setAdapter(this.suggestionAdapter); // OMNIBOX SUGGESTIONS
		this.registerForContextMenu(this.anchorView); // REGISTER BOOKMARKS DROPDOWN MENU 
	}

	/**
	 * Builds the popup options menu, anchored to anchorView; doTool shows it when the option
	 * button is tapped. Pane choices set their visibility flag and hide the web pane. History is
	 * started for a result, which onActivityResult handles.
	 */
	private void initOptionsMenu()
	{
		PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()) {
					case R.id.mnuRemote:
						MainAct.this.showRemote();
						break;
					case R.id.mnuSettings:
						MainAct.this.startActivity(new Intent(MainAct.this, SettingsAct.class));
						break;
					case R.id.mnuExit:
						MainAct.this.exitApp();
						break;
					case R.id.mnuTabs:
						MainAct.this.tabsVisible = true;
						MainAct.this.tabPane.setVisibility(View.VISIBLE);
						MainAct.this.webPane.setVisibility(View.GONE);
						break;
					case R.id.mnuBkmarks:
						MainAct.this.bookmarksVisible = true;
						MainAct.this.bookmarkPane.setVisibility(View.VISIBLE);
						MainAct.this.webPane.setVisibility(View.GONE);
						break;
					case R.id.mnuHistory:
						MainAct.this.startActivityForResult(new Intent(MainAct.this, HistoryAct.class), ACTIVITY_HIST);
						break;
					case R.id.mnuDevices:
						MainAct.this.startActivity(new Intent(MainAct.this, DeviceAct.class));
						break;
					case R.id.mnuHelp:
						MainAct.this.startActivity(new Intent(MainAct.this, HelpAct.class));
						break;
			   }
				return true;
			}
		};		
		this.optionsMenu = new PopupMenu(this, this.anchorView); // INITIALIZE OPTIONS MENU ANCHORED TO THE ANCHOR VIEW
	   this.optionsMenu.getMenuInflater().inflate(R.menu.opt_menu, this.optionsMenu.getMenu());
		this.optionsMenu.setOnMenuItemClickListener(menuListener);
	}

	/**
	 * Both adapters wrap the activity's own lists, so the background tasks and tab methods update
	 * those lists in place and then call notifyDataSetChanged.
	 */
	private void initBookmarksAndTabs() {
	   this.bookmarkAdapter = new BookmarkAdapter(this, R.layout.bkmark_list_itm, this.bookmarks);
	   this.bookmarkList = (ListView) this.findViewById(R.id.bList);
	   this.bookmarkList.setEmptyView(this.findViewById(R.id.bkStatus));
	   this.bookmarkList.setAdapter(this.bookmarkAdapter);
	   this.bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() { // BIND LISTENER TO HANDLE CLICK AND PASS URL BY SAVED POSITION
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MainAct.this.webView.loadUrl(MainAct.this.bookmarks.get(position).getUrl());
				MainAct.this.showWebPane();
	      }
	   });
	   this.registerForContextMenu(this.bookmarkList);
	   new LoadBookmarksTask().execute(); // LOAD BOOKMARKS AND DEVICES ASYNCHRONOUSLY IN BACKGROUND THREADS
	   new LoadDevicesTask().execute(); 
		this.tabList = (ListView) this.findViewById(R.id.tList);
	   this.tabList.setEmptyView(this.findViewById(R.id.tbStatus));
	   this.tabAdapter = new TabAdapter(this, R.layout.tab_list_itm, this.tabs);
	   this.tabList.setAdapter(this.tabAdapter);
	}

	private void bindRemoteViews() {
	   this.remotePane = this.findViewById(R.id.rmtPane);
	   this.syncButton = this.findViewById(R.id.rSync);
	   this.playerSpinner = (Spinner) this.findViewById(R.id.spnPlayers);
	   this.castMsg = (TextView) this.findViewById(R.id.rCastMsg);
	   this.titleBox = this.findViewById(R.id.rTitleBox);
	   this.castFavicon = (ImageView) this.findViewById(R.id.rFavicon);
	   this.castTitle = (TextView) this.findViewById(R.id.rTitle);
	   this.speakerIcon = (ImageView) this.findViewById(R.id.rSpkr);
	   this.volumeBar = (SeekBar) this.findViewById(R.id.rVolume);
	   this.muteButton = this.findViewById(R.id.rMute);
	   // Volume is sent once, with the last progress value, when the drag ends, not on every
	   // change.
	   this.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	   	@Override
	   	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { this.progress = progress; }
	   	@Override
	   	public void onStartTrackingTouch(SeekBar seekBar) { } // DO NOTHING
	   	@Override
	   	public void onStopTrackingTouch(SeekBar seekBar) { // SEND COMMAND ON STOP TRACK
	   		MainAct.this.setRemoteVolume(this.progress); }
	   	int progress = 0;
	   });
	   this.playButton = this.findViewById(R.id.rPlay);
	   this.pauseButton = this.findViewById(R.id.rPause);
	   this.stopButton = this.findViewById(R.id.rStop);
	   this.seekRewindButton = this.findViewById(R.id.rQkRwnd);
	   this.loopButton = this.findViewById(R.id.rLoop);
	   this.seekForwardButton = this.findViewById(R.id.rQkFwd);
	   this.seekPos = (TextView) this.findViewById(R.id.rSeekPos);
	   this.seekMax = (TextView) this.findViewById(R.id.rSeekMax);
	   this.seekBar = (SeekBar) this.findViewById(R.id.rSeekBar);
	   this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	   	@Override
	   	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	   		this.progress = progress;
	   		// The seekPos tag doubles as a dragging flag. While it is set, the label follows the
	   		// thumb: progress 25 with duration 200 shows time 50.
	   		if(MainAct.this.seekPos.getTag() != null) MainAct.this.seekPos.setText(MainAct.this.utils.formatTime((int) (this.progress / 100.0 * MainAct.this.duration)));
	   	}
	   	@Override
	   	public void onStartTrackingTouch(SeekBar seekBar) { // SIGNAL START OF SEEKING SO REMOTE UPDATES DON'T MOVE THE POSITION
	   		try { MainAct.this.seekPos.setTag("OFF_LIMITS"); } catch(Exception e1) { Log.e("CLOUDCAST", "MainAct.rSeekBar.track Error", e1); }}
	   	@Override
	   	public void onStopTrackingTouch(SeekBar seekBar) { // RESET DISPLAY UPON COMPLETION AND JUMP TO SPECIFIED LOCATION IN TRACK
	   		try { MainAct.this.seekPos.setTag(null); 
	   			// Progress is a percentage of duration, so releasing at 40 with duration 300 sends
	   			// ccPos 120. Any exception, such as from a missing selected device or cast window,
	   			// is caught and logged.
	   			int pos = (int) (this.progress / 100.0 * MainAct.this.duration);
					new Sender().send(MainAct.this.selectedDevice.getToken(), "{\"ccDev\" : \"" + MainAct.this.app.deviceName + "\", \"ccWin\" : \"" + MainAct.this.castWindow.getLabel() + "\", \"ccAct\" : \"seek\", \"ccPos\" : \"" + pos + "\"}");
				}catch(Exception e) { Log.e("CLOUDCAST", "MainAct.rSeekBar.playFrom Error", e); }
	   	}
	   	int progress = 0;
	   });
	   this.playlistBar = this.findViewById(R.id.rPLBar);
	   this.playlistCheck = (CheckBox) this.findViewById(R.id.rPLChk);
	   this.playlistMsg = this.findViewById(R.id.rPLMsg);
	   this.playlistBtns = this.findViewById(R.id.rPLBtns);
	   this.prevButton = this.findViewById(R.id.rPLPrev);
	   this.nextButton = this.findViewById(R.id.rPLNext);
	}

	/**
	 * Fills the spinner with a placeholder at position 0 followed by the device names in
	 * app.devices order, so spinner position p maps to device p-1.
	 */
	private void populateDevices() {
		try {
			List<String> devices = new ArrayList<String>();
			devices.add(this.getString(R.string.select_player_dash));
			for(Device device : this.app.devices) devices.add(device.getName());
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, devices);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
			this.playerSpinner.setAdapter(adapter);
			this.playerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		      @Override
		      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		         if(position > 0) { // CAPTURE SELECTED INDEX - 1 (DUE TO DASH OPTION AT 0)
		            MainAct.this.selectedDevice = MainAct.this.app.devices.get(position - 1);
		         }else {
		            MainAct.this.selectedDevice = null;
		         }
					// Changing the selection resets the playing state until the chosen device
					// reports back.
					MainAct.this.playing = false;
					MainAct.this.updateRemoteControls();
		      }
		      @Override
		      public void onNothingSelected(AdapterView<?> parent) { }
			}); 
			this.updateRemoteControls(); // INITIALIZE VIEW TO ENABLED / DISABLED STATE
		}catch(Exception e) {
			Log.e("CLOUDCAST", "MainAct.updateRemote", e);
		}
	}
	
	private void updateRemoteControls() {
		// ENABLE/DISABLE COMMANDS BASED ON CURRENT STATUS OF SELECTED PLAYER DEVICE 
		if(this.selectedDevice == null) {
			this.syncButton.setEnabled(false);
			this.playerSpinner.setSelection(0); // DEFAULT SPINNER INDEX TO 0 = PLEASE SELECT A PLAYER
			this.playButton.setEnabled(false);
			// UPDATE INSTRUCTION MESSAGE (CHANGES IF USER HAS ALREADY SELECTED A CAST FROM THE BROWSER)
			if(this.castWindow == null) {
				this.castMsg.setText(R.string.browse_n_select);
				this.titleBox.setVisibility(View.GONE);
			}else {
				this.castMsg.setText(R.string.select_n_cast);
			}
		}else { // SELECT CHOSEN PLAYER, ADJUST ENABLED STATE
			this.syncButton.setEnabled(true);
			// SELECTED INDEX IS DEVICE INDEX + 1 (DUE TO DASH OPTION AT 0) 
			this.playerSpinner.setSelection(this.findSelectedDeviceIndex());
			if(this.castWindow == null) { //IF THERE IS NO CAST WINDOW, DEFAULT TO MESSAGE TO SYNCHRONIZE / BROWSE
				this.castMsg.setText(R.string.browse_or_refresh);
				this.titleBox.setVisibility(View.GONE);
				this.playButton.setEnabled(false);
			}else {
				this.castMsg.setText(R.string.refresh_or_cast);
				this.playButton.setEnabled(true);
			}
		}
		// An empty device list overrides whichever instruction was chosen above.
		if(this.app.devices.isEmpty()) {
			this.castMsg.setText(R.string.add_player_device);
		}
		// PERFORM COMMON TASKS BASED ON WHETHER A CAST WINDOW IS ATTACHED
		if(this.castWindow != null) { // SHOW TITLE AND FAVICON IF CAST PRESENT
			this.titleBox.setVisibility(View.VISIBLE);
			// Without a favicon the title is centered; with one, it is left-aligned beside the
			// icon.
			if(this.favicon == null) {
				this.castFavicon.setVisibility(View.GONE);
				this.castTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			}else {
				this.castFavicon.setVisibility(View.VISIBLE);
				this.castFavicon.setImageDrawable(this.favicon);
				this.castTitle.setGravity(Gravity.LEFT);
			}
			this.castTitle.setText(this.castWindow.getValue());
		}
		// Playing enables the transport controls. The loop button is hidden in playlist mode, and
		// prev and next follow hasPrev and hasNext from the player.
		if(this.playing) {
			this.speakerIcon.setImageResource(R.drawable.spkr);
			this.volumeBar.setEnabled(true);
			this.muteButton.setEnabled(true);
			this.pauseButton.setEnabled(true);
			this.stopButton.setEnabled(true);
			this.seekRewindButton.setEnabled(true);
			this.loopButton.setVisibility(this.listMode ? View.GONE : View.VISIBLE);
			this.loopButton.setEnabled(true);
			this.seekForwardButton.setEnabled(true);
			this.seekBar.setEnabled(true);
			this.seekPos.setTextColor(this.getResources().getColor(R.color.white1));
			this.seekMax.setTextColor(this.getResources().getColor(R.color.white1));
			if(this.listMode) {
				this.playlistBar.setVisibility(View.VISIBLE);
				this.playlistCheck.setVisibility(View.GONE);
				this.playlistMsg.setVisibility(View.VISIBLE);
				this.playlistBtns.setVisibility(View.VISIBLE);
				this.prevButton.setEnabled(this.hasPrev);
				this.nextButton.setEnabled(this.hasNext);
			}else { // HIDE PLAYLIST CONTROLS WHEN NOT PLAYING A LIST
				this.playlistBar.setVisibility(View.GONE);
				this.playlistCheck.setVisibility(View.GONE);
				this.playlistMsg.setVisibility(View.GONE);
				this.playlistBtns.setVisibility(View.GONE);
			}
		}else { // DISABLE / RESET ALL CONTROLS EXCEPT PLAY
			this.speakerIcon.setImageResource(R.drawable.spkr_gry);
			this.volumeBar.setEnabled(false);
			this.muteButton.setEnabled(false);
			this.pauseButton.setEnabled(false);
			this.stopButton.setEnabled(false);
			this.seekRewindButton.setEnabled(false);
			this.loopButton.setVisibility(View.VISIBLE);
			this.loopButton.setEnabled(false);
			this.loopButton.setBackgroundResource(R.drawable.loop_btn);
			this.seekForwardButton.setEnabled(false);
			this.seekBar.setEnabled(false);
			this.seekPos.setTextColor(this.getResources().getColor(R.color.gray6));
			this.seekMax.setTextColor(this.getResources().getColor(R.color.gray6));
			// The stopped state resets the seek display and playlist mode, so the next play takes
			// listMode from the checkbox again.
			this.seekBar.setProgress(0);
			this.seekPos.setText(this.getString(R.string.zero_time));
			this.seekMax.setText(this.getString(R.string.zero_time));
			this.listMode = false;
			this.playlistCheck.setChecked(false);
			if(this.castWindow != null && this.castWindow.isAmpersandKey()) { // OFFER PLAYLIST OPTION
				this.playlistBar.setVisibility(View.VISIBLE);
				this.playlistCheck.setVisibility(View.VISIBLE);
				this.playlistCheck.setEnabled(true);
				this.playlistMsg.setVisibility(View.GONE);
				this.playlistBtns.setVisibility(View.VISIBLE);
				this.prevButton.setEnabled(false);
				this.nextButton.setEnabled(false);
			}else { // HIDE PLAYLIST CONTROLS
				this.playlistBar.setVisibility(View.GONE);
				this.playlistCheck.setVisibility(View.GONE);
				this.playlistMsg.setVisibility(View.GONE);
				this.playlistBtns.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * sync asks the selected device to report what it holds. Its syncAck fills castWindow, the
	 * duration and the controls.
	 */
	private void sendSyncCommand() {
		new Sender().send(this.selectedDevice.getToken(), "{\"ccDev\" : \"" + this.app.deviceName + "\", \"ccAct\" : \"sync\"}");
	}

	private void sendLoadCommand() {
		// IF ALREADY PLAYING, SEND RESUME COMMAND; OTHERWISE LOAD NEW TRACK 
		if(this.playing) {
			new Sender().send(this.selectedDevice.getToken(), "{\"ccDev\" : \"" + this.app.deviceName + "\", \"ccWin\" : \"" + this.castWindow.getLabel() + "\", \"ccAct\" : \"resume\"}");
		}else {
			// The playlist checkbox is read only when starting, and it decides between loadList
			// and load.
			this.listMode = this.playlistCheck.isChecked();
			new Sender().send(this.selectedDevice.getToken(), "{\"ccDev\" : \"" + this.app.deviceName + "\", \"ccWin\" : \"" + this.castWindow.getLabel() + "\", \"ccAct\" : \"" + (this.listMode ? "loadList" : "load") + "\", \"ccUrl\" : \"" + this.castWindow.getKey() + "\", \"ccTitle\" : \"" + this.castWindow.getValue() + "\"}");
		}
	}

	/**
	 * Flips the local mute flag and icon first, then sends the command. The next ack overwrites
	 * muted with the player's ccMuted value. Does nothing when not playing.
	 */
	private void toggleMute() {
	   if(this.playing) {
	      this.muted = !this.muted;
			this.muteButton.setBackgroundResource(this.muted ? R.drawable.unmute_btn : R.drawable.mute_btn);
			new Sender().send(this.selectedDevice.getToken(), "{\"ccDev\" : \"" + this.app.deviceName + "\", \"ccWin\" : \"" + this.castWindow.getLabel() + "\", \"ccAct\" : \"mute\", \"ccMuted\" : \"" + this.muted + "\"}");
	   }
	}

	/**
	 * Same pattern as toggleMute: the local loop flag and icon change first, and the player's
	 * ccLoops in the next ack overrides them.
	 */
	private void toggleLoop() {
	   if(this.playing) {
	      this.looped = !this.looped;
			this.loopButton.setBackgroundResource(this.looped ? R.drawable.unloop_btn: R.drawable.loop_btn);
			new Sender().send(this.selectedDevice.getToken(), "{\"ccDev\" : \"" + this.app.deviceName + "\", \"ccWin\" : \"" + this.castWindow.getLabel() + "\", \"ccAct\" : \"loop\", \"ccLoops\" : \"" + this.looped + "\"}");
	   }
	}

	/**
	 * Counts finished casts and prompts at every 25th one (25, 50, 75 and so on) until the user
	 * answers Yes or Don't ask; both answers set RATE_NO_ASK. No only dismisses the dialog.
	 */
	private void askForRating() {
		int count = PreferenceManager.getDefaultSharedPreferences(this).getInt("CAST_COUNT", 0);
		count++;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("CAST_COUNT", count).commit();
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RATE_NO_ASK", false) == false && (count) % 25 == 0) {
	   	new AlertDialog.Builder(this).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	        	 PreferenceManager.getDefaultSharedPreferences(MainAct.this).edit().putBoolean("RATE_NO_ASK", true).commit();
	        	 try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.cloudcast"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						MainAct.this.startActivity(intent); 
	        	 }catch(Exception e) { Log.e("CLOUDCAST", "MainAct.askRating", e);	Toast.makeText(MainAct.this, R.string.no_app, Toast.LENGTH_SHORT).show(); }
	         }
			}).setNeutralButton(R.string.no_ask, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) { PreferenceManager.getDefaultSharedPreferences(MainAct.this).edit().putBoolean("RATE_NO_ASK", true).commit(); }
			}).setNegativeButton(R.string.no, null).setTitle(R.string.rating_title).setMessage(R.string.rating_msg).show();
		}
	}

	/**
	 * Setting a volume also clears the local mute flag and icon before the command is sent.
	 */
	private void setRemoteVolume(int volume) {
	   if(this.playing) {
	      this.muted = false;
	      this.muteButton.setBackgroundResource(R.drawable.mute_btn);
			new Sender().send(this.selectedDevice.getToken(), "{\"ccDev\" : \"" + this.app.deviceName + "\", \"ccWin\" : \"" + this.castWindow.getLabel() + "\", \"ccAct\" : \"volume\", \"ccVol\" : \"" + volume + "\"}");
	   }
	}
	
	/**
	 * Without Play services, nothing is registered. A stored id is reused, and only a missing or
	 * version-invalidated id starts RegisterTask.
	 */
	private void initRegistration() {
		if(this.checkPlayServices()) { // CHECK FOR GOOGLE PLAY SERVICES
			this.gcm = GoogleCloudMessaging.getInstance(this);
			this.app.deviceId = this.getRegistrationId(); // CHECK FOR STORED REGISTRATION ID; IF NONE EXISTS
			this.app.deviceName = PreferenceManager.getDefaultSharedPreferences(this).getString("DEV_ID", null);
			if(this.app.deviceId == null) new RegisterTask().execute(); // OBTAIN NEW REGISTRATION ASYNCHRONOUSLY
		}
	}

	private String getRegistrationId() { // RETRIEVE CACHED REGISTRATION ID; NONE IF THE APP VERSION CHANGED
	   String registrationId = null;
	   String storedId = PreferenceManager.getDefaultSharedPreferences(this).getString("REG_ID", null);
	   int appVersion  = PreferenceManager.getDefaultSharedPreferences(this).getInt("APP_VER", 0);
	   // A stored APP_VER of 0 means no registration was ever saved, so the update dialog appears
	   // only when an id from an older version code is dropped. For stored 5 and current 6, null
	   // is returned and the dialog shows.
	   if(appVersion != this.getAppVersion()) {
	      if(appVersion != 0) this.showUpdateDialog();
	   }else  {
	   	registrationId = storedId;
	   }
	   return registrationId;
	}

	private void showUpdateDialog() {
   	new AlertDialog.Builder(this).setTitle(this.getString(R.string.update_title)).setMessage(this.getString(R.string.update_msg)).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Falls back to 1 if the package lookup fails.
	 */
	private int getAppVersion() {
		int appVersion = 1;
	   try {
	      appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
	   }catch(PackageManager.NameNotFoundException e) {
	      Log.e("CLOUDCAST", "MainAct.getAppVersion Error", e);
	   }
	   return appVersion;
	}
 
	/**
	 * Result 0 is success. A recoverable problem shows Play services' own dialog with request code
	 * 1001, and an unsupported device gets a non-cancelable dialog that finishes the activity.
	 * Both non-success branches return false, so registration is skipped.
	 */
	private boolean checkPlayServices() { // CHECK DEVICE FOR PRESENCE OF GOOGLE PLAY SERVICES APK
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(resultCode == 0) {
			return true;
		}else if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		   Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1001); // DISPLAY ERROR MESSAGE
			dialog.show();
		}else { // DEVICE NOT SUPPORTED, CLOSE APP
         new AlertDialog.Builder(this).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) { finish(); }
			}).setMessage(R.string.dev_no_support).setCancelable(false).setTitle(R.string.google_play).show();
		}
	   return false;
	}

	private void confirmDeleteAllBookmarks() {
   	new AlertDialog.Builder(this).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) { new DeleteAllBookmarksTask().execute(); }
			}).setNegativeButton(R.string.no, null).setTitle(R.string.delete_all_bk).setMessage(R.string.you_sure).show();
	}

	/**
	 * Each CLEAR_* setting is applied on its own, inside its own try, so one failure does not stop
	 * the others. History is cleared in the active page, in every background tab and in
	 * HistoryManager.
	 */
	private void clearBrowsingData() {
	   if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("CLEAR_CACHE", false)) {
	      try {
	         this.webView.clearCache(true);     
	      }catch(Exception e) {
	         Log.e("CLOUDCAST", "MainAct.clearData", e);         
	      }
	   }
	   if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("CLEAR_HISTORY", false)) {
	      try {
	         this.webView.clearHistory();
	         for(CastWebView tab : this.tabs) tab.clearHistory();
	         HistoryManager.getInstance().clear();
	      }catch(Exception e) {
	         Log.e("CLOUDCAST", "MainAct.clearData", e);
	      }
	   }
	   if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("CLEAR_COOKIES", false)) {
	      try {
				CookieManager.getInstance().removeAllCookie();
	      }catch(Exception e) {
	         Log.e("CLOUDCAST", "MainAct.clearData", e);         
	      }      
	   }
	}

	/**
	 * The dialog is non-cancelable, so the user must accept or decline. Decline records false and
	 * finishes the activity.
	 */
	private void showEula() {
		if(this.utils.isEulaAccepted(this) == false) {
			View eulaLayout = LayoutInflater.from(this).inflate(R.layout.eula_dlg, null);
			TextView txtEula = (TextView) eulaLayout.findViewById(R.id.txtEula);
			txtEula.setText(Html.fromHtml(this.getString(R.string.eula_text)));
			txtEula.setMovementMethod(LinkMovementMethod.getInstance());
			new AlertDialog.Builder(this).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	        	 MainAct.this.utils.setEulaAccepted(MainAct.this, true);
	         }
			}).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		        	 MainAct.this.utils.setEulaAccepted(MainAct.this, false);
		        	 MainAct.this.finish();
		         }
				}).setView(eulaLayout).setCancelable(false).setTitle(this.getString(R.string.eula_title)).show();	   	
		}
	}

	/**
	 * Builds a cast id from the active page's youtube.com URL. A video id needs at least 11
	 * characters after v=. It is cut at the next & only when it is longer than 11, then prefixed
	 * with ccYT=.
	 */
	private String getYouTubeParams() {
		String url = this.webView.getUrl();
		String videoId = null; 
		String playlistId = null;
		if(url.contains("youtube.com") && url.contains("v=") && url.length() >= url.indexOf("v=") + 13) {
			videoId = url.substring(url.indexOf("v=") + 2);
			if(videoId.length() > 11 && videoId.contains("&")) {
				videoId = videoId.substring(0, videoId.indexOf("&"));
			}
			videoId = "ccYT=" + videoId;
		}
		// A playlist id is taken from p= or, failing that, list=; each needs at least 18
		// characters after the marker and is cut at & when longer. For an 11-character video and
		// an 18-character list, the result is ccYT= plus the 11, then &, then the 18. A playlist
		// with no video id yields null.
		if(url.contains("youtube.com") && url.contains("p=") && url.length() >= url.indexOf("p=") + 20) {
			playlistId = url.substring(url.indexOf("p=") + 2);
			if(playlistId.length() > 18 && playlistId.contains("&")) playlistId = playlistId.substring(0, playlistId.indexOf("&"));
		}else	if(url.contains("youtube.com") && url.contains("list=") && url.length() >= url.indexOf("list=") + 23) {
			playlistId = url.substring(url.indexOf("list=") + 5);
			if(playlistId.length() > 18 && playlistId.contains("&")) playlistId = playlistId.substring(0, playlistId.indexOf("&"));
		}
		// A PLAYLIST IS ONLY APPENDED TO A VIDEO ID
		return videoId != null && playlistId != null ? videoId + "&" + playlistId : videoId;
	}

   /**
    * Creates and loads a tab, then makes it active through activateTab, which moves the current
    * page into tabs.
    */
   private void openInNewTab(String url) {
      CastWebView webPad = new CastWebView(this);
      this.webView.setId(3201);    
      webPad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      webPad.loadUrl(url);
      this.registerForContextMenu(webPad);
      this.tabs.add(webPad);
      this.activateTab(webPad);
   }

   /**
    * Like openInNewTab, but the new view only joins the background list, and the adapter is not
    * notified. restoreTabs runs before initBookmarksAndTabs creates tabAdapter.
    */
   private void restoreTab(String url) {
      CastWebView webPad = new CastWebView(this);
      this.webView.setId(3201);    
      webPad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      webPad.loadUrl(url);
      this.registerForContextMenu(webPad);
      this.tabs.add(webPad);
   }

	/**
	 * Ads run only while app.connected is false. WEB_COUNT rises by one per call. When count+2 is
	 * a multiple of 12 (10, 22, 34) an interstitial is loaded, and at multiples of 12 (12, 24) the
	 * loaded one is shown, which leaves two calls for the load to finish.
	 */
	public void maybeShowInterstitial() {
		if(!this.app.connected) { // DISPLAY INTERSTITIAL AD EVERY 12TH CALL
			int count = PreferenceManager.getDefaultSharedPreferences(this).getInt("WEB_COUNT", 0);
			count++;
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("WEB_COUNT", count).commit();
			if(((count + 2) % 12) == 0) { // LOAD 2 CALLS BEFORE EXPECTED DISPLAY TO ALLOW FOR RETRIEVAL TIME
				this.loadBannerInterstitial("0000000000");
			}else if((count % 12) == 0) {
				this.showInterstitial();
			}
		}
	}

	/**
	 * Only warns; loading goes ahead whether or not a network is connected.
	 */
	public void checkNetwork() {
		ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo info = manager.getActiveNetworkInfo(); 
		boolean isConnected = (info != null && info.isConnectedOrConnecting());
		if(!isConnected) Toast.makeText(this, R.string.no_access, Toast.LENGTH_SHORT).show(); 
	}

	/**
	 * Each call replaces the previous interstitial object with a new one and a new request.
	 */
	private void loadBannerInterstitial(String adId) {
		this.interstitialAd = new InterstitialAd(this);
		this.interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/" + adId);		   
		this.interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * An ad that has not loaded, or was never requested, is skipped with a debug log.
	 */
	private void showInterstitial() {
		if(this.interstitialAd != null && this.interstitialAd.isLoaded()) {
			this.interstitialAd.show();
		} else {
			Log.d("CLOUDCAST", "InterAd Failed!");
		}
	}

	/**
	 * Builds the shared banner request with background and text color extras for the AdMob
	 * adapter. It then sets the verification key before starting billing, because the inventory
	 * and purchase checks read publicKey.
	 */
	private void initAds() {
		// INITIALIZE IN APP BILLING AND SHOW BANNERS
	   this.adBox = this.findViewById(R.id.adBox);
	   this.adFrame = (ViewGroup) this.findViewById(R.id.adFrame);
		this.adMessage = (TextView) this.findViewById(R.id.adMsgBtn);		
		//PREPARE AD REQUEST
		Bundle extras = new Bundle();
		extras.putString("color_bg", "A0A0A0");
		extras.putString("color_bg_top", "A0A0A0");
		extras.putString("color_text", "000000");
		this.adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
		this.setPublicKey(this.utils.getKeyString());
		this.startBillingService();
	}

	/**
	 * Called when the active page finishes: tab rows refresh, and the page favicon goes to the
	 * address bar and to any matching bookmark that lacks an icon file.
	 */
	public void onPageFinished() {
		this.tabAdapter.notifyDataSetChanged();
		this.updateFavicon(this.webView);
		this.updateBookmarkIcons(this.webView);
	}

	/**
	 * Matches bookmarks by URL, ignoring case. Only bookmarks without a stored icon file take the
	 * page icon, each saved by its own UpdateBookmarkIconTask, and the list redraws once if any
	 * changed.
	 */
	private void updateBookmarkIcons(WebView webView) {
	   boolean needsUpdate = false;
	   for(MediaItem bookmark : this.bookmarks) {
	      if(bookmark.getFileName() == null && webView.getFavicon() != null && bookmark.getUrl().equalsIgnoreCase(webView.getUrl())) {
				bookmark.setIcon(webView.getFavicon());
				new UpdateBookmarkIconTask().execute(bookmark);
				needsUpdate = true;
	      }
	   }
	   if(needsUpdate) this.bookmarkAdapter.notifyDataSetChanged();
	}

	private void updateFavicon(WebView webView) {
		this.setTabFavicon(webView.getFavicon());		
	}

	public void refreshTabs() {
		this.tabAdapter.notifyDataSetChanged();
	}

	public void updateNavButtons() {
		this.backButton.setEnabled(this.webView.canGoBack()); // ACTIVATE BACK BUTTON IF HISTORY EXISTS
      this.forwardButton.setEnabled(this.webView.canGoForward()); // ACTIVATE FORWARD BUTTON IF HISTORY EXISTS
	}

	/**
	 * Case-insensitive URL match against the loaded bookmarks. A null url is never reported as
	 * bookmarked.
	 */
	public boolean isBookmarked(String url) {
	   boolean found = false;
	   for(MediaItem bookmark : this.bookmarks) {
	      if(url != null && url.equalsIgnoreCase(bookmark.getUrl())) {
				found = true;
				break;
	      }
	   }
	   return found;
	}

	/**
	 * Called with the WebView's fullscreen custom view. It first looks for something to cast: a
	 * YouTube id from the page URL or, before KitKat, the URI inside the video view. A found id
	 * opens the cast dialog. Either way the custom view is shown in videoFrame, and the callback
	 * is kept for closeFullscreen.
	 */
	public void openFullscreenView(View customView, WebChromeClient.CustomViewCallback exitCallback) {
	   try {
	      this.closeFullscreen();
	      String videoId = this.getYouTubeParams();
			if(videoId == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Uri selectedUri = null; 
				try {
					// Reflection reads a field named mUri. For a focused VideoView it reads the
					// field directly; for any other focused child it reads the field from the
					// child's enclosing instance, using the superclass of that instance's field
					// type. Any failure, such as a missing field, leaves selectedUri null.
					if(((ViewGroup)customView).getChildCount() > 0 && ((ViewGroup) customView).getFocusedChild() != null) {
						java.lang.Class<?> layoutClass = ((ViewGroup)customView).getFocusedChild().getClass();
						if("android.widget.VideoView".equals(layoutClass.getName())) {
							View videoView = ((ViewGroup) customView).getFocusedChild();
							Field field = layoutClass.getDeclaredField("mUri");
							field.setAccessible(true);
							selectedUri = (Uri) field.get(videoView);						
						}else {
							// READ THE URI FROM THE ENCLOSING INSTANCE OF THE FOCUSED INNER CLASS
							Field outerField = layoutClass.getDeclaredField("this$0");
							outerField.setAccessible(true);
							Field uriField = outerField.getType().getSuperclass().getDeclaredField("mUri");
							uriField.setAccessible(true);
							selectedUri = (Uri) uriField.get(outerField.get(((ViewGroup) customView).getFocusedChild()));							
						}
					}
				}catch(Exception e) {
					Log.e("CLOUDCAST", "MainAct.openFullView ERROR!", e);
					selectedUri = null;
				}				
				if(selectedUri != null) videoId = selectedUri.toString();
			}	      
	      // On KitKat and newer, a page with nothing castable stays silent; older versions show a
	      // toast.
	      if(videoId == null) {
		      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) Toast.makeText(this, this.getString(R.string.no_cast_page), Toast.LENGTH_SHORT).show();
	      }else {
	      	this.showCastDialog(videoId);
	      }
	      this.fullscreenView = customView;
	      this.videoFrame.addView(this.fullscreenView); // DISPLAY CUSTOM VIEW AND ENABLE VIDEO PLAYBACK
	      this.fullscreenCallback = exitCallback;	      
	      this.videoFrame.setVisibility(View.VISIBLE);
	      this.webPane.setVisibility(View.GONE);
	   }catch(Exception e) {
	      Log.e("CLOUDCAST", "MainAct.openFullView ERROR!", e);
	   }
	}

	/**
	 * Returns true only if the video frame was showing, which lets onBackPressed consume the key.
	 * The WebView callback runs only when openFullscreenView set fullscreenView; a playVideo
	 * layout is just removed.
	 */
	public boolean closeFullscreen() {
		boolean closed = false;
		try {
	      if(this.videoFrame.getVisibility() == View.VISIBLE) {
	         closed = true;
	         this.videoFrame.setVisibility(View.GONE);
	         this.webPane.setVisibility(View.VISIBLE);
	         this.videoFrame.removeAllViews();
	         if(this.fullscreenView != null) {
	            this.fullscreenView = null;
	            this.fullscreenCallback.onCustomViewHidden();
	         }
	      }
		}catch(Exception e) {
			Log.e("CLOUDCAST", "MainAct.closeFullView ERROR!", e);
		}
      return closed;
	}

	/**
	 * Click dispatcher, keyed by view id, for the toolbar, remote, bookmark, tab and ad buttons.
	 * Every tap first hides the keyboard and warns when offline.
	 */
	public void doTool(View view) {
		this.hideKeyboard(view);
		this.checkNetwork();
		switch(view.getId()) {
  		   case R.id.back:
  			   if(this.webView.canGoBack()) this.webView.goBack();
  			   break;
  		   case R.id.fwd:
  			   if(this.webView.canGoForward()) this.webView.goForward();
  			   break;
  		   case R.id.refresh:
   			// setLoadProgress tags the refresh button STOP while a page loads, so the same button
   			// stops the load then and reloads otherwise.
   			if("STOP".equals(this.refreshButton.getTag())) {
   				this.webView.stopLoading();
   				this.refreshButton.setTag(null);
   				this.refreshButton.setBackgroundResource(R.drawable.refresh_btn);   				
   			}else {
   				// The user agent is reapplied before each reload.
   				this.webView.applyUserAgent();
     			   this.webView.reload();
   			}
  			   break;
  		   case R.id.option:
	   		this.optionsMenu.show();
     		   break;
			   //REMOTE BUTTONS
  		   case R.id.rSync:
  		   	this.sendSyncCommand();
  		   	break;
  		   case R.id.rClose:
  		   	this.hideRemote();
  		   	break;
  		   case R.id.rMute:
	   		this.toggleMute();
  		   	break;
  		   case R.id.rPlay:
  		   	this.sendLoadCommand();
	   		break;
  		   case R.id.rPause:
  		   	this.sendRemoteAction("pause");
	   		break;
  		   case R.id.rStop:
  		   	this.sendRemoteAction("stop");
	   		break;
  		   case R.id.rQkRwnd:
  		   	this.sendRemoteAction("rewind");
	   		break;
  		   case R.id.rLoop:
  		   	this.toggleLoop();
	   		break;
  		   case R.id.rQkFwd:
  		   	this.sendRemoteAction("forward");
	   		break;
  		   case R.id.rPLPrev:
		   	this.sendRemoteAction("prevList");
  		   	break;
  		   case R.id.rPLNext:
		   	this.sendRemoteAction("nextList");
  		   	break;
			   //BOOKMARKS
  		   case R.id.bAdd:
  			// Opens the editor with a new bookmark built from the active page's title, URL and
  			// favicon.
  			this.editBookmark(new MediaItem(this.webView.getTitle(), this.webView.getUrl(), this.webView.getFavicon()));
  			   break;
  		   case R.id.bTab:
  			   this.bookmarksVisible = false;
  			   this.bookmarkPane.setVisibility(View.GONE);
  			   this.tabsVisible = true;
  			   this.tabPane.setVisibility(View.VISIBLE);
  			   break;
  		   case R.id.bClose:
  			   this.bookmarksVisible = false;
  			   this.bookmarkPane.setVisibility(View.GONE);
  			   this.webPane.setVisibility(View.VISIBLE);
  			   break;
			   //TABS
			   case R.id.tAdd:
  				// New tabs open at NEW_TAB_PG and become the active page.
  				this.openInNewTab(PreferenceManager.getDefaultSharedPreferences(this).getString("NEW_TAB_PG", "http://www.google.com"));
  				this.showWebPane();
  				break;
  		   case R.id.tBk:
  			   this.bookmarksVisible = true;
  			   this.bookmarkPane.setVisibility(View.VISIBLE);
  			   this.tabsVisible = false;
  			   this.tabPane.setVisibility(View.GONE);
  			   break;
  		   case R.id.tClose:
  			   this.tabsVisible = false;
  			   this.tabPane.setVisibility(View.GONE);
  			   this.webPane.setVisibility(View.VISIBLE);
  			   break;
  		   case R.id.adMsgBtn: // CLICK BUTTON TO MAKE PURCHASE TRANSACTION
	  		   this.purchaseRemoveAds();
		   	break;
		}
	}

	/**
	 * Proceed continues the load, while Cancel or dismissing the dialog cancels it. The message
	 * includes the address-bar text.
	 */
	public void showSslWarning(final SslErrorHandler handler) { // SSL WARNING ON PAGES WITHOUT A VALID CERTIFICATE
	   new AlertDialog.Builder(this).setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) { handler.proceed(); }
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) { handler.cancel(); }
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			         public void onCancel(DialogInterface dialog) { handler.cancel(); }
					}).setTitle(R.string.warn_title).setMessage(this.getString(R.string.warn_msg, this.addressBar.getText())).show();
	}

	/**
	 * Login passes the username and password from the layout to the handler. Cancel or dismissal
	 * cancels the request. The keyboard is hidden on each path.
	 */
	public void showHttpAuthDialog(final HttpAuthHandler handler, String host, String realm) {
		final View loginLayout = LayoutInflater.from(this).inflate(R.layout.login_lyt, null);
	   new AlertDialog.Builder(this).setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
				   handler.proceed(MainAct.this.utils.getTextById(loginLayout, R.id.username), MainAct.this.utils.getTextById(loginLayout, R.id.password));
				   MainAct.this.hideKeyboard(loginLayout);
	      }
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		   			handler.cancel();
		   			MainAct.this.hideKeyboard(loginLayout);
		         }
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			         public void onCancel(DialogInterface dialog) {
			   			handler.cancel();
			   			MainAct.this.hideKeyboard(loginLayout);
			         }
					}).setTitle(R.string.login_title).setView(loginLayout).setMessage(this.getString(R.string.login_msg, host, realm)).show();
	}

	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 100 means done: the bar is emptied, and the refresh icon and tag are restored. Any lower
	 * value fills the bar and turns the button into stop, tagged STOP for doTool.
	 */
	public void setLoadProgress(int progress) {
	   if(progress == 100) {
	      this.progressBar.setMax(0);
			this.progressBar.setProgress(0); // RESET PROGRESS BAR
	      this.refreshButton.setTag(null);
		   this.refreshButton.setBackgroundResource(R.drawable.refresh_btn);
	   }else{ // SWITCH TO STOP ICON DURING LOAD
	   	this.refreshButton.setBackgroundResource(R.drawable.stop_btn);
	   	this.refreshButton.setTag("STOP");
			this.progressBar.setMax(100);
			this.progressBar.setProgress(progress);
	   }
	}

	private void loadFromAddressBar(TextView addressBar) {
		this.webView.loadUrl(this.normalizeUrl(addressBar.getText().toString()));
		this.hideKeyboard(addressBar);
	}	

	private String normalizeUrl(String url) {
   	if(url.matches("^(https?|HTTPS?|file|FILE):///?.*") == true) {
   	   // USE SUPPLIED URL AS IS IF IT IS CORRECTLY PREFIXED WITH A PROTOCOL 
   	}else if(url.matches("^[A-Za-z0-9-]+(\\.[A-Za-z0-9-:]+)+([/?].*)?$") == true) {
			url = DEFAULT_SCHEME + url; // PREPEND HTTP SCHEME TO NORMALIZE DOMAIN NAME ENTERED
		}else {
			url = DEFAULT_URL + url;//IF INVALID ENTRY, PERFORM GOOGLE SEARCH USING TEXT FROM ADDRESS BAR
		}
		return url;
	}

	/**
	 * Offered only when this device has a name from registration and at least one player exists.
	 * castWindow and favicon are set from the active page before the dialog appears, so they stay
	 * set even if the dialog is dismissed.
	 */
	public void showCastDialog(String link) {
		if(this.app.deviceName != null && !this.app.devices.isEmpty()) {
			this.castWindow = new KeyValue(link, this.utils.quotesToSingle(this.webView.getTitle()));
			Bitmap bmp = this.webView.getFavicon();
		   this.favicon = bmp == null ? this.getResources().getDrawable(R.drawable.favicon) : new BitmapDrawable(this.getResources(), bmp);
			final List<String> options = new ArrayList<String>();
			options.add(this.getString(R.string.play_here));
			for(Device dev : this.app.devices) options.add(dev.getName());
			View menu = LayoutInflater.from(this).inflate(R.layout.list_menu_lyt, null);
			final AlertDialog dialog = new AlertDialog.Builder(this).setView(menu).setTitle(R.string.where_cast).show();
			ListView menuList = (ListView) menu.findViewById(R.id.listMenu);
			menuList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_menu_itm, options));
			menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		         dialog.dismiss();
	      		// Index 0 is play here, which only closes the dialog. Index n picks device n-1,
	      		// closes fullscreen and opens the remote pane.
	      		if(index > 0) { // REMOTELY CONTROL CAST SELECTED BY INDEX  
			   		MainAct.this.closeFullscreen();
	      			MainAct.this.selectedDevice = MainAct.this.app.devices.get(index - 1);
	      			MainAct.this.showRemote();
	      		}
		      }
			});
		}
	}

	/**
	 * Simple transport commands are sent only while playing. The device answers with the action
	 * name plus Ack, which handleRemoteIntent applies.
	 */
	private void sendRemoteAction(String action) {
	   if(this.playing) {
			new Sender().send(this.selectedDevice.getToken(), "{\"ccDev\" : \"" + this.app.deviceName + "\", \"ccWin\" : \"" + this.castWindow.getLabel() + "\", \"ccAct\" : \"" + action + "\"}");
	   }
	}

	/**
	 * Falls back to the generic player label when no device matches the id.
	 */
	private String getDeviceName(String deviceId) {
		String deviceName = this.getString(R.string.player);
	   for(Device device : this.app.devices) {
	      if(device.getDeviceId().equals(deviceId)) {
	      	deviceName = device.getName();
	      	break;
	      }
	   }
	   return deviceName;
	}

	/**
	 * Fills the editor from the item and titles it add when the id is -1, edit otherwise. On a
	 * valid save the item itself receives the trimmed name and address before SaveBookmarkTask
	 * writes it.
	 */
	public void editBookmark(final MediaItem bookmark) {
		final View bkLayout = LayoutInflater.from(this).inflate(R.layout.bkmark_edit_lyt, null);
		this.utils.setTextById(bkLayout, R.id.bkName, bookmark.getTitle());
		this.utils.setTextById(bkLayout, R.id.bkAdrs, bookmark.getUrl());
		final AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton(R.string.save, null)
				.setNegativeButton(android.R.string.cancel, null)
				.setTitle(bookmark.getId() == -1 ? R.string.add_bk : R.string.edit_bk).setView(bkLayout).create();
		//ADDED SO BOOKMARK DIALOG DOES NOT CLOSE ON SAVE IF INPUT IS INVALID
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface d) {
		        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        button.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	// Both fields must be non-blank after trimming. Otherwise a toast asks for
		            	// values and the dialog stays open.
		            	if(MainAct.this.utils.getTrimmedTextOrNull(bkLayout, R.id.bkName) != null
		            			&& MainAct.this.utils.getTrimmedTextOrNull(bkLayout, R.id.bkAdrs) != null) {
		            		bookmark.setTitle(MainAct.this.utils.getTrimmedTextOrNull(bkLayout, R.id.bkName));
		            		bookmark.setUrl(MainAct.this.utils.getTrimmedTextOrNull(bkLayout, R.id.bkAdrs));
		            		new SaveBookmarkTask().execute(bookmark);
		            		dialog.dismiss();
		            	}else {
		            		Toast.makeText(MainAct.this, R.string.enter_bkval, Toast.LENGTH_SHORT).show();
		            	}
		            }
		        });
		    }
		});
		dialog.show();
	}

	/**
	 * Stores the bookmark for mnuAddBkDrop and opens the anchor view's context menu, which
	 * onCreateContextMenu fills with the drop-down menu.
	 */
	public void showBookmarkMenu(MediaItem bookmark) {
		this.contextBookmark = bookmark;
	   this.currentLink = bookmark.getUrl();
	   this.anchorView.showContextMenu();
	}

	/**
	 * Goes through the address bar, so the URL is normalized like typed text.
	 */
	public void loadBookmark(MediaItem bookmark) {
		this.addressBar.setText(bookmark.getUrl());		
		this.loadFromAddressBar(this.addressBar);
	}

	/**
	 * Shows the active tab's history newest first, with an arrow on the current page. Display
	 * index i holds history item size-1-i, and currentIndex is the current page's display
	 * position, so picking index k moves currentIndex-k steps. With 5 entries and current item 3,
	 * currentIndex is 1, and picking display 3 (item 1) calls goBackOrForward(-2).
	 */
	public void showHistoryMenu() {
		WebBackForwardList list = this.webView.copyBackForwardList();
		final int currentIndex = list.getSize() - list.getCurrentIndex() - 1;
		List<String> items = new ArrayList<String>();
		for(int i = 0; i < list.getSize(); i++) { // NEWEST ENTRY FIRST
			WebHistoryItem item = list.getItemAtIndex(list.getSize() - i - 1);
			String title = (i == currentIndex ? this.getString(R.string.arrow ): this.getString(R.string.blank)) + (item.getTitle() == null ? this.getString(R.string.untitled) : item.getTitle());
			items.add(title);
		}
		View menu = LayoutInflater.from(this).inflate(R.layout.list_menu_lyt, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(menu).setTitle(R.string.tab_history).show();
		ListView menuList = (ListView) menu.findViewById(R.id.listMenu);
		menuList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_menu_itm, items));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
	         dialog.dismiss();
	         MainAct.this.webView.goBackOrForward(currentIndex - index);
	      }
		});
	}

	/**
	 * Unlike activateTab, this does not put the previous active view back into tabs. It is
	 * detached from webFrame and released, so the replaced page drops out of the tab list.
	 */
	protected void switchTab(CastWebView webPad) {
	   // The chosen view is removed from tabs before it becomes active, so it is not listed twice.
	   this.tabs.remove(webPad);
	   CastWebView replaced = this.webView;
	   this.webView = webPad;
	   this.webView.setId(3201);
		this.webFrame.removeAllViews();
		this.releaseWebView(replaced);
		this.webFrame.addView(this.webView);
		this.onTabUpdated(this.webView.getId(), this.webView.getUrl());
		this.tabAdapter.notifyDataSetChanged();
	}

	/**
	 * position indexes tabs, the background list shown by the tab adapter.
	 */
	public void selectTab(int position) {
   	this.activateTab(this.tabs.get(position));
   	this.showWebPane();
	}

	/**
	 * Destroys the view before dropping it from the list. position must be a valid index into
	 * tabs.
	 */
	public void closeTab(int position) {
	   releaseWebView(this.tabs.get(position));
	   this.tabs.remove(position);
	   this.tabAdapter.notifyDataSetChanged();
	}

	/**
	 * Stops loading and frees memory before destroy. Where the view sits in webFrame, callers
	 * remove it first, as switchTab does.
	 */
	private void releaseWebView(CastWebView view) {
		view.getSettings().setBuiltInZoomControls(false);
		view.stopLoading();
		view.clearView();
		view.freeMemory();
		view.destroy();
	}

	public List<MediaItem> getBookmarks() {
		return this.bookmarks;
	}

	/**
	 * Creates an empty background tab and returns it for the caller to load. The active page is
	 * unchanged, and a toast reports the new tab.
	 */
	protected CastWebView openBackgroundTab() {
	   CastWebView webPad = new CastWebView(this);
	   this.webView.setId(3201);    
	   webPad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	   this.registerForContextMenu(webPad);
	   this.tabs.add(webPad);
	   this.tabAdapter.notifyDataSetChanged();
	   Toast.makeText(this, R.string.new_bkgrnd_tab, Toast.LENGTH_SHORT).show();
	   return webPad;
	}

	/**
	 * Only updates from the view with id 3201, the active page, reach the address bar; updates
	 * from background tabs are ignored.
	 */
	public void onTabUpdated(int viewId, String url) {
		if(viewId == 3201) {
			this.addressBar.setText(url);
		   this.setTabFavicon(this.webView.getFavicon());
		   this.setLoadProgress(this.webView.getProgress());
		   this.updateNavButtons();
		}
	}

   public void resetFavicon() {
		this.setTabFavicon(null);
	}

	private void setTabFavicon(Bitmap bitmap) {
		Drawable favicon;
		if(bitmap == null) {
			favicon = this.getResources().getDrawable(R.drawable.favicon);
		}else {
			favicon = new BitmapDrawable(this.getResources(), bitmap);
		}
		// Sized in density-independent units: 16 by 18 dp with a 4-pixel left offset. At density 2
		// the right and bottom edges fall at 32 and 36 pixels.
		favicon.setBounds(-4, 0, (int) (16 * this.getResources().getDisplayMetrics().density), (int) (18 * this.getResources().getDisplayMetrics().density));
		this.addressBar.setCompoundDrawables(favicon, null, null, null);		
	}

	/**
	 * The current page is tagged 3200 and appended to tabs, then the chosen one is removed from
	 * tabs and made active with id 3201. With active A and tabs [B, C], activating C gives active
	 * C and tabs [B, A].
	 */
	protected void activateTab(CastWebView webPad) {
		this.webView.setId(3200);
		this.tabs.add(this.webView);
		this.tabs.remove(webPad);
		this.webView = webPad;
		this.webView.setId(3201);
		this.webFrame.removeAllViews();
		this.webFrame.addView(this.webView);
		this.onTabUpdated(this.webView.getId(), this.webView.getUrl());
		this.tabAdapter.notifyDataSetChanged();
	}

	/**
	 * Plays a media address in a local VideoView inside videoFrame, starting it once prepared and
	 * hiding the loading message, and offers the same address for casting.
	 */
	public void playVideo(String address) {
	   try {
	   	this.closeFullscreen();
	      final View videoLayout = LayoutInflater.from(this).inflate(R.layout.video_lyt, null);
	      this.videoFrame.addView(videoLayout);
	      this.videoFrame.setVisibility(View.VISIBLE);
	      this.webPane.setVisibility(View.GONE);
	      final VideoView videoView = (VideoView) videoLayout.findViewById(R.id.vdoView);
	      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	         @Override
	         public void onPrepared(MediaPlayer mp) {
	            videoLayout.findViewById(R.id.msgLoad).setVisibility(View.GONE);
	            videoView.start();
	         }
			});
			MediaController mediaCntrlr = new MediaController(this);
			mediaCntrlr.setAnchorView(videoView);
			Uri vdo = Uri.parse(address);
			videoView.setMediaController(mediaCntrlr);
			videoView.setVideoURI(vdo);
			this.showCastDialog(address);
	   }catch(Exception e) {
	      Log.e("CLOUDCAST", "MainAct.playVideo ERROR!", e);
	   }
	}

	/**
	 * Posts to the main looper, so the call may come from any thread. The cast dialog is offered
	 * only when the active page has no YouTube id; a page with one is cast through
	 * openFullscreenView.
	 */
	public void loadWhenNotVideo(final String url) {
   	new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if(MainAct.this.getYouTubeParams() == null) MainAct.this.showCastDialog(url);
			}
   	});
	}

	protected void exitApp() {
		this.clearBrowsingData();
	   this.finish();
	}

	private void handleIntent(Intent intent) { // OPEN INCOMING LINKS OR HANDLE MESSAGES FROM PLAYERS
      try {
			// Checked in order: a VIEW intent with a URI, then a REMOTE message from a player,
			// then SEND with text. Exceptions, such as an unparseable number in a player reply,
			// are logged here.
			if(Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
				this.openUrl(intent.getData().toString());
			}else if(intent.getBooleanExtra("REMOTE", false)) { // HANDLE CLOUD MESSAGE FROM PLAYER
				this.handleRemoteIntent(intent);
	  		}else if(Intent.ACTION_SEND.equals(intent.getAction()) && intent.getExtras() != null && intent.getExtras().getString(Intent.EXTRA_TEXT) != null){
	  			// OPEN URL SHARED FROM ANOTHER APP  
	  			this.openUrl(intent.getExtras().getString(Intent.EXTRA_TEXT));
	  		}
      }catch(Exception e) {
   	   Log.e("CLOUDCAST", "MainAct.onCreate.getIntent", e);      
      }		
	}

	private void handleRemoteIntent(Intent intent) {
		String msgDev = intent.getStringExtra("ccDev");
	 	// Replies are acted on only when they come from the currently selected device; everything
	 	// else is dropped.
	 	if(this.selectedDevice != null && this.selectedDevice.getDeviceId().equals(msgDev)) {
	 		String msgAct = intent.getStringExtra("ccAct");			
				if("loadAck".equals(msgAct)) {
					this.seekBar.setProgress(0);
					this.seekPos.setText(this.getString(R.string.zero_time));
					// A missing or non-numeric ccDuration throws NumberFormatException, which
					// handleIntent catches and logs.
					this.duration = Integer.valueOf(intent.getStringExtra("ccDuration"));
					this.applyRemoteState(intent);
				}else if("syncAck".equals(msgAct)) {
					// A different title means the player moved to another page, so the old favicon
					// no longer applies.
					if(this.castWindow != null && this.castWindow.getValue() != null && !this.castWindow.getValue().equals(intent.getStringExtra("ccTitle"))) {
						this.favicon = null; // IE NEW PAGE BEING SYNCED
					}
					this.castWindow = new KeyValue(intent.getStringExtra("ccUrl"), intent.getStringExtra("ccTitle"));
					this.duration = Integer.valueOf(intent.getStringExtra("ccDuration"));
					this.applyRemoteState(intent);
				}else if("volumeAck".equals(msgAct) || "muteAck".equals(msgAct) || "loopAck".equals(msgAct)
					|| "pauseAck".equals(msgAct) || "resumeAck".equals(msgAct)) {
					this.applyRemoteState(intent);
				}else if("rewindAck".equals(msgAct) || "forwardAck".equals(msgAct) || "seekAck".equals(msgAct)
					|| "prevListAck".equals(msgAct) || "nextListAck".equals(msgAct)) {
					this.applyRemoteState(intent);
   			}else if("complete".equals(msgAct)) {
					// The end of playback counts toward the rating prompt and resets the controls.
					this.playing = false;
					this.askForRating(); // SHOW GOOGLE PLAY RATING PROMPT AFTER SEVERAL CASTS
					this.updateRemoteControls();
	   		}else if("error".equals(msgAct)) {
   				Toast.makeText(this, R.string.error_in_player, Toast.LENGTH_SHORT).show();
					this.playing = false;
					this.updateRemoteControls();
				}else if("inactive".equals(msgAct)) {
					Toast.makeText(this, this.getString(R.string.player_inactive, this.getDeviceName(intent.getStringExtra("ccDev"))), Toast.LENGTH_SHORT).show();
					this.playing = false;
					this.updateRemoteControls();
				}
	 		}
	}

	/**
	 * Boolean.valueOf treats any value other than true (ignoring case), including a missing extra,
	 * as false, so an absent flag turns its feature off. Controls are refreshed before the
	 * progress update, so the seek bar is enabled when it is positioned.
	 */
	private void applyRemoteState(Intent intent) {
	   this.playing = true;
			this.muted = Boolean.valueOf(intent.getStringExtra("ccMuted")).booleanValue();
			this.looped = Boolean.valueOf(intent.getStringExtra("ccLoops")).booleanValue();
			this.listMode = Boolean.valueOf(intent.getStringExtra("ccList")).booleanValue();
			this.hasPrev = Boolean.valueOf(intent.getStringExtra("ccPrev")).booleanValue();
			this.hasNext = Boolean.valueOf(intent.getStringExtra("ccNext")).booleanValue();
			this.updateRemoteControls();
			this.updateRemoteProgress(intent);
	}


	/**
	 * The position label and seek bar are skipped while the user drags, which the seekPos tag
	 * marks. Progress is pos as a percentage of duration: pos 30 of 120 gives 25.
	 */
	private void updateRemoteProgress(Intent intent) {
		int pos = Integer.valueOf(intent.getStringExtra("ccPos"));
		if(this.seekPos.getTag() == null) {
			this.seekPos.setText(this.utils.formatTime(pos));
			this.seekBar.setProgress((int) (pos * 100.0 / this.duration));
		}
		this.seekMax.setText(this.utils.formatTime(this.duration));
		// The volume bar takes ccVol directly, and the mute and loop icons follow the flags set in
		// applyRemoteState.
		this.volumeBar.setProgress(Integer.valueOf(intent.getStringExtra("ccVol")).intValue());
		this.muteButton.setBackgroundResource(this.muted ? R.drawable.unmute_btn : R.drawable.mute_btn);
		this.loopButton.setBackgroundResource(this.looped ? R.drawable.unloop_btn : R.drawable.loop_btn);
	}

	/**
	 * INTENT_NEW_TAB_MODE decides between a new tab and replacing the active page. The browser
	 * pane is then brought forward and the remote pane hidden.
	 */
	private void openUrl(String url) {
		url = this.normalizeIncomingUrl(url);
  		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("INTENT_NEW_TAB_MODE", false)) {
  			this.openInNewTab(url);
  		}else {
  			this.webView.loadUrl(url);
			}
		this.showWebPane();
		this.hideRemote();
	}

	private String normalizeIncomingUrl(String url) {
		// LINKS FROM OTHER APPS ARE ONLY OPENED AS WEB PAGES; ANY OTHER TEXT IS SEARCHED
		String normalized = this.normalizeUrl(url.trim());
		String scheme = Uri.parse(normalized).getScheme();
		if(scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) && !normalized.equals(DEFAULT_URL + url.trim())) {
			return normalized;
		}
		return DEFAULT_URL + Uri.encode(url);
	}

	/**
	 * Spinner position for selectedDevice: its list index plus 1, or 0 (the placeholder) when it
	 * is not in app.devices. Device.equals decides the match.
	 */
	private int findSelectedDeviceIndex() {
		int index = 0;
		for(Device device : this.app.devices) {
			if(device.equals(this.selectedDevice)) {
				index = this.app.devices.indexOf(device) + 1;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns whether the remote pane was showing, so onBackPressed can consume the key.
	 */
	private boolean hideRemote() {
		boolean hidden = this.remotePane.getVisibility() == View.VISIBLE;
		if(hidden) {
			this.remoteVisible = false;
			this.remotePane.setVisibility(View.GONE);
			this.webPane.setVisibility(View.VISIBLE);
		}
		return hidden;
	}

	/**
	 * The spinner is rebuilt on every call, so changes to app.devices appear.
	 */
	private void showRemote() {
		this.remoteVisible = true;
		this.populateDevices(); // INITIALIZE DEVICE SPINNER WITH AVAILABLE DEVICES
		this.remotePane.setVisibility(View.VISIBLE);
		this.webPane.setVisibility(View.GONE);
	}

	private void setPublicKey(String passcode) {
		this.publicKey = passcode;
	}

	/**
	 * Binds to the Play Store billing service once. On connect it checks in-app billing support at
	 * API version 3. Success sets billingReady and refreshes purchases through
	 * handleBillingResult. A non-zero response, a RemoteException or no matching service ends in
	 * the no_bill toast.
	 */
	private void startBillingService() {
		if(this.isBillingNotClosed() && this.billingReady == false) {
			this.billingConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					MainAct.this.billingService = null;
				}
	
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
			      // A connection that arrives after stopBillingService is ignored.
			      if(!MainAct.this.billingClosed) {
			         MainAct.this.billingService = IInAppBillingService.Stub.asInterface(service);
			         String packageName = MainAct.this.getApplicationContext().getPackageName();
			         try {
			            int response = MainAct.this.billingService.isBillingSupported(3, packageName, "inapp");
			            if(response != 0) {
			               MainAct.this.handleBillingResult(new IabResult(response, null));
			               return;
			            }else {
			               MainAct.this.billingReady = true;
	             }
			         }catch(RemoteException e) {
			   	   MainAct.this.handleBillingResult(new IabResult(-1001, null));
			            Log.e("CLOUDCAST", "queryInventory ERROR: ", e);
			            return;
			         }
			         MainAct.this.handleBillingResult(new IabResult(0, null));
			      }
				}
			};
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// Binds only when some service answers the intent. Otherwise the connection is dropped
			// and a non-zero result is reported.
			if(!this.getApplicationContext().getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
				//service available to handle specified Intent
				this.getApplicationContext().bindService(serviceIntent, this.billingConnection, Context.BIND_AUTO_CREATE);
			}else {
			   //no service available to handle that Intent
			   this.billingConnection = null;
			   this.handleBillingResult(new IabResult(3, null));
			}
		}
	}

	/**
	 * billingClosed is set here and never cleared in this class, so later billing calls only show
	 * the no_bill toast.
	 */
	private void stopBillingService() {
	   this.billingReady = false;
	   if(this.billingConnection != null) this.getApplicationContext().unbindService(this.billingConnection);
		this.billingClosed = true;
		this.billingConnection = null;
		this.billingService = null;
	}

	/**
	 * This and isBillingReady may run on the inventory worker thread, so the toast is posted to
	 * the UI thread.
	 */
	private boolean isBillingNotClosed() {
	   boolean billNotClosed = !this.billingClosed;
	   if(this.billingClosed) this.runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainAct.this, R.string.no_bill, Toast.LENGTH_LONG).show(); } });
		return billNotClosed;
	}


	private boolean isBillingReady() {
	   if(!this.billingReady) this.runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainAct.this, R.string.no_bill, Toast.LENGTH_LONG).show(); } });
		return this.billingReady;
	}
	
	/**
	 * Each refresh also asks for SKU details, with no extra SKUs.
	 */
	private void refreshPurchases() {
	   this.refreshInventory();
	}

	private void refreshInventory() {
	   this.queryInventoryAsync(true, null);		
	}


	/**
	 * Buys unlimited_version with the developer payload from BillingUtils.getSecondKey, which
	 * handleInventory later compares. If the item is already owned, the user is told to restart
	 * instead.
	 */
	private void purchaseRemoveAds() {
		if(this.app.connected) { // EXIT IF WE ALREADY OWN THE ITEM
		   Toast.makeText(this, R.string.already_own_restart, Toast.LENGTH_LONG).show();
		}else {//LAUNCH PAYMENT FLOW WITH THE DEVELOPER PAYLOAD
	  	   this.launchPurchase(this, "unlimited_version", BILLING_ACTIVITY, BillingUtils.getSecondKey());
		}
	}
	
	/**
	 * Shows a new banner in adFrame unless app.connected is true. Old ad views are removed first,
	 * so repeated calls keep a single banner.
	 */
	private void loadBannerAd() {
	   if(this.adFrame != null && !this.app.connected) { // ONLY DISPLAY ADS IF THE PRODUCT HASN'T BEEN PURCHASED
	      this.adBox.setVisibility(View.VISIBLE);
 		   this.adMessage.setText(R.string.remove_ads);
			this.adFrame.removeAllViews();
			this.adView = new AdView(this);
			this.adView.setAdSize(AdSize.BANNER);
			this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			this.adView.setLayoutParams(adParams);
			this.adFrame.addView(this.adView);
			this.adView.loadAd(this.adRequest);
	   }
	}	

	/**
	* Launches a purchase flow for an in-app item
	*
	* @param act The activity to which results are returned
	* @param sku The SKU to purchase
	* @param requestCode A request code which is passed to onActivityResult()
	* @param passcode The developer payload to be included in the purchase
	*/
	private void launchPurchase(Activity act, String sku, int requestCode, String passcode) {
	   launchPurchaseFlow(act, sku, "inapp", requestCode, passcode);
	}

	/**
	* Launches a purchase flow for an item
	*
	* @param act The activity to which results are returned
	* @param sku The SKU to purchase
	* @param itemType The item type, e.g. "inapp"
	* @param requestCode A request code which is passed to onActivityResult()
	* @param passcode The developer payload to be included in the purchase
	*/
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, String passcode) {
	   // A non-zero getBuyIntent response ends the flow through handlePurchaseDone. A zero
	   // response launches BUY_INTENT for a result, which arrives in onActivityResult under
	   // requestCode.
	   if(this.isBillingNotClosed() && this.isBillingReady()) {
			try {
				Bundle result = this.billingService.getBuyIntent(3, this.getApplicationContext().getPackageName(), sku, itemType, passcode);
				int response = this.utils.getResponseCode(result);
				if(response != 0) {
		   	   this.handlePurchaseDone(new IabResult(response, null), null);
				}else {
					PendingIntent pendingIntent = (PendingIntent) result.getParcelable("BUY_INTENT");
					this.purchaseRequestCode = requestCode; // IMPORTANT STATE SAVED HERE
					this.purchaseItemType = itemType;
					// The three zeros are the fill-in intent's flag mask, flag values and extra
					// flags.
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
				}
			}catch(IntentSender.SendIntentException e) {
	   	   Log.e("CLOUDCAST", "launchPurchaseFlow ERROR1: ", e);
		   	this.handlePurchaseDone(new IabResult(-1004, null), null); // EXIT UNEXPECTED ERROR
			}catch(RemoteException e) {
		   	Log.e("CLOUDCAST", "launchPurchaseFlow ERROR2: ", e);
		   	this.handlePurchaseDone(new IabResult(-1001, null), null); // EXIT UNEXPECTED ERROR
			}
	   }
	}

	/**
	 * Successful setup leads to an inventory refresh. Any failure only shows the no_bill toast and
	 * leaves the ad state unchanged.
	 */
	private void handleBillingResult(IabResult result) {
	   if(result.isSuccess()) {
	   	this.refreshPurchases(); // UPDATE PURCHASE STATE BASED ON RESPONSE
	   }else {
	   	Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();	
	   }
	}

	/**
	 * The toast is shown only for a successful unlimited_version result, but the inventory is
	 * refreshed after every outcome. That query, not this result, sets app.connected.
	 */
	private void handlePurchaseDone(IabResult result, Purchase purchase) {
	   if(result.isSuccess() && purchase != null && purchase.getSku().equals("unlimited_version")) {
   		Toast.makeText(this, R.string.purch_no_ads, Toast.LENGTH_LONG).show();
	   }
	   this.refreshPurchases(); // UPDATE PURCHASE STATE BASED ON RESPONSE
	}

	/**
	 * Creates the Handler on the calling thread, runs the blocking query on a new thread, and
	 * posts handleInventory back unless billing was closed in the meantime. If billing is not
	 * ready, nothing is queried and the ad state stays as it is.
	 */
	private void queryInventoryAsync(final boolean querySkuDetails, final List<String> additionalSkuList) {
	   final Handler handler = new Handler();
	   if(this.isBillingNotClosed() && this.isBillingReady()) {
			new Thread(new Runnable() {
			   public void run() {
					IabResult result = new IabResult(0, "Inventory refresh successful.");
					Inventory inv = null;
					try {
					   inv = MainAct.this.queryInventorySync(querySkuDetails, additionalSkuList);
					}catch(IabException ex) {
						result = ex.getResult();
					}
					if(!MainAct.this.billingClosed) {
						final IabResult finalResult = result;
						final Inventory finalInv = inv; // INNER CLASS REFERENCE ASSIGNMENT
						handler.post(new Runnable() {
							public void run() { MainAct.this.handleInventory(finalResult, finalInv); }
						});
					}
			   }
			}).start();
	   }
	}

	/**
	 * A failed query, a missing inventory or no unlimited_version purchase turns ads on. A found
	 * purchase removes ads only when the package name, SKU, a purchase state of 0 and the
	 * developer payload all match; otherwise nothing changes.
	 */
	private void handleInventory(IabResult result, Inventory inventory) {
		if(!result.isSuccess() || inventory == null || inventory.getPurchase("unlimited_version") == null) {
   		this.app.connected = false;
   		this.loadBannerAd();
		}else { // EXTRACT AND CHECK PURCHASE INFORMATION RETURNED BY INVENTORY
		   this.lastPurchase = inventory.getPurchase("unlimited_version");
		   if(this.getPackageName().equals(this.lastPurchase.getPackageName()) 
			   && "unlimited_version".equals(this.lastPurchase.getSku()) 
			   && this.lastPurchase.getPurchaseState() == 0 
			   && BillingUtils.getSecondKey().equals(this.lastPurchase.getDeveloperPayload())) {
		   	this.app.connected = true;
		      this.adBox.setVisibility(View.GONE);
			}
		}
	}

	private Inventory queryInventorySync(boolean querySkuDetails, List<String> moreSkus) throws IabException {
	   return this.loadInventory(querySkuDetails, moreSkus, null);
	}

	/**
	 * Returns an Inventory that may be empty or partial. When billing is unavailable or a query
	 * throws, the error is logged and whatever was gathered is returned.
	 */
	private Inventory loadInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
		Inventory inv = new Inventory();
		if(this.isBillingNotClosed() && this.isBillingReady()) {
		   try {
	   		// POPULATE PURCHASE HISTORY FIRST, THEN SKU DETAILS IF REQUESTED
		   	if(this.queryPurchases(inv, "inapp") == 0 && querySkuDetails) {
				   this.querySkuDetails("inapp", inv, moreItemSkus);
		   	}
		   }catch(Exception e) {
		   	Log.e("CLOUDCAST", "queryInventory ERROR: ", e);
		   }
		}
		return inv;
	}

	/**
	 * Pages through owned items, following the continuation token until it is empty. Each purchase
	 * whose signature verifies is added. A failed signature sets a flag, so -1003 is returned
	 * after all pages while the verified purchases stay added. A non-zero response or a missing
	 * list key returns at once.
	 */
	private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		String continueToken = null;
		boolean tampered = false;
	   do {
			Bundle ownedItems = this.billingService.getPurchases(3, this.getApplicationContext().getPackageName(), itemType, continueToken);
			int response = this.utils.getResponseCode(ownedItems);
	   	if(response != 0) return response;
			if(!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) return -1002;
   		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		   for(int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				if(Security.verifyPurchase(this.publicKey, purchaseData, signature)) {
					inv.addPurchase(new Purchase(itemType, purchaseData, signature));
				}else{
					tampered = true;
				}
		   }
		   continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		}while(!TextUtils.isEmpty(continueToken));
	   if(tampered) return -1003;
		return 0; // SUCCESS
	}

	/**
	 * Requests details for every owned SKU plus any extra SKU not already listed. An empty list
	 * returns 0 without a call. A reply without DETAILS_LIST returns its response code, or -1002
	 * when that code is 0.
	 */
	private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String> ();
	   skuList.addAll(inv.getAllOwnedSkus(itemType));
		if(moreSkus != null) {
			for(String sku : moreSkus) {
		   	if(!skuList.contains(sku)) skuList.add(sku);
			}
		}
	   if(skuList.size() == 0) return 0; // SUCCESS EVEN THOUGH NOTHING DONE			
	   Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = this.billingService.getSkuDetails(3, this.getApplicationContext().getPackageName(), itemType, query);
		if(!skuDetails.containsKey("DETAILS_LIST")) {
			int response = this.utils.getResponseCode(skuDetails);
   		if(response != 0) return response;
   		return -1002;
		}
		List<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		for(String thisResponse : responseList) {
	   	SkuDetails d = new SkuDetails(itemType, thisResponse);
	   	inv.addSkuDetails(d);
		}
		return 0; // SUCCESS
	}

	/**
	 * Handles only the request code saved by launchPurchaseFlow. Success requires RESULT_OK,
	 * response 0, both the data and signature extras, parseable purchase JSON and a valid
	 * signature. Each failure reports an error result through handlePurchaseDone, which then
	 * refreshes the inventory.
	 */
	private boolean handlePurchaseResult(int requestCode, int resultCode, Intent data) {
		boolean processed = false;
	   if(requestCode == this.purchaseRequestCode) {
	   	processed = true;
	   	if(this.isBillingNotClosed() && this.isBillingReady()) {
			   if(data == null) {
			   	this.handlePurchaseDone(new IabResult(-1002, null), null);
			   }else {
					int responseCode = this.utils.getResponseCode(data);
			   	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			   	String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		   		if(resultCode == Activity.RESULT_OK && responseCode == 0) {
						if(purchaseData == null || dataSignature == null) {
			      		this.handlePurchaseDone(new IabResult(-1008, null), null);
			         }else {
					   	Purchase purchase = null;
					   	try {
						   	purchase = new Purchase(this.purchaseItemType, purchaseData, dataSignature);
							}catch(JSONException e) {
						   	Log.e("CLOUDCAST", "IAP handleActivityResult ERROR: ", e);
			   		      this.handlePurchaseDone(new IabResult(-1002, null), null);
			   		      return true;
							}
							if(!Security.verifyPurchase(this.publicKey, purchaseData, dataSignature)) {
			   		      this.handlePurchaseDone(new IabResult(-1003, null), purchase);
  						}else {
			   		   	this.handlePurchaseDone(new IabResult(0, null), purchase);
		   		      }
			         }
		   		}else if(resultCode == Activity.RESULT_OK) {// Result code was OK, but in-app billing response was not OK. Result is failure.
		      		this.handlePurchaseDone(new IabResult(responseCode, null), null);
		   		}else if(resultCode == Activity.RESULT_CANCELED) {
				   	this.handlePurchaseDone(new IabResult(-1005, null), null);
		   		}else { // ANY OTHER RESULT CODE IS TREATED AS AN UNKNOWN ERROR
				   	this.handlePurchaseDone(new IabResult(-1006, null), null);
					}
					}
			   }
	   	}
	   return processed;
	}	
}
