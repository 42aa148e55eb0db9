package com.welvivik.test;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * Each method forwards one color argument to the matching BottomAppBar shadow setter.
 */
public final class /* synthetic */ AwUpdateManager$$ExternalSyntheticApiModelOutline1 {
    public static /* synthetic */ void m(BottomAppBar bottomAppBar, int i) {
        bottomAppBar.setOutlineAmbientShadowColor(i);
    }

    public static /* synthetic */ void m$1(BottomAppBar bottomAppBar, int i) {
        bottomAppBar.setOutlineSpotShadowColor(i);
    }
}
