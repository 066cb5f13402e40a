/*
 * Holds an ordered list of audio tracks with a selected index, shuffle and repeat settings, and
 * the logic to step forward or back in play order. When shuffling, an array of display positions
 * gives the play order; it is rebuilt lazily whenever it is missing or its length no longer
 * matches the list. PlaylistBuilder assembles a playlist from parallel string arrays, fetching and
 * parsing remote M3U lists for entries of type "playlist". PlaylistLoader writes or reads the
 * whole playlist as JSON in an app-private file, together with a save timestamp. Builder and
 * loader both check a cancel flag that another thread may set.
 */
package com.dev.app.majd.alkasim;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks in display order, with a separate play order for shuffle. The current index is
 * a display position, -1 when no track is selected.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** NONE: the tracks are final; AUTOMATIC: the playlist manager expands the resource entries. */
    public enum ExpandMode { NONE, AUTOMATIC }

    /** MANUAL: next button; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Track-type token of an entry that stands for the tracks of a remote M3U playlist. */
    private static final String EXPANDABLE_TYPE = "playlist";
    private static final String TAG = "Playlist";

    public String id;
    public String name;
    public String description;
    public String author;
    public String artwork;
    public String category;
    /** Asset sub-folder of the asset tracks; "" for the assets root. */
    public String folder = "";
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.NONE;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader, so a loaded playlist always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Display order. Being private, it is filled only by PlaylistBuilder.build and
     * PlaylistLoader.fromJson, and no shown method removes from it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Display positions in shuffled play order; null until shuffle() is first needed. */
    private int[] shuffleOrder;
    private int currentIndex = -1;

    /**
     * Instances come only from PlaylistBuilder.build or PlaylistLoader.fromJson.
     */
    private Playlist() {
    }

    /**
     * True when any trimmed entry of the track-types array is the playlist token, meaning a build
     * from these arrays will fetch M3U lists over the network.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (EXPANDABLE_TYPE.equals(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Called before the identity tests when a playlist is handed to the service; nothing to set up. */
    public static void ensureInitialized() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for any index outside the list, including -1, so getCurrentItem is null when
     * nothing is selected.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the selection. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * -1 never matches, even though currentIndex is -1 with no selection.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matches by identity, not equals, so a different AudioItem with the same uri is not found;
     * indexOfUri finds by uri.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first match wins when several tracks share a uri; a null uri matches nothing.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two distinct instances count as the same playlist only when both have the same non-null id;
     * with a null id only the instance itself matches.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** True when other already plays in this playlist's order, so it need not be shuffled again. */
    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two unshuffled instances with one id
        // match; shuffled instances match only when their permutations are identical.
        return other == this
            || (isSamePlaylist(other) && Arrays.equals(shuffleOrder, other.shuffleOrder));
    }

    /** A new random play order that starts with the current track; the display order stays. */
    public void shuffle() {
        // Example: five tracks with current 2. The others 0,1,3,4 are shuffled, say to 3,0,4,1,
        // and 2 is put in front, giving 2,3,0,4,1, so play position 0 is the current track. With
        // no selection, every track is shuffled and none is put first.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; ++i) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves the current index to the next track in play order. MANUAL always moves and wraps at the
     * end. COMPLETED keeps the track with ONE_TRACK, wraps with ALL_TRACKS and, with OFF, leaves the
     * index on the last track and returns false.
     *
     * @return true when there is a track to play at the (new) current index.
     */
    public boolean moveToNext(AdvanceReason reason) {
        // Example, sequential, three tracks, current 2: position 2 becomes 3, which equals count.
        // COMPLETED with OFF then returns false and keeps index 2; any other case wraps to track
        // 0.
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // With no selection, the first track in play order is chosen whatever the reason or repeat
        // mode.
        int position = playPosition(currentIndex);
        if (position == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        // ONE_TRACK repeats only on completion; a manual next still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        ++position;
        if (position == count) {
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves the current index to the previous track in play order, wrapping at the start. */
    public boolean moveToPrevious() {
        // Repeat mode is not consulted. With no selection, the first track in play order is
        // chosen.
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = playPosition(currentIndex);
        if (position == -1) {
            position = 0;
        } else {
            // Adding count before subtracting keeps the value non-negative, e.g. position 0 of 4
            // gives (0+4-1)%4 = 3, the last track.
            position = (position + count - 1) % count;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Regenerates the order when it is missing or its length differs from the list, which
     * reshuffles around the current track. trackAt and playPosition call this before reading
     * shuffleOrder, so the array is never read while stale.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Converts a play position, which must lie in 0..size-1, to a display index.
     */
    private int trackAt(int position) {
        return isShuffled() ? shuffleOrder[position] : position;
    }

    /**
     * The reverse of trackAt, found by linear search in shuffle mode. Returns -1 for an invalid
     * index.
     */
    private int playPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (isShuffled()) {
            for (int i = 0; i < shuffleOrder.length; ++i) {
                if (shuffleOrder[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * Types: "asset", "file", "stream", or "playlist" for an M3U playlist at an http URL whose
     * entries become "file" tracks. Expansion runs on a worker thread and can be cancelled.
     */
    public static class PlaylistBuilder {
        /**
         * Applied separately to connecting and to each read while fetching a remote M3U list.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public String ownerClassName;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Gathered in array order, with the entries of an expanded M3U list standing where their
         * playlist entry was.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * These three flags are volatile so cancel and the state queries work from another thread
         * while addTracks runs. failed is set and read only by the thread that builds.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean built;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are matched by index; addTracks handles arrays of unequal length.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                             resources.getStringArray(titlesResId),
                             resources.getStringArray(descriptionsResId),
                             resources.getStringArray(trackTypesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            started = true;
            // Entries beyond the shortest array are dropped; for example, 5 files but 4 titles
            // give at most 4 tracks.
            int count = Math.min(Math.min(files.length, titles.length),
                                 Math.min(descriptions.length, trackTypes.length));
            // Stops at the first cancel or failed expansion. The tracks already gathered stay in
            // the list, but build then returns null.
            for (int i = 0; i < count && !cancelled && !failed; ++i) {
                String type = trackTypes[i].trim();
                // A playlist entry contributes its remote tracks, each with the entry's
                // description; the entry's own title is not used.
                if (EXPANDABLE_TYPE.equals(type)) {
                    try {
                        addPlaylistTracks(files[i], descriptions[i]);
                    } catch (IOException e) {
                        Log.w(TAG, "Cannot expand " + files[i], e);
                        failed = true;
                    }
                } else {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                                             AudioItem.TrackType.fromToken(type)));
                }
            }
            return this;
        }

        private void addPlaylistTracks(String playlistUrl, String entryDescription)
            throws IOException {
            // Only HTTP 200 is accepted; any other code throws, and addTracks turns that into a
            // failed build.
            HttpURLConnection connection =
                (HttpURLConnection)new URL(playlistUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + responseCode + " for " + playlistUrl);
                }
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String title = null;
                    String line;
                    while (!cancelled && (line = reader.readLine()) != null) {
                        // A byte-order mark would otherwise stop the first line from matching
                        // #EXTINF or end up inside a uri; every occurrence in the line is removed.
                        line = line.replace("\uFEFF", "").trim();
                        // A line "#EXTINF:123,Song" sets the title "Song" for the next uri line.
                        // With no comma the pending title is cleared. Other # lines are skipped
                        // and keep any pending title.
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            title = (comma == -1) ? null : line.substring(comma + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String uri = new URL(connection.getURL(), line).toString();
                            // Without an EXTINF title, the last path segment names the track, and
                            // the full uri is used when even that is null.
                            if (title == null || title.length() == 0) {
                                title = Uri.parse(uri).getLastPathSegment();
                            }
                            tracks.add(new AudioItem(uri, (title != null) ? title : uri,
                                                     entryDescription,
                                                     AudioItem.TrackType.FILE));
                            // A title applies to one uri line only.
                            title = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Null when cancelled or when a playlist entry could not be fetched. */
        public Playlist build() {
            // The builder counts as finished even when this returns null, so isPending and
            // isRunning are both false afterwards.
            built = true;
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The tracks are copied into the playlist's own list, but the AudioItem objects are
            // shared with the builder.
            playlist.items.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * isPending is true before the first addTracks or build. isRunning is true from the first
         * addTracks until build.
         */
        public boolean isPending() {
            return !started && !built;
        }

        public boolean isRunning() {
            return started && !built;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file, with the time it was saved.
     * Setting loadState to CANCELLED from another thread stops a load or save in progress.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        private static final int BUFFER_SIZE = 8192;

        /**
         * volatile so another thread can write CANCELLED; once it is CANCELLED, setLoadState
         * leaves it there.
         */
        public volatile LoadState loadState = LoadState.PENDING;
        /** Epoch milliseconds when the file was saved; set by load and save. */
        public long savedTimeMillis;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            // The whole file is read into memory before parsing. A cancel seen between reads
            // returns with no change to the playlist. An IOException propagates and leaves the
            // state at LOADING. Bad JSON or an unknown enum name sets FAILED instead of throwing.
            setLoadState(LoadState.LOADING);
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // getLong requires savedTimeMillis, so a file without it ends in FAILED.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json);
                setLoadState(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Cannot read " + filename, e);
                setLoadState(LoadState.FAILED);
            }
        }

        /** The playlist read by load; null if load did not succeed. */
        public Playlist createPlaylist(Context context) {
            // Also returns the constructor's playlist after a successful save, since save ends in
            // DONE too.
            return (loadState == LoadState.DONE) ? playlist : null;
        }

        public void save(Context context, String filename) throws IOException {
            // The JSON is built before the file is opened, and cancelling is checked in between,
            // so a cancel before writing leaves the existing file as it was. savedTimeMillis is
            // updated even then.
            setLoadState(LoadState.SAVING);
            byte[] bytes;
            try {
                long now = System.currentTimeMillis();
                // put returns the same object, so the timestamp is stored next to the playlist
                // fields.
                bytes = toJson(playlist).put("savedTimeMillis", now).toString().getBytes("UTF-8");
                savedTimeMillis = now;
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (isCancelled()) {
                return;
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            setLoadState(LoadState.DONE);
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        public boolean isLoading() {
            return loadState == LoadState.LOADING;
        }

        public boolean isSaving() {
            return loadState == LoadState.SAVING;
        }

        /**
         * CANCELLED is final: no later state can replace it.
         */
        private void setLoadState(LoadState state) {
            if (loadState != LoadState.CANCELLED) {
                loadState = state;
            }
        }

        /**
         * Neither the current index nor the shuffle order is stored, so a reloaded playlist has no
         * selection and shuffles afresh. A null field is left out by put, and string reads the
         * missing key back as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject()
                           .put("uri", item.uri)
                           .put("title", item.title)
                           .put("description", item.description)
                           .put("type", item.type.name())
                           .put("artist", item.artist)
                           .put("album", item.album)
                           .put("year", item.year));
            }
            return new JSONObject()
                .put("id", playlist.id)
                .put("name", playlist.name)
                .put("description", playlist.description)
                .put("author", playlist.author)
                .put("artwork", playlist.artwork)
                .put("category", playlist.category)
                .put("folder", playlist.folder)
                .put("ownerClassName", playlist.ownerClassName)
                .put("expandMode", playlist.expandMode.name())
                .put("shuffleMode", playlist.shuffleMode.name())
                .put("repeatMode", playlist.repeatMode.name())
                .put("tracks", tracks);
        }

        /**
         * Enum and track-type names must match exactly, or valueOf throws
         * IllegalArgumentException, which load turns into FAILED. folder falls back to "" when
         * absent, and a missing enum or tracks key throws JSONException.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.artwork = string(json, "artwork");
            playlist.category = string(json, "category");
            playlist.folder = json.optString("folder", "");
            playlist.ownerClassName = string(json, "ownerClassName");
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); ++i) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                                               string(track, "description"),
                                               AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        /**
         * isNull is true for both a missing key and JSON null, so both become null and not an
         * empty string.
         */
        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
