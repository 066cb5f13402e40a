/*
 * Reads a track's tags on a worker thread and hands them, or null, to the callback on the main
 * thread. The way the data source is set depends on the url's scheme. The retriever is released in
 * a finally block whether reading succeeds or not. Any RuntimeException while reading becomes a
 * null result instead of an exception.
 */
package com.dev.app.majd.alkasim;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/** Reads the tags of a track file: a local path, a file:// uri or an http(s) url. */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    FileInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // A missing or empty first parameter yields null before any retriever is created.
        String url = params.length > 0 ? params[0] : null;
        if (url == null || url.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = url.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else if (lower.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(url).getPath());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (callback != null) {
            callback.onTrackInfo(result);
        }
    }
}
