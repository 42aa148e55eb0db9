/*
 * Turns a base64 PNG or JPEG data URL from the page into a cached file and opens the share chooser
 * with a content URI for that file. shareImage checks size, type and base64 on the calling thread,
 * then queues the file write and the chooser on the UI thread. A true result means only that the
 * work was queued; later failures show a toast. Each share overwrites the single cached file for
 * its type.
 */
package com.welvivik.test;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shares an image that the page drew, given as a PNG or JPEG data URL (canvas.toDataURL), through
 * the FileProvider declared for res/xml/aw_image_share_paths.xml.
 */
public final class AwImageShareBridge {
  /** 8 * 1024 * 1024 characters of data URL, about 6 MB of image. */
  private static final int MAX_DATA_URL = 8 * 1024 * 1024;
  private final Activity activity;

  public AwImageShareBridge(Activity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public boolean shareImage(String dataUrl) {
    if (dataUrl == null || dataUrl.length() > MAX_DATA_URL) return false;
    String type = dataUrl.startsWith("data:image/png;base64,") ? "image/png"
        : dataUrl.startsWith("data:image/jpeg;base64,") ? "image/jpeg" : null;
    if (type == null) return false;
    byte[] bytes;
    try {
      // Everything after the first comma is the payload. The prefix checks above guarantee that
      // comma exists: for "data:image/png;base64,AAA" only "AAA" is decoded. Base64.decode throws
      // IllegalArgumentException on bad input.
      bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
    } catch (IllegalArgumentException error) {
      return false;
    }
    if (bytes.length == 0) return false;
    try {
      activity.runOnUiThread(() -> {
        try {
          File dir = new File(activity.getCacheDir(), "aw-shared-images");
          // mkdirs can fail, and throwing here sends the error to the toast below instead of to
          // the file write.
          if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("cache");
          File file = new File(dir, type.equals("image/png") ? "aw-share.png" : "aw-share.jpg");
          try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
          }
          // The authority must match the declared FileProvider. FLAG_GRANT_READ_URI_PERMISSION
          // lets the app that the user chooses read this file through the intent.
          Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".awimageshareprovider", file);
          Intent send = new Intent(Intent.ACTION_SEND);
          send.setType(type);
          send.putExtra(Intent.EXTRA_STREAM, uri);
          send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          activity.startActivity(Intent.createChooser(send, "مشاركة صورة تطبيق الأوفياء"));
        } catch (Exception error) {
          Toast.makeText(activity, "تعذّر مشاركة الصورة.", Toast.LENGTH_SHORT).show();
        }
      });
      return true;
    } catch (Exception error) {
      return false;
    }
  }
}
