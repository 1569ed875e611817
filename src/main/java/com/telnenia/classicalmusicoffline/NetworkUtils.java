/*
 * Answers whether the device has a connected active network. It reads the system service through a
 * Context stored by setContext. That call must come first, or isConnected fails on the null field.
 */
package com.telnenia.classicalmusicoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline just like a network that is
        // present but not connected.
        return info != null && info.isConnected();
    }
}
