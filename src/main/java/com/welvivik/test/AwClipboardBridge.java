/*
 * Lets the page's JavaScript copy a message to the system clipboard. copyText checks the text on
 * the calling thread and then posts the clipboard write and a toast to the UI thread. A true
 * result therefore means only that the work was queued, and the toast reports whether the copy
 * worked.
 */
package com.welvivik.test;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public final class AwClipboardBridge {
  private final Activity activity;

  public AwClipboardBridge(Activity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public boolean copyText(String text) {
    if (text == null) return false;
    // clean is the text that gets copied, while the 12000 character limit applies to the untrimmed
    // text.
    String clean = text.trim();
    // The same limits as AwTextShareBridge.shareText.
    if (clean.length() == 0 || text.length() > 12000) return false;
    try {
      activity.runOnUiThread(() -> {
        try {
          ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
          clipboard.setPrimaryClip(ClipData.newPlainText("تطبيق الأوفياء", clean));
          Toast.makeText(activity, "تم نسخ الرسالة.", Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
          Toast.makeText(activity, "تعذّر نسخ الرسالة.", Toast.LENGTH_SHORT).show();
        }
      });
      return true;
    } catch (Exception error) {
      return false;
    }
  }
}
