/*
 * Both outline shadow color setters exist from API 28 (P); each takes a packed ARGB color int and
 * passes it on unchanged.
 */
package com.welvivik.test;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * Each method forwards one color argument to the matching BottomAppBar shadow setter.
 */
public final class Api28Forwards {
    public static void setOutlineAmbientShadowColor(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineAmbientShadowColor(color);
    }

    public static void setOutlineSpotShadowColor(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineSpotShadowColor(color);
    }
}
