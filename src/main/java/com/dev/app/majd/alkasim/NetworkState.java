package com.dev.app.majd.alkasim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Static checks for the offline cache. AudioCacheService.onCreate hands over the context, so the
 * checks answer false before the cache service has been created.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    /**
     * The directory downloaded audio is kept in, in the app's private files.
     */
    static File getCacheDirectory() {
        return new File(context.getFilesDir(), "audio_cache");
    }

    /**
     * True when the cache directory exists, or can be made, and can be read.
     */
    public static boolean isCacheAvailable() {
        if (context == null) {
            return false;
        }
        File directory = getCacheDirectory();
        return (directory.isDirectory() || directory.mkdirs()) && directory.canRead();
    }

    /**
     * True when any network is connected.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
