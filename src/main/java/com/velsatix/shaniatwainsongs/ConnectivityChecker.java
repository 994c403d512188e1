package com.velsatix.shaniatwainsongs;

import android.app.AppGlobals;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * Whether the active network of the platform is connected.
     */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager)
                AppGlobals.getInitialApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
