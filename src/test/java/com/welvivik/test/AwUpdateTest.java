/*
 * Robolectric tests of the update flow. A Python script under stubs/ serves files from
 * target/update-server/www, and each test writes updates/latest.json through publish before
 * driving MainActivity, AwUpdateBridge or the background job. Outcomes are read from the update
 * cache prefs, the last evaluated JavaScript, toasts, dialogs and started intents. drain makes
 * asynchronous work finish before the assertions. All tests share one server process and one
 * served folder, so each test publishes its own metadata before acting.
 */
package com.welvivik.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The update jobs through the app's own start, against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AwUpdateTest {
  private static final String PACKAGE = "com.welvivik.test";
  private static final String APK_URL = "https://updates.example/download/app.apk";
  private static final File SERVED = new File("target/update-server/www");
  /**
   * Filled once with random bytes from seed 7, so the content and its digest are the same on every
   * run.
   */
  private static final byte[] APK = new byte[4096];
  private static String sha256;
  private static Process server;

  @BeforeClass
  public static void startServer() throws Exception {
    new File(SERVED, "updates").mkdirs();
    new File(SERVED, "download").mkdirs();
    new Random(7).nextBytes(APK);
    Files.write(new File(SERVED, "download/app.apk").toPath(), APK);
    StringBuilder hex = new StringBuilder();
    // Lower-case hex with two digits per byte, 64 characters in all, which is the form the
    // metadata check accepts.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) hex.append(String.format("%02x", b));
    sha256 = hex.toString();
    // With stderr discarded, the server's error output can never fill a pipe that nobody reads.
    server = new ProcessBuilder("python3", "stubs/update_server.py", SERVED.getPath())
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // readLine blocks until the script prints its first line, and a line starting with "serving"
    // means it is listening.
    String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    assertTrue("update server did not start on port 443: " + line, line != null && line.startsWith("serving"));
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  /**
   * Overwrites latest.json, so the most recent publish is what the next fetch sees; versionName is
   * always 2.0.
   */
  private static void publish(String packageName, long code, String digest, long size, String apkUrl) throws Exception {
    JSONObject metadata = new JSONObject().put("packageName", packageName).put("versionCode", code)
        .put("versionName", "2.0").put("sha256", digest).put("sizeBytes", size).put("apkUrl", apkUrl);
    Files.writeString(new File(SERVED, "updates/latest.json").toPath(), metadata.toString());
  }

  /**
   * The app's update cache: the tests read "available" as the cached release JSON and
   * "lastAttempt" as the time of the last check.
   */
  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("welvivik-update-cache-v1", Context.MODE_PRIVATE);
  }

  /** Runs what the update worker and the UI thread have queued. */
  private static void drain(MainActivity activity) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    // Reflection reads the private updateManager and worker fields, so renaming either one breaks
    // this helper.
    Field manager = MainActivity.class.getDeclaredField("updateManager");
    Field worker = AwUpdateManager.class.getDeclaredField("worker");
    manager.setAccessible(true);
    worker.setAccessible(true);
    ((ExecutorService) worker.get(manager.get(activity))).submit(() -> { }).get(20, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static WebView web(MainActivity activity) {
    return activity.findViewById(R.id.webView);
  }

  private static AwUpdateBridge bridge(MainActivity activity) {
    return (AwUpdateBridge) shadowOf(web(activity)).getJavascriptInterface("AwUpdateBridge");
  }

  @Test
  public void launchCachesANewerReleaseAndTellsThePage() throws Exception {
    // Version 2 is accepted here while 1 is rejected below, so the installed build counts as older
    // than 2.
    publish(PACKAGE, 2, sha256, APK.length, APK_URL);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    drain(activity);
    assertEquals(2, new JSONObject(prefs().getString("available", "{}")).getLong("versionCode"));
    // The call is guarded, so a page without the handler ignores it; only versionCode and
    // versionName are passed to the page.
    assertEquals("window.AW_NATIVE_UPDATE_AVAILABLE&&window.AW_NATIVE_UPDATE_AVAILABLE({\"versionCode\":2,\"versionName\":\"2.0\"});",
        shadowOf(web(activity)).getLastEvaluatedJavascript());
  }

  @Test
  public void rejectedMetadataDropsTheCache() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Each row fails one check: a different package, a version that is not newer, a digest that is
    // not hex, a size of 1023 where 4096 passes, a size of 25 MiB plus one byte, another host, an
    // explicit 443 port, and a path outside the download folder.
    Object[][] rejected = {
      {"com.other.app", 2L, sha256, (long) APK.length, APK_URL},
      {PACKAGE, 1L, sha256, (long) APK.length, APK_URL},
      {PACKAGE, 2L, "not-a-digest", (long) APK.length, APK_URL},
      {PACKAGE, 2L, sha256, 1023L, APK_URL},
      {PACKAGE, 2L, sha256, 25L * 1024 * 1024 + 1, APK_URL},
      {PACKAGE, 2L, sha256, (long) APK.length, "https://other.example/download/app.apk"},
      {PACKAGE, 2L, sha256, (long) APK.length, "https://updates.example:443/download/app.apk"},
      {PACKAGE, 2L, sha256, (long) APK.length, "https://updates.example/files/app.apk"},
    };
    for (Object[] metadata : rejected) {
      // Each round first caches a valid release, so the assertion afterwards shows the rejection
      // removed the cache and did not merely skip writing it.
      publish(PACKAGE, 2, sha256, APK.length, APK_URL);
      assertNotNull(AwUpdateManager.fetchAndCache(context));
      publish((String) metadata[0], (long) metadata[1], (String) metadata[2], (long) metadata[3], (String) metadata[4]);
      // The URL is the failure message, which shows which row failed.
      assertNull(metadata[4].toString(), AwUpdateManager.fetchAndCache(context));
      assertFalse(prefs().contains("available"));
    }
  }

  @Test
  public void launchCheckWithinADayFetchesNothingAndManualCheckDoes() throws Exception {
    publish(PACKAGE, 2, sha256, APK.length, APK_URL);
    long hourAgo = System.currentTimeMillis() - 3_600_000L;
    // An attempt an hour ago is within a day, so the launch check fetches nothing and leaves
    // lastAttempt as it was.
    prefs().edit().putLong("lastAttempt", hourAgo).commit();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    drain(activity);
    assertFalse(prefs().contains("available"));
    assertEquals(hourAgo, prefs().getLong("lastAttempt", 0));

    publish(PACKAGE, 1, sha256, APK.length, APK_URL);
    // checkNow skips the one-day limit: it fetches, updates lastAttempt and, since version 1 is
    // not newer, shows the up-to-date toast.
    bridge(activity).checkNow();
    drain(activity);
    assertTrue(prefs().getLong("lastAttempt", 0) > hourAgo);
    assertEquals("أنت تستخدم أحدث إصدار من تطبيق المثال.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadWithAnotherDigestFailsAndLeavesNoApk() throws Exception {
    // Sixty-four zeros are well-formed hex, so the metadata is cached, but the downloaded bytes
    // can't match that digest.
    publish(PACKAGE, 2, "0".repeat(64), APK.length, APK_URL);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    drain(activity);
    bridge(activity).downloadAvailable();
    // The positive button of the confirmation dialog starts the download.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    drain(activity);
    assertEquals("window.AW_NATIVE_UPDATE_RESULT&&window.AW_NATIVE_UPDATE_RESULT(\"تعذّر تنزيل التحديث أو فحص سلامته. جرّب لاحقًا.\");",
        shadowOf(web(activity)).getLastEvaluatedJavascript());
    // The failed file is deleted, and aw-updates must still exist: list() on a missing folder
    // returns null, and this assertion would then fail.
    assertArrayEquals(new String[0], new File(activity.getCacheDir(), "aw-updates").list());
  }

  @Test
  public void verifiedDownloadReachesTheInstallerAfterTheInstallPermission() throws Exception {
    publish(PACKAGE, 2, sha256, APK.length, APK_URL);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // Robolectric can't read an APK's signers: the device's answers are given to its package manager.
    ShadowPackageManager packages = shadowOf(activity.getPackageManager());
    SigningInfo signers = new SigningInfo();
    shadowOf(signers).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
    // The installed package and the archive get the same signers, so the signer comparison can
    // pass.
    packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signers;
    PackageInfo download = new PackageInfo();
    download.packageName = PACKAGE;
    download.setLongVersionCode(2);
    download.signingInfo = signers;
    // The archive info is keyed by the exact path the download is saved to,
    // aw-updates/example-update.apk in the cache directory.
    packages.setPackageArchiveInfo(new File(activity.getCacheDir(), "aw-updates/example-update.apk").getPath(), download);
    // Without the install permission, the flow must send the user to the unknown-sources settings
    // screen.
    packages.setCanRequestPackageInstalls(false);
    drain(activity);

    bridge(activity).downloadAvailable();
    // The first click confirms the download; after drain, the second click confirms going to
    // settings.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    drain(activity);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

    packages.setCanRequestPackageInstalls(true);
    // Once the permission is granted, the resume must start the installer's ACTION_VIEW intent
    // with a read grant on the update provider URI.
    controller.pause().resume();
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(PACKAGE + ".awupdateprovider", install.getData().getAuthority());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void backgroundJobCachesAReleaseThatThePageIsToldOnceReady() throws Exception {
    publish(PACKAGE, 2, sha256, APK.length, APK_URL);
    AwUpdateCheckJob job = Robolectric.buildService(AwUpdateCheckJob.class).create().get();
    // onStartJob must return true, meaning the work goes on elsewhere; the loop then polls for
    // jobFinished for up to 400 × 50 ms = 20 s.
    assertTrue(job.onStartJob(null));
    for (int i = 0; i < 400 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
    assertTrue(shadowOf(job).getIsJobFinished());
    assertTrue(prefs().contains("available"));

    // A fresh lastAttempt stops the launch from fetching, so any notice the page gets must come
    // from the cache the job wrote.
    prefs().edit().putLong("lastAttempt", System.currentTimeMillis()).commit();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    drain(activity);
    // Nothing is sent to the page until it calls ready, even though a release is cached.
    assertNull(shadowOf(web(activity)).getLastEvaluatedJavascript());
    bridge(activity).ready();
    drain(activity);
    assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("AW_NATIVE_UPDATE_AVAILABLE({\"versionCode\":2"));
  }
}
