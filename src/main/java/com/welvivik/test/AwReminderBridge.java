/*
 * Backs the page's daily reminder with a private SharedPreferences file and one repeating alarm.
 * enableDaily stores the time first and then arms the alarm, because arm always reads the hour and
 * minute back from the prefs, with 08:00 as the default. disableDaily clears the flag and cancels
 * an equal PendingIntent, and onResume arms the alarm again from the stored state. getState
 * reports those prefs together with whether notifications can show.
 */
package com.welvivik.test;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

/**
 * The daily reminder: the page reads its state, asks for the notification permission and turns the
 * reminder on at a time or off. The reminder is an inexact daily alarm to AwReminderReceiver.
 */
public final class AwReminderBridge {
  private static final String PREF = "welvivik-reminder-v1";
  private final Activity activity;

  public AwReminderBridge(Activity activity) {
    this.activity = activity;
  }

  /** JSON text: permission (notifications allowed), enabled, hour and minute. */
  @JavascriptInterface
  public String getState() {
    SharedPreferences prefs = prefs();
    // Locale.ROOT keeps the digits ASCII so the page can parse the JSON. With nothing stored, the
    // result is {"permission":…,"enabled":false,"hour":8,"minute":0}.
    return String.format(Locale.ROOT, "{\"permission\":%b,\"enabled\":%b,\"hour\":%d,\"minute\":%d}", permitted(),
        prefs.getBoolean("enabled", false), prefs.getInt("hour", 8), prefs.getInt("minute", 0));
  }

  /** Asks for POST_NOTIFICATIONS, which exists from Android 13; true when it is already granted. */
  @JavascriptInterface
  public boolean requestPermission() {
    if (permitted()) return true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The request runs on the UI thread with request code 21. Its answer arrives later through
      // the activity's permission result callback, not through this return value.
      activity.runOnUiThread(() -> activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 21));
    }
    return false;
  }

  @JavascriptInterface
  public boolean enableDaily(int hour, int minute) {
    // Out-of-range input, such as enableDaily(24, 0), returns false before anything is stored or
    // armed.
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return false;
    // apply writes to disk later but updates the in-memory values at once, so arm already reads
    // the new hour and minute.
    prefs().edit().putBoolean("enabled", true).putInt("hour", hour).putInt("minute", minute).apply();
    return arm();
  }

  @JavascriptInterface
  public boolean disableDaily() {
    prefs().edit().putBoolean("enabled", false).apply();
    try {
      ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent());
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  /** Alarms do not survive a reboot, so a reminder that is on is armed again on every resume. */
  void onResume() {
    if (prefs().getBoolean("enabled", false)) arm();
  }

  private boolean arm() {
    try {
      SharedPreferences prefs = prefs();
      Calendar next = Calendar.getInstance();
      next.set(Calendar.HOUR_OF_DAY, prefs.getInt("hour", 8));
      next.set(Calendar.MINUTE, prefs.getInt("minute", 0));
      next.set(Calendar.SECOND, 0);
      next.set(Calendar.MILLISECOND, 0);
      // Suppose it is 09:15 and 08:00 is stored: today's 08:00 has passed, so the first alarm
      // fires tomorrow at 08:00. A time equal to the current moment also moves a day ahead.
      if (!next.after(Calendar.getInstance())) next.add(Calendar.DAY_OF_YEAR, 1);
      // Setting the same PendingIntent again replaces the earlier alarm.
      ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
          AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent());
      return true;
    } catch (Exception error) {
      activity.runOnUiThread(() -> Toast.makeText(activity, "تعذّر ضبط التذكير اليومي.", Toast.LENGTH_SHORT).show());
      return false;
    }
  }

  private boolean permitted() {
    boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    // Notifications count as permitted only when the runtime permission allows them (always so
    // below Android 13) and the app's notification switch is on.
    return granted && ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
  }

  private PendingIntent alarmIntent() {
    // Every call builds the same component and uses request code 0, so it yields an equal
    // PendingIntent; that is what lets a new arm replace the old alarm and lets cancel find it.
    // FLAG_IMMUTABLE is required from Android 12.
    return PendingIntent.getBroadcast(activity, 0, new Intent(activity, AwReminderReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }
}
