package com.dev.app.majd.alkasim;

/** The tags of an asset or file track, never null ("" when a tag is missing). */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
