/*
 * Shows a playlist of audio tracks in a RecyclerView with a play/pause/prev/next bar and a seek
 * bar, and drives playback by sending intents to a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies. onStart binds both services and registers three
 * local broadcast receivers; their callbacks update the shared fields playlist, audioService and
 * cacheService and refresh the views. The playlist is either built at once from resource arrays
 * or, when expandable, requested from Audio473612_PlaylistManager, which loads, expands or saves a
 * JSON file and answers by broadcast. Row context menus set ringtones after permission round
 * trips, share, download, cancel or delete cached copies, and open a track info dialog filled by
 * background tasks. onStop reverses the binding and registration and saves an expandable playlist.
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
 * The activity is its own click listener for the player buttons and its own row click and row
 * context menu listener for the PlaylistAdapter created in refreshPlaylistView, so all user
 * actions arrive at methods of this class.
 */
public class Audio473612 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Runs off the UI thread and walks every playlist row, reconciling each cache entry with the
     * file on disk and, when the audio service is bound, with the track the service is playing. It
     * returns whether any entry changed, so onPostExecute redraws the list at most once per pass.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be assigned before execute(), as cacheConnection does, because every step of
         * doInBackground reads the activity's playlist and services through this reference.
         */
        Audio473612 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist reference is read once so a swap by the playlist receiver during the
            // pass does not mix two lists in one walk.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // When the cache storage cannot be read, canReadFiles is false and every
                // downloaded entry is treated as having no file, so its downloaded flag gets
                // cleared below.
                boolean canReadFiles = NetworkState.isCacheAvailable();
                boolean canDownload = NetworkState.isNetworkAvailable();
                if (activity.audioService != null) {
                    // isCurrent is true only when the service holds this same playlist; when it is
                    // false an empty item is compared instead, and the isCurrent checks further
                    // down keep playback states from being written.
                    boolean isCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop also stops early when the task is cancelled, which onStop and a new
                    // cache connection do.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = item.isSameTrack(currentItem);
                            // Only entries the cache service reports as downloaded are reconciled;
                            // other rows can still get a playback state in the block after this
                            // one.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag with no file behind it is cleared. For
                                // example, a file removed from storage turns a downloaded row back
                                // into a plain remote row on the next pass.
                                if (cacheItem.downloaded) {
                                    boolean exists = canReadFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = canReadFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry resumes downloading once the network is
                                // available, but only for items that are downloadable and not live
                                // streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                           (!isCurrent || !matches)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's row mirrors the service: playing and streaming
                            // gives STREAMING, playing from a file gives PLAYING, paused gives
                            // PAUSED. In any other service state the row is left alone and
                            // continue skips marking the pass as changed.
                            if (isCurrent && matches) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file reconciliation runs; no row gets
                    // a playback state.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flagged entry whose file exists needs nothing, so continue
                                // skips the changed mark; a missing file clears the flag.
                                if (cacheItem.downloaded) {
                                    boolean exists = canReadFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    // Entries neither flagged nor in the DOWNLOADED state are left
                                    // as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = canReadFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The changed flag is boxed into the AsyncTask result that onPostExecute unboxes.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread; a cancelled pass, an unchanged pass or a
            // missing list view leave the rows untouched.
            Boolean b = (Boolean)result;
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * For example, "Audio" lower-cased gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * The text last given to setTrackTitle, kept even when the title view is missing. It is saved
     * in instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles broadcasts from the audio service; every broadcast is ignored unless the service is
     * bound and holds this activity's playlist, so another playlist's playback does not move this
     * screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Audio473612.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action)) {
                String state_str = intent.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
                intent.getIntExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be an exact PlaybackState name; an unknown name
                // throws IllegalArgumentException and a missing one throws NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_str);
                switch (state) {

                // While a track prepares, the now playing text is shown, the pause button takes
                // the play button's place, the blinking time stops and the position resets to
                // 0:00.
                case Preparing:
                    if (audioService != null) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    // The seek bar is looked up again here because onStop sets the field to null.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // The title is blanked on stop unless it already shows the no_track text,
                    // which is left in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // refreshPlaybackUi sets the seek bar maximum, position and times, and
                    // restarts the one-second progress updater.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    // A paused track shows the play button while the current time starts to blink.
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }
                // After any state change every row is redrawn so the row of the current track
                // shows the new state; recyclerView is set in onCreate and is used here without a
                // null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and the current time label together;
                // without a seek bar (after onStop) the broadcast is dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormat.format(position);
                    setCurrentTime(text);
                }
            } else if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String item = intent.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked when the
                // service is stopped and the title already shows something other than no_track.
                if (item == null || item.length() == 0) {
                    item = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            item = "";
                        }
                    }
                }
                setTrackTitle(item);
            } else if (!"com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dev.app.majd.alkasim.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through with no effect; ERROR shows the service's message in
                // the title line, and a missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Handles playlist manager broadcasts: a loaded or expanded list replaces the activity's list,
     * a list that could not be loaded triggers an expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.Audio473612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean checkPlayer = true;
                // checkPlayer becomes false when no service is bound or the service holds a
                // different playlist; then the new list is not forced into the service below. A
                // service with no playlist at all still counts as matching.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    checkPlayer = false;
                }
                // The modes are read from preferences before the swap so the user's last shuffle
                // and repeat choice overrides whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio473612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter gets the list, so the service's
                    // current track index is carried into the new list first.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The freshly loaded list is written back through the manager with the current
                    // modes.
                    savePlaylist();
                    if (checkPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this playlist, the time label resumes blinking
                    // as it does after binding.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dev.app.majd.alkasim.Audio473612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays; the manager
                // answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.dev.app.majd.alkasim.Audio473612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but nothing is saved here because expandPlaylist
                // asks the manager to save after expanding, and the refresh spinner stops even
                // when no list arrived.
                boolean checkPlayer = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    checkPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio473612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (checkPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.dev.app.majd.alkasim.Audio473612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dev.app.majd.alkasim.Audio473612.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect: the spinner started by expandPlaylist
                // is stopped. valueOf throws if the status string is not a PlaylistStatus name.
                String status = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS");
                if (status != null) {
                        PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                        switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                        }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.majd.alkasim.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Used for the write settings package URI and as the prefix of the preferences file in
     * getPrefs.
     */
    private static final String PACKAGE_NAME = "com.dev.app.majd.alkasim";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the maximum age passed when a saved playlist
     * is loaded.
     */
    public static final long MILLISECS_PER_DAY = 86400000L;
    /**
     * Request code for the system write settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups; the first three also serve as permission request codes
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * Track info rows are handled before the action switch in onContextItemSelected and open the
     * fetching dialog.
     */
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled by the nested switch in the default branch of
     * onContextItemSelected.
     */
    private static final int GROUP_PLAY_CACHED = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CANCEL_CACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_NOW = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_SCRUB_TO_START = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    // Sound types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * -1 means no request is pending. The group and track are held across the storage permission
     * dialog and the system write settings screen so the request can be finished when the answer
     * comes back.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Name of a boolean intent extra; onCreate reads it from the launching intent only on a fresh
     * start.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys of the instance state Bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Intent extra holding a track index to play once the service and list are ready; -1 or absent
     * means none.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The hosting service that actually handles audio playback, notification,
     * and other UI
     */
    private AudioService audioService;

    /**
     * The hosting service that actually caches downloaded audio files
     */
    private AudioCacheService cacheService;

    /**
     * -1 until onCreate resolves the default theme; the index names the theme in share texts when
     * no track can be described.
     */
    int themeIndex = -1;

    /**
     * Used to switch between stream and stream+cache player
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track most recent toast for canceling and replacing
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    private MenuItem refreshItem;

    /**
     * Managed dialog ids for showDialog: 2 shows the track info, 3 is the progress dialog shown
     * while that info is fetched.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Color to use for player button present on all layouts
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Color to use for music list icons
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Background color of the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * serviceBound is set once onServiceConnected runs; serviceBinding is set when bindService is
     * called and connection is still pending, so onStart and playTrack do not bind twice. onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService, so a failed bind is not unbound in onStop;
     * onServiceConnected sets it true as well.
     */
    private boolean cacheBound;

    /**
     * Switches for the ringtone, notification, alarm and share actions; both the context menu
     * builder and the item handler check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the share action stays in the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every blinker tick; the tick applies the current value and then inverts it, so
     * the time label alternates between visible and invisible.
     */
    private boolean timeVisible = false;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * At most one sync pass is kept: a new cache connection cancels the old pass before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity on the UI thread; track info results and errors are posted through
     * it so dialog work happens on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationValue = -1;
    /**
     * True after the framework asks to retain a non-configuration instance, false again on the
     * next onPause.
     */
    private boolean retainingInstance;
    private AudioCacheApi cacheServiceHolder;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;

    /**
     * True when the track resources need expanding, in which case the list comes from the playlist
     * manager instead of being built in onCreate; kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Index taken from the AUTO_PLAY_TRACK extra on a fresh launch; it is played once the service
     * connects or the list view refreshes, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no track index is pending, track 0 is started once the service and the list
     * are ready, and the flag is cleared.
     */
    private boolean autoPlayFirst;

    private boolean canWriteSettings() {
        // Before API 23 the write settings permission is granted at install time, so the check
        // only applies from Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A device without a TelephonyManager is assumed to be a phone; PHONE_TYPE_NONE, as on a
        // tablet without a radio, hides and refuses the ringtone action.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean cacheFileExists(String fileName) {
        // False with no bound cache service or an empty name; otherwise the name is resolved
        // through the service's getPath and the file's existence decides.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, and the view is looked up lazily
        // because playTrack and onStop set the field to null.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        // Lazy lookup of the current time label; a missing label makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        // Lazy lookup of the total time label; a missing label makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int n) {

        // The playlist's current index moves first, so the highlighted row follows even when no
        // service is bound and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(n);
        }
        // Playback starts only when the adapter has an item at n and the service is bound;
        // recyclerView must already be set.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(n) : null;
        if (item != null && audioService != null) {
            // The service is given this list before the play intent, so TRACK_INDEX is read
            // against the same order the rows show.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", n);
            // Starting the service with the play action keeps it running after the activity
            // unbinds.
            startService(intent);
            // Clearing the cached title view forces setTrackTitle to look it up again.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is going away,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    private String getSoundTypeName(int type)
    {
        int id;

        switch(type) {

        case TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        case TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setRingtone(int n, int type) {

        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, and telephony for a ringtone. Each failure shows its own toast; only when
        // all pass is the item handed to SetRingtoneService.
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {

            if (playlist != null) {

                // An out-of-range index gives a null item and the could-not-get-item toast instead
                // of an exception.
                AudioItem item = playlist.isValidIndex(n) ? playlist.getItem(n) : null;

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        String mediaTypeName = getSoundTypeName(type);
                        Toast.makeText(Audio473612.this,
                            getString(R.string.unable_to_set_live_stream, mediaTypeName),
                            Toast.LENGTH_LONG).show();
                    } else {

                        // On a device without a phone radio only the ringtone type is refused;
                        // notification and alarm sounds go through.
                        if (!hasTelephony() && type == TYPE_RINGTONE) {
                            Toast.makeText(Audio473612.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {

                            // The service gets the item, the playlist's folder and the sound type,
                            // and reports back by broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(Audio473612.this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {

                    Toast.makeText(Audio473612.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(Audio473612.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            String mediaTypeName = getSoundTypeName(type);
            Toast.makeText(Audio473612.this,
                getString(R.string.unable_to_set_no_external_storage, mediaTypeName),
                Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the button value; the cancel
        // listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void saveToStorage(int type, int n) {

        // The pending values are stored before the permission check so onRequestPermissionsResult
        // can finish the request later.
        pendingPermissionType = type;
        pendingPermissionTrack = n;

        // The storage permission request code is the menu group itself (1, 2 or 3), which is why
        // onRequestPermissionsResult switches on the group constants.
        if (ContextCompat.checkSelfPermission(Audio473612.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the user first sees a confirm dialog; OK requests
            // the permission, while cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio473612.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {

                        case DialogInterface.BUTTON_POSITIVE:
                            // The field is read at click time, so the request code is the group
                            // stored when the dialog opened.
                            ActivityCompat.requestPermissions(Audio473612.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio473612.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Nothing is set until the permission answer arrives in onRequestPermissionsResult.
            return;
        }

        // With the permission granted, the group maps to a sound type, e.g. GROUP_ALARM (3)
        // becomes TYPE_ALARM (4), and the pending values are cleared afterwards.
        switch(type) {

        case GROUP_RINGTONE:
            setRingtone(n, TYPE_RINGTONE);
            break;

        case GROUP_NOTIFICATION:
            setRingtone(n, TYPE_NOTIFICATION);
            break;

        case GROUP_ALARM:
            setRingtone(n, TYPE_ALARM);
            break;

        default:
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettingsPermission(int type, int n) {

        // On API 23 and later writing system settings is granted only on the system settings
        // screen, so the request is stored and the user confirms before leaving the app.
        pendingPermissionType = type;
        pendingPermissionTrack = n;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {

                case DialogInterface.BUTTON_POSITIVE:
                    // The package URI opens the settings page of this app; the answer comes back
                    // to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which resumes through
                    // saveToStorage.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;

                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The item id carries the track index (onCreateItemContextMenu passes n as the id), and the group
     * id selects the action. A disabled action is still consumed and does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int n = item.getItemId();
        // Items added by onCreateItemContextMenu carry the track index as their id; an id of -1 is
        // passed to the base class.
        if (n != -1) {
            int groupId = item.getGroupId();
            // Track info rows skip the action switch and go to the branch that opens the fetching
            // dialog.
            if (groupId != GROUP_TRACK_INFO) {
                Intent intent = null;
                switch (groupId) {

                case GROUP_RINGTONE:
                    // Setting a sound needs two grants: write settings first, then storage inside
                    // saveToStorage. The item counts as handled even while either request is still
                    // open.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(GROUP_RINGTONE, n);
                        } else {
                            requestWriteSettingsPermission(GROUP_RINGTONE, n);
                        }
                        return true;
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(GROUP_NOTIFICATION, n);
                        } else {
                            requestWriteSettingsPermission(GROUP_NOTIFICATION, n);
                        }
                        return true;
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(GROUP_ALARM, n);
                        } else {
                            requestWriteSettingsPermission(GROUP_ALARM, n);
                        }
                        return true;
                    }
                    break;

                case GROUP_SHARE:
                    // The share text comes from describeItem; if the item yields no text, the
                    // listening_to string with the theme name is shared instead.
                    if (shareMenuEnabled) {

                        if (playlist != null) {

                            AudioItem u = playlist.getItem(n);
                            if (u != null) {

                                String either;
                                String trackDescription = describeItem(u);
                                if (trackDescription.length() == 0) {
                                    either = getString(R.string.listening_to, ColorHelper.getThemeName(this, themeIndex));
                                } else {
                                    either = trackDescription;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, either);

                            } else {

                                Toast.makeText(Audio473612.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {

                            Toast.makeText(Audio473612.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Only a built intent is started; after a toast the break leads to the
                        // shared return true at the end.
                        if (intent != null) {

                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    // The cache and playback groups sit in a second switch; any group not listed
                    // there goes to the base class.
                    switch (groupId) {

                    // Download-then-play builds a play intent for the service and wraps it in a
                    // PendingIntent that the cache service fires once the download finishes. Live
                    // streams and non-downloadable items are consumed without any action.
                    case GROUP_PLAY_CACHED:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(n);
                            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                                // Separate IdGenerator request codes keep the two PendingIntents
                                // distinct, since PendingIntents whose intents differ only in
                                // extras and share a request code would be reused with the old
                                // extras.
                                int requestCode = IdGenerator.next();
                                Playlist list = playlist;
                                String title = ai.title;
                                Intent playIntent = new Intent("com.dev.app.majd.alkasim.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", n);
                                playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                                if (list != null) {
                                    playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID", list.id);
                                }
                                playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio473612_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", title);
                                }
                                // The play intent also carries a PendingIntent that loads the
                                // saved playlist JSON, so playback started by the cache service
                                // can find its list.
                                Intent loadPlaylistIntent = Audio473612_PlaylistManager.createLoadIntent(this, "Audio473612_playlist.json");
                                playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingPlay != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // a DOWNLOAD intent with AUTOPLAY and the pending play intent
                                    // starts the service.
                                    if (cacheService != null) {
                                        cacheService.download(ai.uri, false, true, pendingPlay);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", ai.uri);
                                        downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT", pendingPlay);
                                        startService(downloadIntent);
                                    }
                                    // This break and the GROUP_PLAY cases are the only paths that
                                    // reach the lines after the nested switch.
                                    break;
                                }
                                // A null PendingIntent shows the unable-to-start toast and the
                                // item is still consumed.
                                Toast.makeText(Audio473612.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;

                    // Plain download without playing; like download-then-play, it goes through the
                    // bound service when possible and through a DOWNLOAD intent with AUTOPLAY
                    // false otherwise.
                    case GROUP_CACHE:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(n);
                            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(ai.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        return true;

                    case GROUP_CANCEL_CACHE:
                        // Cancelling needs a bound cache service; without one the item is consumed
                        // and nothing happens.
                        if (playlist != null && cacheService != null) {
                            AudioItem ai = playlist.getItem(n);
                            if (ai != null) {
                                cacheService.cancelDownload(ai.uri);
                                return true;
                            }
                        }
                        return true;

                    // Both play entries go through playTrack, which also moves the highlighted
                    // row.
                    case GROUP_PLAY:
                    case GROUP_PLAY_NOW:
                        playTrack(n);
                        break;

                    case GROUP_PAUSE:
                        // Pause acts only when the row is the current track of the list the
                        // service holds; on any other row the item is consumed with no effect.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(n)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;

                    case GROUP_STOP:
                        // Stop has the same guard as pause: the service's list must be this
                        // playlist and the row its current track.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(n)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;

                    case GROUP_SCRUB_TO_START:
                        // For the current track the service seeks to 0 and the position kept with
                        // the cache entry is cleared; for any other row only the cache entry's
                        // position is cleared. Rows are redrawn when either happened.
                        if (audioService != null && playlist != null) {
                            boolean result = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(n)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getItemUri(n), 0);
                                }
                                result = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getItemUri(n), 0);
                                result = true;
                            }
                            if (result) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;

                    case GROUP_DELETE_FROM_CACHE:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(n);
                            if (ai != null) {
                                if (cacheService != null) {
                                    cacheService.delete(ai.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;

                    default:
                        return super.onContextItemSelected(item);
                    }
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    return true;
                }
            } else if (playlist != null) {
                AudioItem ai = playlist.getItem(n);
                if (ai != null) {
                    ai.type.isLiveStream();
                    pendingItem = ai;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int n) {
        // No entries are added for an invalid index, so an empty menu is not shown.
        boolean withinRange = (playlist != null && playlist.isValidIndex(n));
        if (withinRange) {
            AudioItem item = playlist.getItem(n);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry needs the item itself; without it the header falls back to
                // a generic title and the track info entry is left out.
                menu.add(GROUP_TRACK_INFO, n, Menu.NONE,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the refusal in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, n, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, n, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, n, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, n, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
            // Each cache entry is added only where its handler acts: a remote file that is not
            // cached can be downloaded, a queued or downloading one cancelled, a cached one deleted.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // With no bound cache service the state reads as NONE, so the two download entries
                // are offered.
                CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(item.uri).state
                                                                       : CacheItem.CacheState.NONE;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(GROUP_CANCEL_CACHE, n, Menu.NONE,
                        R.string.audio_context_menu_cancel_download);
                } else if (cacheService != null && cacheService.isCached(item.uri)) {
                    menu.add(GROUP_DELETE_FROM_CACHE, n, Menu.NONE,
                        R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(GROUP_PLAY_CACHED, n, Menu.NONE,
                        R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_CACHE, n, Menu.NONE,
                        R.string.audio_context_menu_download);
                }
            }
            // Reset position seeks the current track of this playlist to its start, or clears the
            // position kept with a cache entry.
            if (item != null && !item.type.isLiveStream() && audioService != null
                    && ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(n))
                        || (cacheService != null && cacheService.isDownloaded(item.uri)))) {
                menu.add(GROUP_SCRUB_TO_START, n, Menu.NONE,
                    R.string.audio_context_menu_reset_position);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar, which clamps it to 0, and the
                    // label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String text = TimeFormat.format(pos);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The reference can yield null, which is why the later steps check audioService again.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service that was already paused on this playlist resumes the blinking time label.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // When the service holds a non-empty list that isSamePlaylist with ours, the service's
            // instance is adopted so its current index and shuffle order show in the rows. A
            // missing or empty service list gets ours instead; a different non-empty list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                if (newList != null && newList.size() != 0) {
                    if (playlist.isSamePlaylist(newList)) {
                        playlist = newList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pAdapter != null) {
                            pAdapter.setPlaylist(newList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending autoplay runs only now, once the service exists; a track index from the
                // launching intent wins over autoPlayFirst, and both are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators follow the saved preferences rather than the service's list.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service's process goes away; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is pointed at audio_cache.dat, and mergeAndDelete is called with
            // this activity's own cache file name before the first sync pass reads any entries.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio473612_cache.dat");

            // The sync pass brings the cache states of the rows in line once the service is there.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio473612.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheService keeps its last value; only the bound flag and cacheServiceHolder are
            // reset.
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * Each tick applies timeVisible and then flips it, making the current time label blink; it is
     * started when playback pauses, and stopTimeBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(Audio473612.this.timeVisible ? View.VISIBLE
                    : View.INVISIBLE);
                Audio473612.this.timeVisible = !Audio473612.this.timeVisible;
            }
        }

    });

    private SeekBar.OnSeekBarChangeListener positionBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; progress set by the code returns here with fromUser
                // false and does nothing.
                if (fromUser && Audio473612.this.audioService != null) {
                    // The service is sought only when it plays this playlist; otherwise only the
                    // label follows the drag.
                    if (Audio473612.this.isPlayingCurrentPlaylist()) {
                        Audio473612.this.audioService.seekTo(progress);
                    }
                    String time = TimeFormat.format(progress);
                    Audio473612.this.setCurrentTime(time);
                }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The music controls stub must be inflated before the button lookups below, because the
        // buttons live in the music_controls layout.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio473612_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up to color the controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button found gets this activity as its click listener, and onClick tells them apart
        // by id; missing buttons are skipped.
        if (playButton == null) {
            playButton  = (ImageButton)findViewById(R.id.play);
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        //set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view must exist in audio_main, since many later calls use recyclerView without
        // a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ColorHelper.getDefaultColor(Audio473612.this);
        }
        boolean hasSavedState = false;

        if (savedInstanceState != null) {
            // Restores the track info dialog state; a parcelled pendingItem means a fetch was
            // interrupted, and that counts as saved state for the load below.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            hasSavedState = hasSavedState || (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // The restored title text is shown at once so recreation does not flash an empty
            // title.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent activityIntent = getIntent();
        // The autoplay index is read only on a fresh launch, so recreating the activity after a
        // rotation does not restart a track.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
            boolean fromNotification = activityIntent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;

        // When the manager is idle, the list source is decided here; when it is busy loading or
        // expanding, its broadcast delivers the list to the receiver registered in onStart.
        if (!Audio473612_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio473612_track_types,
                R.array.Audio473612_track_files);
            // An expandable list needs the refresh action and is loaded from the saved JSON; the
            // maximum age passed is 0 after a recreation with track info state, and
            // MILLISECS_PER_DAY otherwise.
            if (playlistExpandable) {

                needRefreshAction = true;
                boolean recentlyShown = (showingTrackInfo || hasSavedState);
                loadPlaylistIfStale(recentlyShown ? 0 : MILLISECS_PER_DAY);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with the
                // same id string that expandPlaylist uses and the saved modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio473612.this);
                builder.id = "Audio473612/playlist_903732_532887_473612";
                builder = builder.fromResources(this,
                    R.array.Audio473612_track_files,
                    R.array.Audio473612_track_titles,
                    R.array.Audio473612_track_descriptions,
                    R.array.Audio473612_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, only the flags are derived; after a
            // recreation they came from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio473612.this,
                    R.array.Audio473612_track_types,
                    R.array.Audio473612_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner shows; if the menu does not exist yet, the
            // request is remembered until onCreateOptionsMenu.
            if (Audio473612_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Sets the volume of music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A pending track info fetch is cancelled and the blinker stopped; the services were
        // already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu group chosen in saveToStorage. An empty result array, as
        // when the request is interrupted, grants nothing, and the pending values are cleared in
        // every case.
        switch (requestCode) {

        case GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, TYPE_RINGTONE);
            }
            break;

        case GROUP_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, TYPE_NOTIFICATION);
            }
            break;

        case GROUP_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionTrack, TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {

        // The info view is inflated once per dialog instance and kept in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach its children. Dismissing it with OK or
        // back clears showingTrackInfo.
        case DIALOG_TRACK_INFO_ID:
            LayoutInflater inflater = LayoutInflater.from(Audio473612.this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(Audio473612.this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Cancelling the progress dialog stops the running fetch and removes the dialog, so
            // the next showDialog(3) builds a fresh one; with no running task the cancel does
            // nothing more.
            ProgressDialog pdialog = new ProgressDialog(Audio473612.this);
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                }
            });
            dialog = pdialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        // onPrepareDialog runs on every showDialog, so the fields are bound anew each time the
        // info dialog opens.
        super.onPrepareDialog(id, d);
        switch (id) {

        case DIALOG_TRACK_INFO_ID:
            // Each section follows one rule: a non-empty value shows its heading, divider and
            // text, an empty or null value hides all three. The title falls back to
            // track_has_no_title instead.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tview = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tview != null) {
                        tview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tview = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoArtist);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);

                    tview = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoAlbum);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);

                    tview = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoYear);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                    tview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoShoutcast);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);

                    tview = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoDescription);
                            tview.setVisibility(View.VISIBLE);
                            // The scroll position is restored in a posted runnable because the new
                            // text is not laid out yet when this runs.
                            final ScrollView sview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sview != null) {
                                sview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sview.scrollTo(0, trackInfoScrollY);
                                    }});
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO: {
            // The fetch begins here: a live stream queries the stream's metadata unless its uri
            // equals lastBadHtml, in which case the info dialog opens with empty metadata; assets
            // and files have their tags read in the background.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Callback callback = new Audio473612_StreamInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    // The tags of an asset or file go to Audio473612_TrackInfoCallback, which shows
                    // them with the item's title and description.
                    InfoCallback callback = new Audio473612_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            // Asset paths are prefixed with the playlist folder, e.g. folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves the uri as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd can throw before the task starts, for example for an asset
                            // stored compressed or missing.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // The error is posted instead of handled inline because this code runs
                            // inside the preparation of the same dialog it removes.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio473612.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a recreation without one, the progress
                // dialog is removed and the error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio473612.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }

        default:
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon, or removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; a spinner requested before the menu
        // existed, via startProgressWhenReady, starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Only SHUFFLE tints the icon with the accent color and keeps its drawable; every other
        // mode resets the drawable and uses the icon color.
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (mode) {

            case SEQUENTIAL:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // OFF and unknown modes use the plain repeat icon in the icon color, ALL_TRACKS the
            // same icon in the accent color, ONE_TRACK the repeat-one icon in the accent color.
            switch (mode) {

            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                // This filter replaces the one set on the previous line, so the final tint is the
                // accent color.
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            }
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // The mode comes from the PLAYLIST_MODE preference, defaulting to SEQUENTIAL; valueOf
        // throws on a stored string that is not a mode name. The fallbacks to the playlist, the
        // service and SEQUENTIAL apply only when getPrefs gives null.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Same scheme as the shuffle mode, with key REPEAT_MODE and default OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The activity's list is reshuffled. The service's list is reshuffled separately only when
     * hasSameOrder reports a different order, otherwise it keeps its order. The mode is persisted
     * with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        // Each change of mode to SHUFFLE reshuffles, so choosing shuffle again gives a new order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        // The service takes the mode through its setter, the activity's list through its field;
        // both change before the indicator and the preference.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // REPEAT_MODE is written with commit, so getSavedRepeatMode sees it as soon as this
        // returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // Only the indicator buttons pass a message; the options menu passes null, so no toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle items return false so the base class also sees them; repeat items return false
        // only without a playlist.
        boolean result = true;
        switch (item.getItemId()) {

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;

        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // scroll back to it.
            savePlaybackState();
            expandPlaylist();
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            // The list scrolls to the playlist's current track; without one a toast says so.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(Audio473612.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.share:
            String shareText = "";
            // For a service with a current track the text is listening_to with the now playing
            // text, then the track's shareable uri after a space; e.g. "X" and "u" give
            // listening_to("X") followed by " u". Without a service track, the playlist's current
            // item is described instead.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }

            // With nothing to describe, the listening_to string names the theme instead.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ColorHelper.getThemeName(this, themeIndex));
            }
            Intent intentShare = new Intent(Intent.ACTION_SEND);
            intentShare.setType("text/plain");
            intentShare.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intentShare);

            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        default:
            result = false;
            break;

        }
        // Unhandled or passed-on items go to the base class, and the result becomes true if it
        // handles them.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    private void applyThemeColors(int color)
    {

        // -1 takes the accent from the primary color of the toolbar theme, when that attribute
        // resolves; any other value is used as the accent directly.
        if (color == -1) {
            int suffix = ThemeUtils.resolveResourceId(Audio473612.this, R.attr.toolbar_theme);
            if (suffix != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(Audio473612.this, suffix));
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        // The icon color starts as the accent and becomes the theme's secondary color, derived
        // with the accent as a parameter, when the toolbar theme resolves.
        int suffix = ThemeUtils.resolveResourceId(Audio473612.this, R.attr.toolbar_theme);
        if (suffix != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(Audio473612.this, suffix), accentColor);
        }

        ImageView iv;

        // Play, pause, previous, next and the text labels take the accent color; the shuffle and
        // repeat indicators take the icon color.
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            ivRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    private void updatePlayPauseButtons(boolean showPause)
    {
        // Exactly one of the two buttons is visible: pause only when asked for and the service
        // plays this playlist, e.g. with another list playing the play button shows even when
        // showPause is true.
        boolean needPauseButton = showPause && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (needPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (needPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and starts its current index, or index 0
                // without a playlist; without a bound service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int n = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", n);
                    intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track; otherwise only
                // this list's current index moves and rows are redrawn, without starting playback.
                boolean sameList = isPlayingCurrentPlaylist();
                if (sameList) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio473612.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same rule as previous, moving this list with a MANUAL reason
                // when the service is not playing it.
                boolean sameList = isPlayingCurrentPlaylist();
                if (sameList) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio473612.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The saved mode decides the toggle: SEQUENTIAL turns shuffle on, any other mode
                // turns it off, each with a toast.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
                // a toast.
                switch (repeatMode) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;

                }
            }
        }
    }

    /**
     * True while the track info dialog is open; onPrepareDialog binds the fields only when it is
     * set, and it is kept in instance state.
     */
    boolean showingTrackInfo;

    /**
     * Compared with stream uris by isNewHtml; a uri equal to it gets no new metadata fetch. It is
     * volatile so a value written on another thread is seen on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; it is parcelled into the Bundle so a recreated
     * activity can retry.
     */
    AudioItem pendingItem;

    private boolean isNewHtml(String html)
    {
        // A null uri counts as not new, so no stream fetch starts for it.
        return html != null && !html.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The request state is cleared at once on the calling thread; the dialog work is posted to
        // the UI thread through handler.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String title;
                    String shoutcastTitle;

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Empty metadata is recognized by identity with StreamMetadata.empty(); then
                    // only the item's title and description are shown.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A known song title is appended after a blank line, e.g. "Radio" and
                        // "Song" give Radio, an empty line, then Song.
                        title = metadata.getSongTitle().length() > 0 ? (item.title + separator + separator + metadata.getSongTitle()) : item.title;
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcastTitle = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + separator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + separator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + separator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                        shoutcastTitle = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastTitle;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers (Audio473612_TrackInfoCallback, Audio473612_TrackInfoFallback) call
     * these three around filling the fields, in the steps showTrackInfo takes: the request is
     * cleared, and the dialog opens scrolled to the top.
     */
    void dismissLoadingState() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void bindTrackInfo() {
        // The fields are bound to the dialog's views by onPrepareDialog, which showDialog(2) runs.
    }

    void prepareTrackInfoDialog() {
        // The dialog opens at the top rather than at a scroll position kept from an earlier track.
        trackInfoScrollY = 0;
    }

    /**
     * For example, title "Song" with artist "A" and album "B" becomes "Song (A, B)". A shareable
     * uri is appended after a space. With no title, only the uri is used. The result is wrapped
     * in the listening_to string, or is empty when there is neither title nor uri.
     */
    private String describeItem(AudioItem item) {
        // Stays empty when the item is null or has neither title nor uri, so the method returns an
        // empty string.
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (year != null && year.length() > 0);
                // Present parts follow the title in parentheses, separated by commas, e.g. title
                // "Song" with only album "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasDate) {
                    String combined  = itemTitle + " (";
                    if (hasArtist) {
                        combined += artist;
                        if (hasAlbum) {
                            combined += ", " + album;
                        }
                        if (hasDate) {
                            combined += ", " + year;
                        }
                    } else if (hasAlbum) {
                        combined += album;
                        if (hasDate) {
                            combined += ", " + year;
                        }
                    } else if (hasDate) {
                        combined += year;
                    }
                    itemTitle = combined + ")";
                }
                title = itemTitle;
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    private void showToast(String msg) {
        // One Toast is reused, so rapid presses replace the shown text instead of queuing several
        // toasts.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The single running track info fetch; cleared by showTrackInfo, dismissLoadingState, a
     * cancelled progress dialog and onDestroy.
     */
    TrackInfoTask trackInfoTask;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu shows, the submenu entry matching the saved mode is checked, so the
        // check marks follow changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {

                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;

                default:
                    break;

                }
                MenuItem menuItem = repeatMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The manager takes the list from its static setCurrentPlaylist, not from the intent, so it must be
     * set before the service starts.
     */
    private void savePlaylist() {
        // The SAVE action writes to the same JSON file name that loading and expanding use.
        Intent service = new Intent("com.dev.app.majd.alkasim.Audio473612.PlaylistManager.action.SAVE",
                null, this,
                Audio473612_PlaylistManager.class);
        service.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME",
                "Audio473612_playlist.json");
        Audio473612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the
     * service's current track position where the lists match.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a bound service or a new list.
        if (audioService != null && newList != null) {
            Playlist currentlyPlayingList = audioService.getPlaylist();
            if (currentlyPlayingList != null) {
                Playlist.ensureInitialized();
                // When the service's list has the same content, the index mapping is skipped.
                // Otherwise only the same list, by isSamePlaylist, is handed over.
                if (!currentlyPlayingList.isSameInstance(playlist)) {
                    if (!currentlyPlayingList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's index is kept if the item there still matches the track the
                    // service is playing; otherwise the track is searched in the new list by item,
                    // then by uri. E.g. a track at index 3 of a reordered old list found at index
                    // 5 of the new one gives 5.
                    int position = currentlyPlayingList.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSameTrack(currentlyPlayingList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newList.indexOfItem(item);
                            if (position == -1) {
                                position = newList.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end leaves the new list's current
                    // index unchanged.
                    if (newList.isValidIndex(position)) {
                        newList.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied so the rows of the new list show it.
                newList.playbackState = audioService.getPlaybackState();
            }
            // The service takes the new list whenever it holds none, holds this same instance, or
            // holds an equal list.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both row listeners; later calls
        // only swap its list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio473612.this,
                Audio473612.this, Audio473612.this, playlist,
                R.layout.audio_list_row_audio473612);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved by savePlaybackState under listIndex is restored, defaulting
        // to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int n = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(n);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on a different list,
                // so a track already playing is not interrupted; the index is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Without pending autoplay the method returns before autoPlayFirst is touched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private void savePlaybackState() {

        if (layoutManager != null) {
            // When no row is fully visible the position is NO_POSITION and 0 is saved instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // getPreferences(0) is this activity's own file, separate from the one getPrefs opens
            // for the modes; listIndex, playerState and currentTrack go there.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        // Coming back from the write settings screen, the stored request resumes through
        // saveToStorage, which then checks the storage permission; a refusal clears it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    saveToStorage(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, result, data);
    }

    private SharedPreferences getPrefs() {
        // Mode-private preferences file named PACKAGE_NAME + ".AudioActivity", holding
        // PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences(PACKAGE_NAME + ".AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list the manager's last status decides: EXPANDED expands again, SAVED
        // loads the file with a maximum age of MILLISECS_PER_DAY.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio473612_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist with this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Most controls check this before sending commands, so actions on rows of another playlist
        // do not reach the service.
        boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item and the dialog fields are saved so onCreate can rebuild the track info
        // or the fetch after recreation.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the open dialog; otherwise the key is not written and
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the controls' background alone; the text color always goes to
        // applyThemeColors, where -1 means the theme color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(Audio473612.this);

        // BIND_AUTO_CREATE creates the service if it is not running; serviceBinding marks the bind
        // as in flight until onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dev.app.majd.alkasim.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null,
                this, AudioCacheService.class);
            // cacheBound records whether binding succeeded, so a failed bind is not unbound in
            // onStop.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.majd.alkasim.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.majd.alkasim.Audio473612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.majd.alkasim.Audio473612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.majd.alkasim.Audio473612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.majd.alkasim.Audio473612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.majd.alkasim.Audio473612.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Until the service connects this shows the idle state with no_track.
        refreshPlaybackUi();

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable list is saved unless the manager is already saving or expanding it.
            if (!Audio473612_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync pass is cancelled before the cache service is unbound, since it calls that
        // service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears the flags but not the service fields, which keep their last values.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are cleared so later lookups find them again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    /**
     * Dialog contents filled by showTrackInfo or the track info helpers, read by onPrepareDialog
     * and kept in instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private void startRefreshAnimation() {
        // With the menu item present the spinner starts and no request is kept; without it
        // startProgressWhenReady stays true for onCreateOptionsMenu.
        boolean result = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            result = false;
        }
        startProgressWhenReady = result;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The seek bar maximum is the service's duration, so progress values from the
                // service and from drags share one scale.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing meaningful is shown, so a message
                    // from an ERROR broadcast is not overwritten.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int n = audioService.getCurrentPosition();
                    String time;
                    if (n != -1) {
                        seekBar.setProgress(n);
                        time = TimeFormat.format(n);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int m = audioService.getDuration();
                    setTotalTime(m != -1 ? TimeFormat.format(m) : "0:00");
                    // The progress updater is scheduled only while playing; it reschedules itself
                    // from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(positionBarListener);
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Without a bound service playing this list, the controls return to idle: disabled
            // seek bar at 0, play button, 0:00 times, no_track title and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopTimeBlink() {
        // Without the time label the blinker keeps running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        // Stopping also drops a spinner request that was waiting for the menu.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Set when a spinner is wanted before the menu exists; kept in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists and kept in
     * instance state.
     */
    private boolean needRefreshAction;

    /**
     * The manager receives an empty playlist with its id and modes through setCurrentPlaylist, plus
     * the resource array ids to expand. SAVE_AFTER_EXPANDING makes it write the JSON itself.
     */
    private void expandPlaylist() {
        // Uses the application context, so the request does not hold on to this activity.
        Intent service = new Intent("com.dev.app.majd.alkasim.Audio473612.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio473612_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio473612.this);
        builder.id = "Audio473612/playlist_903732_532887_473612";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio473612_PlaylistManager.setCurrentPlaylist(builder.build());
        service.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio473612_track_files);
        service.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio473612_track_titles);
        service.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio473612_track_descriptions);
        service.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio473612_track_types);
        service.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME",
            "Audio473612_playlist.json");
        service.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, reaches the
        // playlist receiver.
        startRefreshAnimation();
    }

    /**
     * Handles broadcasts from the audio service
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles broadcasts from playlist manager
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Null while unregistered; onStart registers it for the ringtone result broadcasts and onStop
     * unregisters it.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private void loadPlaylistIfStale(long maxAgeMillis) {
        // The manager answers PLAYLIST_LOADED with a list, or PLAYLIST_NOT_LOADED, which makes the
        // receiver call expandPlaylist.
        Intent service = new Intent("com.dev.app.majd.alkasim.Audio473612.PlaylistManager.action.LOAD",
                null, this,
                Audio473612_PlaylistManager.class);
        service.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME",
                "Audio473612_playlist.json");
        service.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(service);
    }

}
