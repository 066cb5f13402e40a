/*
 * An Android screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks which tracks are downloaded. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes each step. When
 * the player connection arrives, the screen's playlist and the service's playlist are joined and
 * any pending auto-play runs. When the cache connection arrives, a CacheSyncTask brings each row's
 * cache state in line with the files on disk. The playlist either comes straight from resource
 * arrays or, when expandable, is loaded, expanded and saved by Audio473630_PlaylistManager, whose
 * broadcasts swap in the new copy and push it to the service. Shuffle and repeat modes are kept in
 * shared preferences and copied into both playlists, and context-menu groups route per-track
 * actions such as ringtones behind two permission checks, sharing, caching, track info dialogs and
 * position resets.
 */
package com.dev.app.majd.alkasim;

import android.Manifest;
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
 * The activity is its own listener for the control buttons and for the PlaylistAdapter's row
 * clicks and context menus; refreshList hands this instance to the adapter it builds.
 */
public class Audio473630 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * A single static checker is shared by every instance, and isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Receivers live in fields so onStop can unregister the same instances onStart registered. A
     * null field means not registered, which is the guard onStart checks before registering again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private static boolean defaultEnabled = true;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.majd.alkasim.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player service's local broadcasts onto the controls. State changes drive the
     * play and pause buttons, the seek bar, the title and the paused-time blinker. Position
     * broadcasts move the seek bar, and text broadcasts replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We want to silently consume non-current broadcasts, so that our screen does not
            // reflect the state of the service playing some other item
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // The state arrives as an enum constant name. PlaybackState.valueOf throws if the
            // extra is absent or names no constant, so the service has to send a valid name with
            // this action.
            if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
                intent.getIntExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Preparing shows the service's now-playing text, the pause button and a
                    // zeroed position, so a new track starts from 0:00 before its first position
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button here, because the early return has
                        // already confirmed that the service is on this screen's playlist.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar field is cleared in onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already reads the no_track
                        // string, so a screen showing "no track" keeps that text instead of going
                        // empty.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        // refreshControls re-reads duration and position from the service. Since
                        // the service now reports playing, it also schedules progressUpdater for
                        // one-second updates.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // While paused, the blinker toggles the current-time view on each tick.
                        // stopBlinking in the other states ends it and leaves the time visible.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track play state, so every state broadcast redraws the whole list.
                // recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar's maximum, which
                // refreshControls takes from getDuration. It defaults to 0 when the extra is
                // absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else
            if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Otherwise, when the service is stopped
                // and the title shows something other than no_track, the new text is replaced by
                // an empty title, as in the Stopped branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else
                if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else
            if (!"com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dev.app.majd.alkasim.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Reacts to the results of Audio473630_PlaylistManager, which hands over playlists through its
     * static getCurrentPlaylist rather than through the intent. Load and expand results replace
     * the screen's playlist and push it to the player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist yet or holds the same playlist as the old copy, and it is used below
                // to hand the new copy to the service again in those cases.
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Both modes are read before the swap. Their fallback, when preferences are
                // unavailable, is the playlist field, which still holds the old playlist at this
                // point.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio473630_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Resume the repeat and shuffle mode from preferences, or from the
                    // current playlist if not set
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current index and playback state
                    // into the new copy before the service receives it, so the new copy points at
                    // the track the service is on.
                    syncServicePlaylist(playlist);

                    // Recreate the recycler view's list adapter with the new playlist
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Now save the playlist
                    savePlaylist();

                    if (playing) {
                        // The current track is playing from the old playlist.  Replace the service
                        // playlist with the new one.
                        audioService.setPlaylist(playlist);
                        // Every hand-over in this class pairs setPlaylist with resetting
                        // startIndex to 0.
                        audioService.startIndex = 0;
                    }

                    // Now that the service is setup, update the controls
                    refreshControls();

                    // refreshControls leaves the blinker alone, so paused playback of this
                    // playlist restarts it here.
                    if ((audioService != null)
                            && isCurrentPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else
            if ("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that the saved playlist was not loaded, the playlist is
                // rebuilt by expansion instead.
                expandPlaylist();
            } else
            if ("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, with two differences. There is no save here,
                // because expandPlaylist already asks the manager to save after expanding, and
                // there is no refreshControls call.
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio473630_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Resume the repeat and shuffle mode from preferences, or from the
                    // current playlist if not set
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Recreate the recycler view's list adapter with the new playlist
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        // The current track is playing from the old playlist.  Replace the service
                        // playlist with the new one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress indicator is hidden even when the manager returned no
                // playlist, so an empty result does not leave it shown.
                hideRefreshAction();
            } else
            if (!"com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:  break;
                        case ERROR_LOADING: break;
                        // Only an expansion failure has visible state to undo, which is the
                        // refresh progress shown by expandPlaylist. Save and load errors change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass started by the cache connection once AudioCacheService is bound. It walks
     * the playlist, corrects each row's downloaded flag and cache state against the files on disk
     * and the player's current track, and returns whether anything changed. onStop and a reconnect
     * cancel it, and the loop checks isCancelled before each track.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override protected Object doInBackground(Object[] unused) {
            boolean cacheChanged = false;
            // Read the field once, so a playlist swapped in on the UI thread is not mixed in.
            final Playlist playlist = Audio473630.this.playlist;

            // Without a playlist or a bound cache service, the pass does nothing and reports no
            // change.
            if ((playlist != null) && (audioCacheService != null)) {
                // When isCacheAvailable reports false, every fileExists test below is false. Items
                // flagged as downloaded are then unflagged, and DOWNLOADED entries go back to
                // NONE.
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean available = NetworkState.isNetworkAvailable();

                // Now determine which actual cache items are downloaded

                if ((audioService != null)) {
                    // Current-track handling needs the service to be on this playlist; otherwise
                    // AudioItem.empty() is the item compared against each row.
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameTrack(currentAudioItem);

                        // Only URIs the cache service reports as downloaded are reconciled here.
                        // The current-track status update after this block applies to every item.
                        if (audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // A downloaded flag whose file is gone, or whose entry has no file
                            // name, is cleared and counts as a change.
                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheAvailable && (audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(audioCacheService.getPath(cacheItem.fileName)).exists();

                                if (!fileExists) {
                                    audioCacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            } else {
                                // An entry in state DOWNLOADED without the flag gets the flag back
                                // when its file exists and is reset to NONE otherwise. Both
                                // outcomes count as a change to the row.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAvailable && (audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(audioCacheService.getPath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }

                            // Resume queued downloads when the network is available
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are restarted only with a network, and only for
                            // downloadable items that are not streams.
                            if (available && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else
                            if ((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!playlistIsPlaying || !isCurrent) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // The current item of this playlist is marked STREAMING, PLAYING or PAUSED
                        // on every pass, and each mark counts as a change. The list is therefore
                        // redrawn whenever the pass finds the player active on this playlist.
                        if (playlistIsPlaying && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            } else
                            if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded flags are reconciled and no play
                    // state is written.
                    int numTracks = playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (!audioCacheService.isDownloaded(uri)) {
                            continue;
                        }

                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            boolean fileExists = cacheAvailable && (audioCacheService != null)
                                    && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0)
                                    && new File(audioCacheService.getPath(cacheItem.fileName)).exists();
                            if (!fileExists) {
                                audioCacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        } else {
                            if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                boolean fileExists = cacheAvailable && (audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(audioCacheService.getPath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    audioCacheService.setDownloaded(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task uses raw AsyncTask types; onPostExecute unboxes
            // it.
            return new Boolean(cacheChanged);
        }

        @Override protected void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass. The list is redrawn only for a pass that changed
         * something and was not cancelled.
         */
        @Override protected void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 means no color has been chosen yet. onCreate fills it from ColorHelper, and the share
     * actions turn it into a theme name when there is no track text.
     */
    int themeColor = -1;
    /**
     * Kept so savePlaylistState, refreshList and the go-to-current-track action can read and set
     * the list's scroll position.
     */
    protected LinearLayoutManager layoutManager;

    // The selected color is used to highlight one or more buttons with the current selection
    private int selectedColor = 0xDFFFFFFF;

    // The dim color is used for indicators that are not selected
    private int dimColor = 0xDFFFFFFF;
    /**
     * Set from the toolbar swatch and used as the music controls' background.
     */
    private int toolbarColor;

    // The playlist that we are managing
    private Playlist playlist;

    // Pending permission request and the track it applies to
    private int pendingRequestCode = -1;
    /**
     * Request codes 1, 2 and 3 mean ringtone, notification sound and alarm sound, and -1 in both
     * fields means nothing is pending. They carry a request through the system settings screen and
     * the permission prompt, and every path that finishes or abandons a request resets both.
     */
    private int pendingTrackIndex = -1;
    /**
     * The last text given to setTitleText, saved across recreation. Several places compare it with
     * the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * True when showRefreshAction ran before the options menu existed; onCreateOptionsMenu then
     * shows the progress once it finds the refresh item.
     */
    private boolean progressRefreshPending;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that Audio473630_PlaylistManager must
     * expand. It decides between loading and building from resources, and whether onStop and
     * onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * showToast reuses one Toast and replaces its text for each message.
     */
    private Toast toast = null;

    // True if the service is bound to this activity
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still in progress is also released.
     */
    private boolean serviceBinding = false;

    // True if the cache service is bound to this activity
    private boolean cacheBound = false;

    // Feature flags
    private boolean ringtoneEnabled = true;
    /**
     * The feature flags start true and are only read. They gate the ringtone, notification, alarm
     * and share entries in the context menu and in its handler, and shareMenuEnabled gates the
     * toolbar share item.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Control handles that are re-created on configuration change
    private SeekBar seekBar;
    /**
     * The view handles are looked up lazily by the setters and null-checked before use. onStop
     * clears titleView and seekBar so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Blink state of the current time while paused
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post dialog removal and toasts out of onPrepareDialog and
     * showTrackInfo.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks
     * while playback is paused. It does nothing until that view has been looked up.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then posts itself again one second later only
     * while the service reports playing. The loop therefore ends by itself after a pause or stop,
     * and a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Display rotation at creation
    private int displayRotation = -1;

    // Track to auto-play once the service is bound
    private int autoPlayTrack = -1;
    /**
     * When set, refreshList or the service connection plays the first track once both the playlist
     * and the service are ready. onCreate clears it.
     */
    private boolean autoPlayPending;

    // Set while a configuration change is in progress
    private boolean configChanging;

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and then the brackets. For
     * example, title "Intro", artist "X" and year "1999" give "Intro (X, 1999)". A shareable item
     * adds " " and its URI. Without a title the URI alone is used. The result is passed through the
     * listening_to format, or is "" when there is neither title nor URI.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        // Starts empty, so an item with neither title nor URI yields the empty string.
        String text = "";
        if ((nowPlaying != null)
                && (nowPlaying.title != null)
                && (nowPlaying.title.length() > 0)) {

            text = nowPlaying.title;

            String album  = nowPlaying.album;
            String artist = nowPlaying.artist;
            String year   = nowPlaying.year;

            boolean hasAlbum  = ((album  != null) && (album.length()  > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear   = ((year   != null) && (year.length()   > 0));
            // Album comes first, then artist, then year, each joined by ", ". Album "A" with year
            // "2001" and no artist gives " (A, 2001)".
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";

                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else
                if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else
                if (hasYear) {
                    text += year;
                }

                text += ")";
            }
            // The URI follows the bracketed details, separated by one space, only for an item that
            // hasShareableUri.
            if (nowPlaying.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += nowPlaying.uri;
            }
        } else if ((nowPlaying != null)
                    && (nowPlaying.uri != null)
                    && (nowPlaying.uri.length() > 0)) {
            text = nowPlaying.uri;
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    // ---- AndromoActivity overrides ----

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473630_activity_title);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected void setContentView() {
        // audio_main holds the recycler, the music_controls stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    // ---- Activity lifecycle ----

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver in this class is registered with this local manager, so only broadcasts
        // sent within this app's process reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio473630_activity_title);

        // The controls come from a stub, so the buttons below exist only after it inflates; that
        // is why they are looked up after this step.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Initialize the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Ensures improved performance when changes in content do not change the RecyclerView layout
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no color is set yet, so the default theme color is fetched.
        if (themeColor == -1) {
            themeColor = ColorHelper.getDefaultColor(this);
        }

        // Restore the saved state
        boolean infoDialogActive = false;
        if (savedInstanceState != null) {
            // The info dialog counts as active if it was showing or if a track info fetch was
            // pending when the state was saved.
            infoDialogActive = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                infoDialogActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Return the saved refresh button state
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is put back before the service connects.
                setTitleText(statusText);
            }
            progressRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent's auto-play track is read only on a fresh start, so recreation after a
        // configuration change does not start the track again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, the screen waits for its broadcast
        // instead of starting another request.
        if (!Audio473630_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473630_track_types,
                    R.array.Audio473630_track_files);
            if (playlistExpandable) {
                // Make sure the refresh item is in the action bar in case playlist is being expanded
                needRefreshAction = true;

                // Reload the playlist if it is older than a day, unless track info is being shown
                long maxAgeMillis = (!showingTrackInfo && !infoDialogActive)
                        ? 86400000L
                    : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // This is not an expandable playlist.  Get the playlist from resources and build it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id and owner as expandPlaylist uses, so both ways of building produce the
                // same playlist identity.
                builder.id = "Audio473630/playlist_903732_532887_473630";
                // The playlist is built from the files, titles, descriptions and types resource
                // arrays.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio473630_track_files,
                        R.array.Audio473630_track_titles,
                        R.array.Audio473630_track_descriptions, R.array.Audio473630_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist's owner, the screen the playback notification opens.
                trackBuilder.ownerClassName = getClass().getName();
                // Built synchronously, so refreshList can show the rows at once.
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the saved refresh flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio473630_track_types,
                        R.array.Audio473630_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is running, its progress indicator is shown again; a
            // PLAYLIST_EXPANDED or expansion ERROR broadcast hides it.
            if (Audio473630_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the title color from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * The base class signals a delayed ad load, and the ad goes into the same container as in
     * onCreate.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds both services and registers the three receivers each time the screen becomes visible;
     * onStop undoes each of these steps.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed. The connection sets audioService and
            // serviceBound when it arrives.
            Intent startIntent = new Intent("com.dev.app.majd.alkasim.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the AudioCacheService beside it; its connection starts the cache sync pass.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start and is not unbound in onStop.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive state changes broadcast by the service
        if (audioServiceReceiver == null) {
            // Only these five player actions reach AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dev.app.majd.alkasim.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter rtFilter = new IntentFilter("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET");
            rtFilter.addAction("com.dev.app.majd.alkasim.SetRingtoneService.ERROR");
            rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, rtFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter pmFilter = new IntentFilter("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, pmFilter);
            }
        }

        // On the first start audioService is still null, so this shows disabled controls and
        // no_track until playerConnection calls refreshControls again.
        refreshControls();
    }

    /**
     * When the screen returns from the background, an expandable playlist is refreshed according
     * to the manager's last status. An expanded playlist is expanded again, and a saved one is
     * reloaded with the one-day age limit.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio473630_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onUserLeaveHint() {
        // Intentionally does nothing
    }

    /**
     * Scroll position and track state are saved on every pause, and configChanging is reset.
     */
    @Override protected void onPause() {
        super.onPause();

        // Save the scroll position of the recycler view to preferences
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Asks the user to allow system settings writes, which setting a ringtone needs. OK opens the
     * system screen with request code 50, and onActivityResult continues from there. Cancel, back
     * or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's package.
                        intent.setData(Uri.parse("package:com.dev.app.majd.alkasim"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Stores the request, then checks the storage write permission. If it is granted,
     * setAsRingtone is called directly. Otherwise the system prompt runs, preceded by an
     * explanation dialog when Android says one should be shown, and the result arrives in
     * onRequestPermissionsResult.
     */
    private void checkPermissionThenSetRingtone(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The explanation was accepted; request the permission
                                ActivityCompat.requestPermissions(Audio473630.this,
                                               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                               pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                               requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Continues a storage permission prompt using the track index stored before the prompt, and a
     * denial or empty result sets nothing. The pending request is cleared for every result,
     * including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * The flag set here stays set until the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist when the manager is idle and cancels the cache pass. It then
     * unbinds both services, unregisters the receivers and drops views that refreshControls looks
     * up again on the next start.
     */
    @Override protected void onStop() {
        super.onStop();

        // Saved only for expandable playlists, and only when the manager is not saving or
        // expanding, so the save does not overlap a running expand or save.
        if (this.playlistExpandable && !Audio473630_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, so the loop stops at its next isCancelled
        // check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so setTitleText and refreshControls look the views up again after a restart.
        titleView = null;
        seekBar = null;
        // hideRefreshAction also clears progressRefreshPending.
        hideRefreshAction();
    }

    @Override protected void onDestroy() {
        // The running info fetch is cancelled and its item dropped before the activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch of -1 keeps the current controls background. The title color is applied either way,
     * and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColorRgb) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(swatchTitleTextColorRgb);
    }

    /**
     * selectedColor colors the play controls, title and times, and dimColor colors the shuffle and
     * repeat indicators. With no toolbar theme resource and a titleTextColor of -1, selectedColor
     * keeps its previous value and dimColor equals it.
     */
    private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            // Derive from the toolbar theme
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeContext = ThemeUtils.obtainTheme(this, themeResId);
                titleTextColor = ThemeUtils.getPrimaryColor(themeContext);
                selectedColor = titleTextColor;
            }
        } else {
            selectedColor = titleTextColor;
        }
        // dimColor defaults to selectedColor. When the theme resource exists, it is replaced by
        // the theme's secondary color derived from selectedColor.
        dimColor = selectedColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.obtainTheme(this, themeResId);
            dimColor = ThemeUtils.getSecondaryColor(themeContext, selectedColor);
        }

        ImageView playButton = ((ImageView) findViewById(R.id.play));
        if (playButton != null) {
            playButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = ((ImageView) findViewById(R.id.pause));
        if (pauseButton != null) {
            pauseButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = ((TextView) findViewById(R.id.track_title));
        if (titleView != null) {
            titleView.setTextColor(selectedColor);
        }

        TextView currentTime = ((TextView) findViewById(R.id.time_current));
        if (currentTime != null) {
            currentTime.setTextColor(selectedColor);
        }

        ImageView prevButton = ((ImageView) findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = ((ImageView) findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the dim color here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to selectedColor for an active mode.
        ImageView shuffleIndicator = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = ((TextView) findViewById(R.id.time_total));
        if (totalTime != null) {
            totalTime.setTextColor(selectedColor);
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Code 50 returns from the write-settings screen. If the permission was granted, the stored
     * request goes on to the storage permission check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkPermissionThenSetRingtone(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The keys match those read back in onCreate. The info dialog's scroll offset is read from its
     * view at save time and is written only while the dialog is showing.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRefreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // True if there is no telephony manager or the device has a phone radio
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only devices reporting
        // PHONE_TYPE_NONE lose the ringtone option.
        return (telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Managed dialogs: 2 shows track info, and 3 is an indeterminate progress dialog shown while
     * the info is fetched. Each is created once and refreshed in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:                 // Track Info dialog
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops the dialog from being treated as active
                                // when the screen is recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:                 // Getting track info dialog
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog cancels the fetch and removes dialog
                            // 3, so the next request creates a fresh one.
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each section whose text is empty is
     * hidden. Preparing dialog 3 starts the info fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is bound unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
            }

            View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, shoutcast, description) shows its heading,
            // divider and text together, or hides all three when its text is null or empty.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
            View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
            View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position once the scroll view has been laid out
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }

                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }

        } else
        if (id == 3) {
            // With no item, the dialog is removed and an error toast shown. Both are posted so
            // they run after this prepare call returns.
            AudioItem item = pendingItem;
            if (item == null) {
                final Audio473630 self = this;
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(self, R.string.unable_to_get_url_info,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
                return;
            }


            // Recreate the info fetch tasks
            if (item.type.isLiveStream()) {
                if (isDifferentFromLastBad(item.uri)) {
                    this.pendingItem = item;
                    StreamInfoTask.Callback streamCallback = new TrackMetadataCallback(this, item);
                    StreamInfoTask task = new StreamInfoTask(streamCallback);
                    currentTask = task;
                    task.execute(new String[] { item.uri });
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else {
                this.pendingItem = item;
                InfoCallback callback = new TrackInfoListener(this, item);
                // Non-asset items are read by URI in a FileInfoTask; asset items are opened from
                // the app's assets and read by an AssetInfoTask.
                boolean isFileTask = !item.isAsset();
                if (isFileTask) {
                    FileInfoTask task = new FileInfoTask(callback);
                    currentTask = task;
                    task.execute(new String[] { item.uri });
                } else {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;

                    String assetName = item.uri;
                    String assetFolder = (playlist != null) ? playlist.folder : null;
                    // The playlist folder prefixes the asset name: folder "music" and URI "a.mp3"
                    // open "music/a.mp3". A null or empty folder leaves the URI as is.
                    if ((assetFolder != null) && !"".equals(assetFolder)) {
                        assetName = assetFolder + "/" + assetName;
                    }
                    try {
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        final AudioItem errorItem = item;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   removeDialog(3);
                                   Toast.makeText(Audio473630.this,
                                           getString(R.string.track_not_found, errorItem.uri),
                                           Toast.LENGTH_LONG)
                                           .show();
                               }
                           });
                        }
                    }
                }
            }
        }
    }

    // Show the track info dialog for the given item and stream metadata
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    prepareTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Fill the track info fields from the item and any stream metadata
    private void prepareTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URI or for one equal to lastBadHtml. lastBadHtml is volatile, so a value
     * written from another thread is seen here.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * The track info helpers (TrackInfoListener, TrackInfoFallbackTask) call these three around
     * filling the fields, in the steps showTrackInfo takes: the request is cleared, and the dialog
     * opens scrolled to the top.
     */
    void removeProgressRunnables() {
        currentTask = null;
        pendingItem = null;
    }

    void updateTrackInfo() {
        // The fields are bound to the dialog's views by onPrepareDialog, which showDialog(2) runs.
    }

    void removeErrorRunnable() {
        trackInfoScrollY = 0;
    }

    /**
     * Share is shown in the toolbar only when shareMenuEnabled is set. The refresh item is kept
     * only when needRefreshAction is set, and its handle is stored so showRefreshAction can expand
     * it later. A progress request made before the menu existed is honored here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshActionMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshPending) {
                showRefreshAction();
            }
        } else {
            refreshActionMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and the menu, and its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes. SEQUENTIAL checks shuffle off and
     * any other mode checks shuffle on. ONE_TRACK checks single, ALL_TRACKS checks all, and
     * anything else checks off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:  menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The scroll position is saved first, because the expansion replaces the adapter's
            // playlist and refreshList restores the saved position.
            case R.id.refresh:
                // Save current state of the recycler view scroll field
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.goto_current_track:
                // The list scrolls to the playlist's current track; without one a toast says so.
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()) && (layoutManager != null)) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.shuffle_mode_on:
                // The shuffle entries break instead of returning, so the item still goes to the
                // superclass and its answer is returned.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are consumed only when there is a playlist; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.share: {
                    // Check for a current track.
                    String trackText = "";
                    // The service's current track is preferred. A title equal to the "no track"
                    // string is not shared. A shareable item adds its URI after the title.
                    if ((audioService != null) && audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingText();
                        if ((title != null)
                                && (title.length() > 0)
                                && !title.equals(getString(R.string.no_track))) {
                            trackText = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.hasShareableUri()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += currentItem.uri;
                        }
                    } else
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (trackText.length() == 0) {
                        trackText = getString(R.string.listening_to, ColorHelper.getThemeName(this, themeColor));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, trackText);
                    startActivity(intent);
                    return true;
                }
            // Sends the service its own stop action; the screen updates when the Stopped broadcast
            // arrives.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            default:
                break;
        }

        // If we got here, the user's action was not handled.
        // Invoke the superclass to handle it.
        if (!super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu at all.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)  {
            menu.setHeaderTitle(audioItem.title);
            // Group 6: track info
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Groups 1-4: ringtone, notification sound, alarm sound, share
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Groups 11, 12, 13 and 19: each cache entry is added only where its handler acts: a
        // remote file that is not cached can be downloaded, a queued or downloading one
        // cancelled, a cached one deleted.
        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service the state counts as NONE, so both download entries are
            // offered. Their handlers then fall back to starting AudioCacheService with an intent.
            CacheItem.CacheState cacheState = (audioCacheService != null)
                    ? audioCacheService.getItem(audioItem.uri).state
                    : CacheItem.CacheState.NONE;
            if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if ((audioCacheService != null) && audioCacheService.isCached(audioItem.uri)) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
        // Group 18: reset position seeks the current track of this playlist to its start, or
        // clears the position kept with a cache entry.
        if ((audioItem != null) && !audioItem.type.isLiveStream() && (audioService != null)
                && ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    || ((audioCacheService != null) && audioCacheService.isDownloaded(audioItem.uri)))) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action. Every group in the
     * switch returns true even when its action could not run, while unknown groups and a position
     * of -1 go to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem aItem) {
        int position = aItem.getItemId();
        if (position != -1) {
            switch (aItem.getGroupId()) {
                case 6: {
                        // Track info
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                // showDialog(3) prepares the progress dialog, and preparing it
                                // starts the fetch for this item.
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                        return true;
                    }
                case 1: {
                        // Ringtone
                        if (ringtoneEnabled) {
                            // Setting a ringtone needs two grants in order, write settings first
                            // and then storage. The write-settings path returns through
                            // onActivityResult into checkPermissionThenSetRingtone.
                            if (canWriteSettings()) {
                                checkPermissionThenSetRingtone(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                            return true;
                        }
                    }
                    break;
                case 2: {
                    // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    // Share
                    if (shareEnabled) {
                        // The share text is built from the chosen row, not from the playing track.
                        // It falls back to the theme name when the item yields no text.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String trackText = buildNowPlayingText(trackItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, ColorHelper.getThemeName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                break;

                case 11: {
                    // Download the track, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two separate request codes from IdGenerator.next keep the play and
                            // load PendingIntents distinct. PendingIntents with equal intents and
                            // the same code would be shared.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dev.app.majd.alkasim.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio473630_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", title);
                            }
                            // The manager's load intent for the saved playlist file travels inside
                            // the play intent as a PendingIntent.
                            Intent loadIntent = Audio473630_PlaylistManager.createLoadIntent(this,
                                    "Audio473630_playlist.json");
                            playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent carrying AUTOPLAY and the play
                            // PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

                case 12: {
                    // Download the track to the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same two routes as download-and-play, without the play PendingIntent
                            // and with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                }
                break;

                case 13: {
                    // Cancel a background download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;

                // Groups 14 and 15 both play the chosen row; neither is added by
                // onCreateItemContextMenu.
                case 14: {
                    // Start playing the item
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 15: {
                    // Start playing the item
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case 16: {
                    // Pause
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

                case 17: {
                    // Stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

                case 18: {
                    // Reset the saved playback position
                    boolean changed = false;
                    // For the service's current track, the player seeks to 0 and the cached
                    // position is cleared. For any other row, only the cached position is cleared.
                    // The list is then redrawn so the rows show the reset.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through the bound service or, when it is not bound,
                            // through a DELETE intent carrying the URI.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(aItem);
            }
            return true;
        }
        return super.onContextItemSelected(aItem);
    }

    /**
     * Handles the control bar. Play hands the whole playlist to the service and starts from the
     * playlist's current index, or from 0 without a playlist. Prev and next go through the service
     * when it holds this playlist; otherwise they only move the local cursor and redraw. Shuffle
     * toggles, and repeat cycles through OFF, ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)); break;
                    default: break;
                }
            }
        }
    }

    // ---- PlaylistAdapter.OnItemClickListener implementation ----

    @Override public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ---- Audio473630 implementation ----

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else
            if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, using the REPEAT_MODE key and defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else
            if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // The modes live in a named preferences file, separate from the per-activity preferences
        // used by savePlaylistState and refreshList.
        return getSharedPreferences("com.dev.app.majd.alkasim.AudioActivity", 0);
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches with this screen's,
     * whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the screen's playlist and to the service's, persists it and shows the
     * optional toast. Turning shuffle on reshuffles the local playlist each time. The service
     * playlist is reshuffled only when its order differs from the local one, so a shared instance
     * is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service playlist unless it already has the same order as ours
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isAlreadyShuffled = (playlist != null)
                        ? servicePlaylist.hasSameOrder(playlist)
                        : false;
                if (!isAlreadyShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                // commit is synchronous, so the new mode is stored when this method returns.
                e.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it selectedColor; every other mode resets the
     * shuffle icon and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * The service gets the mode through its own setter, while the local playlist's field is set
     * directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the selected color,
     * while OFF and any other mode are dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    // Save current state related to the recycler view
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);

                    // Only the current index and playback state are saved
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    // Create or update the list adapter, restore the scroll position and handle pending auto-play
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio473630));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here, leaving autoPlayPending
                // unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Keep the service's playlist in step with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // The service's instance is compared with the playlist field; when they are the
                // same object, no index needs carrying over.
                if (!current.isSameInstance(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The old index is kept only if the old copy's row at that index is the
                    // service's current item. Otherwise the item is searched in the new copy,
                    // first by item and then by URI. For example, if the old copy reports -1 and
                    // the current item's URI is at row 5 of the new copy, row 5 becomes current.
                    if ((index == -1)
                            || !AudioItem.areSameTrack(current.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new copy's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the index lookup failed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The new playlist replaces the playlist being used by the service
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Ask the playlist manager to load the saved playlist if it is not older than maxAgeMillis
    private void loadPlaylist(long maxAgeMillis) {
        // The file name and age limit travel as extras; the answer arrives as a broadcast handled
        // by PlaylistManagerReceiver.
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.action.LOAD", null, this,
                Audio473630_PlaylistManager.class);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473630_playlist.json");
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.action.SAVE", null, this,
                Audio473630_PlaylistManager.class);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473630_playlist.json");
        // The playlist is handed over through the manager's static setter before the service
        // starts, because the intent carries only the file name.
        Audio473630_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Play track at index
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", position);
                startService(intent);
                // titleView is cleared so setTitleText looks the view up again.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    // Set when the activity is bound to the player service
    private AudioService audioService;
    /**
     * Joins the screen's playlist with the service's when the binding connects, then runs any
     * pending auto-play and refreshes the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className,
                IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Update the UI to reflect the service's current state
            refreshControls();
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist takes the screen's. A matching one replaces
                // the screen's, so the screen and the service share one instance and the adapter
                // shows it. A different playlist is left in the service.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service has a playlist.  Use it if it matches ours.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An auto-play track from the starting intent takes priority over the first-track
                // request, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    // Set when the activity is bound to the cache service
    private AudioCacheService audioCacheService;
    /**
     * Calls setCurrentFile and mergeAndDelete with the two cache file names before starting a
     * fresh sync pass, so the pass runs after both calls return. A pass from an earlier connection
     * is cancelled first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className,
                                                 IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio473630_cache.dat");

            // The sync pass brings the cache states of the rows in line once the service is there.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending cache request is dropped when the cache service goes away.
            pendingCacheItem = null;
        }
    };

    /**
     * Rebuilds the control bar from the service. With no service, or with the service on another
     * playlist, everything resets to disabled, 0:00 and no_track. Otherwise the bar's maximum is
     * the track duration and the position and total time are shown, with -1 for either showing
     * 0:00. The progress loop starts if the track is playing, and dragging the bar seeks the
     * service.
     */
    private void refreshControls () {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                // Disable playback controls
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // has not been looked up, nothing has been shown yet, or the title reads
                    // no_track. An error or status message already in the title is therefore kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String currTime;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currTime = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currTime = "0:00";
                    }
                    setCurrentTimeText(currTime);
                    int duration = audioService.getDuration();
                    if(duration != -1){
                        String totalTime = TimeFormat.format(duration);
                        setTotalTimeText(totalTime);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek the service when the user drags the bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blinker only once the time view exists, and leaves the time visible so a stop
     * during an invisible phase does not hide it.
     */
    private void stopBlinking() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * no_track comparisons still see the text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {

            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Update the play and pause buttons to show only one correlated with the playing state.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing and while the service holds this playlist; in
        // every other case the play button shows.
        boolean playerVisible = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // ---- Audio473630 utility code ----

    private boolean canWriteSettings() {
        // From Android 6.0, writing system settings needs a user grant, checked with
        // Settings.System.canWrite; earlier versions allow it without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only the three ringtone types have names, and any other type throws
     * IllegalArgumentException; the callers here pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Refuses with a toast when external storage is not mounted, the row is invalid, the item is a
     * live stream, or a ringtone is requested on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        String extState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extState)) {
            String errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position)
                ? playlist.getItem(position)
                : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String errorMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button constant.
     * The cancel listener covers the dialog being cancelled without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds a template playlist with the same id, owner and modes as onCreate. The manager
     * expands it from the four resource arrays and saves it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473630.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio473630_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio473630/playlist_903732_532887_473630";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template goes through the manager's static setter, so the intent carries only
        // resource ids, the file name and the save flag.
        Audio473630_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio473630_track_files);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio473630_track_titles);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio473630_track_descriptions);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio473630_track_types);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473630_playlist.json");
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show a progress indicator in the action bar
        showRefreshAction();
    }

    private static String analyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the options menu does not
     * exist yet, progressRefreshPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean havePendingProgress;
        if (refreshActionMenuItem != null) {
            MenuItemCompat.expandActionView(refreshActionMenuItem);
            havePendingProgress = false;
        } else {
            // Show it once the menu item exists
            havePendingProgress = true;
        }
        this.progressRefreshPending = havePendingProgress;
    }

    private void hideRefreshAction() {
        // Hide the progress indicator in the action bar if it is active
        if (refreshActionMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshActionMenuItem);
        }
        this.progressRefreshPending = false;
    }

    // ---- Member variables ----
    private MenuItem refreshActionMenuItem;

    // Pending cache request, cleared when the cache service disconnects
    private AudioCacheApi pendingCacheItem;

    /**
     * Set in onCreate and used without null checks throughout the class.
     */
    protected RecyclerView recyclerView;
    private View trackInfoView;

    /**
     * The track info fields are written by prepareTrackInfo or the info helpers, read by
     * onPrepareDialog and kept across recreation by onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    // Scroll position of the track info dialog
    int trackInfoScrollY;

    String trackInfoDescription;

    // The item and task for getting stream or file info
    AudioItem pendingItem;
    /**
     * The fetch in progress. It is cancelled by the progress dialog's cancel and in onDestroy, and
     * cleared when a result is shown.
     */
    TrackInfoTask currentTask;
    /**
     * A URI compared by isDifferentFromLastBad; a stream whose URI equals it skips the metadata
     * fetch. It is restored from saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be shown; it is saved so recreation can tell.
     */
    boolean showingTrackInfo;

    /**
     * The running cache sync pass. It is replaced on each cache connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

}
