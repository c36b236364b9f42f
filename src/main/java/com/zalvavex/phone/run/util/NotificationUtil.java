/*
 * Both paths get the manager through manager() and a builder through builder(); on API 26 and
 * above these create and use the low-importance "run" channel. The static call posts under a fixed
 * id. An instance must call showNotification before updateNotify, because the builder is made
 * there. cancelNotify removes the id last given to showNotification.
 */
package com.zalvavex.phone.run.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * 通知栏：静态方法发一条普通提醒；实例用于下载进度（显示、更新、取消）。
 */
public class NotificationUtil {

	private static final String CHANNEL_ID = "run";
	/**
	 * The id is fixed, so each new reminder replaces the one before.
	 */
	private static final int NOTIFY_USER_ID = 100;

	private NotificationManager manager;
	private Notification.Builder builder;
	private int notifyId;

	public NotificationUtil(Context context) {
		this.manager = manager(context);
	}

	public static void showNotification(Context context, String title, String content) {
		manager(context).notify(NOTIFY_USER_ID, builder(context, android.R.drawable.ic_dialog_info)
				.setContentTitle(title).setContentText(content).setAutoCancel(true).build());
	}

	public void showNotification(Context context, int id, String title, int progress) {
		notifyId = id;
		builder = builder(context, android.R.drawable.stat_sys_download).setContentTitle(title).setOngoing(true);
		// The notification starts as ongoing, so it cannot be swiped away while the download runs.
		updateNotify(id, title, progress, false);
	}

	/**
	 * failed 为 true 时去掉进度条，通知可以划掉
	 */
	public void updateNotify(int id, String title, int progress, boolean failed) {
		// For example, progress 40 shows a bar of 100 at 40 with text "40%" and stays ongoing.
		// With failed true, the max of 0 removes the bar, the text is empty and the notification
		// can be dismissed.
		builder.setContentTitle(title).setProgress(failed ? 0 : 100, progress, false).setOngoing(!failed)
				.setAutoCancel(failed).setContentText(failed ? "" : progress + "%");
		// This posts under the id argument, while cancelNotify uses notifyId.
		manager.notify(id, builder.build());
	}

	public void cancelNotify() {
		manager.cancel(notifyId);
	}

	private static NotificationManager manager(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			// Re-creating a channel with the same id on every call is allowed and keeps the
			// channel; IMPORTANCE_LOW shows the notification without sound.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Run", NotificationManager.IMPORTANCE_LOW));
		}
		return manager;
	}

	private static Notification.Builder builder(Context context, int icon) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		// The time shown is when the builder was made, not when the notification is updated.
		return builder.setSmallIcon(icon).setWhen(System.currentTimeMillis());
	}
}
