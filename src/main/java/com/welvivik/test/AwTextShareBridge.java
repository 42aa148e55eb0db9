/*
 * Exposes a JavaScript-callable method that checks text from the web page and opens the system
 * share chooser for it on the UI thread, showing a short toast if the chooser cannot start.
 */
package com.welvivik.test;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public final class AwTextShareBridge {
  private final Activity activity;

  public AwTextShareBridge(Activity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public boolean shareText(String text) {
    if (text == null) return false;
    String clean = text.trim();
    // Blank text after trimming is rejected, and so is raw input over 12000 characters; the length
    // limit is checked on the untrimmed text, but the trimmed text is what gets shared.
    if (clean.length() == 0 || text.length() > 12000) return false;
    try {
      activity.runOnUiThread(() -> {
        try {
          Intent send = new Intent(Intent.ACTION_SEND);
          send.setType("text/plain");
          send.putExtra(Intent.EXTRA_SUBJECT, "تطبيق الأوفياء");
          send.putExtra(Intent.EXTRA_TEXT, clean);
          activity.startActivity(Intent.createChooser(send, "مشاركة تطبيق الأوفياء"));
        } catch (Exception error) {
          Toast.makeText(activity, "تعذّر فتح المشاركة. استخدم نسخ الرسالة.", Toast.LENGTH_SHORT).show();
        }
      });
      // True only means the share was queued on the UI thread, not that the chooser opened.
      return true;
    } catch (Exception error) {
      return false;
    }
  }
}
