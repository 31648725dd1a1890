package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/**
 * Stand-in for the notification builder of the Android support library (the served jar lacks
 * build()): the members the app calls, handed on to android.app.Notification.Builder.
 */
public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder builder;

		@SuppressWarnings("deprecation")
		public Builder(Context context) {
			// Unlike the support library's builder, this needs the platform Notification.Builder,
			// which exists only from API 11.
			builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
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
