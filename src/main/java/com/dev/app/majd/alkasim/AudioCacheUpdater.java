package com.dev.app.majd.alkasim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download made for a cache file that is not the service's current one (SET_DOWNLOADED
 * with AUDIO_CACHE_FILENAME, KEY = uri, PATH): in the map registered for that file, else in the
 * file's saved map, else in a new one, and writes the file. SAVED or ERROR carries every extra of
 * the request. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dev.app.majd.alkasim.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dev.app.majd.alkasim.extra.KEY");
        String result = "com.dev.app.majd.alkasim.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheMap.load(this, filename);
            }
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra("com.dev.app.majd.alkasim.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "com.dev.app.majd.alkasim.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
