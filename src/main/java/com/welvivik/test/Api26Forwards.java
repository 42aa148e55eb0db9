/*
 * Wraps API 26 constructors and view methods of the platform and of Material components in static
 * methods, so that calls needing API 26 sit in one class. AwReminderReceiver uses the notification
 * channel and builder methods only after checking that SDK_INT is at least O. Nothing here checks
 * the SDK level, so every caller must do that check before calling.
 */
package com.welvivik.test;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Each method forwards to exactly one constructor or method with the same arguments and adds
 * no logic.
 */
public final class Api26Forwards {
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        // Notification.Builder(Context, String) and NotificationChannel exist only from API 26.
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        // importance takes a NotificationManager importance level; AwReminderReceiver passes
        // IMPORTANCE_DEFAULT.
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Keyboard navigation clusters exist from API 26, which is why this call sits here.
     */
    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    /**
     * The flags are the ones the framework passed in, and they go through unchanged.
     */
    public static void onProvideAutofillStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags);
    }

    public static void onProvideAutofillVirtualStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);
    }

    public static AutofillId getAutofillId(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * Turns the platform's default focus highlight on or off for this item view; that switch
     * exists from API 26.
     */
    public static void setDefaultFocusHighlightEnabled(NavigationBarItemView navigationBarItemView, boolean enabled) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(enabled);
    }
}
