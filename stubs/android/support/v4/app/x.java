// Stand-in for the support library's NotificationCompat (obfuscated name android.support.v4.app.x):
// only the nested Builder (x.d) that PlayerService uses, passing everything on to
// android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class x {

	/** Notification builder (NotificationCompat.Builder). */
	@SuppressWarnings("deprecation")
	public static class d {

		private final Notification.Builder builder;

		public d(Context context) {
			builder = new Notification.Builder(context);
		}

		/** Small icon. */
		public d a(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Content title. */
		public d a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Content text. */
		public d b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Auto-cancel. */
		public d b(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		/** Only alert once. */
		public d a(boolean onlyAlertOnce) {
			builder.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		/** Defaults (sound, vibrate, lights flags). */
		public d b(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		/** Content intent. */
		public d a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/** Builds the notification. */
		public Notification a() {
			return builder.build();
		}
	}
}
