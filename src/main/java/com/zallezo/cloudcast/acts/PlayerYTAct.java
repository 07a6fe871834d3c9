package com.zallezo.cloudcast.acts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.cloudcast.App;
import com.zallezo.cloudcast.CloudReceiver;
import com.zallezo.cloudcast.Device;
import com.zallezo.cloudcast.KeyValue;
import com.zallezo.cloudcast.R;
import com.zallezo.cloudcast.Sender;
import com.zallezo.cloudcast.database.DbDevice;

import java.util.ArrayList;

/**
 * Plays a YouTube video or playlist in assets/yt_player.html, which wraps YouTube's iframe player.
 * Remote commands are passed to the page's cmd function, and the page answers through the
 * "cloudcast" JavaScript interface, which sends the acks.
 */
public class PlayerYTAct extends Activity {

    private String deviceId = null;
    private Sender sender = new Sender();
    private KeyValue videoInfo = null;
    public Device device = null;
    private Intent launchIntent;
    private Handler handler = new Handler();
    private WebView webView = null;
    /**
     * Set when the page reports ready, that is on the first PLAYING state of a load.
     */
    public boolean loaded = false;
    private App app;

    // The last state the page reported. Positions and durations are in milliseconds.
    private int duration = 0;
    private int position = 0;
    private int volume = 100;
    private boolean muted = false;
    private boolean loops = false;
    private boolean listMode = false;
    private boolean hasPrev = false;
    private boolean hasNext = false;

    /**
     * Posted from onStart with a 10-minute delay while the app is not upgraded, and cancelled in
     * onStop. The handler belongs to the UI thread, so the dialog can be shown right away.
     */
    private Runnable limitRunnable = new Runnable() {
        @Override
        public void run() {
            showLimitDialog();
        }
    };
    /**
     * Once true, ended() no longer clears app.ytPlayer, sends "complete" or finishes. The limit
     * dialog then decides how the activity ends.
     */
    private boolean limitShown = false;

    public void close() {
        app.ytPlayer = null;
        finish();
    }

