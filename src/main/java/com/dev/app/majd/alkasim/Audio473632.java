/*
 * Drives an audio playlist screen: it binds to AudioService for playback and to AudioCacheService
 * for downloads, shows the playlist in a RecyclerView, and keeps the play and pause buttons, seek
 * bar, times and title in step with the service through local broadcasts. The playlist is built
 * either straight from resource arrays or, when Playlist.isExpandable says so, by
 * Audio473632_PlaylistManager, which loads, expands and saves it in the background and answers
 * with broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters, so fields tied to the services are only
 * live between those two calls. Shuffle and repeat modes are kept in shared preferences and copied
 * into both this screen's playlist and the service's. Per-row context menus set ringtones after
 * permission checks, share a track, download or delete cached files, and open a track info dialog
 * that background tasks and the nested callback classes fill.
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

import com.dev.app.majd.alkasim.AudioService.PlaybackState;
import com.dev.app.majd.alkasim.Playlist.RepeatMode;
import com.dev.app.majd.alkasim.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar buttons and as both PlaylistAdapter listeners;
 * refreshPlaylistView passes this activity to the adapter for row taps and for row context menus,
 * so those callbacks land in onItemClick and onCreateItemContextMenu.
 */
public class Audio473632 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it about the
     * "material" key each time it is called.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Registered in onStart and unregistered in onStop along with the other receivers. It accepts
     * the two SetRingtoneService result actions and takes no action for either of them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.dev.app.majd.alkasim.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the field,
     * takes the stored shuffle and repeat modes and is handed to the service; a not-loaded reply
     * starts an expansion, which later answers with PLAYLIST_EXPANDED; an expansion error only
     * collapses the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, because afterwards
                // isSamePlaylist would compare the service against the new list. It is true when
                // the service has no playlist yet or is on the list this screen is showing.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the new list is installed, so the stored
                // choice overrides whatever modes the loaded list carries.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static accessor rather than inside
                // the intent. A null result leaves the current playlist and the screen as they
                // were.
                Playlist loadedPlaylist = Audio473632_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService runs before refreshPlaylistView, so any current
                    // index it copies from the service is already set when the adapter draws the
                    // rows.
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the list back with the modes just applied
                    // to it.
                    savePlaylist();
                    // Only a service that was idle or already on this screen's list is switched
                    // over; a service playing some other playlist keeps it.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        // startIndex goes back to 0 each time the service is given a playlist,
                        // so an index set for an earlier list does not carry over.
                        audioService.startIndex = 0;
                    }
                    // The controls are then resynced against the new list, and a paused track on
                    // this list restarts the blinking of the current time label.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the tracks are rebuilt from the resource
                // arrays; the manager answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without a save here, because
                // expandPlaylist already asks the manager to save after expanding, and without
                // refreshing the playback controls.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio473632_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Collapsed whether or not a playlist came back, so the spinner started by
                // expandPlaylist stops on every PLAYLIST_EXPANDED reply.
                hideRefreshAction();
            } else if ("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    if (status == PlaylistStatus.ERROR_LOADING) {
                    } else if (status == PlaylistStatus.ERROR_SAVING) {
                    } else if (status == PlaylistStatus.ERROR_EXPANDING) {
                        // Of the three error kinds only an expansion failure has a visible effect
                        // here: the refresh spinner is collapsed. Loading and saving errors change
                        // nothing on screen.
                        hideRefreshAction();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the controls. Each broadcast is dropped unless
     * the service is on this screen's playlist, so playback started from another screen never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. Non-empty text while the
                // service is stopped blanks the title, unless the title currently reads as the
                // no-track string, in which case the new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
                intent.getIntExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                // valueOf throws on an unknown state name, and a missing STATE extra gives a null
                // name, which makes Enum.valueOf throw NullPointerException.
                PlaybackState state = PlaybackState.valueOf(status);
                // Playing re-reads duration and position through refreshPlaybackUi, which also
                // starts the one-second position polling, then shows the pause button and stops
                // any blink.
                if (state == PlaybackState.Playing) {
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                } else if (state == PlaybackState.Stopped) {
                    // onStop clears the seek bar field, so it is looked up again before being
                    // reset to 0.
                    if (progressBar == null) {
                        progressBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // Same rule as for the now-playing text: after a stop the title is blanked
                    // unless it shows the no-track string.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                } else if (state == PlaybackState.Preparing) {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                } else if (state == PlaybackState.Paused) {
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                // Rows are redrawn on every state change so each row's playback display follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts only move the seek bar and the current time label; nothing
                // happens while progressBar is null.
                if (progressBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // refreshPlaybackUi sets from getDuration, and TimeFormat.format renders it
                    // for the label.
                    int currentPosition = intent.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            } else if ("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.majd.alkasim.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a broadcast without a message leaves
                // the title as it was.
                String error = intent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * views and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Last swatch colour given to onToolbarSwatchReady; a -1 from that callback leaves both this
     * field and the control bar background unchanged.
     */
    private int toolbarSwatchColor;
    /**
     * -1 means not yet set; onCreate fills it from ColorHelper.getDefaultColor, and the share
     * fallback text uses the theme name derived from it.
     */
    int accentColor = -1;
    /**
     * Ringtone request carried across a permission dialog or the system settings screen: 1
     * ringtone, 2 notification sound, 3 alarm sound, -1 none. Always set and cleared together with
     * pendingTrackType.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the row chosen from the context menu, which setRingtoneForTrack
     * receives as its trackIndex; -1 when no request is pending.
     */
    private int pendingTrackType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so successive messages go through the same Toast
     * object instead of making a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next buttons and for the title and time text;
     * applyToolbarTheme replaces the start value with the toolbar theme's primary colour or the
     * swatch button colour.
     */
    private int defaultTint = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons in their off state; applyToolbarTheme derives it from
     * the toolbar theme's secondary colour, falling back to defaultTint.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Set in onCreate; the three receivers register through it, so they only see broadcasts sent
     * within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Service instance taken from the binder; null until onServiceConnected and again after
     * onDestroy. Most methods check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart skips binding while either is set, and onStop unbinds if either is set, so
     * a bind still waiting for its connection is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Taken from bindService's return value in onStart, before the connection arrives, and cleared
     * on disconnect or in onStop.
     */
    private boolean cacheBound;

    /**
     * The five switches start true and nothing in this class changes them. The first four gate
     * both a context menu entry and its handler; the last keeps or removes the toolbar share
     * action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each tick of titleBlinker; true means the next tick shows the current time label.
     */
    private boolean titleBlinkState = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * in the instance state and compared with the no-track string to decide whether a stopped
     * player blanks the title.
     */
    private String statusText;

    private SeekBar progressBar;
    /**
     * Created on the thread that constructs the activity, the main thread, so work that the info
     * callbacks post to it runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 for none. onServiceConnected or
     * refreshPlaylistView, whichever first has both the playlist and the service, plays it and
     * resets this to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * The running cache sync pass; a new connection cancels the old one before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the tracks come through the playlist manager; saved across recreation, and it
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected and refreshPlaylistView play row 0 once both playlist and
     * service exist; onCreate sets it false.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Found in onCreate; several methods call getAdapter on it without a null check, so the layout
     * set by setContentView must contain the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, kept only when needRefreshAction is true; showRefreshAction expands
     * its action view while the manager expands, hideRefreshAction collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu expands the
     * refresh item later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect, the service and this screen settle on one playlist: an empty or absent
        // service list is replaced by this screen's list; a service already on the same playlist
        // donates its instance so the current index and row states come from it; a service on
        // another playlist is left alone. Any pending auto-play then starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService may still come out null here; each step below checks it before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist sync below, and the sync does not
            // refresh them again unless auto-play calls playTrack.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    // A service holding an empty list takes this screen's list, starting from
                    // index 0 and without auto-play.
                    if (currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When both describe the same playlist the service's instance replaces
                        // this screen's, so both sides share one object and one current index, and
                        // the adapter is pointed at it.
                        boolean hasTracks = playlist.isSamePlaylist(currentPlaylist);
                        if (hasTracks) {
                            playlist = currentPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play runs only after the service holds a playlist; an explicit track wins
                // over autoPlayPending, and both are cleared so it happens once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed from preferences whether or not a playlist exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. Disconnect clears cacheBound and cacheHolder but
     * keeps the audioCacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache shared by all audio screens is made current first, then this screen's own
            // cache file is merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio473632_cache.dat");
            // The sync pass brings the cache states of the rows in line once the service is there.
            if (cacheSyncTask != null) {
                // A pass left over from an earlier connection is cancelled; it stops at its next
                // isCancelled check in the track loop and its result is then not applied.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads every activity field through this reference, including the playlist
            // and both services.
            cacheSyncTask.activity = Audio473632.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Blinks the current time label while playback is paused: each tick flips the label's
     * visibility. stopTitleBlink stops it and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Starting from false, the first tick hides the label, the second shows it, and so
                // on.
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so polling ends by itself after a pause or stop.
     */
    private Runnable progressUpdater =  new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known; the bar is given -1,
                    // which ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the next run happens on the UI thread one
                        // second later.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass over the playlist that reconciles each track's cache entry with the files on
     * disk, the network state and what the service is playing. doInBackground returns whether any
     * entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio473632 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // A null playlist or an unbound cache service makes the pass do nothing and return
            // false.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Without cache access every cached file is treated as gone. Downloaded entries go
                // back to NONE and the others lose their downloaded flag.
                boolean clearCachedFiles = !NetworkState.isCacheAvailable();
                // Network and cache availability are read once per pass, not per track.
                boolean startQueuedDownloads = NetworkState.isNetworkAvailable();
                // Two loops share the same file checks; the first, used when the playback service
                // is bound, also rewrites the playing states.
                if (activity.audioService != null) {
                    // With the service on another playlist, currentTrack is AudioItem.empty()
                    // rather than null, so isSameTrack below always has an object to compare.
                    boolean activePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String trackUrl = track.uri;
                            boolean currentTrackMatch = track.isSameTrack(currentTrack);
                            // Only tracks the cache service reports as downloaded have their file
                            // checked.
                            if (activity.audioCacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // An entry without the downloaded flag that has finished
                                // downloading gets the flag when its file is still on disk.
                                // Otherwise its state is reset to NONE.
                                if (!cacheItem.downloaded) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // The file is kept only with cache access, a non-empty
                                        // file name and an existing file at getPath(fileName). For
                                        // example, when clearCachedFiles is true an entry in
                                        // DOWNLOADED state goes back to NONE even if its file
                                        // exists.
                                        boolean retainFile = true;
                                        if (clearCachedFiles) {
                                            retainFile = false;
                                        } else {
                                            if (activity.audioCacheService == null
                                                    || cacheItem.fileName == null
                                                    || cacheItem.fileName.length() == 0
                                                    || !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                                retainFile = false;
                                            }
                                        }
                                        if (retainFile) {
                                            activity.audioCacheService.setDownloaded(trackUrl, true);
                                        } else {
                                            activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        // Either outcome counts as a change, so the list is
                                        // redrawn.
                                        changed = true;
                                    }
                                } else {
                                    // Flagged entries lose the flag when their file is gone;
                                    // entries whose file is still present are left alone and do
                                    // not count as changed.
                                    boolean retainFile = true;
                                    if (clearCachedFiles) {
                                        retainFile = false;
                                    } else {
                                        if (activity.audioCacheService == null
                                                || cacheItem.fileName == null
                                                || cacheItem.fileName.length() == 0
                                                || !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                            retainFile = false;
                                        }
                                    }
                                    if (!retainFile) {
                                        activity.audioCacheService.setDownloaded(trackUrl, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are only started when
                                // NetworkState.isNetworkAvailable() allows it. Live streams are
                                // never queued.
                                if (startQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A row left in PLAYING or STREAMING is set to STOPPED unless
                                    // it is the track the service is on in this same playlist.
                                    if (!activePlaylist || !currentTrackMatch) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs for every track, cached or not: the service's current
                            // track in this playlist is marked STREAMING, PLAYING or PAUSED from
                            // the live player; a stopped player leaves the row as set above.
                            if (activePlaylist) {
                                if (currentTrackMatch) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service no playing states are touched; only the
                    // downloaded flags and DOWNLOADED entries are reconciled, with the same rules
                    // as the first loop.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String trackUrl = track.uri;
                            if (activity.audioCacheService.isDownloaded(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (!cacheItem.downloaded) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean retainFile = true;
                                        if (clearCachedFiles) {
                                            retainFile = false;
                                        } else {
                                            if (activity.audioCacheService == null
                                                    || cacheItem.fileName == null
                                                    || cacheItem.fileName.length() == 0
                                                    || !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                                retainFile = false;
                                            }
                                        }
                                        if (retainFile) {
                                            activity.audioCacheService.setDownloaded(trackUrl, true);
                                        } else {
                                            activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    boolean retainFile = true;
                                    if (clearCachedFiles) {
                                        retainFile = false;
                                    } else {
                                        if (activity.audioCacheService == null
                                                || cacheItem.fileName == null
                                                || cacheItem.fileName.length() == 0
                                                || !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                            retainFile = false;
                                        }
                                    }
                                    if (!retainFile) {
                                        activity.audioCacheService.setDownloaded(trackUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the untyped AsyncTask passes its result around as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the UI thread after doInBackground; a cancelled pass does not redraw even if
         * entries changed.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI
     * when it may be shared, falls back to the bare URI when there is no title, and wraps the
     * result in the listening_to string. For example title "T", no album, artist "A", year "Y" and
     * no shareable URI give "T (A, Y)". Returns "" when there is nothing at all, so callers can
     * supply their own text.
     */
    private String buildShareText(AudioItem albumItem) {
        String info = "";
        if (albumItem != null) {
            if (albumItem.title != null && albumItem.title.length() > 0) {
                info = albumItem.title;
                String album = albumItem.album;
                String artist = albumItem.artist;
                String year = albumItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    info += " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }
                // The URI is appended only when hasShareableUri allows it, separated from the
                // title part by one space.
                if (albumItem.hasShareableUri()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += albumItem.uri;
                }
            } else if (albumItem.uri != null && albumItem.uri.length() > 0) {
                info = albumItem.uri;
            }
        }
        return info.length() > 0 ? getString(R.string.listening_to, info) : "";
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is granted before a track becomes a ringtone, notification
     * or alarm sound. The request is stored in the pending fields first so
     * onRequestPermissionsResult can finish it; with the permission already granted it is applied
     * at once and the fields are cleared.
     */
    private void saveTrackWithPermission(int requestCode, int trackCode) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackCode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog comes first; OK then
            // asks for the permission with pendingRequestCode as the request code, and Cancel or
            // dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio473632.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                            }
                        });
            } else {
                // The request code doubles as the sound type, so onRequestPermissionsResult can
                // tell ringtone, notification and alarm apart by its cases 1 to 3.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            return;
        }
        // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other code
        // applies nothing but still clears the pending fields. pendingTrackType here equals the
        // trackCode stored above.
        if (requestCode == 1) {
            setRingtoneForTrack(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
        } else if (requestCode == 2) {
            setRingtoneForTrack(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
        } else if (requestCode == 3) {
            setRingtoneForTrack(pendingTrackType, RingtoneManager.TYPE_ALARM);
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis goes out unchanged in the
     * MAX_AGE_MILLISECS extra; callers pass 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.action.LOAD", null, this,
                Audio473632_PlaylistManager.class);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by StreamInfoCallback with stream metadata. It clears the task and the pending item
     * at once, then on the UI thread closes the progress dialog, fills the info fields, blanks
     * artist, album and year, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // StreamMetadata.empty() is compared by identity, so only that shared instance
                    // counts as no data; in that case the dialog shows the item title and no
                    // stream section.
                    if (info != null && info != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A current song title goes after the track title and a blank line:
                        // "Radio" and "Song" give "Radio", two line separators, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows the offline text and any other value the online
                        // text; each listener count and the bitrate are formatted onto their own
                        // line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    String trackInfoURL = item.uri;
                    if (isNewHtml(trackInfoURL)) {
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unexpected value reset the shuffle icon and tint it with tintColor;
     * SHUFFLE keeps the current drawable and tints it with defaultTint, the colour of the play
     * buttons.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, stores it in
     * preferences, refreshes the icon and shows the toast. A null or empty message shows no toast,
     * which is how the options menu calls it.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles this screen's list on every call, even if it was
            // already shuffled.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when hasSameOrder reports an order
                    // different from this screen's list; with no screen list it is reshuffled
                    // unconditionally.
                    if (!currentPlaylist.hasSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, and getShuffleMode reads this key on every call, so
                // icons and menus checked afterwards see the new mode.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon in defaultTint, and
     * ALL_TRACKS the repeat icon in defaultTint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service gets setRepeatMode, this screen's
     * playlist field is set directly, the preference is committed, the icon updated and the toast
     * shown when the message is non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * cancelling the dialog, for example with back, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. A playing request is turned into not playing unless the
     * service is on this screen's playlist, so playback from another screen shows the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. Only the most recent failed stream is
     * remembered, so after a second stream fails the first one is fetched again.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11, 12, 13 and 19 cache, 18 reset position) and the item id
     * carries the row position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only for a row with an item; without one the header
                    // falls back to a generic title.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry also needs a phone radio; hasPhoneService treats a
                    // missing TelephonyManager as having one.
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Each cache entry is added only where its handler acts: a remote file that is not
                // cached can be downloaded, a queued or downloading one cancelled, a cached one
                // deleted.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Without the cache service every track counts as NONE, and isCached is not
                    // asked, so such a row gets the two download entries.
                    CacheItem.CacheState cacheState = audioCacheService != null
                            ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                    if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Reset position seeks the current track of this playlist to its start, or clears
                // the position kept with a cache entry.
                if (item != null && !item.type.isLiveStream() && audioService != null
                        && ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            || (audioCacheService != null && audioCacheService.isDownloaded(item.uri)))) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
            }
        }
    }

    /**
     * A tap plays the tapped row; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            String eventName = getEventName();
            String pageTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473632_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = themeChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system settings screen opened by
     * requestSettingsPermission. If settings may now be written, the pending request resumes
     * through saveTrackWithPermission, which can still ask for storage permission; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackType != -1) {
                        saveTrackWithPermission(pendingRequestCode, pendingTrackType);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop go to the service as startService
     * intents built from its action names; prev and next move the service when it plays this list,
     * else only this list's own cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service first, so pressing play
                    // takes over from whatever list the service had, and starts at the list's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String pageTitle = getActivityTitleForAnalytics();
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
                // isPlayingCurrentPlaylist being true guarantees audioService is non-null here.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // With this list not playing, only the highlighted current row moves and the
                    // rows are redrawn; nothing is played.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // toast for each direction.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Decodes entries built by onCreateItemContextMenu: getItemId is the row index and getGroupId
     * the action. Each recognised group returns true even when its action is skipped; other groups
     * and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int id = item.getGroupId();
            if (id == 1) {
                // Sound actions need two grants: without system settings write access the settings
                // screen is requested and the flow resumes in onActivityResult; with it
                // saveTrackWithPermission checks storage permission.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            } else if (id == 2) {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            } else if (id == 3) {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            } else if (id == 4) {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String infoText = buildShareText(selectedItem);
                            // An item with neither title nor URI shares the listening_to text with
                            // the theme name instead.
                            if (infoText.length() == 0) {
                                infoText = getString(R.string.listening_to, ColorHelper.getThemeName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, infoText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            } else if (id == 6) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (trackItem.type.isLiveStream()) {
                        }
                        // The item is stored before showDialog so that onPrepareDialog for the
                        // progress dialog knows which track to fetch info for.
                        gettingTrackInfoItem = trackItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            } else if (id == 11) {
                // Download the track and start playing it when the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each download-and-play gets its own request code, so its
                            // PendingIntent is distinct from any other pending play intent for
                            // AudioService even though the intents differ only in extras.
                            int requestCode = IdGenerator.next();
                            // playlistCopy is a second reference to the same playlist object.
                            Playlist playlistCopy = playlist;
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent("com.dev.app.majd.alkasim.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            // The play intent carries the playlist id, the manager prefix, the
                            // title when non-empty, and a PendingIntent for the manager's load
                            // intent on this screen's playlist file.
                            intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX", Audio473632_PlaylistManager.getPrefix());
                            if (trackTitle != null) {
                                if (!trackTitle.isEmpty()) {
                                    intent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", trackTitle);
                                }
                            }
                            Intent infoIntent = Audio473632_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), infoIntent, 0));
                            // The download is handed to the bound cache service, or, when unbound,
                            // sent to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true
                            // and this PendingIntent as AUTOPLAY_INTENT.
                            PendingIntent download = PendingIntent.getService(this, requestCode, intent, 0);
                            if (download != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, download);
                                } else {
                                    Intent csi = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    csi.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                                    csi.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", true);
                                    csi.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT", download);
                                    startService(csi);
                                }
                                String eventName = getEventName();
                                String pageTitle = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                return true;
            } else if (id == 12) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Plain download: the same two routes as above, with AUTOPLAY false
                            // and no play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent csi = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                csi.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                                csi.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
                                startService(csi);
                            }
                        }
                    }
                }
                return true;
            } else if (id == 13) {
                // Cancelling needs the bound cache service; there is no intent route for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            } else if (id == 14) {
                // Groups 14 and 15 both play the chosen row, like a tap.
                playTrack(trackIndex);
                String eventName = getEventName();
                String pageTitle = getActivityTitleForAnalytics();
                return true;
            } else if (id == 15) {
                playTrack(trackIndex);
                String eventName = getEventName();
                String pageTitle = getActivityTitleForAnalytics();
                return true;
            } else if (id == 16) {
                // Pause applies only to the row the service is on in this same playlist; other
                // rows are ignored but the selection still counts as handled.
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean playCurrentTrack = false;
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            playCurrentTrack = true;
                        }
                    }
                    if (playCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            } else if (id == 17) {
                // Stop follows the same rule as pause: only the current row of this playlist, with
                // startIndex reset and auto-play turned off before the stop intent.
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean stopCurrentTrack = false;
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            stopCurrentTrack = true;
                        }
                    }
                    if (stopCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            } else if (id == 18) {
                // Reset position: for the current track of this playlist the service seeks to 0
                // and the cached progress is zeroed; for any other row only the cached progress is
                // zeroed, which needs the cache service. The rows are redrawn when either
                // happened.
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean modified = false;
                    if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        }
                        modified = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                            modified = true;
                        }
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            } else if (id == 19) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Delete goes to the bound cache service, or, when unbound, as a DELETE
                        // intent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent csi = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            csi.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                            startService(csi);
                        }
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then obtains the
     * playlist: an expandable one through the manager unless a load is already running, a fixed
     * one straight from the resource arrays. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio473632_activity_title);
        // The controls layout is inflated into the stub at runtime. With View.NO_ID the inflated
        // root keeps the id from its own layout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size means changes to the rows do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean tryLoading = false;
        if (accentColor == -1) {
            accentColor = ColorHelper.getDefaultColor(this);
        }
        Bundle savedState = savedInstanceState;
        // Saved state brings back the info dialog and refresh state; tryLoading becomes true when
        // the info dialog was showing or its info was still being fetched, which makes the load
        // below use an age of 0.
        if (savedState != null) {
            tryLoading = savedState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = tryLoading;
            lastBadHtml = savedState.getString(LAST_BAD_7_HTML);
            gettingTrackInfoItem = (AudioItem) savedState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                tryLoading = true;
            }
            trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLLY, 0);
            // The saved title is shown at once, before the service connects.
            statusText = savedState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, not after recreation, so rotating the
        // screen does not replay the track.
        if (intent != null && savedState == null) {
            pendingAutoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(LAUNCHED_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // When the manager is already loading, its broadcast will deliver the playlist; here only
        // the expandable and refresh flags are restored on a fresh start and the spinner shown if
        // it is expanding.
        if (!Audio473632_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473632_track_types, R.array.Audio473632_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at once when track info is being restored, else accept a playlist up to a day old
                loadPlaylist(!showingTrackInfo && !tryLoading ? 86400000L : 0L);
            } else {
                // Fixed playlist: built synchronously from the four resource arrays with the
                // stored modes and this screen's id, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio473632_track_files,
                        R.array.Audio473632_track_titles, R.array.Audio473632_track_descriptions,
                        R.array.Audio473632_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio473632_track_types, R.array.Audio473632_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio473632_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)(getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take colours from the toolbar theme; onToolbarSwatchReady
        // later applies the swatch colours.
        applyToolbarTheme(-1);
    }

    /**
     * Two managed dialogs: the info dialog inflates its view once and is filled later by
     * onPrepareDialog; the progress dialog cancels the running info task when the user cancels it.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog either way clears showingTrackInfo, so
                        // onSaveInstanceState no longer records it as showing and onPrepareDialog
                        // stops refilling it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running leaves gettingTrackInfoItem set and does
                        // not remove the dialog here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * The share item is forced to show as an icon, or removed when the share action is off. The
     * refresh item is kept only for expandable playlists, and an expansion started before the menu
     * existed expands it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task, stops the blinker and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar menu items; any item that leaves handled false, including the two shuffle
     * entries, is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // The list scrolls to the playlist's current track; without one a toast says so.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll position and current track before asking the manager
                // to rebuild the list from resources.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String pageTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String infoText = "";
                // Share prefers the service's now-playing text and current URI; when the service
                // has no current track it uses this list's current item, and with neither the
                // theme name text.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null) {
                        if (trackInfo.length() > 0) {
                            if (!trackInfo.equals(getString(R.string.no_track))) {
                                infoText = getString(R.string.listening_to, trackInfo);
                            }
                        }
                    }
                    AudioItem currentSong = audioService.getCurrentItem();
                    if (currentSong != null) {
                        if (currentSong.hasShareableUri()) {
                            if (infoText.length() > 0) {
                                infoText += " ";
                            }
                            infoText += currentSong.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    infoText = buildShareText(playlist.getCurrentItem());
                }
                if (infoText.length() == 0) {
                    infoText = getString(R.string.listening_to, ColorHelper.getThemeName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, infoText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Each pause stores the scroll position and current track in the activity's private
     * preferences; refreshPlaylistView scrolls back to that position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, showing artist, album, year, stream and
     * description sections, each with its heading and divider, only when non-empty. For the
     * progress dialog it starts the matching background task: stream metadata for live streams,
     * asset or file tags otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                View heading;
                View line;
                // The view exists only after onCreateDialog has built this dialog.
                if (trackInfoView == null) {
                    return;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null) {
                        if (trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(R.string.track_has_no_title);
                        }
                    } else {
                        titleView.setText(R.string.track_has_no_title);
                    }
                }
                // hasArtist is reused below as the non-empty flag for each section in turn.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = false;
                if (trackInfoArtist != null) {
                    if (trackInfoArtist.length() > 0) {
                        hasArtist = true;
                    }
                }
                if (hasArtist) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                hasArtist = false;
                if (trackInfoAlbum != null) {
                    if (trackInfoAlbum.length() > 0) {
                        hasArtist = true;
                    }
                }
                if (hasArtist) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                hasArtist = false;
                if (trackInfoYear != null) {
                    if (trackInfoYear.length() > 0) {
                        hasArtist = true;
                    }
                }
                if (hasArtist) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                hasArtist = false;
                if (trackInfoShoutcast != null) {
                    if (trackInfoShoutcast.length() > 0) {
                        hasArtist = true;
                    }
                }
                if (hasArtist) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                hasArtist = false;
                if (trackInfoDescription != null) {
                    if (trackInfoDescription.length() > 0) {
                        hasArtist = true;
                    }
                }
                if (hasArtist) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is posted to the scroll view so it is applied
                        // after the current pass instead of immediately.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // A set gettingTrackInfoItem means info must be fetched; without one, ClearTrackInfo
            // closes the progress dialog and shows an empty info dialog.
            if (gettingTrackInfoItem != null) {
                AudioItem trackItem = gettingTrackInfoItem;
                if (trackItem.type.isLiveStream()) {
                    String trackURL = trackItem.uri;
                    // A stream URL recorded as failed is not fetched again; the dialog opens with
                    // no metadata.
                    if (isNewHtml(trackURL)) {
                        gettingTrackInfoItem = trackItem;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoCallback(this, trackItem));
                        trackInfoTask = task;
                        task.execute(new String[]{ trackURL });
                    } else {
                        showTrackInfo(trackItem, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = trackItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = trackItem.uri;
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null) {
                                if (!"".equals(assetFolder)) {
                                    url = assetFolder + "/" + url;
                                }
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoFailure(this, trackItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new ClearTrackInfo(this));
                }
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked; any
     * shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = (MenuItem)menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int menuItemID = R.id.shuffle_mode_off;
                if (mode != ShuffleMode.SEQUENTIAL) {
                    menuItemID = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(menuItemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeMenuItem = (MenuItem)menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int menuItemID = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(menuItemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request; codes 1 to 3 apply the pending track as ringtone,
     * notification or alarm sound when granted. The pending fields are cleared afterwards for
     * every code, whether granted, denied or unknown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneForTrack(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneForTrack(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneForTrack(pendingTrackType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * For expandable playlists, coming back to the screen checks the manager's recorded status:
     * EXPANDED starts a fresh expansion, SAVED a load with 86400000 ms (24 hours) as its maximum
     * age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio473632_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog contents, the fetch in progress, the last failed stream URL, the
     * refresh flags and the title, which onCreate reads back. The scroll offset is saved only
     * while the info dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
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

    /**
     * Binds both services and registers the three local receivers; the null checks mean each
     * receiver is registered at most once until onStop clears it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                // serviceBinding is set before bindService so that a later onStart does not bind
                // again before the connection arrives.
                serviceBinding = true;
                Intent intent = new Intent("com.dev.app.majd.alkasim.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.majd.alkasim.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Controls are drawn from the current service state; on a first start audioService is
        // still null, so they show the idle layout until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services and unregisters the receivers. The title view and seek bar fields are
     * cleared so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio473632_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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
        trackTitleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * A real swatch colour paints the control bar background; the button colour is reapplied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int buttonColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(buttonColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Stores the request and asks whether to open the system screen that grants this package write
     * access to system settings; onActivityResult with code 50 resumes from there. Declining or
     * cancelling clears the pending fields.
     */
    private void requestSettingsPermission(int requestCode, int trackCode) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackCode;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
    }

    /**
     * Checks external storage, a valid item, that it is not a live stream and, for ringtones, a
     * phone radio, then sends the item, its playlist folder and the sound type to
     * SetRingtoneService. Each failing check shows its own toast instead.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean error = false;
                        if (!hasPhoneService()) {
                            // Only the ringtone type needs a phone; notification and alarm sounds
                            // are allowed without one.
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                error = true;
                            }
                        }
                        if (!error) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes trackIndex current in this list, gives the list to the service and sends a play intent
     * for that index. The item is read through the adapter, so nothing plays before the adapter
     * exists or for an index it has no item for.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so the next setTrackTitle looks the title view up again.
                trackTitleView = null;
                if (serviceBound) {
                    refreshPlaybackUi();
                } else {
                    // When audioService is still set but serviceBound is false, for example after
                    // onServiceDisconnected, the activity binds again using the play intent.
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String typeLabel = null;
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            typeLabel = getString(R.string.ringtone);
        } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            typeLabel = getString(R.string.notification_sound);
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            typeLabel = getString(R.string.alarm_sound);
        } else throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        return typeLabel;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is kept for the
     * instance state and for the no-track comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a playlist built with only this screen's id, modes and owner to the manager, then
     * asks it to fill the list from the four resource arrays and save afterwards. The spinner
     * shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio473632_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio473632_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473632_track_files);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473632_track_titles);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473632_track_descriptions);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473632_track_types);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Hands a newly loaded list to the service, keeping the service's current track selected when
     * the service holds a different instance of the same playlist. A service on another playlist
     * keeps it and nothing changes.
     */
    private void attachPlaylistToService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service still holds this screen's old instance, the index search is
                // skipped and only the playback state is copied.
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = currentPlaylist.getCurrentIndex();
                    // The current index is kept only if it still points at the track the service
                    // reports; otherwise that track is looked up in the new list by item, then by
                    // URI. For example, a track moved from index 3 to 5 by a reload ends up
                    // selected at 5.
                    if (index == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show it at once.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or the same playlist; startIndex goes back
            // to 0 as elsewhere.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whatever its
     * playback state; most updates driven by the service are gated by it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = (audioService != null && playlist != null
            && (playlist.isSamePlaylist(audioService.getPlaylist())));
        return isPlaying;
    }

    /**
     * Creates the adapter on first use or hands it the new list, scrolls to the saved first
     * visible row, and then starts any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473632));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row stored by savePlaybackState; 0 when none was ever saved.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                boolean playing = false;
                if (pendingAutoPlayTrack >= 0) {
                    playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on another
                    // playlist, so playing audio and a pause on this same list are left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Mode preferences live in a file shared by name, separate from the per-activity preferences
     * that hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences preferences = getSharedPreferences("com.dev.app.majd.alkasim.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    /**
     * Returns the stored repeat mode, OFF when unset. The playlist and service fallbacks apply
     * only when getAppPreferences returns null, since valueOf never returns null and throws on an
     * unknown name.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeString = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeString = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist
     * also its playback state name and current index, in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * PHONE_TYPE_NONE means no phone radio; a missing TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Expands the refresh item when the menu already exists; otherwise records
     * startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean waitForRefresh = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            waitForRefresh = true;
        }
        startProgressWhenReady = waitForRefresh;
    }

    /**
     * Collapses the refresh item if present and clears the deferred request, so a menu built later
     * does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. Without a bound service on this playlist it shows the
     * idle state: disabled seek bar, zero times, the no-track title and the play button. Otherwise
     * it sets the seek bar range, position and times from the service and restarts polling while
     * playing.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field; with no seek bar in the layout
        // nothing is updated.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }
        boolean freshUi = false;
        if (audioService == null) {
            freshUi = true;
        } else if (isPlayingCurrentPlaylist()) {
        } else {
            freshUi = true;
        }
        if (freshUi) {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        progressBar.setEnabled(true);
        boolean updateIncrementally = false;
        // hasCurrentTrack decides whether there is a position to show; the duration becomes the
        // seek bar maximum, so positions and durations share one unit.
        if (audioService.hasCurrentTrack()) {
            progressBar.setMax(audioService.getDuration());
            updateIncrementally = true;
        } else {
            progressBar.setProgress(0);
        }
        if (updateIncrementally) {
            // The service's now-playing text is fetched only when the title view is not cached or
            // the title shows nothing useful; otherwise the title set by broadcasts stays.
            if (trackTitleView != null) {
                if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    updateIncrementally = false;
                }
            } else {
                updateIncrementally = false;
            }
            if (!updateIncrementally) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            String currentTime = "0:00";
            int currentPosition = audioService.getCurrentPosition();
            // -1 means the position is unknown: bar at 0 and 0:00.
            if (currentPosition != -1) {
                progressBar.setProgress(currentPosition);
                currentTime = TimeFormat.format(currentPosition);
            } else {
                progressBar.setProgress(0);
            }
            setCurrentTime(currentTime);
            String totalTime = "0:00";
            int duration = audioService.getDuration();
            // A duration of -1 also shows 0:00 as the total.
            if (duration != -1) {
                totalTime = TimeFormat.format(duration);
            }
            setTotalTime(totalTime);
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            progressBar.setProgress(0);
        }
        // A new listener is set on each refresh. A user drag seeks only when this playlist is the
        // one playing, but the time label follows the drag whenever the service is bound.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormat.format(position));
                    }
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

    /**
     * Publishes the current list to the manager, then asks it to write the playlist file; a null
     * playlist is published as is.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.action.SAVE", null, this,
                Audio473632_PlaylistManager.class);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio473632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the current time visible so the label is not left hidden
     * mid-blink. Does nothing until the time view has been looked up.
     */
    void stopTitleBlink() {
        if (titleBlinker == null) {
            return;
        }
        if (currentTimeView == null) {
            return;
        }
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * The track info helpers (Audio473632_TrackInfoCallback, Audio473632_TrackInfoFallback) call
     * these two around filling the fields, in the steps showTrackInfo takes: the dialog opens
     * scrolled to the top.
     */
    void updateTrackInfoText() {
        // The fields are bound to the dialog's views by onPrepareDialog, which showDialog(2) runs.
    }

    /**
     * Resets only the info dialog's scroll offset; playback position is not touched.
     */
    void resetPlaybackProgress() {
        trackInfoScrollY = 0;
    }

    /**
     * Works out the two tints and paints the control bar: defaultTint for play, pause, prev, next
     * and the text, tintColor for the shuffle and repeat icons. -1 means use the toolbar theme's
     * primary colour; any other value is used directly.
     */
    private void applyToolbarTheme(int swatchButtonColor) {
        TextView textView = null;
        // With no toolbar theme attribute, defaultTint keeps its previous value.
        if (swatchButtonColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarThemeContext = ThemeUtils.obtainTheme(this, toolbarTheme);
                swatchButtonColor = ThemeUtils.getPrimaryColor(toolbarThemeContext);
                defaultTint = swatchButtonColor;
            }
        } else {
            defaultTint = swatchButtonColor;
        }
        // tintColor starts as defaultTint and, when a toolbar theme exists, becomes the theme's
        // secondary colour with defaultTint as its fallback.
        tintColor = defaultTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeContext = ThemeUtils.obtainTheme(this, toolbarTheme);
            tintColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, defaultTint);
        }
        ImageView buttonImage = (ImageView)findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView)findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        buttonImage = (ImageView)findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView)findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }

    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    static final int TRACK_INFO_DIALOG = 2;

    final static int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Info fetch in progress; cancelled from the progress dialog or in onDestroy, and cleared by
     * the callbacks when they finish.
     */
    TrackInfoTask trackInfoTask;

    /* bundle keys begin */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /* bundle keys end */

    private static final String LIST_INDEX = "listIndex";
    /**
     * Keys in the activity's private preferences written by savePlaybackState.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Launch intent extras read in onCreate.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String LAUNCHED_FROM_NOTIFICATION = "fromNotification";
    /**
     * File the manager loads from and saves to.
     */
    private static final String PLAYLIST_FILENAME = "Audio473632_playlist.json";
    /**
     * Id given to every playlist this screen builds, and sent with download-and-play intents.
     */
    static final String PLAYLIST_ID = "Audio473632/playlist_903732_532887_473632";
    /**
     * Keys in getAppPreferences; the stored values are enum constant names.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Contents of the info dialog, written by showTrackInfo and the callback classes and read by
     * onPrepareDialog; each is saved in the instance state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Written by StreamInfoCallback.onError and read by isNewHtml, possibly from different
     * threads, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown, saved as a
     * Parcelable, and cleared when a fetch ends.
     */
    AudioItem gettingTrackInfoItem;

    private AudioCacheApi cacheHolder;

    /**
     * The list this screen shows. After onServiceConnected it can be the same instance as the
     * service's, so changes to it can change what the service plays.
     */
    private Playlist playlist;

    /**
     * Receives the stream metadata task's result for one item and hands it to showTrackInfo, or
     * records the failed URL.
     */
    static class StreamInfoCallback implements StreamInfoTask.Callback {

        Audio473632 activity;
        AudioItem item;

        StreamInfoCallback(Audio473632 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(StreamMetadata metadata) {
            Audio473632 activity = this.activity;
            if (activity != null) {
                activity.showTrackInfo(item, metadata);
            }
        }

        /**
         * A stream whose server gives no status page (-1) or an HTTP error (-3) is recorded, so
         * isNewHtml blocks another fetch of it. The task then shows the dialog without metadata.
         */
        @Override
        public void onError(String url, int code) {
            Audio473632 activity = this.activity;
            if (activity != null && (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE)) {
                activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Loaded results show the dialog with the tags read from the track, failed ones with the
     * item's own tags, on the UI thread. The stream section is cleared because it only applies to
     * live streams.
     */
    static class TrackInfoCallback implements InfoCallback {

        Audio473632 activity;
        AudioItem item;

        TrackInfoCallback(Audio473632 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Success path: clears the task, then on the UI thread closes the progress dialog and
         * shows title and description from the item with artist, album and year from the tags that
         * were read.
         */
        @Override
        public void onTrackInfo(final TrackInfo info) {
            // A null result means the tags could not be read.
            if (info == null) {
                onTrackInfoFailed(item);
                return;
            }
            final Audio473632 activity = this.activity;
            if (activity != null) {
                activity.trackInfoTask = null;
                Handler handler = activity.uiHandler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            activity.removeDialog(Audio473632.GETTING_TRACK_INFO_DIALOG);
                            if (item != null) {
                                activity.trackInfoShoutcast = "";
                                activity.trackInfoTitle = item.title;
                                activity.trackInfoArtist = info.artist;
                                activity.trackInfoAlbum = info.album;
                                activity.trackInfoYear = info.year;
                                activity.trackInfoDescription = item.description;
                                activity.trackInfoScrollY = 0;
                                activity.showingTrackInfo = true;
                                activity.showDialog(TRACK_INFO_DIALOG);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Same display as the success path but with every field taken from the item itself; it
         * also clears gettingTrackInfoItem.
         */
        public void onTrackInfoFailed(final AudioItem item) {
            final Audio473632 activity = this.activity;
            if (activity != null) {
                activity.trackInfoTask = null;
                activity.gettingTrackInfoItem = null;
                Handler handler = activity.uiHandler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            activity.removeDialog(Audio473632.GETTING_TRACK_INFO_DIALOG);
                            if (item != null) {
                                activity.trackInfoShoutcast = "";
                                activity.trackInfoTitle = item.title;
                                activity.trackInfoArtist = item.artist;
                                activity.trackInfoAlbum = item.album;
                                activity.trackInfoYear = item.year;
                                activity.trackInfoDescription = item.description;
                                activity.trackInfoScrollY = 0;
                                activity.showingTrackInfo = true;
                                activity.showDialog(TRACK_INFO_DIALOG);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Posted when an asset cannot be opened; shows the item's own tags like onTrackInfoFailed, but
     * runs its steps directly because it is already on the UI handler.
     */
    static class TrackInfoFailure implements Runnable {

        Audio473632 activity;
        AudioItem item;

        TrackInfoFailure(Audio473632 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            final Audio473632 activity = this.activity;
            if (activity != null) {
                activity.removeDialog(Audio473632.GETTING_TRACK_INFO_DIALOG);
                if (item != null) {
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoTitle = item.title;
                    activity.trackInfoArtist = item.artist;
                    activity.trackInfoAlbum = item.album;
                    activity.trackInfoYear = item.year;
                    activity.trackInfoDescription = item.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(TRACK_INFO_DIALOG);
                }
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared with no item to fetch: closes it and shows the
     * info dialog with every field empty, which onPrepareDialog renders as the no-title text with
     * all sections hidden.
     */
    static class ClearTrackInfo implements Runnable {

        Audio473632 activity;

        ClearTrackInfo(Audio473632 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            final Audio473632 activity = this.activity;
            if (activity != null) {
                activity.removeDialog(Audio473632.GETTING_TRACK_INFO_DIALOG);
                activity.trackInfoTitle = "";
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = "";
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(TRACK_INFO_DIALOG);
            }
        }
    }
}
