/*
 * Posts a status-bar notification whose tap reaches a NotificationClickListener, cancels
 * notifications by id, and collapses the status-bar panel. notify uses Notification.Builder on API
 * 11 and above and a hand-built RemoteViews layout below that; both paths create a fresh
 * NotificationClickReceiver for the listener, register it on the application context through
 * registerClickReceiver, and wrap a broadcast of the same click action in a PendingIntent. The
 * static sClickReceiver holds the one receiver currently registered, so a tap on any of these
 * notifications reaches only the listener from the most recent notify call.
 */
package bravevex.lonicera.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.RemoteViews;

import java.lang.reflect.Method;

import bravevex.lonicera.R;
import bravevex.lonicera.receiver.NotificationClickReceiver;

public class NotificationUtils {

	/**
	 * Receiver registered by the latest notify call, or null before the first; shared by every
	 * notification this class posts and only changed inside the synchronized register method.
	 */
	private static NotificationClickReceiver sClickReceiver;

	private static synchronized void registerClickReceiver(Context appContext,
			NotificationClickReceiver rec) {
		// Unregistering first keeps a single receiver registered for the click action, so an
		// earlier listener is not also called and its receiver does not stay on the application
		// context.
		if (sClickReceiver != null) {
			try {
				appContext.unregisterReceiver(sClickReceiver);
			} catch (IllegalArgumentException e) {
				// A clicked receiver has already unregistered itself.
			}
		}
		// The filter matches the action of the Intent wrapped in the PendingIntent; the two action
		// strings must stay identical or taps reach no receiver.
		appContext.registerReceiver(rec,
				new IntentFilter("bravevex.lonicera.intent.action.NotificationClick"));
		sClickReceiver = rec;
	}

	public static void notify(Context context, int id, int iconResId,
			String tickerText, String contentTitle,
			String contentText, final NotificationClickReceiver.NotificationClickListener listener) {
		if (Build.VERSION.SDK_INT >= 11) {
			notifyWithBuilder(context, id, iconResId, tickerText, contentTitle, contentText, listener);
		} else {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.app_notification);
			contentView.setTextViewText(R.id.title_tv, contentTitle);
			contentView.setTextViewText(R.id.content_tv, contentText);
			contentView.setTextViewText(R.id.time_tv,
					FormatUtils.formatHourMinute(System.currentTimeMillis()));
			Notification no = new Notification(iconResId, tickerText,
					System.currentTimeMillis());
			no.contentView = contentView;
			no.defaults = Notification.DEFAULT_VIBRATE;
			final NotificationClickReceiver rec = new NotificationClickReceiver();
			rec.setListener(listener);
			// Every call registers a new receiver on the application context, so it lives beyond
			// the calling Activity. The receiver registered by the previous call is unregistered.
			registerClickReceiver(context.getApplicationContext(), rec);
			Intent click = new Intent("bravevex.lonicera.intent.action.NotificationClick");
			// Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same
			// PendingIntent for this action, updated in place rather than one per notification id.
			PendingIntent pi = PendingIntent
					.getBroadcast(context, 0, click, PendingIntent.FLAG_UPDATE_CURRENT);
			no.contentIntent = pi;
			// The custom layout also gets the click handler on its root view with id app_no,
			// besides contentIntent for the notification as a whole.
			no.contentView.setOnClickPendingIntent(R.id.app_no, pi);
			// Assigning replaces the flag set with auto-cancel alone, so the notification is
			// removed once tapped.
			no.flags = Notification.FLAG_AUTO_CANCEL;
			manager.notify(id, no);
		}
	}
	
	@SuppressLint("NewApi")
	public static void notifyWithBuilder(Context context, int id, int iconResId,
			String tickerText, String contentTitle,
			String contentText, final NotificationClickReceiver.NotificationClickListener listener) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final NotificationClickReceiver rec = new NotificationClickReceiver();
		rec.setListener(listener);
		registerClickReceiver(context.getApplicationContext(), rec);
		Intent click = new Intent("bravevex.lonicera.intent.action.NotificationClick");
		PendingIntent pi = PendingIntent
				.getBroadcast(context, 0, click, PendingIntent.FLAG_UPDATE_CURRENT);
		// setDefaults and setAutoCancel mirror the vibration and auto-cancel flag set on the older
		// path.
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(tickerText).setContentTitle(contentTitle)
				.setContentText(contentText).setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_VIBRATE).setAutoCancel(true)
				.setSmallIcon(iconResId).setContentIntent(pi);
		Notification no = builder.build();
		manager.notify(id, no);
	}

	/**
	 * Removes the notification posted under the same id; the click receiver stays registered until
	 * the next notify call replaces it.
	 */
	public static void cancel(Context context, int id) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}

	public static void collapseStatusBar(Context context) {
		// Reaches StatusBarManager through reflection with the service name "statusbar", calling
		// collapsePanels from API 17 and collapse before it. Any failure, such as a missing method
		// or a denied permission, is only printed and the panel stays open.
		Object sbservice = context.getSystemService("statusbar");
		try {
			final Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
			Method collapse = null;
			if (Build.VERSION.SDK_INT >= 17) {
				collapse = statusbarManager.getMethod("collapsePanels");
			} else {
				collapse = statusbarManager.getMethod("collapse");
			}
			collapse.invoke(sbservice);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
