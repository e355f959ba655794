package com.dormeria.djtiktok2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has an active network connection.
 */
public final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    /**
     * Called once from AudioCacheService.onCreate, so that isConnected can reach the device's
     * connectivity service.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
