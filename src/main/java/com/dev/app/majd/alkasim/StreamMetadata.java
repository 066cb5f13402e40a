package com.dev.app.majd.alkasim;

/**
 * The status of a live stream's server, as its SHOUTcast status page (/7.html) reports it.
 * A status other than 0 means the stream is online.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The title now playing, "" when the server sends none. */
    String getSongTitle() {
        return songTitle;
    }

    /** The one "no metadata" instance; callers compare against it by reference. */
    static StreamMetadata empty() {
        return EMPTY;
    }
}
