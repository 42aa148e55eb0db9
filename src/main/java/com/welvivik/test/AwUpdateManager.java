/*
 * Finds, downloads and checks a newer build of this same app, then passes the file to Android's
 * package installer through a content URI. One worker thread runs the metadata fetch, the
 * cached-offer replay and the download, so these never overlap, and results reach the page through
 * script calls posted to the UI thread. The offer is cached in shared preferences under
 * "available", and a "lastAttempt" timestamp limits automatic checks to one per day. The host must
 * call onWebReady before any offer is shown, and onResume after the user returns from the
 * install-source settings screen so a held APK can be installed.
 */
package com.welvivik.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Checks for app updates, downloads and verifies them, then hands them to the system installer.
 */
public final class AwUpdateManager {
    /**
     * BASE is both the request prefix and the exact origin the APK URL must equal. Because
     * origin() only adds a port when one is written, a URL with an explicit :443 passes safe() but
     * fails this comparison.
     */
    private static final String BASE = "https://updates.example";
    private static final String PREF = "welvivik-update-cache-v1";
    /**
     * Metadata body limit of 16384 bytes, checked against the declared Content-Length and again
     * while reading.
     */
    private static final int JSON_BYTES = 16 * 1024;
    /**
     * 25 MiB is 26,214,400 bytes. It caps the declared size, the running download total and the
     * cached size.
     */
    private static final long MAX_APK_BYTES = 25L * 1024L * 1024L;
    private static final int JOB_ID = 21_06_12;
    /**
     * 86,400,000 ms, used both as the job period and as the window that throttles automatic
     * checks.
     */
    private static final long DAY = 24L * 60L * 60L * 1_000L;

    /**
     * One offer as read from metadata or cache: sha256 holds 64 lowercase hex characters, and size
     * is the exact byte count the download must reach.
     */
    static final class Update {
        final URL apkUrl; final long code; final String name, sha256; final long size;
        Update(URL url, long versionCode, String versionName, String digest, long bytes) {
            apkUrl = url; code = versionCode; name = versionName; sha256 = digest; size = bytes;
        }
    }

    private final Activity activity;
    private final WebView web;
    /**
     * A single thread, so network and preference tasks run one after another in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set when the confirmation dialog opens. It is cleared on a negative answer, on cancel, or
     * when the download task ends, so only one download can be pending.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Written on the worker thread and read on the UI thread in downloadAvailable, hence volatile.
     */
    private volatile Update available;
    private volatile boolean webReady;
    /**
     * Verified APK waiting for install. It is set on the worker thread and consumed on the UI
     * thread.
     */
    private File pendingInstall;
    /**
     * True only after the user opens install-source settings from the dialog, so onResume retries
     * the install once.
     */
    private boolean installSettingsWasOpened;

    AwUpdateManager(Activity host, WebView webView) { activity = host; web = webView; }

    /**
     * JobScheduler replaces any job with the same id, so calling this on every launch keeps one
     * daily job that survives reboots. Any failure to schedule is swallowed.
     */
    public void scheduleBackgroundCheck() {
        try {
            JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(activity, AwUpdateCheckJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(DAY)
                    .setPersisted(true)
                    .build());
        } catch (Exception ignored) { }
    }

