package com.zalnolin.fmslib;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.UUID;

/**
 * Facts about the device the application runs on, and unit conversions that depend on it.
 */
public class FMSDevice {
    private static final String kFMSDevice = "FMSDevice";
    private static final String kSubscriptionId = "subscriptionId";

    /** Smallest screen width, in dp, from which a device counts as a tablet. */
    private static final int kTabletSmallestWidthDp = 600;

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.0 gives 32 px, and 10.3 dp at density 1.5
     * gives 15 px (15.45 rounded).
     */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    /**
     * Not rounded: 45 px at density 2.0 gives 22.5 dp.
     */
    public static float pxToDp(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / metrics.density;
    }

    public static boolean isTablet() {
        Configuration configuration = FMSApplication.getInstance().getResources().getConfiguration();
        // The smallest width does not change with orientation, so a device keeps its class when
        // rotated. 600 dp counts as a tablet and 599 as a phone.
        return configuration.smallestScreenWidthDp >= kTabletSmallestWidthDp;
    }

    /**
     * The interface idiom, as logged at start: "tablet" or "phone".
     */
    public static String getDeviceClass() {
        return isTablet() ? "tablet" : "phone";
    }

    /**
     * An identifier for this installation: made once, kept in the preferences, and the same on
     * every later call.
     */
    public static String getSubscriptionId() {
        String subscriptionId = FMSPreferences.preferenceString(kFMSDevice, kSubscriptionId);
        // An unset preference reads as an empty string, not null, so the length test is what
        // detects the first call.
        if (subscriptionId == null || subscriptionId.length() == 0) {
            subscriptionId = UUID.randomUUID().toString();
            FMSPreferences.setPreferenceString(kFMSDevice, kSubscriptionId, subscriptionId);
        }
        return subscriptionId;
    }

    public static void hideVirtualKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
