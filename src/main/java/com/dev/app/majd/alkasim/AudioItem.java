/*
 * A Parcelable track record whose TrackType decides how it is played and whether it can be shared
 * or downloaded. Identity is by uri alone, so items with equal uris are the same track whatever
 * their titles. The type crosses a Parcel as its enum name.
 */
package com.dev.app.majd.alkasim;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {
    /** The track-type tokens of the _track_types arrays, upper-cased. */
    public enum TrackType {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromToken(String token) {
            // Trims and upper-cases with Locale.US, so " stream " gives STREAM whatever the device
            // locale. An unknown token throws IllegalArgumentException from valueOf.
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    /** Asset path (relative to the playlist's folder) or URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same track as no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that the cache may download. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    public boolean hasShareableUri() {
        // Assets sit inside the app package, so only FILE and STREAM items that have a uri can be
        // shared.
        return type != TrackType.ASSET && uri != null;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // a == b makes two nulls, or one item with a null uri compared with itself, the same
        // track, which isSameTrack alone would reject.
        return (a == b) || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them. type is passed as null and
            // then set from its name, which throws if the name is not a TrackType constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
