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
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
