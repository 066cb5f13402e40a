package com.dev.app.majd.alkasim;

/** Receives the result of an AssetInfoTask or FileInfoTask on the main thread. */
interface InfoCallback {
    /** @param info the tags, or null when the track could not be read */
    void onTrackInfo(TrackInfo info);
}
