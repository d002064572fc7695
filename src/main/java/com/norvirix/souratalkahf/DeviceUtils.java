package com.norvirix.souratalkahf;

import android.content.Context;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isTablet(Context context) {
        // A smallest screen width of 600dp or more counts as a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width in pixels of the phone screen that the layouts are made for.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