    /**
     * Called by PlayerService from its worker thread, so the command is handed to the UI thread,
     * where the WebView must be used.
     */
    public void handleCommand(final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkIntent(intent);
            }
        });
    }

    /**
     * "load" and "loadList" start the page for the device named in ccDev. Every other command
     * needs a page that has reported ready. Any exception here, such as a non-numeric ccPos or
     * ccVol, is reported back as "error".
     */
    private void checkIntent(Intent intent) {
        try {
            String act = intent.getStringExtra("ccAct");

            if ("load".equals(act) || "loadList".equals(act)) {
                device = findDevice(intent.getStringExtra("ccDev"));
                videoInfo = new KeyValue(intent.getStringExtra("ccUrl"), intent.getStringExtra("ccTitle"));

                loadPage(videoInfo.getKey(), "loadList".equals(act));
            } else if (!loaded) {
                // Commands that arrive before the page is ready only show the no_player message.
                findViewById(R.id.prgLoad).setVisibility(View.GONE);
                TextView msg = (TextView) findViewById(R.id.txtLoad);
                msg.setText(R.string.no_player);
                msg.setPadding(0, 0, 0, 0);
            } else if ("sync".equals(act)) {
                // The sync reply carries the URL, title and duration that a plain ack omits. The
                // state is the last one the page reported.
                sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"syncAck\", \"ccUrl\" : \"" + videoInfo.getKey() + "\", \"ccTitle\" : \"" + videoInfo.getValue() + "\", \"ccDuration\" : \"" + duration + "\"" + getState() + "}");
            } else if ("pause".equals(act) || "resume".equals(act) || "rewind".equals(act)
                    || "forward".equals(act) || "prevList".equals(act) || "nextList".equals(act)) {
                // rewind and forward step 10 seconds. The page sends the ack through state().
                runCommand(act, "0");
            } else if ("seek".equals(act)) {
                // A missing or non-numeric ccPos makes Integer.valueOf throw, which ends in
                // sendError. Only a number ever reaches the page.
                runCommand(act, String.valueOf(Integer.valueOf(intent.getStringExtra("ccPos"))));
            } else if ("volume".equals(act)) {
                // ccVol is a percentage. The page also unmutes.
                runCommand(act, String.valueOf(Integer.valueOf(intent.getStringExtra("ccVol"))));
            } else if ("mute".equals(act)) {
                // Boolean.valueOf is true only for "true" in any case. Anything else unmutes.
                runCommand(act, String.valueOf(Boolean.valueOf(intent.getStringExtra("ccMuted"))));
            } else if ("loop".equals(act)) {
                runCommand(act, String.valueOf(Boolean.valueOf(intent.getStringExtra("ccLoops"))));
            } else if ("stop".equals(act)) {
                app.ytPlayer = null;
                sendComplete();
                finish();
            }
        } catch (Exception e) {
            Log.e("CLOUDCAST", "PlayerYTAct.checkIntent Error", e);

            sendError();
        }
    }

    /**
     * ccUrl is "ccYT=" + videoId, optionally followed by "&" + playlistId, for example
     * "ccYT=abcdefghijk&PL0123456789abcdef".
     */
    private void loadPage(String url, boolean asList) {
        String videoId = url.substring(5);
        String playlistId = null;
        if (videoId.contains("&")) {
            playlistId = videoId.substring(videoId.indexOf("&") + 1);
            videoId = videoId.substring(0, videoId.indexOf("&"));
        }

        loaded = false;
        findViewById(R.id.msgLoad).setVisibility(View.VISIBLE);

        webView.loadUrl("file:///android_asset/yt_player.html?v=" + Uri.encode(videoId)
                + (playlistId != null ? "&list=" + Uri.encode(playlistId) : "")
                + (asList ? "&asList=1" : "")
                + (device != null && device.isHideCtrls() ? "&controls=0" : ""));
    }

    /**
     * arg is always a number or true/false, so it can be put into the script as it is.
     */
    private void runCommand(String act, String arg) {
        webView.loadUrl("javascript:cmd('" + act + "', " + arg + ")");
    }

    private void setState(int pos, int vol, boolean mute, boolean loop, boolean list, boolean prev, boolean next) {
        position = pos;
        volume = vol;
        muted = mute;
        loops = loop;
        listMode = list;
        hasPrev = prev;
        hasNext = next;
    }

    /**
     * The state part shared by every ack, starting with the comma that follows the previous
     * field.
     */
    private String getState() {
        return ", \"ccPos\" : \"" + position + "\", \"ccVol\" : \"" + volume + "\", \"ccLoops\" : \"" + loops + "\", \"ccMuted\" : \"" + muted + "\", \"ccList\" : \"" + listMode + "\", \"ccPrev\" : \"" + hasPrev + "\", \"ccNext\" : \"" + hasNext + "\"";
    }

    private void sendAck(String action) {
        sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"" + action + "\"" + getState() + "}");
    }

    private void sendComplete() {
        sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"complete\"}");
    }

    private void sendError() {
        sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"error\"}");
    }

    /**
     * Messages are silently dropped when no device matched ccDev or the device list was empty.
     */
    private void sendMessage(String message) {
        if (device != null) {
            sender.send(device.getToken(), message);
        }
    }

    /**
     * limitShown is set first so ended() stays quiet. The dialog is not cancelable, so the user
     * must press close.
     */
    private void showLimitDialog() {
        limitShown = true;
        webView.loadUrl("javascript:cmd('stop', 0)");
        app.ytPlayer = null;

        sendComplete();

        AlertDialog.Builder alert = new AlertDialog.Builder(this).setPositiveButton(R.string.close, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                close();
            }
        }).setCancelable(false).setTitle(R.string.limit_msg).setMessage(R.string.thank_trial);
        alert.show();
    }

    /**
     * Returns null when no device matches or the list is empty.
     */
    private Device findDevice(String deviceId) {
        for (Device dv : app.devices) {
            if (dv.getDeviceId().equals(deviceId)) {
                return dv;
            }
        }

        return null;
    }

    /**
     * The "cloudcast" object of the page. Its methods are called on a background thread, so each
     * hands its work to the UI thread.
     */
    private class PageBridge {

        @JavascriptInterface
        public void ready(final int durationMs, final int posMs, final int vol, final boolean mute, final boolean loop, final boolean list, final boolean prev, final boolean next) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loaded = true;
                    findViewById(R.id.msgLoad).setVisibility(View.GONE);

                    duration = durationMs;
                    setState(posMs, vol, mute, loop, list, prev, next);
                    sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"loadAck\", \"ccDuration\" : \"" + duration + "\"" + getState() + "}");
                }
            });
        }

        @JavascriptInterface
        public void state(final String act, final int posMs, final int vol, final boolean mute, final boolean loop, final boolean list, final boolean prev, final boolean next) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setState(posMs, vol, mute, loop, list, prev, next);
                    sendAck(act + "Ack");
                }
            });
        }

        @JavascriptInterface
        public void ended() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!limitShown) {
                        app.ytPlayer = null;

                        sendComplete();

                        finish();
                    }
                }
            });
        }

        @JavascriptInterface
        public void error(final int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CLOUDCAST", "PlayerYTAct.error: " + code);

                    (Toast.makeText(PlayerYTAct.this, R.string.media_error, Toast.LENGTH_LONG)).show();
                    app.ytPlayer = null;

                    sendError();
                    finish();
                }
            });
        }
    }

    /**
     * app.devices is set to an empty list first, so a failed load leaves an empty list rather than
     * null. onPostExecute runs checkIntent on the launch intent even after a failure.
     */
    private class GetDevicesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... unused) {
            app.devices = new ArrayList<Device>();
            DbDevice db = new DbDevice(PlayerYTAct.this);

            try {
                db.open();
                app.devices = db.getDevices();
            } catch (Exception e) {
                Log.e("CLOUDCAST", "PlayerYTAct.GetDevicesTask.app", e);

                return null;
            } finally {
                db.close();
            }

            return (null);
        }

        @Override
        protected void onPostExecute(Void unused) {
            checkIntent(launchIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the sender that playback ended before the activity is closed.
        app.ytPlayer = null;
        sendComplete();
        super.onBackPressed();
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        // Registered before any command is handled, so every exit path has a reference to clear.
        app.ytPlayer = PlayerYTAct.this;

        App.acquireWakeLock(this);

        // Lets the player appear over the lock screen and turn the screen on when a command
        // arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Setup layout
        setContentView(R.layout.player_yt_act);

        webView = (WebView) findViewById(R.id.ytWeb);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page starts playback itself, without a tap on the receiving device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new PageBridge(), "cloudcast");

        // Load shared preference
        deviceId = PreferenceManager.getDefaultSharedPreferences(this).getString("DEV_ID", null);

        // Get the launch intent
        launchIntent = getIntent();

        // Load devices
        if (app.devices == null) {
            (new GetDevicesTask()).execute();
        } else {
            checkIntent(launchIntent);
        }
    }

    @Override
    protected void onDestroy() {
        App.releaseWakeLock();

        // Only an explicit true for NOTE_ID keeps the launch intent from being completed.
        boolean stickyIntent = launchIntent.getBooleanExtra("NOTE_ID", false);

        if (!stickyIntent) {
            CloudReceiver.completeWakefulIntent(launchIntent);
        }

        webView.destroy();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        checkIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 600000 ms is 10 minutes. onStop removes the callback, so every onStart grants a fresh 10
        // minutes. An upgraded app has no limit.
        if (!app.connected) {
            handler.postDelayed(limitRunnable, 600000L);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        handler.removeCallbacks(limitRunnable);
    }
}
