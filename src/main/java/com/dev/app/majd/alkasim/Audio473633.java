/*
 * Shows one fixed playlist of audio tracks in a list with player controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays or loaded and expanded by the
 * Audio473633_PlaylistManager service, which hands it back through a static holder and a local
 * broadcast handled by PlaylistManagerReceiver. Service state reaches the screen through
 * AudioServiceReceiver broadcasts and a one-second progress ticker, while CacheSyncTask brings
 * each row's cache state in line with the files on disk. onStart binds both services and registers
 * the receivers, and onStop saves, unbinds and unregisters them; the service fields stay null
 * until the connections report in, so calls on them are guarded. A per-row context menu sets
 * ringtones after settings and storage permission checks, shares, manages downloads and shows
 * track info in managed dialogs.
 */
package com.dev.app.majd.alkasim;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three listener interfaces let the control buttons (onClick), a tap on a row (onItemClick)
 * and a long press on a row (onCreateItemContextMenu) call back into this activity; refreshList
 * passes this instance to the adapter for each of them.
 */
public class Audio473633
        extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.OnItemClickListener,
            PlaylistAdapter.OnItemContextMenuListener {
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop on the local broadcast manager, so it only
     * updates the controls while the activity is started. It turns the playback service's state,
     * position, title and error broadcasts into changes to the seek bar, time texts, title and
     * play and pause buttons.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            // Broadcasts are dropped while no service is bound or while the service plays some
            // other playlist, so another screen's playback never resets these controls.
            if (!Audio473633.this.hasActivePlaylist()) {
                return;
            }
            if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action)) {
                String value = broadcastIntent.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
                broadcastIntent.getIntExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name: Enum.valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name, and nothing here catches either.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    default:
                        break;
                    case Stopped:
                        // A stop puts the seek bar and time back to zero and shows the play
                        // button, and stopBlinking leaves the time text visible in case the pause
                        // blink had hidden it.
                        Audio473633.this.resetProgress();
                        Audio473633.this.updatePlayPauseButtons(false);
                        Audio473633.this.stopBlinking();
                        // if there's text being displayed that we put there
                        // (and not, say, an error message) get rid of it.
                        if (Audio473633.this.statusText != null  &&  !Audio473633.this.statusText.equals(Audio473633.this.getString(R.string.no_track))) {
                            Audio473633.this.setTrackTitle("");
                        }
                        break;

                    // While a track is prepared its title is already known from the service but no
                    // position is, so the bar and time start from zero and the pause button is
                    // shown ahead of playback.
                    case Preparing:
                        if (Audio473633.this.audioService != null) {
                            Audio473633.this.setTrackTitle(Audio473633.this.audioService.getNowPlayingText());
                        }
                        Audio473633.this.updatePlayPauseButtons(true);
                        Audio473633.this.stopBlinking();
                        if (Audio473633.this.seekBar != null) {
                            Audio473633.this.seekBar.setProgress(0);
                        }
                        Audio473633.this.setCurrentTimeText("0:00");
                        break;

                    // refreshPlayerUi reads the duration and position from the service and, since
                    // the service now reports playing, schedules progressUpdater to tick the bar
                    // each second.
                    case Playing:
                        Audio473633.this.refreshPlayerUi();
                        Audio473633.this.updatePlayPauseButtons(true);
                        Audio473633.this.stopBlinking();
                        break;

                    // Pausing shows the play button and starts the blink timer, which toggles the
                    // current time text until another state stops it.
                    case Paused:
                        Audio473633.this.updatePlayPauseButtons(false);
                        Audio473633.this.startBlinking();
                        break;
                }
                // The whole list is redrawn after every STATE_CHANGED broadcast, including any
                // state that falls to the default case, so rows can follow the new playback state.
                RecyclerView.Adapter adapter = Audio473633.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio473633.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0. The value goes straight into the
                    // seek bar, whose maximum refreshPlayerUi set from getDuration, so both use
                    // the service's units; TimeFormat formats the same number for the time text.
                    int position = broadcastIntent.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);
                    Audio473633.this.seekBar.setProgress(position);
                    Audio473633.this.setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String now_playing = broadcastIntent.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. Otherwise, if the service
                // reports Stopped and the title shows anything besides no_track, the text is
                // replaced by an empty string, so a title change arriving after a stop clears the
                // old title instead of showing a new one.
                if (now_playing == null  ||  now_playing.length() == 0) {
                    now_playing = Audio473633.this.getString(R.string.no_track);
                }
                else if (Audio473633.this.audioService != null) {
                    AudioService.PlaybackState state = Audio473633.this.audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (Audio473633.this.statusText != null  &&  !Audio473633.this.statusText.equals(Audio473633.this.getString(R.string.no_track))) {
                            now_playing = "";
                        }
                    }
                }
                Audio473633.this.setTrackTitle(now_playing);
            }
            else if ("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dev.app.majd.alkasim.broadcast.ERROR".equals(action)) {
                // A null message leaves the title untouched. Since setTrackTitle also stores the
                // text in statusText, the message survives recreation through onSaveInstanceState.
                String error_message = broadcastIntent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    Audio473633.this.setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist. The new playlist itself is not in the broadcast; it is read
     * from Audio473633_PlaylistManager.getPlaylist, the static holder the manager fills.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced. Because && binds tighter than ||, the
                // flag is false when no service is bound, or when the service holds a playlist
                // that is not the same as the current one; a service with no playlist counts as
                // having it. The flag is therefore only true with audioService non-null, which the
                // later setPlaylist call relies on.
                boolean service_has_playlist = true;
                if (Audio473633.this.audioService == null
                        ||  Audio473633.this.audioService.getPlaylist() != null
                            &&  ! Audio473633.this.audioService.getPlaylist().isSamePlaylist(Audio473633.this.playlist)) {
                    service_has_playlist = false;
                }
                // get the current parameters from the current or loaded playlist,
                // and keep them.
                Playlist.RepeatMode repeat_mode = Audio473633.this.getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = Audio473633.this.getShuffleMode();

                // May be null, in which case the current playlist, list and indicators stay as
                // they are.
                Playlist playlist = Audio473633_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    // The loaded object replaces the current one, but the modes read just before
                    // are written onto it, so the stored preferences win over whatever modes the
                    // file held.
                    Audio473633.this.playlist = playlist;
                    Audio473633.this.playlist.repeatMode = repeat_mode;
                    Audio473633.this.playlist.shuffleMode = shuffle_mode;
                    // syncServicePlaylist carries the service's current track index into the new
                    // object before the list is redrawn, so the highlighted row can match what is
                    // playing.
                    Audio473633.this.syncServicePlaylist(Audio473633.this.playlist);
                    Audio473633.this.refreshList();
                    Audio473633.this.updateIndicators();
                    // save this version of the playlist.
                    Audio473633.this.savePlaylist();
                    if (service_has_playlist) {
                        Audio473633.this.audioService.setPlaylist(Audio473633.this.playlist);
                        // startIndex is set to 0 every time this class gives the service a
                        // playlist; keep that pairing when adding further setPlaylist calls.
                        Audio473633.this.audioService.startIndex = 0;
                    }
                    // refreshPlayerUi never starts the blink timer, so it is restarted here when
                    // the service is paused on this playlist.
                    Audio473633.this.refreshPlayerUi();
                    if (Audio473633.this.audioService != null  &&  Audio473633.this.hasActivePlaylist()) {
                        AudioService.PlaybackState state = Audio473633.this.audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            Audio473633.this.startBlinking();
                        }
                    }
                }
            }
            else if ("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy could be used, the playlist is expanded from the resource
                // arrays instead, which later answers with PLAYLIST_EXPANDED or an ERROR
                // broadcast.
                Audio473633.this.expandPlaylist();
            }
            else if ("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save is started here, since
                // expandPlaylist already asked the manager to save after expanding, and the player
                // controls are not refreshed.
                boolean service_has_playlist = true;
                if (Audio473633.this.audioService == null
                        ||  Audio473633.this.audioService.getPlaylist() != null
                            &&  ! Audio473633.this.audioService.getPlaylist().isSamePlaylist(Audio473633.this.playlist)) {
                    service_has_playlist = false;
                }
                Playlist.RepeatMode repeat_mode = Audio473633.this.getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = Audio473633.this.getShuffleMode();

                Playlist playlist = Audio473633_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio473633.this.playlist = playlist;
                    Audio473633.this.playlist.repeatMode = repeat_mode;
                    Audio473633.this.playlist.shuffleMode = shuffle_mode;
                    Audio473633.this.syncServicePlaylist(Audio473633.this.playlist);
                    Audio473633.this.refreshList();
                    Audio473633.this.updateIndicators();
                    if (service_has_playlist) {
                        Audio473633.this.audioService.setPlaylist(Audio473633.this.playlist);
                        Audio473633.this.audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the indicator shown by
                // expandPlaylist always ends with this broadcast.
                Audio473633.this.hideRefreshing();
            }
            else if ("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws for an unknown name.
                // Only ERROR_EXPANDING hides the refresh indicator, because expansion is the only
                // request here that shows it.
                String status = broadcastIntent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus status_value = PlaylistStatus.valueOf(status);
                    switch (status_value) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio473633.this.hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dev.app.majd.alkasim.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Set by the creator before execute; doInBackground reads the owner's playlist and both
         * services from the worker thread through it.
         */
        Audio473633 owner;

        @Override
        protected void onCancelled() {

        }

        /**
         * Returns Boolean.TRUE when any row's cache entry was changed. With the audio service
         * bound, the pass also fixes playing, streaming and paused marks and starts queued
         * downloads; without it only the downloaded marks are checked.
         */
        @Override
        protected Object doInBackground(Object[] unused) {
            Playlist playlist = owner.playlist;
            boolean is_modified = false;
            if (playlist != null  &&  owner.cacheService != null) {
                // Both are read once per pass, so a network change during the loop is only seen by
                // the next sync.
                boolean cache_available = NetworkState.isCacheAvailable();
                boolean auto_dl = NetworkState.isNetworkAvailable();
                boolean playlist_is_active;
                AudioItem current_item;
                if (owner.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead; item_is_current is only used together with playlist_is_active, so
                    // no row then counts as current.
                    playlist_is_active = playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (playlist_is_active) {
                        current_item = owner.audioService.getCurrentItem();
                    }
                    else {
                        current_item = AudioItem.empty();
                    }
                    int size = playlist.size();
                    // isCancelled is checked before each row, so a cancelled pass stops early and
                    // its result covers only the rows already visited.
                    for (int i = 0;   i < size  &&  ! this.isCancelled();   ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean item_is_current = item.isSameTrack(current_item);
                        // Only rows that isDownloaded reports are reconciled here; other rows keep
                        // their state apart from the current-track update below.
                        if (owner.cacheService.isDownloaded(uri)) {
                            CacheItem cache_item = owner.cacheService.getItem(uri);
                            // A downloaded mark is kept only while NetworkState.isCacheAvailable()
                            // is true and the cached file still exists. In every other case it is
                            // cleared and the list is marked as modified.
                            if (cache_item.downloaded) {
                                if (! (cache_available  &&  owner.isCached(cache_item.fileName))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    is_modified = true;
                                }
                            }
                            else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cache_available  &&  owner.isCached(cache_item.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                is_modified = true;
                            }
                            // auto-download any queued items if auto-download is possible
                            CacheItem.CacheState cache_state = cache_item.state;
                            // A QUEUED row starts downloading only with a network, and only for a
                            // downloadable track that is not a live stream; this case does not set
                            // is_modified.
                            if (auto_dl  &&  cache_state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()  &&  ( ! item.type.isLiveStream())) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((cache_state == CacheItem.CacheState.PLAYING  ||  cache_state == CacheItem.CacheState.STREAMING)
                                     &&  ( ! (playlist_is_active  &&  item_is_current))
                                    )
                            {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                is_modified = true;
                            }
                        }
                        // update state of current item
                        if (playlist_is_active  &&  item_is_current) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                is_modified = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                is_modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service bound only the downloaded marks are reconciled, with the
                    // same rules as above. For example, a row flagged downloaded whose file is
                    // gone gets setDownloaded(false) and sets is_modified; a row whose flag and
                    // file agree, or whose state is neither case, hits continue and changes
                    // nothing.
                    for (int i=0, size=playlist.size();   i < size  &&  ! isCancelled();   ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.cacheService.isDownloaded(uri)) {
                            CacheItem cache_item = owner.cacheService.getItem(uri);
                            if (cache_item.downloaded) {
                                if (cache_available  &&  owner.isCached(cache_item.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setDownloaded(uri, false);
                            }
                            else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cache_available  &&  owner.isCached(cache_item.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }
                            is_modified = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            // The raw AsyncTask type returns Object, so the flag is boxed here and cast back in
            // onPostExecute. With no cache service bound the pass changes nothing and returns
            // false.
            return new Boolean(is_modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never redraws, even if its pass had changed entries.
            Boolean is_modified = (Boolean)result;
            if (isCancelled()) {
                is_modified = false;
            }
            // The list is redrawn only when the pass changed something and the view still exists.
            if (is_modified  &&  owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 until onCreate resolves it through ColorHelper.getDefaultColor. It is then passed to
     * ColorHelper.getThemeName for the share fallback text.
     */
    int fallbackArt = -1;

    /**
     * requestType and requestTrack keep a ringtone request alive across the permission dialogs and
     * the settings screen; -1 means none. requestType is also the permission request code, so
     * onRequestPermissionsResult can tell the ringtone, notification and alarm cases apart.
     */
    private int requestType = -1;
    private int requestTrack = -1;

    /**
     * At most one sync pass is kept: a new cache connection cancels the old one, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Null until playerConnection connects and set back to null in onDestroy;
     * onServiceDisconnected leaves it set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate; onStart registers the three receivers with it and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheConnection. isCached, the context menu and CacheSyncTask read it and take
     * another path when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Taken from bindService's return value in onStart, so a bind that fails is tried again at the
     * next start.
     */
    private boolean cacheBound;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so quick taps on the shuffle or repeat buttons replace the shown text
     * instead of queueing messages.
     */
    private Toast toast = null;


    // Builds the share text: title (album, artist, year), followed by the URL for remote items.
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null  &&  title.length() > 0) {
                String album = item.album;   if (album == null  ||  album.length() <= 0) { album = ""; }
                String artist = item.artist;  if (artist == null  ||  artist.length() <= 0) { artist = ""; }
                String year = item.year;    if (year == null  ||  year.length() <= 0) { year = ""; }
                boolean has_album = album.length() > 0;
                boolean has_artist = artist.length() > 0;
                boolean has_year = year.length() > 0;
                // Only the parts that are present go into the parentheses, separated by commas.
                // For example title Song, no album, artist Band and year 1999 give Song (Band,
                // 1999); with none of the three, no parentheses are added.
                if (has_album || has_artist || has_year) {
                    title += " (";
                    if (has_album) {
                        title += album;
                        if (has_artist) {
                            title += ", " + artist;
                        }
                        if (has_year) {
                            title += ", " + year;
                        }
                    }
                    else if (has_artist) {
                        title += artist;
                        if (has_year) {
                            title += ", " + year;
                        }
                    }
                    else if (has_year) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI follows after a space only when hasShareableUri allows it; other items
                // share the title alone.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                // Without a title the URI alone is used, with no parentheses; album, artist and
                // year are then ignored.
                String url = item.uri;
                if (url != null  &&  url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty text is formatted through listening_to. A null item, or one with neither
        // title nor URI, gives "", so callers can fall back.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }


    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. When it is granted the ringtone is
     * set at once and the request cleared. Otherwise permission is requested with ringtone_type as
     * the request code, after a rationale dialog when the system asks for one, and
     * onRequestPermissionsResult finishes the job with requestTrack.
     */
    private void ensureStoragePermissionThenSet(int ringtone_type, int track_index) {
        this.requestType = ringtone_type;
        this.requestTrack = track_index;
        int rc = ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (rc != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK asks for the permission; Cancel, or any other button, drops
                            // the stored request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio473633.this,
                                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                            Audio473633.this.requestType);
                                break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio473633.this.requestType = -1;
                                    Audio473633.this.requestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio473633.this.requestType = -1;
                            Audio473633.this.requestTrack = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        ringtone_type);
            }
        }
        else {
            // Type codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
            // value sets nothing, but the request is still cleared.
            switch (ringtone_type) {
                case RINGTONE_PERMISSION_REQ_CODE:
                    setRingtoneFromItem(track_index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQ_CODE:
                    setRingtoneFromItem(track_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQ_CODE:
                    setRingtoneFromItem(track_index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.requestType = -1;
            this.requestTrack = -1;
        }
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for the ringtone type only, that the device has a
     * phone. The first failed check shows a toast and stops. On success SetRingtoneService gets
     * the item, the playlist folder and the type; its answer is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int track_index, int ringtone_type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which ends in the could-not-get-item toast
                // rather than an exception.
                if (this.playlist.isValidIndex(track_index)) {
                    item = this.playlist.getItem(track_index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtone_type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without a phone radio;
                    // only the ringtone needs one.
                    if ( ! this.isPhoneAvailable()  &&  ringtone_type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtone_type)),
                Toast.LENGTH_LONG).show();
    }


    /**
     * Asks Audio473633_PlaylistManager to read the playlist saved in the JSON file, passing
     * max_age_ms along. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver. onCreate passes 0 when track info was being shown or fetched and
     * one day otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long max_age_ms) {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.action.LOAD", null, this, Audio473633_PlaylistManager.class);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473633_playlist.json");
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_ms);
        this.startService(intent);
    }


    /**
     * True from showTrackInfo until the info dialog's OK or cancel; saved in onSaveInstanceState,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and searched by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * The texts the info dialog shows. fillTrackInfo or the info callbacks fill them,
     * onPrepareDialog binds them, and onSaveInstanceState and onCreate carry them over recreation.
     * A null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description, read from the scroll view when state is saved and applied
     * with a post after the dialog is bound.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched while the progress dialog is up. onPrepareDialog reads
     * it to start the fetch, and it is saved as GettingTrackInfo so a recreated activity knows a
     * request was running.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, if any; cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI that isNewHtml treats as already seen: when a live stream's URI equals it, the
     * dialog opens with empty metadata instead of starting StreamInfoTask. Saved and restored
     * under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Stream metadata adds the stream title after two line separators, e.g. "Radio" + "\n\n" +
     * "News at ten", and builds a five-line status block that reads online when status is
     * non-zero. Artist, album and year are always cleared, so those sections stay hidden in the
     * dialog. StreamMetadata.empty() is compared by reference.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast_text;
        if (metadata != null  &&  metadata != StreamMetadata.empty()) {
            String line_separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + line_separator + line_separator + metadata.getSongTitle()
                    : item.title;

            String status_text = metadata.status != 0
                                    ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline);
            shoutcast_text = status_text + line_separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line_separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line_separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + line_separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast_text = "";
        }
        this.trackInfoShoutcast = shoutcast_text;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears infoTask and pendingItem first, so cancelling the progress dialog afterwards finds no
     * task to cancel. The dialog swap is posted through the handler onto the main thread, where
     * dialogs must be changed; removeDialog drops the progress dialog before the info dialog opens
     * scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TASK_RUNNING_DIALOG);
                        fillTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                        isNewHtml(item.uri);
                    }
                });
        }
    }

    /**
     * The track info helpers (Audio473633_TrackInfoCallback, Audio473633_TrackInfoFallback) call
     * these three around filling the fields, in the steps showTrackInfo takes: the request is
     * cleared, and the dialog opens scrolled to the top.
     */
    void dismissLoadingState() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    void bindTrackInfo() {
        // The fields are bound to the dialog's views by onPrepareDialog, which showDialog(2) runs.
    }

    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }


    /**
     * SHUFFLE only tints the current drawable with the primary colour; the other modes also reset
     * the icon to the shuffle drawable and tint it with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffle_mode) {
                case SHUFFLE:
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the local playlist, then the service's playlist, then the indicator, stored
     * preference and toast. The local shuffle runs first so hasSameOrder compares against the new
     * order; when both fields hold one object, that object is shuffled once and the comparison
     * then matches. SEQUENTIAL only changes the mode fields and reorders neither list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String toast_prompt) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audio_service_playlist = null;
        if (this.audioService != null) {
            audio_service_playlist = this.audioService.getPlaylist();
        }
        if (audio_service_playlist != null) {
            audio_service_playlist.shuffleMode = shuffle_mode;
            // The service playlist is shuffled only when there is no local playlist or the two do
            // not report hasSameOrder. This avoids a second shuffle when the service already has
            // the local order.
            if (    shuffle_mode == Playlist.ShuffleMode.SHUFFLE
                 && (   this.playlist == null
                     || ! audio_service_playlist.hasSameOrder(this.playlist)
                    )
               )
            {
                audio_service_playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffle_mode);
        // commit writes synchronously. getShuffleMode reads this preference before anything else,
        // so the stored value, not a playlist field, decides the mode after a reload.
        SharedPreferences prefs = this.getPrefs();
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
        }
        if (editor != null) {
            editor.putString(PARAM_PLAYLIST_MODE, shuffle_mode.name());
            editor.commit();
        }
        if (toast_prompt != null  &&  toast_prompt.length() > 0) {
            this.showToast(toast_prompt);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in the secondary colour; ALL_TRACKS shows it in
     * the primary colour, and ONE_TRACK shows the repeat-one icon in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat_mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Tells the service first, then sets the local field, indicator and stored preference, and
     * shows the toast. Unlike setShuffleMode it does not touch the service's playlist object
     * directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String toast_prompt) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat_mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat_mode;
        }
        this.updateRepeatIndicator(repeat_mode);
        SharedPreferences prefs = this.getPrefs();
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
        }
        if (editor != null) {
            editor.putString(PARAM_REPEAT_MODE, repeat_mode.name());
            editor.commit();
        }
        if (toast_prompt != null  &&  toast_prompt.length() > 0) {
            this.showToast(toast_prompt);
        }
    }

    /**
     * Both getters prefer the stored preferences, so the indicators show the saved modes even
     * before a playlist exists.
     */
    private void updateIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }


    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; Back or a
     * touch outside goes to cancel_listener instead.
     */
    private void showConfirmDialog(
            String message_text,
            DialogInterface.OnClickListener click_listener,
            DialogInterface.OnCancelListener cancel_listener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message_text)
                .setPositiveButton(android.R.string.ok, click_listener)
                .setNegativeButton(android.R.string.cancel, click_listener)
                .setOnCancelListener(cancel_listener)
                .create()
                .show();
    }


    /**
     * Null or empty text shows nothing; otherwise the single cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if (text != null  &&  text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }


    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of the two buttons ends up visible. The pause button is shown only when asked
     * for and this playlist is the service's one; for example, true while another playlist plays
     * still shows play. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean show_pause_button) {
        show_pause_button &= this.hasActivePlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show_pause_button) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show_pause_button) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * A null URI counts as not new, so onPrepareDialog then opens the info dialog with empty
     * metadata instead of fetching.
     */
    private boolean isNewHtml(String html) {
        return html != null  &&  ! html.equals(this.lastBadHtml);
    }


    /**
     * Also called from CacheSyncTask's worker thread. A null service or empty name gives false
     * without touching the disk; otherwise the answer is whether the file at cacheService.getPath
     * exists.
     */
    private boolean isCached(String filename) {
        return this.cacheService != null
                &&  filename != null
                &&  filename.length() > 0
                &&  new File(this.cacheService.getPath(filename)).exists();
    }


    /**
     * Each flag gates both adding its menu entry or option and handling the selection, so the
     * menus and the handlers stay in agreement.
     */
    private boolean shareOptionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Keys in the getPrefs file; the values are enum names that getShuffleMode and getRepeatMode
     * parse back with valueOf.
     */
    private static final String PARAM_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PARAM_REPEAT_MODE = "REPEAT_MODE";

    /**
     * These three codes serve as context-menu group ids, as the type argument of
     * ensureStoragePermissionThenSet and as permission request codes, so all three uses must stay
     * equal.
     */
    private static final int RINGTONE_PERMISSION_REQ_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQ_CODE = 2;
    private static final int ALARM_PERMISSION_REQ_CODE = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from 1, 2 and 3 so the two result paths never mix.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQ_CODE = 50;

    /**
     * Stores the request, then explains in a dialog why changing system settings is needed. OK
     * opens the system screen for this app, and onActivityResult continues once the user returns;
     * Cancel or Back drops the request.
     */
    private void requestWriteSettingsPermission(int ringtone_type, int track_index) {
        this.requestType = ringtone_type;
        this.requestTrack = track_index;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for the fixed package
                            // com.dev.app.majd.alkasim, not for a name read at run time.
                            intent.setData(Uri.parse("package:com.dev.app.majd.alkasim"));
                            Audio473633.this.startActivityForResult(
                                    intent,
                                    Audio473633.WRITE_SETTINGS_PERMISSION_REQ_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio473633.this.requestType = -1;
                            Audio473633.this.requestTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio473633.this.requestType = -1;
                    Audio473633.this.requestTrack = -1;
                }
            });
    }

    /**
     * After the write-settings screen, canWriteSettings is checked again: a grant with a stored
     * request continues to the storage check, and a refusal drops the request. Every result, this
     * code included, still goes to super.
     */
    @Override
    protected void onActivityResult(
            int request_code,
            int result_code,
            Intent result_data)
    {
        switch (request_code) {
            case WRITE_SETTINGS_PERMISSION_REQ_CODE:
                if (canWriteSettings()) {
                    if (this.requestType != -1  &&  this.requestTrack != -1) {
                        this.ensureStoragePermissionThenSet(this.requestType, this.requestTrack);
                    }
                }
                else {
                    this.requestType = -1;
                    this.requestTrack = -1;
                }
                break;
        }
        super.onActivityResult(request_code, result_code, result_data);
    }


    /**
     * The request code is the type code stored in requestType. An empty grant_results array, as
     * when the request was interrupted, counts as a refusal. The stored request is cleared for
     * every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int request_code,
            String[] permissions,
            int[] grant_results)
    {
        switch (request_code) {
            case RINGTONE_PERMISSION_REQ_CODE: {
                if (grant_results.length > 0  &&  grant_results[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.requestTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case NOTIFICATION_PERMISSION_REQ_CODE: {
                if (grant_results.length > 0  &&  grant_results[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.requestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case ALARM_PERMISSION_REQ_CODE: {
                if ((grant_results.length > 0)  &&  (grant_results[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromItem(this.requestTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(request_code, permissions, grant_results);
                break;
        }
        this.requestType = -1;
        this.requestTrack = -1;
    }


    /**
     * Created with the activity on the main thread, so runnables posted to it change dialogs on
     * that thread.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;
    private int primaryColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBinding marks a bindService call made before the connection reports. onStart skips
     * binding while either flag is set, and onStop unbinds when either is set, so a bind still
     * pending is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private int rotation = -1;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Set when the refresh indicator is asked for before the options menu exists;
     * onCreateOptionsMenu then shows it. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; set in onCreate for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the manager service rather than straight from resources;
     * onRestart and onStop only act on expandable playlists.
     */
    private boolean playlistExpandable;
    /**
     * Row to play once the service is there, read from the AutoPlayTrack intent extra on first
     * creation; -1 means none. playTrack consumes it once, either in onServiceConnected or in
     * refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect: refresh the controls, restart the pause blink, share a playlist with the
     * service, and play a pending auto-play row.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName class_name, IBinder service_binder) {
            // The binder must be a ServiceBinder whose reference holds an AudioService; any other
            // binder throws ClassCastException here.
            Audio473633.this.audioService = (AudioService)((ServiceBinder)service_binder).serviceReference.get();
            Audio473633.this.serviceBound = true;
            Audio473633.this.refreshPlayerUi();

            if (Audio473633.this.audioService != null  &&  hasActivePlaylist()) {
                AudioService.PlaybackState state = Audio473633.this.audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    Audio473633.this.startBlinking();
                }
            }

            // A service with an empty playlist adopts this one without starting playback. When the
            // service already holds the same playlist as this one, the activity switches to the
            // service's instance so the list rows and the service share one object. A different
            // non-empty playlist in the service is left as it is.
            if (Audio473633.this.playlist != null  &&  Audio473633.this.audioService != null) {
                Playlist new_playlist = Audio473633.this.audioService.getPlaylist();
                if (new_playlist == null  ||  new_playlist.size() == 0) {
                    Audio473633.this.audioService.setPlaylist(Audio473633.this.playlist);
                    Audio473633.this.audioService.startIndex = 0;
                    Audio473633.this.audioService.setAutoPlay(false);
                }
                else if (Audio473633.this.playlist.isSamePlaylist(new_playlist)) {
                    Audio473633.this.playlist = new_playlist;
                    Audio473633.this.audioService.startIndex = 0;
                    Audio473633.this.audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)Audio473633.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(new_playlist);
                    }
                }

                // autoPlayTrack wins over autoPlayFirst; both are reset after one play, so a later
                // reconnect does not start playback again.
                if (Audio473633.this.autoPlayTrack >= 0) {
                    Audio473633.this.playTrack(Audio473633.this.autoPlayTrack);
                    Audio473633.this.autoPlayTrack = -1;
                    Audio473633.this.autoPlayFirst = false;
                }
                else if (Audio473633.this.autoPlayFirst) {
                    Audio473633.this.playTrack(0);
                    Audio473633.this.autoPlayFirst = false;
                }
            }
            // The indicators are refreshed last, after any playlist switch above.
            Audio473633.this.updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName class_name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio473633.this.serviceBound = false;
        }
    };


    private SeekBar seekBar;
    private AudioCacheApi cacheController;

    /**
     * On connect the service is pointed at its shared cache file, the per-activity file name is
     * passed to mergeAndDelete, and a new sync pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName class_name, IBinder service_binder) {
            Audio473633.this.cacheService = (AudioCacheService)((ServiceBinder)service_binder).serviceReference.get();
            Audio473633.this.cacheBound = true;
            Audio473633.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio473633.this.cacheService.mergeAndDelete("Audio473633_cache.dat");

            // The sync pass brings the cache states of the rows in line once the service is there.
            if (Audio473633.this.cacheSyncTask != null) {
                Audio473633.this.cacheSyncTask.cancel(true);
            }
            Audio473633.this.cacheSyncTask = new CacheSyncTask();
            Audio473633.this.cacheSyncTask.owner = Audio473633.this;
            Audio473633.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName class_name) {
            Audio473633.this.cacheBound = false;
            // cacheService itself is not cleared here; onStop also sets cacheBound false when it
            // unbinds.
            Audio473633.this.cacheController = null;
        }
    };


    private TextView currentTimeView;

    /**
     * Phase of the blink; the runnable shows the time when it is true and hides it when false,
     * then flips it.
     */
    private boolean blinkVisible = false;

    // toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio473633.this.currentTimeView != null) {
                if (Audio473633.this.blinkVisible) {
                    Audio473633.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio473633.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio473633.this.blinkVisible = !Audio473633.this.blinkVisible;
            }
        }
    });

    /**
     * Started on Paused, and by the player connection and the playlist receiver when the service
     * is already paused.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * After stopping, the time text is forced visible, since the timer may have stopped in its
     * hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null  &&  this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Ticks the seek bar and time text from the service, then posts itself again after 1000 ms
     * while the service is playing, so it stops by itself once playback stops. refreshPlayerUi
     * starts it. A position of -1 means none: the bar gets -1, which ProgressBar clamps to its
     * minimum, and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio473633.this.audioService != null) {
                if (Audio473633.this.seekBar != null) {
                    int position = Audio473633.this.audioService.getCurrentPosition();
                    String position_string;
                    if (position != -1) {
                        Audio473633.this.seekBar.setProgress(position);
                        position_string = TimeFormat.format(position);
                    }
                    else {
                        Audio473633.this.seekBar.setProgress(position);
                        position_string = "0:00";
                    }
                    Audio473633.this.setCurrentTimeText(position_string);
                    if (Audio473633.this.audioService.isPlaying()) {
                        Audio473633.this.seekBar.postDelayed(this, 1000);  // update every second
                    }
                }
            }
        }
    };


    private TextView totalTimeView;

    private String statusText;


    /**
     * Gives audio_event: Audio lower-cased plus _event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to the display name used in toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
            throws IllegalArgumentException
    {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(id);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio473633_activity_title);
    }

    /**
     * A separate preferences file, opened in mode 0 (MODE_PRIVATE), holding the shuffle and repeat
     * modes; savePlaylistState uses the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dev.app.majd.alkasim.AudioActivity", 0);
    }


    /**
     * When the preferences exist, the stored name, or OFF by default, always yields a mode, so the
     * playlist and service fallbacks only apply when getSharedPreferences returns null. A stored
     * name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat_mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat_mode_name = prefs.getString(PARAM_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat_mode = Playlist.RepeatMode.valueOf(repeat_mode_name);
        }
        if (repeat_mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeat_mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default stored name and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle_mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlist_mode_name = prefs.getString(PARAM_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle_mode = Playlist.ShuffleMode.valueOf(playlist_mode_name);
        }
        if (shuffle_mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle_mode;
    }

    /**
     * The playlist goes through the manager's static holder, set before the service starts so it
     * is there when the SAVE request runs; the intent carries only the file name. The answer is
     * PLAYLIST_SAVED, which the receiver accepts without acting.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.action.SAVE", null, this, Audio473633_PlaylistManager.class);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473633_playlist.json");
        Audio473633_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's playback state name
     * and current index, in the activity's private preferences; refreshList scrolls back to
     * listIndex. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = null;
            if (prefs != null) {
                editor = prefs.edit();
            }
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }


    /**
     * True only while the service is bound and holds the same playlist as this activity. The play
     * and pause buttons, seeking, previous and next, and the broadcast receiver all depend on it.
     */
    private boolean hasActivePlaylist() {
        return this.audioService != null  &&  this.playlist != null  &&  this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }


    // Makes the audio service use the given playlist, carrying over the current track
    // from the playlist the service already knows.
    private void syncServicePlaylist(Playlist new_playlist) {
        // Does nothing without both a service and a playlist. When the service has no playlist
        // yet, the new one is handed over directly.
        if (this.audioService != null  &&  new_playlist != null) {
            Playlist audio_service_playlist = this.audioService.getPlaylist();
            if (audio_service_playlist != null) {
                Playlist.ensureInitialized();
                // When the service already shares this activity's playlist object, there is no
                // index to carry over. Otherwise the new playlist is accepted only if it is the
                // same playlist as the service's one. A different playlist in the service is left
                // alone, and the method returns without handing anything over.
                if ( ! audio_service_playlist.isSameInstance(this.playlist)) {
                    if ( ! audio_service_playlist.isSamePlaylist(new_playlist)) {
                        return;
                    }
                    // get current index from audio service playlist
                    int audio_service_playlist_index = audio_service_playlist.getCurrentIndex();
                    // but if that's not the currently playing track,
                    // look up the current track in the new playlist, first as an item, then by its URL.
                    if (   audio_service_playlist_index == -1
                        || ! AudioItem.areSameTrack(audio_service_playlist.getItem(audio_service_playlist_index),
                                            this.audioService.getCurrentItem())
                       )
                    {
                        AudioItem current_item = this.audioService.getCurrentItem();
                        if (current_item != null) {
                            audio_service_playlist_index = new_playlist.indexOfItem(current_item);
                            if (audio_service_playlist_index == -1) {
                                audio_service_playlist_index = new_playlist.indexOfUri(current_item.uri);
                            }
                        }
                        else {
                            audio_service_playlist_index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (new_playlist.isValidIndex(audio_service_playlist_index)) {
                        new_playlist.setCurrentIndex(audio_service_playlist_index);
                    }
                }
                // The playback state is copied so the new object reports what the service is
                // doing.
                new_playlist.playbackState = this.audioService.getPlaybackState();
            }
            // startIndex is reset with every setPlaylist call made by this class.
            this.audioService.setPlaylist(new_playlist);
            this.audioService.startIndex = 0;
        }
    }


    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TASK_RUNNING_DIALOG = 3;
    /**
     * Whether row 0 should be played once the service is there; cleared in onCreate and after any
     * auto-play.
     */
    private boolean autoPlayFirst;


    @Override
    public String[] getParentClassNamesArray() {
        String[] class_names = this.getResources().getStringArray(R.array.activity_000_classes);
        return class_names;
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it is always
     * allowed there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }


    /**
     * A missing telephony service counts as a phone being present; only PHONE_TYPE_NONE counts as
     * no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephony_manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony_manager == null  ||  telephony_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * When the menu is not built yet, the request is kept in progressPending and
     * onCreateOptionsMenu shows the indicator later.
     */
    private void showRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;  // so that it won't be reshown when the menu "gets prepared"
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a hidden indicator is not shown
     * again when the menu is built.
     */
    private void hideRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }


    /**
     * Looks the seek bar up if needed, then puts it and the time text back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }


    @Override
    public void onItemClick(int position) {
        // A negative position, such as -1 for no position, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        String event_name = Audio473633.getEventName();
        String activity_title = this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position, and each carries the position as its item
        // id. The ringtone entry also needs a phone radio. An item that cannot be read still gets
        // the ringtone, notification, alarm and share entries. The cache groups 11, 12, 13, 18
        // and 19 match the cases in onContextItemSelected.
        if (this.playlist != null  &&  this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an item that can be read, under group 6, which
                // onContextItemSelected handles before its switch.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled) {
                if (this.isPhoneAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Each cache entry is added only where its handler acts: a remote file that is not
            // cached can be downloaded, a queued or downloading one cancelled, a cached one
            // deleted.
            if (item != null  &&  item.isDownloadable()  &&  ! item.type.isLiveStream()) {
                // With no cache service the state counts as NONE, so the download entries are
                // offered and their handlers fall back to intents.
                CacheItem.CacheState cache_state = this.cacheService != null
                        ? this.cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                if (cache_state == CacheItem.CacheState.QUEUED  ||  cache_state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (this.cacheService != null  &&  this.cacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Reset position seeks the current track of this playlist to its start, or clears the
            // position kept with a cache entry.
            if (item != null  &&  ! item.type.isLiveStream()  &&  this.audioService != null
                    &&  ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())  &&  this.playlist.isCurrentIndex(position))
                         ||  (this.cacheService != null  &&  this.cacheService.isDownloaded(item.uri)))) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action, as set in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem selected_item) {
        int position = selected_item.getItemId();
        if (position == -1) {   // AdapterView.INVALID_POSITION
            return super.onContextItemSelected(selected_item);
        }
        int group_id = selected_item.getGroupId();
        // pendingItem must be set before showDialog, because onPrepareDialog for the progress
        // dialog reads it to start the fetch.
        if (group_id == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(TASK_RUNNING_DIALOG);
                }
            }
            return true;
        }
        switch (group_id) {
            // Write-settings access is checked first, then storage permission, and only then is
            // the sound set. The group id is passed as the type code, so groups 1 to 3 must match
            // the request code constants.
            case 1: { // handle ringtone selection
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThenSet(1, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: { // handle notification sound selection
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThenSet(2, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: { // handle alarm sound selection
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThenSet(3, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            // An item with neither title nor URI gives an empty describeTrack result, and the
            // fallback listening_to text built from fallbackArt is shared instead.
            case 4: { // handle share menu selection
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            String text = describeTrack(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, ColorHelper.getThemeName(this, this.fallbackArt));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");  // MIME type
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                switch (group_id) {
                    // Download and play: a PLAY intent for this row and playlist is wrapped in a
                    // PendingIntent and given to the cache service, or to an AudioCacheService
                    // DOWNLOAD intent when it is not bound. IdGenerator gives each PendingIntent
                    // its own request code, so a new one does not reuse an earlier PendingIntent
                    // for an equal intent.
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null  &&  item.isDownloadable()  &&  ! item.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist item_playlist = this.playlist;
                                String item_title = item.title;
                                Intent next_track_intent = new Intent("com.dev.app.majd.alkasim.audio.action.PLAY", null, this, AudioService.class);
                                next_track_intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", position);
                                next_track_intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                                if (item_playlist != null) {
                                    next_track_intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID", item_playlist.id);
                                }
                                next_track_intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX", Audio473633_PlaylistManager.getPrefix());
                                if (item_title != null  &&  ( ! item_title.isEmpty())) {
                                    next_track_intent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", item_title);
                                }
                                // A second PendingIntent, for the manager's load intent of the
                                // saved JSON file, travels as an extra of the PLAY intent.
                                Intent load_intent = Audio473633_PlaylistManager.loadIntent(this, "Audio473633_playlist.json");
                                next_track_intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));

                                PendingIntent pending_intent = PendingIntent.getService(this, requestCode, next_track_intent, 0);
                                if (pending_intent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(item.uri, false, true, pending_intent);
                                    }
                                    else {
                                        Intent download_intent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        download_intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", item.uri);
                                        download_intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", true);
                                        download_intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT", pending_intent);
                                        this.startService(download_intent);
                                    }
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    }
                    // Download only: the cache service is used when bound, otherwise a DOWNLOAD
                    // intent with AUTOPLAY false starts it.
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null  &&  item.isDownloadable()  &&  ! item.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(item.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Cancelling needs the bound cache service; without it nothing happens, though
                    // the selection still counts as handled.
                    case 13: {
                        if (this.playlist != null  &&  this.cacheService != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                this.cacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 14:
                    case 15: {
                        this.playTrack(position);
                        break;
                    }
                    // Pause and stop act only on the current row of the playlist the service is
                    // playing, so the entry for another row does nothing.
                    case 16: {
                        if (this.audioService != null  &&  this.playlist != null  &&  this.playlist.isSamePlaylist(this.audioService.getPlaylist())  &&  this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        return true;
                    }
                    case 17: {
                        if (this.audioService != null  &&  this.playlist != null  &&  this.playlist.isSamePlaylist(this.audioService.getPlaylist())  &&  this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        return true;
                    }
                    case 18: {
                        if (this.audioService != null  &&  this.playlist != null) {
                            boolean changed = false;
                            // For the current track the player also seeks to 0. For any other
                            // track only the stored progress, keyed by playlist.getItemUri, is reset.
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())  &&  this.playlist.isCurrentIndex(position)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress2(this.playlist.getItemUri(position), 0);
                                }
                                changed = true;
                            }
                            else if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getItemUri(position), 0);
                                changed = true;
                            }

                            // Rows are redrawn only when a position was actually reset.
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    }
                    // Deleting goes to the bound cache service, or to a DELETE intent for
                    // AudioCacheService when it is not bound.
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.delete(item.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", item.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Any unknown group goes to super.
                    default:
                        return super.onContextItemSelected(selected_item);
                }
                String event_name = Audio473633.getEventName();
                String activity_title = this.getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio473633.reachabilityCheck.isReachable(this, "material");
    }

    private static AndromoActivity.ParentChecker reachabilityCheck = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle state) {
        // Builds the controls and list, restores saved state, then either starts a playlist load,
        // builds the playlist from resources, or waits for a load already in progress. Service
        // binding and receivers are left to onStart.
        super.onCreate(state);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio473633_activity_title);

        // The music controls come from a ViewStub; if inflation gives nothing, the stub is hidden
        // and the null checks below skip the buttons.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id its own layout gives it.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev_button = (ImageButton)this.findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }
        ImageButton next_button = (ImageButton)this.findViewById(R.id.next);
        if (next_button != null) {
            next_button.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The layout must contain the recycler view: it is used here without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; it feeds the fallback share text.
        if (this.fallbackArt == -1) {
            this.fallbackArt = ColorHelper.getDefaultColor(this);
        }

        boolean autocollapse = false;
        // Restores what onSaveInstanceState stored. A pending info request from before recreation
        // (autocollapse) later makes the playlist load with a max age of 0.
        if (state != null) {
            this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = state.getString("LastBad7Html");
            this.pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            autocollapse = this.pendingItem != null;
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, and statusText keeps it for later comparisons
            // with no_track.
            this.statusText = state.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = state.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }   // end if state != null

        Intent intent = this.getIntent();
        // Only read on first creation, so a recreated activity does not auto-play again.
        if (intent != null  &&  state == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;

        // When no load is running, an expandable playlist is loaded from the saved JSON and any
        // other is built from the resource arrays right away. The one-day age is 24*60*60*1000 =
        // 86,400,000 ms; 0 is passed while track info was shown or being fetched.
        if ( ! Audio473633_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio473633_track_types,
                    R.array.Audio473633_track_files
            );
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                final long day_millisecs = 24*60*60*1000;
                this.loadPlaylist(this.showingTrackInfo ? 0 : (autocollapse ? 0 : day_millisecs));
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as in expandPlaylist.
                builder.id = "Audio473633/playlist_903732_532887_473633";
                Playlist.PlaylistBuilder resource_builder = builder.fromResources(
                        this,
                        R.array.Audio473633_track_files,
                        R.array.Audio473633_track_titles,
                        R.array.Audio473633_track_descriptions,
                        R.array.Audio473633_track_types
                );
                resource_builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resource_builder.shuffleMode = this.getShuffleMode();
                resource_builder.repeatMode = this.getRepeatMode();
                resource_builder.ownerClassName = this.getClass().getName();
                this.playlist = resource_builder.build();
                this.refreshList();
            }
        }
        else {
            // A load is already running, so its broadcast will deliver the playlist. On a fresh
            // start expandability is worked out again; after recreation the restored flags are
            // kept.
            if (state == null) {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio473633_track_types,
                        R.array.Audio473633_track_files
                );
                this.refreshNeeded = this.playlistExpandable;
            }
            if(Audio473633_PlaylistManager.isExpanding(this)) {
                // if it's expanding, restore the refresh indicator
                this.showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        this.applyThemeColors(-1);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }


    /**
     * For expandable playlists only: an EXPANDED status starts a new expansion, a SAVED status
     * reloads the file with a one-day max age, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio473633_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)  {
                this.expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(24*60*60*1000);
                }
            }
        }
    }


    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }


    /**
     * The share action is pinned to the toolbar when enabled. The refresh item is kept only when
     * refreshNeeded, and an indicator requested earlier is shown now that the item exists;
     * otherwise refreshItem is cleared so showRefreshing only records a pending request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share_item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshing();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * TRACK_INFO_DIALOG inflates the view that onPrepareDialog fills; OK and cancel both clear
     * showingTrackInfo, so recreation does not reopen it. TASK_RUNNING_DIALOG is an indeterminate
     * progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info,null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio473633.this.showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio473633.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            }   // end TRACK_INFO_DIALOG
            case TASK_RUNNING_DIALOG: {
                ProgressDialog progress_dialog = new ProgressDialog(this);
                progress_dialog.setMessage(this.getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog makes the next showDialog build a fresh progress dialog;
                        // all of this runs only when a task was running.
                        if (Audio473633.this.infoTask != null) {
                            Audio473633.this.infoTask.cancel(true);
                            Audio473633.this.infoTask = null;
                            Audio473633.this.pendingItem = null;
                            Audio473633.this.removeDialog(TASK_RUNNING_DIALOG);
                        }
                    }
                });
                return progress_dialog;
            }   // end TASK_RUNNING_DIALOG
            default: {
                return super.onCreateDialog(id);
            }
        }
    }


    /**
     * Runs each time showDialog shows a managed dialog. For the info dialog each section, with its
     * heading and divider line, is shown only when its text is non-empty; a missing title shows
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (this.showingTrackInfo  &&  this.trackInfoView != null) {
                    TextView title_view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (title_view != null) {
                        title_view.setText(
                                (this.trackInfoTitle == null  ||  this.trackInfoTitle.length() <= 0)
                                        ? this.getString(R.string.track_has_no_title)
                                        : this.trackInfoTitle);
                    }
                    View artist_heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artist_view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null  &&  this.trackInfoArtist.length() > 0) {
                        if (artist_heading != null) { artist_heading.setVisibility(View.VISIBLE); }
                        if (artist_line != null) { artist_line.setVisibility(View.VISIBLE); }
                        if (artist_view != null) {
                            artist_view.setText(this.trackInfoArtist);
                            artist_view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artist_heading != null) { artist_heading.setVisibility(View.GONE); }
                        if (artist_line != null) { artist_line.setVisibility(View.GONE); }
                        if (artist_view != null) { artist_view.setVisibility(View.GONE); }
                    }
                    View album_heading = this.trackInfoView.findViewById(R.id.album_heading);
                    View album_line = this.trackInfoView.findViewById(R.id.album_line);
                    TextView album_view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null  &&  this.trackInfoAlbum.length() > 0) {
                        if (album_heading != null) { album_heading.setVisibility(View.VISIBLE); }
                        if (album_line != null) { album_line.setVisibility(View.VISIBLE); }
                        if (album_view != null) {
                            album_view.setText(this.trackInfoAlbum);
                            album_view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (album_heading != null) { album_heading.setVisibility(View.GONE); }
                        if (album_line != null) { album_line.setVisibility(View.GONE); }
                        if (album_view != null) { album_view.setVisibility(View.GONE); }
                    }
                    View year_heading = this.trackInfoView.findViewById(R.id.year_heading);
                    View year_line = this.trackInfoView.findViewById(R.id.year_line);
                    TextView year_view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null  &&  this.trackInfoYear.length() > 0) {
                        if (year_heading != null) { year_heading.setVisibility(View.VISIBLE); }
                        if (year_line != null) { year_line.setVisibility(View.VISIBLE); }
                        if (year_view != null) {
                            year_view.setText(this.trackInfoYear);
                            year_view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (year_heading != null) { year_heading.setVisibility(View.GONE); }
                        if (year_line != null) { year_line.setVisibility(View.GONE); }
                        if (year_view != null) { year_view.setVisibility(View.GONE); }
                    }
                    View shoutcast_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast_view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null  &&  this.trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) { shoutcast_heading.setVisibility(View.VISIBLE); }
                        if (shoutcast_line != null) { shoutcast_line.setVisibility(View.VISIBLE); }
                        if (shoutcast_view != null) {
                            shoutcast_view.setText(this.trackInfoShoutcast);
                            shoutcast_view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcast_heading != null) { shoutcast_heading.setVisibility(View.GONE); }
                        if (shoutcast_line != null) { shoutcast_line.setVisibility(View.GONE); }
                        if (shoutcast_view != null) { shoutcast_view.setVisibility(View.GONE); }
                    }
                    View description_heading = this.trackInfoView.findViewById(R.id.description_heading);
                    View description_line = this.trackInfoView.findViewById(R.id.description_line);
                    TextView description_view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null  &&  this.trackInfoDescription.length() > 0) {
                        if (description_heading != null) { description_heading.setVisibility(View.VISIBLE); }
                        if (description_line != null) { description_line.setVisibility(View.VISIBLE); }
                        if (description_view != null) {
                            description_view.setText(this.trackInfoDescription);
                            description_view.setVisibility(View.VISIBLE);
                            final ScrollView description_view_scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (description_view_scroll != null) {
                                // The scroll is posted so it runs after the new text is laid out
                                // and the saved offset can be reached.
                                description_view_scroll.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            description_view_scroll.scrollTo(0, Audio473633.this.trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else {
                        if (description_heading != null) { description_heading.setVisibility(View.GONE); }
                        if (description_line != null) { description_line.setVisibility(View.GONE); }
                        if (description_view != null) { description_view.setVisibility(View.GONE); }
                    }
                }
                break;
            }
            // Preparing the progress dialog is what starts the info fetch for pendingItem. Streams
            // use StreamInfoTask unless the URI is the last one known to fail, and report back
            // through showTrackInfo. Assets use AssetInfoTask on a file descriptor, and anything
            // else uses FileInfoTask; their tags go to Audio473633_TrackInfoCallback.
            case TASK_RUNNING_DIALOG: {
                // With no pending item the dialog is removed through the handler and an error
                // toast is shown.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            StreamInfoTask info_task = new StreamInfoTask(new Audio473633_StreamInfoCallback(this, item));
                            this.infoTask = info_task;
                            info_task.execute(item.uri);
                        }
                        else {
                            this.showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        this.pendingItem = item;
                        // The tags of an asset or file go to Audio473633_TrackInfoCallback, which
                        // shows them with the title and description.
                        InfoCallback listener = new Audio473633_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask info_task = new AssetInfoTask(listener);
                            this.infoTask = info_task;
                            try {
                                String filename = item.uri;
                                String playlist_folder = this.playlist != null ? this.playlist.folder : null;
                                // The asset path is prefixed with the playlist folder when there
                                // is one; for example folder audio and URI a.mp3 open audio/a.mp3.
                                if (playlist_folder != null  &&  ! "".equals(playlist_folder)) {
                                    filename = playlist_folder + "/" + filename;
                                }
                                // openFd throws IOException for an asset it cannot open as a file
                                // descriptor, such as a missing or compressed one, which the catch
                                // below handles.
                                AssetFileDescriptor file_descriptor = this.getAssets().openFd(filename);
                                info_task.execute(file_descriptor);
                            }
                            catch (IOException x) {
                                // When the asset cannot be opened, the pending request is dropped,
                                // and the progress dialog is closed with an error toast.
                                x.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(TASK_RUNNING_DIALOG);
                                                AndromoActivity.goodToast(Audio473633.this, R.string.error_could_not_read_file, item.uri);
                                            }
                                        });
                                }
                            }
                        }
                        else {
                            FileInfoTask info_task = new FileInfoTask(listener);
                            this.infoTask = info_task;
                            info_task.execute(item.uri);
                        }
                    }
                }
                else {
                    if (this.handler != null) {
                        this.handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TASK_RUNNING_DIALOG);
                                    AndromoActivity.goodToast(Audio473633.this, R.string.error_no_data_for_selected_track);
                                }
                            });
                    }
                }
            }   // end case TASK_RUNNING_DIALOG
            break;
        }   // end switch
    }


    /**
     * statusText mirrors the shown title; the receivers and refreshPlayerUi compare it with
     * no_track, and onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }


    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }


    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved listIndex. With a service bound it also plays a pending auto-play row.
     */
    private void refreshList()
    {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio473633);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null  &&  this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean has_active_playlist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play runs when the service is stopped, or paused on another playlist, since
                // && binds tighter than ||. For example a service paused on this playlist is left
                // alone, but autoPlayTrack is still cleared.
                if (this.audioService.isStopped()  ||  this.audioService.isPaused() && ! has_active_playlist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayFirst) {
                boolean has_active_playlist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()  ||  this.audioService.isPaused() && ! has_active_playlist) {
                    this.playTrack(0);
                }
            }
            else {
                // With nothing to auto-play, autoPlayFirst is left as it is.
                return;
            }
            this.autoPlayFirst = false;
        }
    }


    /**
     * Sets the current index, hands the playlist to the service and sends a PLAY intent with the
     * position; when the service is not bound yet, the same intent is used to bind, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The item comes through the adapter; with no adapter, no item or no service, only the
        // index changes and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null  &&  this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", position); // use the selected position
            this.startService(intent);
            // Dropping the cached title view makes refreshPlayerUi replace the title with the
            // service's now-playing text on its next run.
            this.trackTitleView = null;
            if ( ! this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlayerUi();
            }
        }
    }


    /**
     * The seek bar is looked up again on every call, since onStop clears it. Without an active
     * playlist everything is reset to zero and no_track; otherwise the bar, title and both times
     * follow the service, the progress ticker starts while playing, and the seek listener is
     * installed.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null  ||  ! this.hasActivePlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.seekBar.setEnabled(true);

                int length;
                if (this.audioService.hasCurrentTrack()) {
                    length = this.audioService.getDuration();
                    this.seekBar.setMax(length);

                    // The title is only replaced when the title view has not been looked up, no
                    // text has been set, or it still says no_track, so other text already shown is
                    // kept.
                    if (this.trackTitleView == null  ||  this.statusText == null  ||  this.statusText.equals(this.getString(R.string.no_track))) {
                        String description = this.audioService.getNowPlayingText();
                        this.setTrackTitle(description);
                    }

                    // The same variable now holds the position; -1 from the service shows 0:00.
                    length = this.audioService.getCurrentPosition();
                    String current_time_text;
                    if (length != -1) {
                        this.seekBar.setProgress(length);
                        current_time_text = TimeFormat.format(length);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        current_time_text = "0:00";
                    }
                    this.setCurrentTimeText(current_time_text);

                    length = this.audioService.getDuration();
                    String total_time_text;
                    if (length != -1) {
                        total_time_text = TimeFormat.format(length);
                    }
                    else {
                        total_time_text = "0:00";
                    }
                    this.setTotalTimeText(total_time_text);

                    // Each call while playing posts another tick, 1000 ms later.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);  // update seek bar every second
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user) {
                            // Only user drags seek, and only while this is the service's playlist;
                            // the time text follows the thumb either way.
                            if (from_user  &&  Audio473633.this.audioService != null) {
                                if (Audio473633.this.hasActivePlaylist()) {
                                    Audio473633.this.audioService.seekTo(progress);
                                }
                                String position_string = TimeFormat.format(progress);
                                Audio473633.this.setCurrentTimeText(position_string);
                            }
                        }
                        @Override public void onStartTrackingTouch(SeekBar seek_bar) {}
                        @Override public void onStopTrackingTouch(SeekBar seek_bar) {}
                    });

                // The buttons follow isPlaying, so a paused or stopped service shows play.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }   // end if the audio service is bound
        }   // end if seekbar was found
    }


    /**
     * Asks the manager service to build the playlist from the resource arrays. The builder result
     * placed in the static holder carries the id, modes and owner class, while the intent carries
     * only resource ids, the file name and the request to save after expanding. The refresh
     * indicator shown at the end is hidden by PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio473633_PlaylistManager.class);
        Playlist.PlaylistBuilder playlist_builder = new Playlist.PlaylistBuilder(this);
        // Must stay equal to the id used in onCreate for the non-expandable playlist.
        playlist_builder.id = "Audio473633/playlist_903732_532887_473633";
        playlist_builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlist_builder.shuffleMode = this.getShuffleMode();
        playlist_builder.repeatMode = this.getRepeatMode();
        playlist_builder.ownerClassName = this.getClass().getName();

        Audio473633_PlaylistManager.setPlaylist(playlist_builder.build());

        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473633_track_files);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473633_track_titles);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473633_track_descriptions);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473633_track_types);

        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473633_playlist.json");
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshing();
    }


    /**
     * Checks the radio items that match the current modes; any shuffle mode other than SEQUENTIAL
     * checks the on item, and unknown repeat modes check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode checked_mode = this.getShuffleMode();
                int item_id = checked_mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                item = submenu.findItem(item_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode checked_mode = this.getRepeatMode();
                int item_id = R.id.repeat_mode_off;
                switch (checked_mode) {
                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(item_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem clicked_item) {
        boolean handled = false;
        switch (clicked_item.getItemId()) {
            // The shuffle cases leave handled false, so after the change the item is also offered
            // to super.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }   // end case R.id.shuffle_mode_off

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }   // end case R.id.shuffle_mode_on

            // Repeat choices are applied only when a playlist exists; otherwise the item goes on
            // to super.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }   // end case R.id.repeat_mode_off

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }   // end case R.id.repeat_mode_single

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }   // end case R.id.repeat_mode_all

            case R.id.goto_current_track: {
                // The list scrolls to the playlist's current track; without one a toast says so.
                if (this.playlist != null  &&  this.playlist.isValidIndex(this.playlist.getCurrentIndex())  &&  this.layoutManager != null) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }   // end goto_current_track

            // The service's now-playing text is preferred, with the current item's URI appended
            // when shareable; for example title X and URI u give listening_to(X), a space and u,
            // and an empty title leaves the URI alone. Without a current track in the service, the
            // playlist's current item goes through describeTrack, and an empty result falls back
            // to the text built from fallbackArt.
            case R.id.share: {
                String share_text = null;
                if (this.audioService != null  &&  this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null  &&  title.length() > 0  &&  ( ! title.equals(this.getString(R.string.no_track)))) {
                        share_text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null  &&  item.hasShareableUri()) {
                        if (share_text == null  ||  share_text.length() <= 0) {
                            share_text = "";
                        }
                        else {
                            share_text += " ";
                        }
                        share_text += item.uri;
                    }
                }
                else if (this.playlist != null  &&  this.playlist.getCurrentIndex() != -1) {
                    AudioItem item = this.playlist.getCurrentItem();
                    share_text = this.describeTrack(item);
                }
                if (share_text == null  ||  share_text.length() == 0) {
                    share_text = this.getString(R.string.listening_to, ColorHelper.getThemeName(this, this.fallbackArt));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");  // MIME type
                intent.putExtra(android.content.Intent.EXTRA_TEXT, share_text);

                this.startActivity(intent);
                handled = true;
                break;
            }   // end case R.id.share

            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }   // end case R.id.stop

            // The scroll position and playback state are saved first, then the playlist is
            // expanded again from the resources, with the refresh indicator shown until the
            // manager answers.
            case R.id.refresh: {
                this.savePlaylistState();

                this.expandPlaylist();

                String event_name = Audio473633.getEventName();
                String activity_title = this.getActivityTitleForAnalytics();

                handled = true;
                break;
            }   // end case R.id.refresh
        }

        // Items not handled here return whatever super answers.
        boolean not_handled = handled != true;
        if (not_handled) {
            if (super.onOptionsItemSelected(clicked_item)) {
                return true;
            }
            return false;
        }

        return true;
    }


    /**
     * Routes the control buttons. Play and pause go to the service through intents; previous and
     * next go to the service when it plays this playlist, and otherwise only move the local
     * current index.
     */
    @Override
    public void onClick(View widget) {
        if (widget == null) {
            return;
        }
        int widget_id = widget.getId();
        switch (widget_id) {
            case R.id.play: {
                // Play hands this playlist to the service and plays its current index; with no
                // playlist, index 0 is sent.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    int track_index = 0;
                    if (this.playlist != null) {
                        track_index = this.playlist.getCurrentIndex();
                    }
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", track_index);
                    intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);

                    this.startService(intent);

                    String event_name = Audio473633.getEventName();
                    String activity_title = this.getActivityTitleForAnalytics();
                }
                break;
            }   // end case play

            case R.id.pause: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }   // end case R.id.pause

            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }   // end case R.id.stop

            case R.id.prev: {
                if (this.hasActivePlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null) {
                    // Without an active playlist the local index moves and the rows are redrawn,
                    // so the next play starts from the new row.
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }   // end case R.id.prev

            case R.id.next: {
                if (this.hasActivePlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }   // end case R.id.next

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffle_mode = this.getShuffleMode();
                if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            }   // end case R.id.indicator_shuffle

            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode old_repeat_mode = this.getRepeatMode();
                switch (old_repeat_mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }   // end switch
                break;
            }   // end case R.id.indicator_repeat
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Marks that the instance is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved whenever the activity leaves the
        // foreground.
        this.savePlaylistState();

        this.retainingInstance = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle state) {
        // Keys here must match those read in onCreate. The description scroll is read from the
        // live view only while the info dialog is showing; otherwise no offset is written and
        // onCreate falls back to 0.
        super.onSaveInstanceState(state);

        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo  &&  this.trackInfoView != null) {
            View it = this.trackInfoView.findViewById(R.id.scrollview);
            if (it  !=  null) {
                this.trackInfoScrollY = it.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.progressPending);
        state.putBoolean("NeedRefreshAction", this.refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    /**
     * Binds the player and cache services unless already bound, registers each receiver once, and
     * refreshes the controls, which show the idle state until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if ( ! this.serviceBound  &&  ! this.serviceBinding) {
            // serviceBinding is set before binding, so a second onStart before the connection
            // reports does not bind twice.
            this.serviceBinding = true;
            Intent intent = new Intent("com.dev.app.majd.alkasim.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if ( ! this.cacheBound) {
            Intent cache_intent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null, this, AudioCacheService.class);
            // A false return leaves cacheBound false, so the next onStart tries again and onStop
            // does not unbind.
            this.cacheBound = this.bindService(cache_intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.majd.alkasim.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473633.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshPlayerUi();
    }


    @Override
    protected void onDestroy() {
        // Cancels any info fetch and the blink timer and drops the player reference before the
        // activity goes away.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }


    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, then cancels the sync
        // pass, unbinds both services and unregisters the receivers. The cached seek bar and title
        // views are dropped so the next start looks them up again, and the refresh indicator is
        // hidden.
        super.onStop();

        if (this.playlistExpandable  &&  ! Audio473633_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound  ||  this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshing();
    }


    /**
     * -1 takes the primary colour from the toolbar theme when it has one; any other value is used
     * as is. The secondary tint for the mode indicators comes from the same theme and equals the
     * primary colour when the theme is missing.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme_id != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbar_theme_id));
            }
        }
        else {
            this.primaryColor = color;
        }
        this.tintColor = this.primaryColor;
        int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbar_theme_id), this.primaryColor);
        }

        ImageView play_button = (ImageView)this.findViewById(R.id.play);
        if (play_button != null) {
            play_button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause_button = (ImageView)this.findViewById(R.id.pause);
        if (pause_button != null) {
            pause_button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView current_track_view = (TextView)this.findViewById(R.id.track_title);
        if (current_track_view != null) {
            current_track_view.setTextColor(this.primaryColor);
        }
        TextView current_time_view = (TextView)this.findViewById(R.id.time_current);
        if (current_time_view != null) {
            current_time_view.setTextColor(this.primaryColor);
        }

        ImageView prev_button = (ImageView)this.findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next_button = (ImageView)this.findViewById(R.id.next);
        if (next_button != null) {
            next_button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle_mode_button = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle_mode_button != null) {
            shuffle_mode_button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat_mode_button = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat_mode_button != null) {
            repeat_mode_button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total_time_view = (TextView)this.findViewById(R.id.time_total);
        if (total_time_view != null) {
            total_time_view.setTextColor(this.primaryColor);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int background_color, int text_color) {
        // A background of -1 leaves the controls' background alone; the text colour becomes the
        // primary colour for the controls, and -1 there falls back to the toolbar theme.
        if (background_color != -1) {
            this.toolbarColor = background_color;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(text_color);
    }
}
