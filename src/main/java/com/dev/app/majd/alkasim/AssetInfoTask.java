/*
 * Tags are read on a background thread through MediaMetadataRetriever, using readTags and release
 * from TrackInfoTask. The resulting TrackInfo, or null, is handed to the callback on the main
 * thread.
 */
package com.dev.app.majd.alkasim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track; the descriptor is closed when done. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    /**
     * May be null; the result is then dropped.
     */
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read. An empty argument list, or a null first descriptor,
        // gives a null result.
        AssetFileDescriptor fd = params.length > 0 ? params[0] : null;
        if (fd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to this asset's bytes within the descriptor's
            // file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after either return above, so the retriever is released and the descriptor
            // closed in both cases.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (callback != null) {
            callback.onTrackInfo(result);
        }
    }
}
