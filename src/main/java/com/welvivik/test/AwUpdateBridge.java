/*
 * Forwards three JavaScript calls from the web page to the update manager it was built with: page
 * ready, manual check, and download of an available update.
 */
package com.welvivik.test;

import android.webkit.JavascriptInterface;

public final class AwUpdateBridge {
    private final AwUpdateManager manager;

    AwUpdateBridge(AwUpdateManager manager) {
        this.manager = manager;
    }

    @JavascriptInterface
    public void ready() {
        manager.onWebReady();
    }

    @JavascriptInterface
    public void checkNow() {
        manager.checkManual();
    }

    @JavascriptInterface
    public void downloadAvailable() {
        manager.downloadAvailable();
    }
}
