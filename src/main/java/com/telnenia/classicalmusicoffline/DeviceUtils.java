/*
 * Answers two questions about the screen from the context's resources: whether its width in dp is
 * a tablet's, and how wide it is in pixels.
 */
package com.telnenia.classicalmusicoffline;

import android.content.Context;

final class DeviceUtils {
    /**
     * A screen at least 600dp wide, as a tablet's.
     */
    static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * In pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
