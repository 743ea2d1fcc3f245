/*
 * Reports whether an active network is connected, using a static context handed over once through
 * setContext.
 */
package com.bririvia.rajamziane;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    /**
     * The context is kept for the life of the class, so an application context belongs here.
     */
    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Whether there is a connected active network. False until a context is handed over.
     */
    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts the same as no active network.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
