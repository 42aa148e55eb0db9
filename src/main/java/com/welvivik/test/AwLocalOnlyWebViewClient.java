/*
 * Decides for each navigation whether the WebView loads it. Returning false lets the WebView load
 * bundled asset pages. Every other URL is sent as an ACTION_VIEW intent and the load is cancelled;
 * a toast appears when no activity can take the intent.
 */
package com.welvivik.test;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Keeps the WebView on the app's bundled pages; any other link is handed to the system, so a web,
 * mail or phone link opens in its own app.
 */
public final class AwLocalOnlyWebViewClient extends WebViewClient {
  private final Activity activity;

  public AwLocalOnlyWebViewClient(Activity activity) {
    this.activity = activity;
  }

  // From API 24 the WebResourceRequest form forwards here with the request's URL.
  @SuppressWarnings("deprecation")
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (url.startsWith("file:///android_asset/")) return false;
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception error) {
      Toast.makeText(activity, "تعذّر فتح الرابط.", Toast.LENGTH_SHORT).show();
    }
    // The result is true in both branches, so an external link that fails to open is still never
    // loaded inside the WebView.
    return true;
  }
}