    /**
     * Launch checks are throttled to once per DAY. Manual checks skip the throttle and report both
     * "up to date" and failure with a toast.
     */
    void checkOnLaunch() { check(false); } void checkManual() { check(true); }
    void onWebReady() { webReady = true; showCachedAvailable(); }
    /**
     * The flag is cleared before the permission test, so if permission is still missing the file
     * stays pending but no retry happens on later resumes.
     */
    void onResume() {
        if (installSettingsWasOpened && pendingInstall != null) {
            installSettingsWasOpened = false;
            // Before API 26 there is no per-app install permission, so the install proceeds
            // directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
                File apk = pendingInstall;
                pendingInstall = null;
                startSystemInstaller(apk);
            }
        }
        showCachedAvailable();
    }
    void shutdown() { worker.shutdownNow(); }

    private void check(boolean manual) {
        worker.execute(() -> {
            try {
                SharedPreferences prefs = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                long last = prefs.getLong("lastAttempt", 0L), now = System.currentTimeMillis();
                // Requiring a non-negative difference makes a clock moved backwards count as
                // stale. For example, last=1000 and now=500 give -500, so the fetch runs.
                if (!manual && last > 0L && now - last >= 0L && now - last < DAY) {
                    showCachedAvailable();
                    return;
                }
                // The time is stored before the network call, so a failed fetch still uses up the
                // day's automatic attempt.
                prefs.edit().putLong("lastAttempt", now).apply();
                Update update = fetchAndCache(activity);
                // A null result also clears the in-memory offer, which makes downloadAvailable
                // return without doing anything.
                available = update;
                if (update != null) announce(update);
                else if (manual) message("أنت تستخدم أحدث إصدار من تطبيق المثال.");
            } catch (Exception ignored) {
                if (manual) message("تعذّر التحقق من التحديثات. جرّب لاحقًا.");
            }
        });
    }

    /**
     * Takes only a Context, so it can run without an activity. It returns a fully validated offer
     * and caches it, or clears the cache and returns null. Network or JSON errors, and an empty or
     * malformed apkUrl, throw before the checks and leave the cache unchanged.
     */
    static Update fetchAndCache(Context context) throws Exception {
        URL metadataUrl = new URL(BASE + "/updates/latest.json");
        JSONObject metadata = new JSONObject(new String(fetch(metadataUrl, JSON_BYTES), StandardCharsets.UTF_8));
        // Missing fields fall back to values the checks below reject: -1 for code and size, and ""
        // for the package name.
        long code = metadata.optLong("versionCode", -1L);
        String packageName = metadata.optString("packageName", ""), versionName = metadata.optString("versionName", "");
        String digest = metadata.optString("sha256", "").toLowerCase(Locale.ROOT);
        long size = metadata.optLong("sizeBytes", -1L); String apkRaw = metadata.optString("apkUrl", "");
        URL apkUrl = new URL(apkRaw);
        // Each condition must hold: same package, a version strictly above the installed one that
        // fits in an int, 64 hex digits (lowercased above), a name of at most 40 characters, a
        // size from 1024 bytes to MAX_APK_BYTES, and a URL matching BASE with a single /download/
        // segment. For example, "/download/app-1.2.apk" passes, but "/download/a/b.apk" fails
        // because "/" is outside the character class.
        if (!context.getPackageName().equals(packageName) || code <= installedVersionCode(context) || code > Integer.MAX_VALUE
                || !digest.matches("[a-f0-9]{64}") || versionName.length() > 40 || size < 1024L || size > MAX_APK_BYTES
                || !safe(apkUrl) || !BASE.equalsIgnoreCase(origin(apkUrl)) || !apkUrl.getPath().matches("/download/[a-zA-Z0-9._-]+\\.apk")) {
            // Every rejection, including "nothing newer", removes the cached offer so
            // showCachedAvailable stops replaying it.
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove("available").apply();
            return null;
        }
        Update verified = new Update(apkUrl, code, versionName, digest, size);
        JSONObject cached = new JSONObject();
        // The raw URL string is stored and parsed again when the cache is replayed.
        cached.put("versionCode", code); cached.put("versionName", versionName); cached.put("apkUrl", apkRaw);
        cached.put("sha256", digest); cached.put("sizeBytes", size);
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("available", cached.toString()).apply();
        return verified;
    }

    /**
     * Replays the cached offer without the network once the page is ready. An empty cache parses
     * as "{}", which gives versionCode -1, never above the installed version, so nothing is
     * announced.
     */
    private void showCachedAvailable() {
        if (!webReady) return;
        worker.execute(() -> {
            try {
                SharedPreferences prefs = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                JSONObject cached = new JSONObject(prefs.getString("available", "{}"));
                long code = cached.optLong("versionCode", -1L);
                // Once the update is installed, the cached code is no longer higher, so the offer
                // stops appearing even though the cache still holds it.
                if (code <= installedVersionCode(activity)) return;
                Update update = new Update(new URL(cached.optString("apkUrl", "")), code, cached.optString("versionName", ""),
                        cached.optString("sha256", ""), cached.optLong("sizeBytes", 0L));
                if (!safe(update.apkUrl) || !BASE.equalsIgnoreCase(origin(update.apkUrl)) ||
                        !update.sha256.matches("[0-9a-f]{64}") || update.size < 1024L ||
                        update.size > MAX_APK_BYTES) return;
                available = update; announce(update);
            } catch (Exception ignored) { }
        });
    }

    /**
     * Only the version code and name reach the page. Serialising them as a JSONObject escapes the
     * name into a valid object literal, and the leading window.X&& test turns the call into a
     * no-op when the page defines no hook.
     */
    private void announce(Update update) {
        try {
            JSONObject payload = new JSONObject(); payload.put("versionCode", update.code);
            payload.put("versionName", update.name);
            js("window.AW_NATIVE_UPDATE_AVAILABLE&&window.AW_NATIVE_UPDATE_AVAILABLE(" + payload + ")");
        } catch (Exception ignored) { }
    }

    /**
     * The offer is captured before the dialog opens, so a later check that replaces available does
     * not change what gets downloaded. Only the positive button reaches doDownload, and the worker
     * task clears the flag when it finishes.
     */
    void downloadAvailable() {
        Update update = available;
        if (update == null || !downloading.compareAndSet(false, true)) return;
        AtomicBoolean cancelled = new AtomicBoolean(false);
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle("تنزيل تحديث المثال")
                .setMessage("سيبدأ تنزيل ملف التحديث من الموقع الرسمي، ثم يتحقق التطبيق من سلامته قبل فتح مثبت Android.")
                .setPositiveButton("بدء التنزيل", (dialog, which) -> doDownload(update, cancelled))
                .setNegativeButton("إلغاء", (dialog, which) -> downloading.set(false))
                .setOnCancelListener(dialog -> downloading.set(false))
                .show());
    }

    /**
     * Streams into a .part file while hashing, checks total bytes and SHA-256, renames the file to
     * the final name, then checks package identity and signers before queuing the install.
     */
    private void doDownload(Update update, AtomicBoolean cancelled) {
        worker.execute(() -> {
            File output = null, partial = null;
            try {
                File dir = new File(activity.getCacheDir(), "aw-updates");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("cache");
                partial = new File(dir, "aw-update.part"); output = new File(dir, "example-update.apk");
                if (partial.exists()) partial.delete(); HttpURLConnection connection = open(update.apkUrl);
                try {
                    // Redirects are off in open(), so a 3xx response also ends up here as a
                    // failure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("bad response");
                    long length = connection.getContentLengthLong();
                    // When the server sends no length, -1 skips the exact-size test, and the total
                    // is compared with size after the stream ends.
                    if (length > MAX_APK_BYTES || (length >= 0 && length != update.size)) throw new SecurityException("size");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long total = 0; int lastPercent = -1; byte[] buffer = new byte[32 * 1024];
                    try (InputStream source = connection.getInputStream(); FileOutputStream partialOut = new FileOutputStream(partial)) {
                        for (int read; (read = source.read(buffer)) != -1;) {
                            if (cancelled.get()) return; total += read;
                            if (total > MAX_APK_BYTES) throw new SecurityException("oversized APK");
                            digest.update(buffer, 0, read); partialOut.write(buffer, 0, read);
                            // For example, size 10,000,000 and total 4,000,000 give 40. An event
                            // fires only when this integer changes, and the <=100 test suppresses
                            // values above 100.
                            int percent = (int)((total * 100L) / update.size);
                            if (percent != lastPercent && percent <= 100) { lastPercent = percent; js("window.AW_NATIVE_UPDATE_PROGRESS&&window.AW_NATIVE_UPDATE_PROGRESS(" + percent + ")"); }
                        }
                    }
                    // Both the byte count and the digest must equal the metadata values before the
                    // file is moved.
                    if (total != update.size || !hex(digest.digest()).equals(update.sha256)) throw new SecurityException("digest mismatch");
                } finally { connection.disconnect(); }
                // The old APK is removed first because File.renameTo does not reliably overwrite
                // an existing file.
                if (output.exists() && !output.delete()) throw new IllegalStateException("old APK");
                if (!partial.renameTo(output)) throw new IllegalStateException("move");
                if (!verifyPackage(output, update)) throw new SecurityException("package/signature/version mismatch");
                // The field is set before the UI-thread install is posted, so
                // installOrRequestPermission sees the file.
                pendingInstall = output; jsMessage("تم التحقق من الملف؛ سيعرض أندرويد موافقة التثبيت.");
                activity.runOnUiThread(this::installOrRequestPermission);
            } catch (Exception ignored) {
                jsMessage("تعذّر تنزيل التحديث أو فحص سلامته. جرّب لاحقًا.");
            } finally {
                // Runs on success, failure and early return. After a successful rename the .part
                // file no longer exists, so only leftovers are deleted.
                downloading.set(false); if (partial != null && partial.exists()) partial.delete();
            }
        });
    }

    /**
     * On API 26+ without permission, a dialog either opens per-app settings and sets the flag
     * onResume checks, or drops the pending file. Otherwise the file is handed over at once.
     */
    private void installOrRequestPermission() {
        if (pendingInstall == null || activity.isFinishing()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle("إذن تثبيت تحديث المثال")
                    .setMessage("يمكنك السماح بتثبيت تحديثات المثال من هذا التطبيق. بعد ذلك يطلب Android موافقتك على كل تثبيت؛ لا يتم التثبيت بصمت.")
                    .setPositiveButton("فتح إعدادات Android", (dialog, which) -> {
                        try {
                            installSettingsWasOpened = true;
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) { message("تعذّر فتح إعدادات التثبيت."); }
                    })
                    .setNegativeButton("لاحقًا", (dialog, which) -> pendingInstall = null)
                    .show(); return;
        }
        File apk = pendingInstall; pendingInstall = null; startSystemInstaller(apk);
    }

    private void startSystemInstaller(File apk) {
        try {
            // getUriForFile throws if no FileProvider with this authority covers the cache path,
            // and the catch turns that into a toast.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".awupdateprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
            // The URI goes into ClipData as well as the data field, so the read grant from the
            // flag below reaches the installer.
            intent.setClipData(ClipData.newRawUri("تحديث المثال", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(intent);
        } catch (Exception ignored) { message("تعذّر فتح شاشة تثبيت Android."); }
    }

    /**
     * Accepts the archive only if its package name matches, its version equals the offer's and
     * exceeds the installed one, and the SHA-256 digests of its signers form the same set as the
     * installed app's. Any exception gives false.
     */
    private boolean verifyPackage(File apk, Update update) {
        try {
            PackageManager manager = activity.getPackageManager();
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo incoming = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
            if (incoming == null || !activity.getPackageName().equals(incoming.packageName) ||
                    code(incoming) != update.code || code(incoming) <= code(installed)) return false;
            Signature[] next = signatures(incoming), current = signatures(installed);
            if (next == null || current == null || next.length == 0 || current.length == 0) return false;
            Set<String> nextDigests = new HashSet<>(), currentDigests = new HashSet<>();
            for (Signature signature : next) nextDigests.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
            for (Signature signature : current) currentDigests.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
            // Comparing sets ignores order and duplicates, but one extra or missing signer fails
            // the check.
            return nextDigests.equals(currentDigests);
        } catch (Exception ignored) { return false; }
    }

    @SuppressWarnings("deprecation") private static Signature[] signatures(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        return info.signatures;
    }
    /**
     * Uses the long version code on API 28+ and the int field on older releases.
     */
    @SuppressWarnings("deprecation") private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }
    @SuppressWarnings("deprecation") private static long installedVersionCode(Context context) throws Exception {
        return code(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    }
    private static String origin(URL url) {
        return url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
    }
    /**
     * Requires https, host updates.example in any case, no port or port 443, and no user info or
     * fragment.
     */
    private static boolean safe(URL url) {
        return "https".equalsIgnoreCase(url.getProtocol()) && "updates.example".equalsIgnoreCase(url.getHost())
                && (url.getPort() == -1 || url.getPort() == 443) && url.getUserInfo() == null && url.getRef() == null;
    }
    /**
     * Every request passes safe() first. With redirects off, a response cannot move the request to
     * another host, and caching is disabled both locally and through the header.
     */
    private static HttpURLConnection open(URL url) throws Exception {
        if (!safe(url)) throw new SecurityException("unapproved origin");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache"); return connection;
    }
    /**
     * Rejects the response when the declared length exceeds max, then enforces max while reading.
     * For example, with max 16384 and 16000 bytes buffered, a further 4096-byte read makes 20096
     * and throws.
     */
    private static byte[] fetch(URL url, int max) throws Exception {
        HttpURLConnection connection = open(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentLengthLong() > max) throw new IllegalStateException("bad metadata");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1;) { if (out.size() + n > max) throw new IllegalStateException("large JSON"); out.write(buffer, 0, n); }
                return out.toByteArray();
            }
        } finally { connection.disconnect(); }
    }
    /**
     * Lowercase hex, two characters per byte. The & 0xff maps a negative byte to 0..255: byte 0xA7
     * gives 167, 167>>>4 = 10 gives 'a', and 167&0x0f = 7 gives '7', so the result is "a7".
     */
    private static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2]; char[] symbols = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) { int value = bytes[i] & 0xff; out[i * 2] = symbols[value >>> 4]; out[i * 2 + 1] = symbols[value & 0x0f]; }
        return new String(out);
    }
    /**
     * Checks the activity on the calling thread, then checks again on the UI thread, because it
     * may finish between posting and running.
     */
    private void js(String script) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.runOnUiThread(() -> { if (!activity.isFinishing()) web.evaluateJavascript(script + ";", null); });
    }
    /**
     * JSONObject.quote escapes the text into a quoted string the page's script can read as a
     * literal.
     */
    private void jsMessage(String text) { js("window.AW_NATIVE_UPDATE_RESULT&&window.AW_NATIVE_UPDATE_RESULT(" + JSONObject.quote(text) + ")"); }
    /**
     * Posts to the UI thread, so the worker can call it.
     */
    private void message(String text) { if (!activity.isFinishing()) activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show()); }
}
