/*
 * Plays a video full-screen on command from a remote controller device and reports playback state
 * back to it, with a timed trial limit that an in-app purchase can lift. Commands arrive as
 * intents whose "ccAct" extra names the action. checkIntent applies them to the MediaPlayer
 * captured when the VideoView is prepared. Each reply is a hand-built JSON string sent through
 * Sender to the token of the controller found in app.devices. The App object's vdoPlayer field
 * points at this activity while it plays and is cleared before most exits. onStart schedules the
 * limit dialog and binds the billing service; a verified unlimited purchase found in the inventory
 * cancels that scheduled limit.
 */
package com.zallezo.cloudcast.acts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.cloudcast.App;
import com.zallezo.cloudcast.BillingUtils;
import com.zallezo.cloudcast.CloudReceiver;
import com.zallezo.cloudcast.Device;
import com.zallezo.cloudcast.KeyValue;
import com.zallezo.cloudcast.R;
import com.zallezo.cloudcast.Sender;
import com.zallezo.cloudcast.acts.billing.IabException;
import com.zallezo.cloudcast.acts.billing.IabResult;
import com.zallezo.cloudcast.acts.billing.Inventory;
import com.zallezo.cloudcast.acts.billing.Purchase;
import com.zallezo.cloudcast.acts.billing.Security;
import com.zallezo.cloudcast.acts.billing.SkuDetails;
import com.zallezo.cloudcast.database.DbDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PlayerVdoAct extends Activity {

    /**
     * Read from the "DEV_ID" default shared preference in onCreate and sent as ccDev in every
     * reply; stays null if that preference was never stored.
     */
    private String deviceId = null;
    /**
     * Assigned only in onPrepared, so it stays null until the video is ready; checkIntent treats
     * null as "no player running".
     */
    private MediaPlayer mediaPlayer = null;
    private Sender sender = new Sender();
    /**
     * Key is the video URL and value is its title, both from the last load command; echoed back in
     * syncAck replies.
     */
    private KeyValue videoInfo = null;
    /**
     * The controller that sent the load command, looked up by its ccDev id; while null,
     * sendMessage drops every reply.
     */
    public Device device = null;
    private Intent launchIntent;
    /**
     * Created with the activity on the main thread, so limitRunnable's delayed post is queued
     * there.
     */
    private Handler handler = new Handler();
    private AudioManager audioManager;
    /**
     * Maximum index of the music stream, read in onCreate; used to convert between stream indices
     * and the 0-100 percentages exchanged with the controller.
     */
    private int maxVolume;
    VideoView videoView = null;
    public boolean prepared = false;
    /**
     * Mirrors the last mute state this activity applied to the music stream and is reported in
     * every ack.
     */
    public boolean muted = false;
    private App app;

    /**
     * Posted by onStart with a delay and removed by onStop or by a verified purchase; it goes
     * through runOnUiThread before showing the dialog.
     */
    private Runnable limitRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLimitDialog();
                }
            });
        }
    };
    /**
     * Set when the limit dialog opens, so the completion listener leaves closing the activity to
     * the dialog's buttons.
     */
    private boolean limitShown = false;

    /**
     * Clears the App's reference before finishing, so the App no longer points at a closing
     * player.
     */
    public void closePlayer(){
        app.vdoPlayer = null;
        finish();
    }

    /**
     * A "load" command starts playback even when no player exists yet. Every other command needs a
     * prepared player; without one, the loading text is replaced with the no-player message. Any
     * exception, such as a missing ccPos or ccVol failing Integer.valueOf, is logged and answered
     * with an error reply.
     */
    private void checkIntent(Intent intent) {
        try {
            String act = intent.getStringExtra("ccAct");
            // Immersive mode is reapplied on every incoming command, not only when the activity is
            // created.
            enableImmersiveMode();

            if ("load".equals(act)) {
                // If ccDev matches no known device, device becomes null and no replies go out for
                // this session.
                device = findDevice(intent.getStringExtra("ccDev"));
                videoInfo = new KeyValue(intent.getStringExtra("ccUrl"), intent.getStringExtra("ccTitle"));

                // Preparation is asynchronous; the loadAck reply is sent from onPrepared, not
                // here.
                playVideo(videoInfo.getKey());
            } else {
                // Until onPrepared runs, even a stop or sync arriving during loading ends up in
                // this branch.
                if (mediaPlayer == null) {
                    findViewById(R.id.prgLoad).setVisibility(View.GONE);
                    TextView msg = (TextView) findViewById(R.id.txtLoad);
                    msg.setText(R.string.no_player);
                    msg.setPadding(0, 0, 0, 0);
                } else if ("sync".equals(act)) {
                    // Sync reports URL, title, duration, position, volume percent, looping and
                    // mute state in one reply, letting a controller rebuild its whole view.
                    sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"syncAck\", \"ccUrl\" : \"" + videoInfo.getKey() + "\", \"ccTitle\" : \"" + videoInfo.getValue() + "\", \"ccDuration\" : \"" + mediaPlayer.getDuration() + "\", \"ccPos\" : \"" + mediaPlayer.getCurrentPosition() + "\", \"ccVol\" : \"" + getVolumePercent() + "\", \"ccLoops\" : \"" + mediaPlayer.isLooping() + "\", \"ccMuted\" : \"" + muted + "\"}");
                } else if ("pause".equals(act)) {
                    mediaPlayer.pause();
                    sendAck("pauseAck");
                } else if ("resume".equals(act)) {
                    mediaPlayer.start();
                    sendAck("resumeAck");
                } else if ("rewind".equals(act)) {
                    // Steps back 10000 ms; at 25000 ms the seek goes to 15000 ms. The start call
                    // afterwards resumes playback even if the video was paused.
                    int pos = mediaPlayer.getCurrentPosition() - 10000;
                    mediaPlayer.seekTo(pos);
                    mediaPlayer.start();
                    sendAck("rewindAck");
                } else if ("forward".equals(act)) {
                    // Steps forward 10000 ms; at 25000 ms the seek goes to 35000 ms, and playback
                    // resumes.
                    int pos = mediaPlayer.getCurrentPosition() + 10000;
                    mediaPlayer.seekTo(pos);
                    mediaPlayer.start();
                    sendAck("forwardAck");
                } else if ("seek".equals(act)) {
                    // ccPos is an absolute position in milliseconds; a missing or non-numeric
                    // value throws into the catch below.
                    int pos = Integer.valueOf(intent.getStringExtra("ccPos"));
                    mediaPlayer.seekTo(pos);
                    mediaPlayer.start();
                    sendAck("seekAck");
                } else if ("volume".equals(act)) {
                    // A volume change also unmutes the stream.
                    muted = false;
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
                    // ccVol is a percentage scaled to a stream index: with maxVolume 15 and ccVol
                    // 50, vol is 0.5 and Math.round(7.5) gives 8. FLAG_SHOW_UI shows the system
                    // volume panel on this screen.
                    float vol = (float) Integer.valueOf(intent.getStringExtra("ccVol")) / 100;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(vol * maxVolume), AudioManager.FLAG_SHOW_UI);
                    sendAck("volumeAck");
                } else if ("mute".equals(act)) {
                    // Boolean.valueOf yields true only for "true", ignoring case, so a missing
                    // extra unmutes.
                    muted = Boolean.valueOf(intent.getStringExtra("ccMuted"));
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
                    sendAck("muteAck");
                } else if ("stop".equals(act)) {
                    // Stop answers with "complete" rather than an ack, because the activity
                    // finishes right after.
                    mediaPlayer.stop();
                    app.vdoPlayer = null;
                    sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"complete\"}");
                    finish();
                } else if ("loop".equals(act)) {
                    // Same parse as mute: any value other than "true" turns looping off.
                    mediaPlayer.setLooping(Boolean.valueOf(intent.getStringExtra("ccLoops")));
                    sendAck("loopAck");
                }
            }
        } catch (Exception e) {
            Log.e("CLOUDCAST", "PlayerVdoAct.checkIntent Error", e);

            sendError();
        }
    }

    /**
     * Shared reply format: position, volume percent, looping and mute, so the controller can
     * refresh after any command. It reads mediaPlayer, so callers only reach it after the null
     * check in checkIntent.
     */
    private void sendAck(String action) {
        sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"" + action + "\", \"ccPos\" : \"" + mediaPlayer.getCurrentPosition() + "\", \"ccVol\" : \"" + getVolumePercent() + "\", \"ccLoops\" : \"" + mediaPlayer.isLooping() + "\", \"ccMuted\" : \"" + muted + "\"}");
    }

    private void sendError() {
        sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"error\"}");
    }

    /**
     * Replies go only to the controller that sent the load command.
     */
    private void sendMessage(String message) {
        if (device != null) {
            sender.send(device.getToken(), message);
        }
    }

    /**
     * Stops playback, clears the App reference and tells the controller it is complete before the
     * dialog appears. The dialog offers upgrade, share or close.
     */
    private void showLimitDialog() {
        limitShown = true;
        videoView.stopPlayback();
        app.vdoPlayer = null;

        sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"complete\"}");

        // Upgrade either finishes at once when already upgraded, or starts the purchase flow; the
        // result comes back through onActivityResult with UPGRADE_REQUEST.
        AlertDialog.Builder alert = new AlertDialog.Builder(this).setPositiveButton(R.string.upgrade, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startUpgrade();
                } catch (Exception e) {
                    Log.e("CLOUDCAST", "PlayerVdoAct.showUpgrade.upgrade", e);

                    (Toast.makeText(PlayerVdoAct.this, R.string.no_app, Toast.LENGTH_SHORT)).show();
                }
            }
        }).setNeutralButton(R.string.share, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Plain-text share offered through a chooser. The activity finishes afterwards
                    // whether or not the chooser could be started.
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_sub));
                    share.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_msg));
                    startActivity(Intent.createChooser(share, getString(R.string.share_using)));
                } catch (Exception e) {
                    Log.e("CLOUDCAST", "PlayerVdoAct.showUpgrade.share.startActivity", e);

                    (Toast.makeText(PlayerVdoAct.this, R.string.no_app, Toast.LENGTH_SHORT)).show();
                }

                app.vdoPlayer = null;
                finish();
            }
        }).setNegativeButton(R.string.close, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                app.vdoPlayer = null;
                finish();
            }
        }).setCancelable(false).setTitle(R.string.limit_msg).setMessage(R.string.thank_trial);
        alert.show();
    }

    /**
     * The public key must be set before binding, because the inventory query started after binding
     * verifies purchase signatures with it.
     */
    private void initBilling() {
        setPublicKey(deviceHelper.getFirstKey());

        bindBillingService();
    }

    private void reloadInventory() {
        refreshInventory();
    }

    /**
     * Linear scan that returns the first device whose id matches, or null. app.devices is non-null
     * here because onCreate runs GetDevicesTask first when the list is missing, and that task
     * assigns at least an empty list.
     */
    private Device findDevice(String deviceId) {
        for (Device dv : app.devices) {
            if (dv.getDeviceId().equals(deviceId)) {
                return dv;
            }
        }

        return null;
    }

    protected int getVolumePercent() {
        // Float division, then truncation toward zero: index 9 of 15 gives 60, and index 7 of 15
        // gives 46.67, reported as 46.
        return (int) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100.0F / maxVolume);
    }

    /**
     * ORs the flags into the current visibility, so earlier flags such as low profile are kept.
     * With sticky immersive mode, swiped-in bars hide again on their own. Failures are only
     * logged.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableImmersiveMode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                Log.d("CLOUDCAST", "KITKAT-VDO: before " + flags);
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                Log.d("CLOUDCAST", "KITKAT-VDO: after " + flags);
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        } catch (Exception e) {
            Log.e("CLOUDCAST", "PlayerVdoAct.doImmersive Error", e);

        }
    }

    /**
     * All listeners are attached before setVideoURI, which starts preparing the stream. Failures
     * here are only logged, so the loading message stays on screen.
     */
    public void playVideo(String vdoURL) {
        try {
            videoView = (VideoView) findViewById(R.id.vdoView);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer media) {
                    // Hides the loading message once the stream is ready.
                    findViewById(R.id.msgLoad).setVisibility(View.GONE);
                    videoView.start();

                    // For devices set to hide controls, the MediaController attached below is
                    // removed once playback starts.
                    if (device != null && device.isHideCtrls()) {
                        videoView.setMediaController(null);
                    }

                    // Keeps the prepared MediaPlayer so later commands can seek, pause, loop and
                    // read duration directly.
                    mediaPlayer = media;
                    mediaPlayer.setScreenOnWhilePlaying(true);

                    // Each newly loaded video starts unmuted, whatever state earlier commands left
                    // behind.
                    muted = false;
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
                    // Only the load reply carries the duration along with the usual state fields.
                    sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"loadAck\", \"ccDuration\" : \"" + mediaPlayer.getDuration() + "\", \"ccPos\" : \"" + mediaPlayer.getCurrentPosition() + "\", \"ccVol\" : \"" + getVolumePercent() + "\", \"ccLoops\" : \"" + mediaPlayer.isLooping() + "\", \"ccMuted\" : \"" + muted + "\"}");

                    prepared = true;

                    enableImmersiveMode();
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.d("CLOUDCAST", "onCompletion: " + mediaPlayer.isLooping());

                    // When the limit dialog caused the stop, the dialog's buttons finish the
                    // activity instead.
                    if (!limitShown) {
                        app.vdoPlayer = null;

                        sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"complete\"}");

                        finish();
                    }
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                // Returning true marks the error as handled. The VideoView then shows no error
                // dialog of its own and does not call the completion listener, so only one "error"
                // reply and one finish happen.
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    (Toast.makeText(PlayerVdoAct.this, R.string.media_error, Toast.LENGTH_LONG)).show();
                    app.vdoPlayer = null;

                    sendError();
                    finish();
                    return true;
                }
            });

            // The controller is anchored to the video view; onPrepared detaches it for devices set
            // to hide controls.
            MediaController mc = new MediaController(this);
            mc.setAnchorView(videoView);

            Uri video = Uri.parse(vdoURL);
            videoView.setMediaController(mc);
            videoView.setVideoURI(video);
        } catch (Exception e) {
            Log.e("CLOUDCAST", "PlayerVdoAct.playVideo ERROR!", e);
        }
    }

    /**
     * Returns false only for a request code other than the one recorded by launchPurchaseFlow.
     * Apart from the inactive and not-ready cases, each path ends in handlePurchaseResult, which
     * finishes the activity.
     */
    private boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode) {
            return false;
        }

        if (!isBillingActive()) {
            return true;
        }

        if (!isBillingReady()) {
            return true;
        }

        // A result without data is reported as a bad response.
        if (data == null) {
            handlePurchaseResult(new IabResult(IABHELPER_BAD_RESPONSE, null), null);
            return true;
        }

        int responseCode = deviceHelper.getResponseCode(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // A purchase counts only when both the activity result is OK and the billing response code
        // is 0.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            // Both the purchase JSON and its signature must be present before any parsing is
            // attempted.
            if (purchaseData == null || dataSignature == null) {

                handlePurchaseResult(new IabResult(IABHELPER_MISSING_PURCHASE_DATA, null), null);
                return true;
            }

            Purchase purchase = null;
            try {
                purchase = new Purchase(pendingSku, purchaseData, dataSignature);

                // Verified with the key set in initBilling; on failure the parsed purchase is
                // still passed along, with a failure result.
                if (!Security.verifyPurchase(publicKey, purchaseData, dataSignature)) {
                    handlePurchaseResult(new IabResult(IABHELPER_VERIFICATION_FAILED, null), purchase);
                    return true;
                }
            } catch (JSONException e) {
                Log.e("CLOUDCAST", "IAP handleActivityResult ERROR: ", e);
                handlePurchaseResult(new IabResult(IABHELPER_BAD_RESPONSE, null), null);
                return true;
            }

            handlePurchaseResult(new IabResult(BILLING_RESPONSE_RESULT_OK, null), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // The activity returned OK but billing reported an error; that response code is passed
            // through unchanged.
            handlePurchaseResult(new IabResult(responseCode, null), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            handlePurchaseResult(new IabResult(IABHELPER_USER_CANCELLED, null), null);
        } else {
            handlePurchaseResult(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, null), null);
        }

        return true;
    }

    /**
     * Shows the restart hint only for a successful "unlimited_version" purchase. In every case it
     * clears the App reference and finishes, so the upgrade takes effect on the next launch.
     */
    private void handlePurchaseResult(IabResult result, Purchase info) {
        if (result.isSuccess()) {
            if (info != null && info.getSku().equals("unlimited_version")) {
                (Toast.makeText(this, R.string.purch_restart, Toast.LENGTH_LONG)).show();
            }
        }

        app.vdoPlayer = null;
        finish();
    }

    /**
     * Called from the service connection; a usable service leads to an inventory refresh, and
     * anything else only shows a toast.
     */
    private void checkBillingResult(IabResult result) {
        if (result.isSuccess()) {
            reloadInventory();
        } else {
            (Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG)).show();
        }
    }

    /**
     * app.connected ends up true only if the owned "unlimited_version" purchase belongs to this
     * package, has purchase state 0, and carries a developer payload equal to the value passed as
     * extraData in startUpgrade. Only then is the pending trial limit cancelled.
     */
    private void handleInventoryResult(IabResult result, Inventory inventory) {
        if (!result.isSuccess() || inventory == null
                || inventory.getPurchase("unlimited_version") == null) {
            app.connected = false;
        } else {
            // This is where the unlimited upgrade is verified...
            Purchase purchase = inventory.getPurchase("unlimited_version");
            if (getPackageName().equals(purchase.getPackageName())
                    && "unlimited_version".equals(purchase.getSku())
                    && purchase.getPurchaseState() == 0
                    && BillingUtils.getSecondKey().equals(purchase.getDeveloperPayload())) {
                app.connected = true;
                handler.removeCallbacks(limitRunnable);
            }
        }
    }

    /**
     * Response code the billing service returns on success; every service reply below is compared
     * with it.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Local result codes are offsets from this base: -1002 bad response, -1003 verification
     * failed, -1004 send failed, -1005 cancelled, -1006 unknown response, -1008 missing data.
     */
    private static final int IABHELPER_ERROR_BASE = -1000;
    private static final int IABHELPER_BAD_RESPONSE = IABHELPER_ERROR_BASE - 2;
    private static final int IABHELPER_VERIFICATION_FAILED = IABHELPER_ERROR_BASE - 3;
    private static final int IABHELPER_SEND_INTENT_FAILED = IABHELPER_ERROR_BASE - 4;
    private static final int IABHELPER_USER_CANCELLED = IABHELPER_ERROR_BASE - 5;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = IABHELPER_ERROR_BASE - 6;
    private static final int IABHELPER_MISSING_PURCHASE_DATA = IABHELPER_ERROR_BASE - 8;

    /**
     * Loads the saved devices off the UI thread, then handles the launch intent on the UI thread.
     * app.devices is first set to an empty list, so findDevice can still iterate if the database
     * read fails.
     */
    private class GetDevicesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... unused) {
            app.devices = new ArrayList<Device>();
            DbDevice db = new DbDevice(PlayerVdoAct.this);

            try {
                db.open();
                app.devices = db.getDevices();
            } catch (Exception e) {
                Log.e("CLOUDCAST", "PlayerVdoAct.GetDevicesTask.app", e);

                return null;
            } finally {
                // Closed in finally, so the database is released on both success and failure.
                db.close();
            }

            return (null);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Also runs after a failed read, since doInBackground returns normally, so the launch
            // command is still processed.
            checkIntent(launchIntent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        checkIntent(intent);
    }

    // ////////////////////////////////////
    // RUNS IN BACKGROUND
    private Inventory queryInventoryItems(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Queries in-app items only; no subscription SKUs are passed.
        return queryInventory(querySkuDetails, moreSkus, null);
    }

    /**
     * Runs on a background thread. Inactive billing, a non-OK response or an exception each return
     * the empty or partial Inventory gathered so far rather than an error. handleInventoryResult
     * then decides only by whether the purchase is present.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
        Inventory inv = new Inventory();
        int r;

        if (!isBillingActive()) {
            return inv;
        }

        if (!isBillingReady()) {
            return inv;
        }

        // Get the purchases first...
        try {
            // Purchases are queried first because queryDetails builds its SKU list from the owned
            // items in inv.
            r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                return inv;
            }

            if (querySkuDetails) {
                r = queryDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    return inv;
                }
            }
        } catch (Exception e) {
            Log.e("CLOUDCAST", "queryInventory ERROR: ", e);
        }

        return inv;
    }

    /**
     * Pages through owned items, following the continuation token until it is null or empty. The
     * data and signature lists are index-aligned. Items that fail signature verification are
     * skipped, but the loop continues, and the final code reports the failure.
     */
    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        String continueToken = null;

        boolean verificationFailed = false;
        do {
            Bundle ownedItems = billingService.getPurchases(
                    IABHELPER_BILLING_API_VERSION,
                    getApplicationContext().getPackageName(),
                    itemType, continueToken);

            int response = deviceHelper.getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }

            // All three lists must be present; a reply missing any one of them counts as a bad
            // response.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {

                return IABHELPER_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (Security.verifyPurchase(publicKey, purchaseData, signature)) {

                    Purchase purchase = new Purchase(itemType, purchaseData, signature);
                    inv.addPurchase(purchase);
                } else {
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

        } while (!TextUtils.isEmpty(continueToken));

        // Verified purchases stay in inv even when the method returns the verification-failed
        // code.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Merges owned SKUs with the extra ones, without duplicates: owned [a] plus extra [a, b] gives
     * [a, b]. With no SKUs at all it returns OK without calling the service.
     */
    private int queryDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Get the mentioned and owned skus and put them into a list

        ArrayList<String> querySkus = new ArrayList<String>();
        querySkus.addAll(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!querySkus.contains(sku)) {
                    querySkus.add(sku);
                }
            }
        }

        if (querySkus.size() == 0) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus2 = new Bundle();
        querySkus2.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, querySkus);
        Bundle skuDetails = billingService.getSkuDetails(
                IABHELPER_BILLING_API_VERSION,
                getApplicationContext().getPackageName(),
                itemType, querySkus2);

        // Without a details list, a non-OK code is passed through, and an OK code with no list
        // counts as a bad response.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {

            int response = deviceHelper.getResponseCode(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            } else {
                return IABHELPER_BAD_RESPONSE;
            }
        }

        ArrayList<String> detailsJsonList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);

        for (String detailsJson : detailsJsonList) {
            SkuDetails details = new SkuDetails(itemType, detailsJson);

            inv.addSkuDetails(details);
        }

        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Convenience overload for in-app items.
     */
    private void launchPurchaseFlow(Activity act, String sku, int requestCode, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, extraData);
    }

    /**
     * Does nothing if billing is disposed or not ready. A non-OK buy-intent response or a failure
     * to start the intent ends in handlePurchaseResult, which finishes the activity.
     */
    private void launchPurchaseFlow(final Activity act, String sku, String itemType, int requestCode, String extraData) {
        if (!isBillingActive())
            return;
        if (!isBillingReady())
            return;

        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(
                    IABHELPER_BILLING_API_VERSION, getApplicationContext().getPackageName(), sku, itemType, extraData);
            int response = deviceHelper.getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                handlePurchaseResult(new IabResult(response, null), null);
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                // Must be recorded before the purchase screen starts, because handleActivityResult
                // rejects any request code that differs from purchaseRequestCode.
                purchaseRequestCode = requestCode;
                pendingSku = itemType;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        requestCode, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            }
        } catch (IntentSender.SendIntentException e) {
            Log.e("CLOUDCAST", "launchPurchaseFlow ERROR1: ", e);
            handlePurchaseResult(new IabResult(IABHELPER_SEND_INTENT_FAILED, null), null);
        } catch (RemoteException e) {
            Log.e("CLOUDCAST", "launchPurchaseFlow ERROR2: ", e);
            handlePurchaseResult(new IabResult(IABHELPER_REMOTE_EXCEPTION, null), null);
        }
    }

    /**
     * Skips binding when billing is disposed or already ready. The connection callback checks
     * in-app billing support at API version 3 before setting billingReady, then reports OK, which
     * triggers the inventory refresh. A connection that arrives after unbinding is ignored through
     * billingDisposed.
     */
    private void bindBillingService() {
        if (!isBillingActive()) {
            return;
        }

        if (!billingReady) {

            // Create the service connection
            billingConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    billingService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (!billingDisposed) {
                        // Assign the billing service
                        billingService = IInAppBillingService.Stub.asInterface(service);

                        String packageName = getApplicationContext().getPackageName();

                        // Check billing services is available
                        try {
                            int response = billingService.isBillingSupported(
                                    IABHELPER_BILLING_API_VERSION,
                                    packageName,
                                    ITEM_TYPE_INAPP);

                            if (response != BILLING_RESPONSE_RESULT_OK) {
                                checkBillingResult(new IabResult(response, null));
                                return;
                            } else {
                                billingReady = true;
                            }
                        } catch (RemoteException e) {
                            checkBillingResult(new IabResult(IABHELPER_REMOTE_EXCEPTION, null));
                            Log.e("CLOUDCAST", "queryInventory ERROR: ", e);

                            return;
                        }

                        checkBillingResult(new IabResult(BILLING_RESPONSE_RESULT_OK, null));
                    }
                }
            };

            // Kick off the connection
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Restricting the intent to one package makes it explicit; bindService rejects
            // implicit service intents on newer Android releases.
            serviceIntent.setPackage("com.android.vending");

            // Verify the intent will resolve to at least one application...
            if (getApplicationContext().getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
                // No services exist
                billingConnection = null;
                // No matching service is reported as unavailable, which shows the no-billing
                // toast.
                checkBillingResult(new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, null));
            } else {
                // Bound on the application context, so unbindBillingService unbinds on that same
                // context.
                getApplicationContext().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Once disposed, isBillingActive returns false for the rest of this instance. An inventory
     * thread that finishes later then drops its result.
     */
    private void unbindBillingService() {
        billingReady = false;

        if (billingConnection != null) {
            getApplicationContext().unbindService(billingConnection);
        }

        billingDisposed = true;
        billingConnection = null;
        billingService = null;
    }

    /**
     * Can be called from the inventory thread, which is why its toast goes through runOnUiThread.
     */
    private boolean isBillingActive() {
        if (billingDisposed) {
            runOnUiThread(new Runnable() { public void run() { (Toast.makeText(PlayerVdoAct.this, R.string.no_bill, Toast.LENGTH_LONG)).show(); } });
        }

        return !billingDisposed;
    }

    private boolean isBillingReady() {
        if (!billingReady) {
            runOnUiThread(new Runnable() { public void run() { (Toast.makeText(PlayerVdoAct.this, R.string.no_bill, Toast.LENGTH_LONG)).show(); } });
        }

        return billingReady;
    }

    private void refreshInventory() {
        loadInventoryAsync(true, null);
    }

    /**
     * The Handler is created on the calling thread, the main thread when reached from
     * onServiceConnected, so handleInventoryResult runs there. The query itself runs on a new
     * thread.
     */
    private void loadInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus) {
        final Handler handler = new Handler();

        if (!isBillingActive()) {
            return;
        }

        if (!isBillingReady()) {
            return;

        }

        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventoryItems(querySkuDetails, moreSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                }

                // The result is dropped if billing was disposed while the query ran.
                if (!billingDisposed) {
                    final IabResult result_f = result;
                    final Inventory inv_f = inv;
                    handler.post(new Runnable() {
                        public void run() {
                            handleInventoryResult(result_f, inv_f);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * When already upgraded, it only tells the user to restart and finishes. Otherwise it buys
     * "unlimited_version" with UPGRADE_REQUEST and a payload that handleInventoryResult later
     * compares with the purchase's developer payload.
     */
    private void startUpgrade() {
        if (app.connected) {
            // Already upgraded, restart the app...
            (Toast.makeText(this, R.string.already_own_restart, Toast.LENGTH_LONG)).show();
            finish();
        }
        else {
            launchPurchaseFlow(
                    PlayerVdoAct.this,
                    "unlimited_version",
                    UPGRADE_REQUEST,
                    BillingUtils.getSecondKey());
        }
    }

    /**
     * Set only after isBillingSupported returns OK, and reset when billing is unbound.
     */
    boolean billingReady = false;
    private IInAppBillingService billingService;
    private ServiceConnection billingConnection;
    /**
     * Set only by unbindBillingService; once true, no billing call proceeds in this instance.
     */
    boolean billingDisposed = false;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int IABHELPER_BILLING_API_VERSION = 3;
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private String publicKey = null;
    private int purchaseRequestCode;
    private String pendingSku;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 3;

    /**
     * Request code that routes the purchase result through onActivityResult.
     */
    private static final int UPGRADE_REQUEST = 15067;

    private void setPublicKey(String skey) {
        publicKey = skey;
    }

    private BillingUtils deviceHelper = new BillingUtils();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // Only the upgrade request is forwarded to the purchase handling; other results are
        // ignored.
        switch(requestCode) {
            case UPGRADE_REQUEST:
                handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The App reference is cleared and the controller told playback is complete before the
        // default back handling finishes the activity.
        app.vdoPlayer = null;
        sendMessage("{\"ccDev\" : \"" + deviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"complete\"}");
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        // Registers this activity as the App's current video player before any command is handled.
        app.vdoPlayer = PlayerVdoAct.this;

        // Paired with releaseWakeLock in onDestroy.
        App.acquireWakeLock(this);

        // Lets the player appear over the lock screen, dismiss the keyguard and turn the screen
        // on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Setup layout
        setContentView(R.layout.player_vdo_act);

        // Low-profile and immersive flags are applied only when BillingUtils does not report a
        // legacy release; setSystemUiVisibility needs the Honeycomb API named in TargetApi.
        if (! new BillingUtils().isLegacyAndroid()) {
            findViewById(R.id.vdoPlayer).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            enableImmersiveMode();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Must be read before any command, because the volume conversions divide by it.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Load shared preference
        deviceId = PreferenceManager.getDefaultSharedPreferences(this).getString("DEV_ID", null);

        // Get the launch intent
        launchIntent = getIntent();

        // Load devices
        if (app.devices == null) {
            (new GetDevicesTask()).execute();
        } else {
            // Devices are already loaded, so the launch command is handled right away instead of
            // after GetDevicesTask.
            checkIntent(launchIntent);
        }
    }

    @Override
    protected void onDestroy() {
        App.releaseWakeLock();

        // When the boolean "NOTE_ID" extra is false or absent, the launch intent is passed to
        // CloudReceiver.completeWakefulIntent.
        boolean stickyIntent = launchIntent.getBooleanExtra("NOTE_ID", false);

        if (!stickyIntent) {
            CloudReceiver.completeWakefulIntent(launchIntent);
        }

        // Disposes billing for good, so a later inventory result is not delivered to this
        // destroyed activity.
        unbindBillingService();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The limit fires after 600000 ms, ten minutes of foreground time. onStop removes it, so
        // each start begins a full new countdown.
        handler.postDelayed(limitRunnable, 600000L);

        // Billing is set up on each start; bindBillingService returns early once billing is ready.
        initBilling();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the countdown while the activity is not visible.
        handler.removeCallbacks(limitRunnable);
    }
}
