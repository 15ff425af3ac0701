/*
 * Holds process-wide placeholder and error drawable resource ids that ImageOptions.build falls
 * back to when a request sets none; zero means no default is applied.
 */
package com.learn.lib.glide;

public class GlideDefaults {

    // placeholder resId
    private static int placeholderResId = 0;

    // onError resId
    private static int errorResId = 0;

    public static int getPlaceholderResId() {
        return placeholderResId;
    }

    public static void setPlaceholderResId(int placeholderResId) {
        GlideDefaults.placeholderResId = placeholderResId;
    }

    public static int getErrorResId() {
        return errorResId;
    }
}
