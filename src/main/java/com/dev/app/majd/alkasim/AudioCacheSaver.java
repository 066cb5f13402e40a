/*
 * An IntentService that writes a map AudioCacheService already holds. It looks the map up by file
 * name, so the map must be registered under FILENAME before the request is handled, or the result
 * is ERROR.
 */
package com.dev.app.majd.alkasim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, and broadcasts
 * SAVED, or ERROR when there is no such map or the write fails. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, so the notification is up before the first
        // request is handled. It stays until the service stops after its queue is empty.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FILENAME");
        // ERROR is the default, so a missing map and a failed save both end in ERROR; only a
        // completed save changes it.
        String result = "com.dev.app.majd.alkasim.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                result = "com.dev.app.majd.alkasim.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.majd.alkasim.extra.FILENAME", filename));
    }
}
