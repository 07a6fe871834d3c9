/*
 * Holds process-wide state shared by the activities, the push-message service and the sender:
 * references to the live main and player screens, the cached device list, rate-limit counters and
 * one wake lock. The static members can be reached without an App instance, so worker-thread code
 * such as Sender can use them.
 */
package com.zallezo.cloudcast;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import com.zallezo.cloudcast.acts.CastWebView;
import com.zallezo.cloudcast.acts.MainAct;
import com.zallezo.cloudcast.acts.PlayerVdoAct;
import com.zallezo.cloudcast.acts.PlayerYTAct;

import java.util.Date;
import java.util.List;

public class App extends Application {	
	
	public List<CastWebView> channels;
	
	public MainAct mainActivity; 
	public PlayerYTAct ytPlayer;
	public PlayerVdoAct vdoPlayer;
	
	// stored devices
	public List<Device> devices = null;
	
	public String deviceId = null;
	public String deviceName = null;
	
	public String pendingRegId = null;
	
	/**
	 * Rate-limit state that Sender.checkRateLimit reads and resets; a null throttleUntil means no
	 * window has started yet.
	 */
	public static int clickCount = 0;
	public static int throttleMultiplier = 0;
	public static Date throttleUntil = null;

	public static Context appContext = null;
	
	private static PowerManager.WakeLock wakeLock = null;

	public boolean connected = false;
	
	@SuppressLint("Wakelock")
	public static void acquireWakeLock(Context context) {
    	// Only one lock is held at a time, so repeated calls while it is held do nothing.
    	if(wakeLock == null) {
        	PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "CLOUDCAST");
    		wakeLock.acquire();
    	}
    }
    
    public static void releaseWakeLock() {
    	if(wakeLock != null) {
	    	wakeLock.release();
	    	wakeLock = null;
    	}
    }

	public static String getSecretPrefix() {
		return "";
	}
	
	public static String getCipherKeySuffix() {
		return "4642";
	}
}
