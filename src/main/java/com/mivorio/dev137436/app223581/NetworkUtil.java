package com.mivorio.dev137436.app223581;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Answers network questions from the ConnectivityManager of the context handed to init, which
 * AudioCacheService does when it is created. Before init every answer is false.
 */
public final class NetworkUtil {

    private static Context appContext;

    private NetworkUtil() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        Context context = appContext;
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = manager();
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when downloads may run without the user asking: the active network is connected and
     * not metered.
     */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = manager();
        return manager != null && isNetworkAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(manager);
    }
}
