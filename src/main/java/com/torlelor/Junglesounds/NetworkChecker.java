/*
 * Static helpers that read the active network's NetworkInfo through the shared context; both
 * checks answer false when there is no active network or no ConnectivityManager.
 */
package com.torlelor.Junglesounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the ConnectivityManager about the active network.
 */
public final class NetworkChecker {

    /**
     * Application context, set by AudioCacheService.onCreate before any check.
     */
    static Context context;

    private NetworkChecker() {
    }

    /**
     * True when there is an active network that can be connected to.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Connected means data can flow now, which a network that is merely available may not yet
        // allow.
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, which is treated like having no active network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
