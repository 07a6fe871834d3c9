/*
 * Handles push messages forwarded by CloudReceiver, one at a time on the IntentService worker
 * thread. Each gcm message names a sending device, a command and a window. The sender is checked
 * against the stored device list, and the message is then passed to a running player, turned into
 * an activity launch or a notification, or answered with a reply through Sender. The intent's
 * component doubles as the result: it is cleared first, and an activity starts at the end only if
 * some branch set it.
 */
package com.zallezo.cloudcast;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zallezo.cloudcast.acts.DeviceAct;
import com.zallezo.cloudcast.acts.MainAct;
import com.zallezo.cloudcast.acts.PlayerVdoAct;
import com.zallezo.cloudcast.acts.PlayerYTAct;
import com.zallezo.cloudcast.database.DbDevice;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

public class PlayerService extends IntentService {
	
	private App app;
	
	public PlayerService() {
		super("PlayerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
			// Published so that Sender can read preferences and show toasts from this worker.
			App.appContext = getApplicationContext();
			app = (App) getApplication();
			
			boolean doNotDisturb = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("NO_DISTURB", false);
			boolean forceNotify = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("NOTIFY_PLAY", false);
			
			if("gcm".equals(messageType)) {
				String deviceId = intent.getStringExtra("ccDev");
				String command = intent.getStringExtra("ccAct");
				String window = intent.getStringExtra("ccWin");
				
				// Loaded from the database only while the cached list is null.
				if(app.devices == null) {
					app.devices = loadDevices();
				}
				
				// Clears the component set by CloudReceiver, so the final startActivity check sees
				// only a component chosen below.
				intent.setComponent(null);
				
				// A device is available when it is stored, not blocked, and do-not-disturb is off.
				boolean available = isDeviceAvailable(deviceId, false) && !doNotDisturb;
				
				if(("load".equals(command) || "loadList".equals(command)) && available) {
					
					Device device = findDevice(deviceId);
					
					// Any loaded YouTube player is closed before a new load, whichever window is
					// requested.
					if(isYtPlayerActive()) {
						app.ytPlayer.close();
					}
					
					if("yt".equals(window)) {
						if(isVideoPlayerActive()) {
							app.vdoPlayer.closePlayer();
						}
						// With notification on, the notification gets a copy aimed at the player
						// and the component is then cleared, so nothing starts now; otherwise the
						// player starts directly.
						if(device.isNotify() || forceNotify) {
							intent.setComponent(new ComponentName(this, PlayerYTAct.class));
							showNotification(intent, device.getName());
							intent.setComponent(null);
						} else {
							intent.setComponent(new ComponentName(this, PlayerYTAct.class));
						}
					} else if("vdo".equals(window)) {
						if(device.isNotify() || forceNotify) {
							intent.setComponent(new ComponentName(this, PlayerVdoAct.class));
							showNotification(intent, device.getName());
							intent.setComponent(null);
						} else {
							intent.setComponent(new ComponentName(this, PlayerVdoAct.class));
						}
					}
					
				} else if("sync".equals(command) && available) {
					
					// Sync goes to a player only when that player is showing media from this same
					// device.
					if(isYtPlayerActive() && app.ytPlayer.device.getDeviceId().equals(deviceId)) {
						
						app.ytPlayer.handleCommand(intent);

					} else if(isVideoPlayerActive() && app.vdoPlayer.device.getDeviceId().equals(deviceId)) {
						
						intent.setComponent(new ComponentName(this, PlayerVdoAct.class));
						
					} else { // this device is not active
						
						// Otherwise the sender is told this device is inactive, identified by the
						// stored DEV_ID.
						String ownDeviceId = PreferenceManager.getDefaultSharedPreferences(this).getString("DEV_ID", null);
						
						new Sender().send(getDeviceToken(deviceId), "{\"ccDev\" : \"" + ownDeviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"inactive\"}");
					
						// Releases the wake lock that CloudReceiver took for this intent.
						CloudReceiver.completeWakefulIntent(intent);
					}
						
				} else if("pair".equals(command)) {
					
					String regId = intent.getStringExtra("ccReg");
					
					// Replies with a pairAck that carries this device's name and deviceId, then
					// opens DeviceAct with the original extras.
					new Sender().send(regId, "{\"ccDev\" : \"" + app.deviceName + "\", \"ccAct\" : \"pairAck\", \"ccReg\" : \"" + app.deviceId + "\"}");
					
					intent.setComponent(new ComponentName(this, DeviceAct.class));
					CloudReceiver.completeWakefulIntent(intent);
					
				} else if("pairAck".equals(command)) {
					
					intent.setComponent(new ComponentName(this, DeviceAct.class));
					CloudReceiver.completeWakefulIntent(intent);
					
				} else if("yt".equals(window) && isYtPlayerActive() && available && 
						app.ytPlayer.device.getDeviceId().equals(deviceId)) {
					
					app.ytPlayer.handleCommand(intent);
					
				} else if("vdo".equals(window) && isVideoPlayerActive() && available && 
						app.vdoPlayer.device.getDeviceId().equals(deviceId)) {
					
					intent.setComponent(new ComponentName(this, PlayerVdoAct.class));
					
				} else if(isDeviceAvailable(deviceId, true) && "ack".equals(window) && app.mainActivity != null &&
						app.mainActivity.started) {
					
					// Acknowledgements go to MainAct even from blocked devices, but only while
					// that screen is started; REMOTE marks the launch as coming from a push
					// message.
					intent.setComponent(new ComponentName(this, MainAct.class));
					intent.putExtra("REMOTE", true);
					
				} else if("yt".equals(window) || "vdo".equals(window)) {
					
					// A player message that reaches no active player gets a complete
					// acknowledgement, if the sender's token is known.
					String ownDeviceId = PreferenceManager.getDefaultSharedPreferences(this).getString("DEV_ID", null);
					
					if(getDeviceToken(deviceId) != null) {
						new Sender().send(getDeviceToken(deviceId), "{\"ccDev\" : \"" + ownDeviceId + "\", \"ccWin\" : \"ack\", \"ccAct\" : \"complete\"}");
					}
				
					CloudReceiver.completeWakefulIntent(intent);
				}
				
				if(intent.getComponent() != null) {
					// An activity started from a service needs a new task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			Log.e("CLOUDCAST", "PlayerService.onHandleIntent Error", e);
		}
	}
	
	/**
	 * Returns an empty list if the database cannot be read; the connection is closed either way.
	 */
	private List<Device> loadDevices() {
		
		List<Device> results = new ArrayList<Device>();
		
		DbDevice db = new DbDevice(this);
		try {
			db.open();
			results = db.getDevices();
		} catch (Exception e) {
			Log.e("CLOUDCAST", "PlayerService.GetDevicesTask.app Error", e);
		} finally {
			db.close();
		}
		
		return results;
	}

	@SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
	private void showNotification(Intent notifyIntent, String deviceName) {
		
		// NOTE_ID grows by one per notification, starting at 101, so each notification gets its
		// own id and pending-intent request code.
		int noteId = PreferenceManager.getDefaultSharedPreferences(this).getInt("NOTE_ID", 100) + 1;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("NOTE_ID", noteId).commit();
		
		// Marks the intent with a NOTE_ID extra for the activity it launches.
		notifyIntent.putExtra("NOTE_ID", true);
		
		NotificationCompat.Builder nBuilder = 
				new NotificationCompat.Builder(this)
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setContentTitle("Cloudcast from " + deviceName)
	        .setContentText(notifyIntent.getStringExtra("ccTitle") == null ? getString(R.string.untitled_media) : notifyIntent.getStringExtra("ccTitle"))
	        .setAutoCancel(true)
	        .setOnlyAlertOnce(true)
	        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        
		// copy of the intent to open from the notification
		Intent resultIntent = new Intent(notifyIntent);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, noteId, resultIntent, 0);
		
		nBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(noteId, nBuilder.build());
	}

	/**
	 * When ignoreBlocked is true, blocked devices are accepted too; unknown ids are never
	 * available.
	 */
	private boolean isDeviceAvailable(String deviceId, boolean ignoreBlocked) {
		
		for(Device d : app.devices) {
			if(d.getDeviceId().equals(deviceId) && (ignoreBlocked || !d.isBlocked())) {
				return true;
			}
		}
		
		return false;
	}
	
	private String getDeviceToken(String deviceId) {
		
		for(Device d : app.devices) {
			if(d.getDeviceId().equals(deviceId)) {
				return d.getToken();
			}
		}
		
		return null;
	}
	
	private Device findDevice(String deviceId) {
		
		for(Device d : app.devices) {
			if(d.getDeviceId().equals(deviceId)) {
				return d;
			}
		}
		
		return null;
	}
	
	/**
	 * A player counts as active only once it reports prepared or loaded.
	 */
	private boolean isVideoPlayerActive() {
		return app.vdoPlayer != null && app.vdoPlayer.prepared;
	}
	
	private boolean isYtPlayerActive() {
		return app.ytPlayer != null && app.ytPlayer.loaded;
	}
}
