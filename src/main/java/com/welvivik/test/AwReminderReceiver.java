/*
 * Builds and posts the reminder notification each time the alarm broadcast arrives, and ignores
 * the intent's contents. On API 26 and later it first creates the channel, which does nothing if
 * the channel already exists, and then builds on that channel; earlier versions use the builder
 * without a channel. The fixed notification id means a new reminder replaces one that is still
 * showing.
 */
package com.welvivik.test;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Posts the daily reminder when AwReminderBridge's alarm fires; tapping it opens MainActivity. */
public final class AwReminderReceiver extends BroadcastReceiver {
  static final String CHANNEL = "aw-daily-reminder";
  static final int NOTIFICATION_ID = 2106;

  @SuppressWarnings("deprecation")
  @Override
  public void onReceive(Context context, Intent intent) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP removes
    // activities above MainActivity when MainActivity is already in the task.
    PendingIntent open = PendingIntent.getActivity(context, 0,
        new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(Api26Forwards.newNotificationChannel(CHANNEL, "التذكير اليومي",
          NotificationManager.IMPORTANCE_DEFAULT));
      builder = Api26Forwards.newNotificationBuilder(context, CHANNEL);
    } else {
      builder = new Notification.Builder(context);
    }
    builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("تطبيق الأوفياء")
        .setContentText("حان وقت تذكيرك اليومي.").setContentIntent(open).setAutoCancel(true);
    // setAutoCancel(true) removes the notification once it is tapped.
    manager.notify(NOTIFICATION_ID, builder.build());
  }
}
