/*
 * Sets up a WebView tab for the main activity and passes its events back to it. The constructor
 * runs configure. configure reads display and storage preferences, then installs a chrome client,
 * a view client and a touch listener. Their callbacks pass progress, titles, icons, new windows,
 * fullscreen video, auth and certificate prompts and tab updates to MainAct. The title and icon
 * callbacks record in two flags whether HistoryManager stored them, and onPageFinished reads those
 * flags to pick the history entry it adds. Every load goes through the loadUrl override, which
 * sends app links to other apps, media links to the player and everything else to the WebView.
 */
package com.zallezo.cloudcast.acts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zallezo.cloudcast.HistoryManager;
import com.zallezo.cloudcast.R;

import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CastWebView extends WebView {

	private MainAct activity;
	/**
	 * These hold the result of the latest title and icon updates to HistoryManager: true when no
	 * history entry took them. onPageFinished reads them to choose which addEntry overload to call.
	 */
	private boolean titleUnsaved, iconUnsaved;
	
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void configure(Context context) {
		
		// The context must be a MainAct, since any other context fails this cast with
		// ClassCastException. Every callback below relies on this field.
		activity = (MainAct) context;
		
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setBuiltInZoomControls(true);
		
        // setDisplayZoomControls exists only from Honeycomb on, so older releases skip this
        // preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	getSettings().setDisplayZoomControls(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ZOOM_BTNS", false));
        
		getSettings().setSaveFormData(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("SAVE_FORM", false));
		getSettings().setSavePassword(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("SAVE_PWD", false));
		getSettings().setJavaScriptEnabled(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		getSettings().setGeolocationEnabled(false);
		getSettings().setDomStorageEnabled(true);
		getSettings().setSupportMultipleWindows(true);
		getSettings().setAppCacheEnabled(true);
		
		try {
			getSettings().setAppCachePath(activity.getCacheDir().getPath());
		} catch (Exception e) {
			Log.e("CLOUDCAST", "CastWebView.setAppCachePath ERROR!", e);
		}
		
		// The cache limit is 1024 * 1024 * 5 = 5,242,880 bytes, or 5 MB.
		getSettings().setAppCacheMaxSize(1024 * 1024 * 5);
		getSettings().setDatabaseEnabled(true);
		getSettings().setDatabasePath(activity.getFilesDir().getPath() + "/storage_api");
		
		setWebChromeClient(new WebChromeClient() {
			
			@Override
			public View getVideoLoadingProgressView() {
				return LayoutInflater.from(activity).inflate(R.layout.prog_lyt, null);
			}
			
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
					Message message) {
				
				// Handing a new background tab to the transport and sending the message makes that
				// tab host the new window. Returning true tells WebView a window was created.
				WebView.WebViewTransport wvt = (WebView.WebViewTransport) message.obj;
				wvt.setWebView(activity.openBackgroundTab());
				message.sendToTarget();
				
				return true;
			}
			
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Every origin is refused, and the last false keeps the refusal from being
				// retained.
				callback.invoke(origin, false, false);
			}
			
			@Override
			public void onHideCustomView() {
				activity.closeFullscreen();
			}
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
				activity.setLoadProgress(progress);
			}
			
			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				// updateIcon's result is kept as iconUnsaved, which onPageFinished reads when it
				// adds the history entry.
				iconUnsaved = HistoryManager.getInstance().updateIcon(view.getUrl(), icon);
				activity.onPageFinished();
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleUnsaved = HistoryManager.getInstance().updateTitle(view.getUrl(), title);
				activity.refreshTabs();
			}
			
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				activity.openFullscreenView(view, callback);
			}
			
		});
		
		setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {	
				
				// A title or icon that no history entry took goes into the new entry; one already
				// stored is not passed again.
				if(titleUnsaved && iconUnsaved) HistoryManager.getInstance().addEntry(url, view.getTitle(), view.getFavicon());
				else if(titleUnsaved) HistoryManager.getInstance().addEntry(url, view.getTitle());
				else if(iconUnsaved) HistoryManager.getInstance().addEntry(url, view.getFavicon());
				else HistoryManager.getInstance().addEntry(url);
				
				activity.onTabUpdated(view.getId(), url);
				
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				// Reports the new URL to the tab list as soon as loading begins, and
				// onPageFinished reports it again once loading ends.
				activity.onTabUpdated(view.getId(), url);
				activity.resetFavicon();
			}
			
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
					String host, String realm) {
				activity.showHttpAuthDialog(handler, host, realm);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// The handler goes to the activity, which must proceed or cancel it to continue or
				// stop the load.
				activity.showSslWarning(handler);
			}
			
			@SuppressLint("DefaultLocale")
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
				
				// Media detection runs only on KitKat and later and only when at least one device
				// is listed. In every case null is returned, so WebView still fetches the resource
				// itself.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || activity.app.devices == null || activity.app.devices.isEmpty()) return null;
				
				// Fetch the resource in the background to find out whether it is a video
				new Thread() { public void run() {
					
					// Each intercepted request starts its own thread and client and issues a
					// separate GET for the same URL. The finally block shuts the client's
					// connections down whether the request succeeded or threw.
					DefaultHttpClient client = new DefaultHttpClient();
					try {
						
						HttpResponse response = client.execute(new HttpGet(url));
						HttpEntity resEntity = response.getEntity();
						
							// The content type is compared in lowercase, so "Video/MP4" counts. A
							// missing entity, header or value skips the call, and loadWhenNotVideo
							// runs on this background thread.
							if(resEntity != null && resEntity.getContentType() != null &&
							   resEntity.getContentType().getValue() != null
							   && resEntity.getContentType().getValue().toLowerCase(Locale.US).contains("video"))
								activity.loadWhenNotVideo(url);
						
					} catch (Exception e) {}
					finally { client.getConnectionManager().shutdown(); }
					
				}}.start();
				
				return null;
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Calling the overridden loadUrl sends link clicks through the same routing as
				// typed URLs. Returning true stops WebView from loading the URL on its own as
				// well.
				loadUrl(url);
				return true;
			}
			
		});
		
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					// Touch coordinates are stored only on press and release, for the activity to
					// read later. Returning false leaves the event to WebView, so scrolling and
					// clicks still work.
					activity.touchX = event.getX();
					activity.touchY = event.getY();
					view.requestFocus();
					break;
				default:
					break;
				}
				return false;
			}
			
		});
		
	}
	
	/**
	 * Preferences are read again on every call, so changes apply on the next load. A null user
	 * agent string restores the WebView default. The zoom preference must name a ZoomDensity
	 * constant such as FAR, MEDIUM or CLOSE, and any other stored value makes valueOf throw
	 * IllegalArgumentException.
	 */
	public void applyUserAgent() {
		if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("DESKTOP_MODE", false))
			getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; Intel Mac OS X 10.6; rv:7.0.1) Gecko/20100101 Chrome/28.0.1468.0");
		else getSettings().setUserAgentString(null);
		
		getSettings().setDefaultZoom(WebSettings.ZoomDensity.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getString("ZOOM_OUT_LEVEL", "MEDIUM")));
	}
	
	protected void startApp(String action, String url) {
		try {
			// Any failure, such as no app handling the intent, is logged and shown as a short
			// no_app toast instead of being thrown.
			activity.startActivity(new Intent(action, Uri.parse(url)));
		} catch (Exception e) {
			Log.e("CLOUDCAST", "CastWebView.startApp ERROR!", e);
			Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * configure sets the activity field that loadUrl, getTitle and every callback use.
	 */
	public CastWebView(Context context) {
		super(context);
		configure(context);
	}
	
	@Override
	public String getTitle() {
		// A page with no title yet reads as the new_tab string, which the tab list shows.
		return super.getTitle() == null ? activity.getString(R.string.new_tab) : super.getTitle();
	}
	
	@Override
	public void loadUrl(String url) {
		
		// A null URL is ignored before maybeShowInterstitial or any other side effect runs.
		if(url == null) return;
		
		// These run for every non-null URL, including ones handed to other apps or to playVideo.
		activity.maybeShowInterstitial();
		applyUserAgent();
		
		if(url.startsWith("file:///android_asset") || "about:blank".equals(url)) super.loadUrl(url);
		else if(url.toLowerCase(Locale.US).matches("^(vnd.youtube:|mailto:|market:|tel:|geo:).*"))
			startApp("android.intent.action.VIEW", url);
		else if(url.toLowerCase(Locale.US).matches("^.*(\\.3gp|\\.mp4|\\.mpg|\\.mkv|\\.webm|\\.aac|\\.m4a|\\.mp3" +
				   		  					 "|\\.ts|\\.flac|\\.mid|\\.xmf|\\.mxmf|\\.rtttl|\\.rtx|\\.ota" +
				   		  					 "|\\.imy|\\.ogg|\\.wav)(\\?.*|$)"))
			activity.playVideo(url);
		else { activity.checkNetwork(); super.loadUrl(url); }
		
	}

}
