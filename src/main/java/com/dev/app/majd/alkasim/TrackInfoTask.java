package com.dev.app.majd.alkasim;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup for the track info dialog. The result goes to the callback on the main
 * thread; a cancelled task calls nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Reads title, artist, album and year from a retriever whose data source is set; missing tags are "". */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** Frees the retriever; release() declares IOException since API 29. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
