// Stand-in for the support library's WakefulBroadcastReceiver (obfuscated name android.support.v4.a.e):
// starts a service for a received intent while holding a partial wake lock, which the service
// releases with a(Intent) when its work is done.
package android.support.v4.a;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class e extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";

	private static final Map<Integer, PowerManager.WakeLock> activeWakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
	private static int nextId = 1;

	/**
	 * Starts the service named by the intent and holds a wake lock until a(Intent) is called
	 * with the same intent (or 60 seconds pass).
	 */
	public static ComponentName a(Context context, Intent intent) {
		synchronized (activeWakeLocks) {
			int id = nextId;
			nextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			ComponentName comp = context.startService(intent);
			if (comp == null) {
				return null;
			}
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + comp.flattenToShortString());
			wl.setReferenceCounted(false);
			wl.acquire(60 * 1000);
			activeWakeLocks.put(Integer.valueOf(id), wl);
			return comp;
		}
	}

	/**
	 * Releases the wake lock held for the intent. False when the intent carries no lock id.
	 */
	public static boolean a(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (activeWakeLocks) {
			PowerManager.WakeLock wl = activeWakeLocks.remove(Integer.valueOf(id));
			if (wl != null) {
				wl.release();
			}
			return true;
		}
	}
}
