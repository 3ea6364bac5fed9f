/*
 * Posts a reminder notification each time this receiver gets a broadcast. Tapping the notification
 * opens MainActivity, and the notification then dismisses itself.
 */
package jp.co.solretro.speedcachecleaner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.solretro.speedcachecleaner.activity.MainActivity;

/**
 * 毎日22時のアラームを受けて、アプリを開く通知を出す
 */
public class Notifier extends BroadcastReceiver {

	/**
	 * Because the id is fixed, each new broadcast replaces the earlier notification instead of
	 * adding a second one.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent main = new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every broadcast reuse the same
		// PendingIntent for MainActivity, updating it in place rather than creating another.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.notifier_text))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
	}
}
