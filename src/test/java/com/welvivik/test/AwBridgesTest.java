/*
 * Robolectric tests that build MainActivity, take its WebView and call each JavaScript interface
 * and the WebView client directly. They read the outcomes from shadows: started intents, toasts,
 * the clipboard, alarms, notifications and permission requests. Bridges are looked up by the names
 * MainActivity registered, so renaming an interface breaks these lookups. The test thread is the
 * main thread, so runOnUiThread runs the bridges' posted work at once, before the assertions that
 * follow.
 */
package com.welvivik.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The page's bridges, taken from the WebView that MainActivity set up. */
@RunWith(RobolectricTestRunner.class)
public class AwBridgesTest {
  private MainActivity activity;
  private ShadowWebView web;

  @Before
  public void start() {
    // Each test gets a new activity that has gone through create, start and resume.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = shadowOf((WebView) activity.findViewById(R.id.webView));
  }

  @Test
  public void onlyBundledPagesStayInTheWebView() {
    WebViewClient client = web.getWebViewClient();
    WebView view = activity.findViewById(R.id.webView);
    // An asset URL returns false, so the WebView loads it itself.
    assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/index.html"));
    assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/page"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.parse("https://example.org/page"), started.getData());

    // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
    // sends the client into its toast branch.
    shadowOf(activity.getApplication()).checkActivities(true);
    // Even when opening fails, the link is consumed and never loads in the WebView.
    assertTrue(client.shouldOverrideUrlLoading(view, "mailto:nobody@example.org"));
    assertEquals("تعذّر فتح الرابط.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void textShareOpensAChooserWithTheTrimmedText() {
    AwTextShareBridge bridge = (AwTextShareBridge) web.getJavascriptInterface("AwTextShare");
    assertTrue(bridge.shareText("  السلام عليكم  "));
    // The started intent is the chooser, and EXTRA_INTENT unwraps the ACTION_SEND intent inside
    // it.
    Intent inner = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("السلام عليكم", inner.getStringExtra(Intent.EXTRA_TEXT));
    // Whitespace only trims to empty, and 12001 characters is one over the limit, so neither case
    // starts anything.
    assertFalse(bridge.shareText("   "));
    assertFalse(bridge.shareText("x".repeat(12001)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void imageShareSendsTheDecodedBytesThroughAContentUri() throws Exception {
    AwImageShareBridge bridge = (AwImageShareBridge) web.getJavascriptInterface("AwImageShare");
    // A few bytes are enough, because the bridge checks only the data URL prefix and not the image
    // content.
    byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    assertTrue(bridge.shareImage("data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP)));
    Intent inner = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", inner.getType());
    Uri uri = inner.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    assertTrue((inner.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading through the content resolver checks that the provider serves exactly the bytes that
    // were written.
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(image, in.readAllBytes());
    }
    // A non-image type is refused before any decoding happens.
    assertFalse(bridge.shareImage("data:text/html;base64,PGI+aGk8L2I+"));
  }

  @Test
  public void clipboardHoldsTheCopiedText() {
    AwClipboardBridge bridge = (AwClipboardBridge) web.getJavascriptInterface("AwClipboard");
    // The spaces around the text are trimmed before the copy.
    assertTrue(bridge.copyText(" رسالة للنسخ "));
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("رسالة للنسخ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertFalse(bridge.copyText(" "));
  }

  @Test
  public void reminderOnArmsTheNextOccurrenceAndOffCancelsIt() throws Exception {
    AwReminderBridge bridge = (AwReminderBridge) web.getJavascriptInterface("ALAWFIYA_NOTIFICATION_BRIDGE");
    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    // Hour 24 is out of range, so nothing is stored or armed.
    assertFalse(bridge.enableDaily(24, 0));
    assertNull(alarms.getNextScheduledAlarm());

    assertTrue(bridge.enableDaily(7, 30));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(alarm.getTriggerAtMs());
    long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
    // Whatever the current time, the first trigger is the next 07:30, at most one day away.
    assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);
    assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(30, at.get(Calendar.MINUTE));
    assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    JSONObject state = new JSONObject(bridge.getState());
    assertTrue(state.getBoolean("enabled"));
    assertEquals(7, state.getInt("hour"));

    // cancel with an equal PendingIntent removes the alarm armed above.
    assertTrue(bridge.disableDaily());
    assertNull(alarms.getNextScheduledAlarm());
  }

  @Test
  public void resumeArmsAReminderThatIsOn() {
    // commit writes synchronously, so the next activity sees these values. The prefs name must
    // match AwReminderBridge's PREF.
    activity.getSharedPreferences("welvivik-reminder-v1", Context.MODE_PRIVATE).edit()
        .putBoolean("enabled", true).putInt("hour", 20).putInt("minute", 0).commit();
    // setup takes a second activity through onResume, and the assertion requires that resume to
    // arm the stored reminder.
    Robolectric.buildActivity(MainActivity.class).setup();
    assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
  }

  @Test
  public void receiverPostsTheReminderOnItsChannel() {
    // An empty intent is enough because onReceive ignores the intent's contents.
    new AwReminderReceiver().onReceive(activity, new Intent());
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification posted = shadowOf(manager).getNotification(AwReminderReceiver.NOTIFICATION_ID);
    assertEquals(AwReminderReceiver.CHANNEL, posted.getChannelId());
    assertNotNull(manager.getNotificationChannel(AwReminderReceiver.CHANNEL));
    assertEquals(MainActivity.class.getName(),
        shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void stateReportsTheNotificationPermission() throws Exception {
    AwReminderBridge bridge = (AwReminderBridge) web.getJavascriptInterface("ALAWFIYA_NOTIFICATION_BRIDGE");
    // Denying the permission makes checkSelfPermission fail, so getState reports permission as
    // false.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertFalse(new JSONObject(bridge.getState()).getBoolean("permission"));
    // This needs a test SDK of Android 13 or later: only there does requestPermission send the
    // request that the shadow records.
    assertFalse(bridge.requestPermission());
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(new JSONObject(bridge.getState()).getBoolean("permission"));
  }
}
