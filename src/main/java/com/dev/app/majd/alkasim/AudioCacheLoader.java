/*
 * An IntentService that handles each request on its worker thread, one at a time. The loaded map
 * is handed over through AudioCacheService's registry; the broadcast carries only the outcome and
 * names.
 */
package com.dev.app.majd.alkasim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, registers the map with AudioCacheService under that
 * name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FILENAME");
        String result;
        try {
            // A null result means the file does not exist. An unreadable or corrupt file throws
            // IOException instead, so the two cases send different broadcasts.
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (map != null) {
                AudioCacheService.registerCache(filename, map);
                result = "com.dev.app.majd.alkasim.AudioCacheLoader.broadcast.LOADED";
            } else {
                result = "com.dev.app.majd.alkasim.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.dev.app.majd.alkasim.AudioCacheLoader.broadcast.ERROR";
        }
        // MERGE_AND_DELETE is not used here. It is echoed, false when absent, so the receiver can
        // decide what to do with the registered map.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.majd.alkasim.extra.FILENAME", filename)
                .putExtra("com.dev.app.majd.alkasim.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.dev.app.majd.alkasim.extra.MERGE_AND_DELETE", false)));
    }
}
