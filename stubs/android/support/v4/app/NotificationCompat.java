// Stand-in for the support library's NotificationCompat.Builder: hands on to the platform's
// Notification.Builder, on a notification channel of this app from API 26 on.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

	private static final String CHANNEL_ID = "status";

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager manager = context.getSystemService(NotificationManager.class);
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
		}

		/** Intent sent when the notification is clicked. */
		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Time shown. */
		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		/** Ongoing: the user cannot dismiss it. */
		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
