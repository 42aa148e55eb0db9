/*
 * Hosts the app's web interface: builds a WebView that loads a bundled local page, registers
 * JavaScript bridges for image and text sharing, clipboard, updates and reminders, then schedules
 * and starts update checks. The update manager and reminder bridge are kept in fields so onResume
 * can notify them and onDestroy can shut the update manager down. On each resume, after a short
 * delay, the page's notification refresh function is called if the page defines one.
 */
package com.welvivik.test;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private AwUpdateManager updateManager;
    private AwReminderBridge reminderBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // File access stays on for the bundled asset, but file URLs may not read other files or
        // reach across origins.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new AwLocalOnlyWebViewClient(this));
        webView.addJavascriptInterface(new AwImageShareBridge(this), "AwImageShare");
        webView.addJavascriptInterface(new AwTextShareBridge(this), "AwTextShare");
        webView.addJavascriptInterface(new AwClipboardBridge(this), "AwClipboard");
        // The manager is built before its bridge because the bridge only forwards calls to this
        // instance.
        updateManager = new AwUpdateManager(this, webView);
        webView.addJavascriptInterface(new AwUpdateBridge(updateManager), "AwUpdateBridge");
        reminderBridge = new AwReminderBridge(this);
        webView.addJavascriptInterface(reminderBridge, "ALAWFIYA_NOTIFICATION_BRIDGE");
        webView.loadUrl("file:///android_asset/index.html");
        // The background check is scheduled on every onCreate, then a separate check runs for this
        // launch.
        updateManager.scheduleBackgroundCheck();
        updateManager.checkOnLaunch();

        // حماية حواف النظام بإضافة حشوة بمقدار أشرطة النظام.
        View mainRoot = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(mainRoot, (v, insets) -> {
            androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks skip a component that was never assigned.
        if (updateManager != null) updateManager.onResume();
        if (reminderBridge != null) reminderBridge.onResume();
        if (webView != null) {
            // Runs 200 ms after resume, after the onResume calls above; the guard makes it a no-op
            // when the page has not defined the function.
            webView.postDelayed(() -> webView.evaluateJavascript("if(window.AW_NATIVE_REFRESH_NOTIFICATION_STATE){window.AW_NATIVE_REFRESH_NOTIFICATION_STATE();}", null), 200L);
        }
    }

    @Override
    protected void onDestroy() {
        if (updateManager != null) updateManager.shutdown();
        super.onDestroy();
    }
}
