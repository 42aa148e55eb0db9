/*
 * Boots MainActivity under Robolectric and checks its start-up state. The WebView has loaded the
 * bundled index page, each listed JavaScript bridge is registered, exactly one job is pending with
 * the JobScheduler, and system-bar insets become padding on the root view. The test also prints
 * the loaded URL and each bridge's class name.
 */
package com.welvivik.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Each name must have an interface registered on the WebView under exactly this spelling.
   */
  static final String[] BRIDGES = {"AwImageShare", "AwTextShare", "AwClipboard", "AwUpdateBridge", "ALAWFIYA_NOTIFICATION_BRIDGE"};

  /** Also the README's start: prints the page that the app loaded and the bridges it registered. */
  @Test
  public void appStart() {
    // setup() runs the activity through create, start and resume, so loading and scheduling are
    // done before any assertion.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
    System.out.println("Loaded page: " + web.getLastLoadedUrl());
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    for (String name : BRIDGES) {
      assertNotNull(name, web.getJavascriptInterface(name));
      System.out.println("Bridge: " + name + " -> " + web.getJavascriptInterface(name).getClass().getSimpleName());
    }
    JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // A second scheduled job, or none at all, fails here.
    assertEquals(1, scheduler.getAllPendingJobs().size());

    View root = activity.findViewById(R.id.main);
    // Left 1, top 24, right 3 and bottom 48; only the top and bottom padding are asserted, so the
    // side values go unchecked.
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build();
    ViewCompat.dispatchApplyWindowInsets(root, insets);
    assertEquals(24, root.getPaddingTop());
    assertEquals(48, root.getPaddingBottom());
  }
}
