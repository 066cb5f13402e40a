package com.dev.app.majd.alkasim;

/**
 * What the cache knows of one uri. fileName is the path of the downloaded file, progress the
 * stored playback position.
 */
public class CacheItem {

    /**
     * name() is sent in the STATUS extra of the cache's STATUS_CHANGE broadcast and stored in the
     * cache file.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
