/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, drives playback through a
 * bound AudioService and manages per-track downloads through a bound AudioCacheService. onCreate
 * either builds the playlist straight from resource arrays or asks Audio473627_PlaylistManager to
 * load or expand it, and the manager's broadcasts later swap the finished playlist in. onStart
 * binds both services and registers local broadcast receivers, and onStop undoes all of it, so
 * service references and receivers exist only between those two calls. Player state flows back
 * through AudioServiceReceiver and the one-second progressUpdater loop into the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat modes persist in shared preferences and
 * are pushed to both the local and the service playlist. Row context menus lead to ringtone
 * setting after permission checks, sharing, a track info dialog, cache downloads and position
 * resets.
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
 * The activity is its own click listener for the control buttons and its own row click and row
 * context-menu listener, so refreshAdapter passes this instance to the PlaylistAdapter for both
 * roles.
 */
public class Audio473627 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as group
     * and the row position as item id, and onContextItemSelected switches on the group to pick the
     * action and reads the row back from the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_ADD = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_LISTEN_HERE = 14;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;
    /**
     * Passed as the order argument of every menu.add call, so all entries share one order value
     * and appear in the order they are added.
     */
    private static final int POSITION_NOT_SPECIFIED = 0;

    private static boolean firstRun = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The cache sync pass in flight. A new one is made each time the cache service connects, and
     * the old one is cancelled first; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand, decided by Playlist.isExpandable in onCreate. It routes loading through the manager,
     * and onStop and onRestart act on it; it is saved across recreation under
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist. onCreate sets it
     * false, and the service connection and refreshAdapter both clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance and reset in every onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager linearLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu checks
     * it and shows the spinner once refreshMenuItem has been found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the views only while it holds, and it is saved so a
     * recreated activity reshows the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi serviceConnectionBinder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fills it from ColorHelper.getDefaultColor. Both share paths pass it
     * to ColorHelper.getThemeName to build fallback text when an item gives no share text.
     */
    int listeningToDefault = -1;
    /**
     * requestCode holds the ringtone type being set (1 ringtone, 2 notification, 3 alarm) and
     * requestResult holds the row index, kept while a permission dialog or the system settings
     * screen is open. -1 in either means no request is pending. Negative and cancel answers, the
     * permission result and a refused settings result reset both to -1.
     */
    private int requestCode = -1;
    private int requestResult = -1;
    /**
     * Starts as STREAM and is reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. Several handlers compare it with the no_track string
     * to decide whether to overwrite the title, and it is saved and restored with the instance
     * state.
     */
    private String statusText;
    /**
     * One Toast is created lazily and reused by showToast, so a fast series of mode changes
     * replaces the shown message instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint colours for the control icons and labels. applyToolbarColor, which onCreate calls,
     * replaces both, and so does onToolbarSwatchReady later; the inactive colour marks shuffle and
     * repeat when off.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested is set as soon as bindService is called, before onServiceConnected
     * arrives. onStop unbinds when either flag is set, so a bind still waiting for its callback is
     * also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder in onServiceConnected. It is null before the first connection and
     * again after onDestroy, so nearly every method checks it first; onServiceDisconnected clears
     * only serviceBound and keeps this reference.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and set again when the service connects;
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info dialog's scroll view. onPrepareDialog scrolls back to
     * it when a description is shown, and showTrackInfoDialog resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. populateTrackInfo fills them, onPrepareDialog binds
     * them to the dialog's views, and they are saved and restored with the instance state so a
     * reopened dialog still shows them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) so
     * onPrepareDialog can start the right task, cleared once a result is shown or the fetch is
     * cancelled, and saved as a Parcelable so a fetch in progress is restarted after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI compared by isNewPlayingUrl. When a live stream's URI equals it, onPrepareDialog shows
     * empty metadata instead of starting a stream query. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * These flags decide both whether the matching context-menu entry is added and whether
     * onContextItemSelected acts on it; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Toggled by every run of titleBlinker to flip the current-time label between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Constructed with no Looper argument while the activity is built, so it binds to the main
     * thread's Looper and everything posted to it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int lastDisplayRotation = -1;
    /**
     * Row index from the AutoPlayTrack extra of a freshly created activity, -1 for none. It is
     * acted on once by whichever of onServiceConnected and refreshAdapter runs with both playlist
     * and service present, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Player service connection. On connect it stores the service, redraws the player, reconciles
     * the service playlist with the local one and runs any pending auto-play.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference; the checks below allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            // Redrawn before the playlist sync so the controls show the service's current state as
            // soon as it is reachable.
            refreshPlayerUi();

            if (audioService != null) {
                // A service already paused on this same playlist makes the elapsed time start
                // blinking at once, as the Paused broadcast would.
                if (isPlaylistPlaying()) {

                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }

            // An empty service takes the local playlist. A service holding the same playlist gives
            // its instance to the activity, so index and state changes on either side are seen by
            // both. A service playing some other playlist is left alone. Auto-play is switched off
            // in both cases, so setting the playlist does not start sound.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // After this swap the adapter must point at the service's instance too, or the
                    // rows would show a stale current track.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An auto-play index from the launch intent takes priority over a plain pending
                // auto-play. Both are cleared after use so a reconnection does not replay them.
                // Unlike refreshAdapter, this path plays whatever the service is doing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are refreshed last because getSavedShuffleMode and getSavedRepeatMode can
            // fall back to the service's modes, which only now are reachable.
            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it stores the service, points it at the shared cache
     * file and starts a fresh sync of the rows' cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, and then this screen's own cache file name
            // is handed to mergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio473627_cache.dat");

            // The sync pass brings the cache states of the rows in line once the service is there.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // An AsyncTask instance can be executed only once, so every connection builds a new
            // task. The activity reference must be set before execute because doInBackground reads
            // all its state through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio473627.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only the flag and serviceConnectionBinder are cleared; audioCacheService keeps its
            // old reference.
            serviceConnectionBinder = null;
        }
    };

    /**
     * Each run flips the current-time label's visibility and the phase flag, so repeated runs make
     * the paused time blink. stopTitleBlink sets the label back to visible so a stop during the
     * hidden phase does not leave it hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself one second later
     * only while the service is playing. A pause or stop therefore ends the loop, and
     * refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // seekBar is nulled in onStop, so a pending run after the activity stops does nothing
            // and does not repost.
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar then gets -1 as its progress and
                // the label reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text as the title followed by the non-empty parts of artist, album and year in
     * parentheses. Title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Remote
     * files and streams also get their URL. An untitled item uses its URL. The result is wrapped in
     * the listening_to format, or is "" for a null item or one with neither title nor URL.
     */
    private String buildListeningText(AudioItem item) {
        // An item with a null title takes the else branch below, the same as an empty title.
        String title = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean needArtist = artist != null && artist.length() > 0;
                boolean needAlbum = album != null && album.length() > 0;
                boolean needYear = year != null && year.length() > 0;

                // Commas go only between parts that are present. Artist "Band" with album "LP"
                // gives "Song (Band, LP)", album "LP" with year "2001" gives "Song (LP, 2001)",
                // and year alone gives "Song (1999)".
                if (needArtist || needAlbum || needYear) {
                    title += " (";
                    if (needArtist) {
                        title += artist;

                        if (needAlbum) {
                            title += ", " + album;
                        }

                        if (needYear) {
                            title += ", " + year;
                        }
                    } else if (needAlbum) {
                        title += album;

                        if (needYear) {
                            title += ", " + year;
                        }
                    } else if (needYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The URI follows the text after one space, so "Song (Band)" with a shareable URI
                // becomes "Song (Band) " followed by the URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                // With no title the URI alone is the text, and a null or empty URI becomes "" so
                // the check below returns "".
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = item.uri;
                }
            }
        }

        // Non-empty text is placed into the listening_to format string; empty text stays "" so
        // callers can detect it and use their own fallback.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Its callers pass only the
     * three RingtoneManager types; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A row tap plays that row. Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Every entry carries the row position as its item id so
     * onContextItemSelected can find the row again. A row outside the playlist gets no entries at
     * all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        // The header shows the item title and a track info entry only when the row has an item;
        // otherwise the generic header is used.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(MENU_GROUP_TRACK_INFO, position, POSITION_NOT_SPECIFIED, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs telephony as well as the flag; hasTelephony is false only for a device
        // reporting PHONE_TYPE_NONE.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, POSITION_NOT_SPECIFIED, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, POSITION_NOT_SPECIFIED, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM, position, POSITION_NOT_SPECIFIED, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, POSITION_NOT_SPECIFIED, R.string.audio_context_menu_share);
        }

        // Each cache entry is added only where its handler acts: a remote file that is not cached can
        // be downloaded, a queued or downloading one cancelled, a cached one deleted.
        if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
            // Before the cache service is bound the state counts as NONE and isCached is not
            // asked, so the download entries are offered.
            CacheItem.CacheState cacheState = (audioCacheService != null ? audioCacheService.getItem(item.uri).state
                                                                         : CacheItem.CacheState.NONE);

            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_GROUP_CACHE_CANCEL, position, POSITION_NOT_SPECIFIED, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                menu.add(MENU_GROUP_CACHE_DELETE, position, POSITION_NOT_SPECIFIED, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(MENU_GROUP_CACHE_ADD, position, POSITION_NOT_SPECIFIED, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_CACHE_DOWNLOAD, position, POSITION_NOT_SPECIFIED, R.string.audio_context_menu_download);
            }
        }
        // Reset position seeks the current track of this playlist to its start, or clears the position
        // kept with a cache entry.
        if (item != null && ! item.type.isLiveStream() && audioService != null
                && ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    || (audioCacheService != null && audioCacheService.isDownloaded(item.uri)))) {
            menu.add(MENU_GROUP_REWIND, position, POSITION_NOT_SPECIFIED, R.string.audio_context_menu_reset_position);
        }
    }

    /**
     * Settings.System.canWrite exists from Android 6.0 (API 23); earlier releases treat the
     * permission as granted at install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the type and row before asking, because the answer comes back later through
     * onActivityResult with request code 50, which then continues with
     * requestStoragePermissionAndSetRingtone. A negative answer or cancel drops the stored
     * request.
     */
    private void requestWriteSettingsAndSetRingtone(int type, int index) {
        requestCode = type;
        requestResult = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // Opens the system screen where the user grants this package the
                                // right to modify system settings.
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                requestCode = -1;
                                requestResult = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        requestResult = -1;
                    }
                }
        );
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without storage permission it either explains first or asks at once, with the ringtone type
     * as request code. With permission it sets the sound directly and clears the stored request.
     */
    private void requestStoragePermissionAndSetRingtone(int type, int index) {
        requestCode = type;
        requestResult = index;

        // The rationale is shown only when Android reports that the user refused before; otherwise
        // the system dialog is shown directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the stored type, 1 to 3, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio473627.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        requestCode = -1;
                                        requestResult = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestCode = -1;
                                requestResult = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The codes 1, 2 and 3 match the ringtone, notification and alarm menu groups. Any
            // other value sets nothing but still clears the stored request.
            switch (type) {
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            requestCode = -1;
            requestResult = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     * Dismissing with back or a tap outside goes to the cancel listener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for a ringtone. Each failure shows a toast and stops. Then the item, the playlist
     * folder and the type go to SetRingtoneService as extras.
     */
    private void setRingtoneOrSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Out-of-range indexes become null here so they get the same toast as a missing item.
            AudioItem ringItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
            if (ringItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // A live stream has no fixed file to set, so the toast names the sound type through
            // getRingtoneTypeLabel.
            if (ringItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", ringItem);
            intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored. setText then show on the one reused toast replaces any
     * message already on screen.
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
     * Expands the refresh item's action view as a spinner. Before the options menu exists
     * refreshMenuItem is null, so the request is recorded in startProgressWhenReady and carried
     * out by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Also clears any deferred request, so a menu built later does not show a spinner that is no
     * longer wanted.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop need the service, and a null
     * view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service and starts at the playlist's
                // current index, 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next go to the service. Otherwise
            // only the local current index moves and the rows redraw to show the new current
            // track.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the saved
            // preference rather than the playlist's field.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the saved preference.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a repeated
     * start does not bind or register twice, then draws the player in its current state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // BIND_AUTO_CREATE creates the service if needed; the intent carries the START
                // action and player type 0.
                Intent intent = new Intent("com.dev.app.majd.alkasim.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null, this, AudioCacheService.class);
            // Keeping bindService's result means onStop never unbinds a connection that failed to
            // bind, which would make unbindService throw.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent within this
        // app's process reach them; onStop unregisters them and sets the fields to null so the
        // next start registers fresh ones.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.majd.alkasim.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for load, save, expand and error results from the playlist manager service.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the player service connects this draws the disconnected state, with no track and
        // 0:00 times.
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainedInstance = false;
    }

    /**
     * Undoes onStart in the reverse direction: saves an expandable playlist, cancels the cache
     * sync, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes to the same file do not overlap.
        if (playlistExpandable) {
            if (! Audio473627_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are cleared here so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views makes the next refresh look them up again, and a null seekBar
        // ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Cancels any info fetch and drops the service reference before super runs, then stops the
     * blinker.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's private preferences.
     * refreshAdapter reads listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        if (linearLayoutManager == null) {
            return;
        }

        int firstVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }

        // commit writes synchronously, so the values are on disk before the activity can be
        // stopped.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putInt("listIndex", firstVisiblePosition);

                if (playlist != null) {
                    editPrefs.putString("playerState", playlist.playbackState.name());
                    editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editPrefs.commit();
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second makes the receiver expand the playlist again.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.action.LOAD", null, this, Audio473627_PlaylistManager.class);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473627_playlist.json");
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The manager service reads the playlist from its static current slot, so setCurrentPlaylist
     * must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.action.SAVE", null, this, Audio473627_PlaylistManager.class);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473627_playlist.json");

        Audio473627_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * A preferences file with a fixed name that keeps PLAYLIST_MODE and REPEAT_MODE, unlike
     * getPreferences, which belongs to this activity alone.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dev.app.majd.alkasim.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        /*
         * Uses the saved preference when available; otherwise falls back to the
         * playlist's mode, then the bound service's mode, then SEQUENTIAL.
         */
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // getString falls back to SEQUENTIAL's name, so the fallbacks below are reached only
            // when prefs is null; a stored name that is not a constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        /*
         * Uses the saved preference when available; otherwise falls back to the
         * playlist's mode, then the bound service's mode, then OFF.
         */
        SharedPreferences prefs = getAudioPreferences();

        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Same as the shuffle lookup: with preferences present, the fallbacks below are
            // reached only when prefs is null, and OFF's name is the default.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Fills the dialog texts from the item and, for a stream, its metadata. metadata is compared
     * by identity with StreamMetadata.empty(), which takes the plain-title branch. Artist, album
     * and year are always cleared, so onPrepareDialog hides those sections.
     */
    private void populateTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // With a title "Radio" and song title "Hit" the dialog title becomes "Radio", a blank
            // line, then "Hit".
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title);
            // A non-zero status reads as online. The block is five lines: status, current and
            // unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the request right away, then posts the dialog work to mainHandler so the dialog calls
     * run on the main thread whatever thread calls this. The progress dialog is removed before the
     * info dialog opens at scroll offset 0.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewPlayingUrl(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers (ItemInfoCallback, ItemResetRunnable) call these three around filling
     * the fields, in the steps showTrackInfoDialog takes: the request is cleared, and the dialog
     * opens scrolled to the top.
     */
    void dismissProgressDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void formatArtistShoutcast() {
        // The fields are bound to the dialog's views by onPrepareDialog, which showDialog(2) runs.
    }

    void clearInfoRequest() {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other value
     * reset the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int filterColor;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = inactiveIconColor;
                    break;

                case SHUFFLE:
                    filterColor = activeIconColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, persists it under
     * PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service playlist is shuffled only when its order differs from the local one. When
        // both are one instance, already shuffled above, hasSameOrder is true and it is not
        // shuffled a second time.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", mode.name());
                editPrefs.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the active tint. Unknown values fall back to the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int filterColor;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = activeIconColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = activeIconColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, persists it
     * under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", mode.name());
                editPrefs.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * For an expandable playlist this resumes ads and continues the manager's work: an expanded
     * status expands again, and a saved status reloads the saved file if it is at most 24 hours
     * old (86400000 ms). Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Audio473627_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The pause button shows only when the service is playing this screen's playlist, and the play
     * button shows otherwise, so exactly one of the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playToPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        ImageButton button = playButton;
        if (button != null) {
            button.setVisibility(playToPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        button = pauseButton;
        if (button != null) {
            button.setVisibility(playToPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the cache file name to a path through the cache service and checks the file system.
     * It returns false with no service or an empty name, and CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * False for a null URL or one equal to lastBadHtml.
     */
    private boolean isNewPlayingUrl(String url) {
        return (url != null && ! url.equals(lastBadHtml));
    }

    /**
     * True when the service holds the same playlist as this screen by isSamePlaylist, whatever the
     * playback state. Most player UI updates and every AudioServiceReceiver action depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds an empty playlist with this screen's id, the saved modes and the owner class, places
     * it in the manager's static slot, then sends the resource array ids for the manager to
     * expand. The manager saves after expanding, and the spinner stays until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio473627_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio473627/playlist_903732_532887_473627";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio473627_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473627_track_files);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473627_track_titles);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473627_track_descriptions);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473627_track_types);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473627_playlist.json");
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons still
     * see the last requested title.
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

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the row current, takes its item from the adapter, hands the playlist to the service
     * with auto-play off and sends the play action with the row index. No item or no service means
     * nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null ? null : (AudioItem) adapter.getItem(index));
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the cached title view makes refreshPlayerUi overwrite the title with the
        // service's now-playing text.
        trackTitleView = null;
        // If the service is not bound yet, the same play intent is used to bind, and
        // onServiceConnected then redraws the player.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Does nothing before the label has been looked up, so the blinker may keep running until the
     * label exists.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and elapsed time, looking the bar up first if onStop dropped it.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up on every call and returns at once without the controls layout. With no
     * service, or a service on another playlist, everything resets to a disabled bar, no_track and
     * 0:00.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // With a current track the bar's maximum is the duration, and position and duration fill
        // the labels, with -1 from the service shown as 0:00.
        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when the view is not cached, no status is set or it reads
            // no_track, so a title set by a broadcast, such as an error message, survives routine
            // refreshes.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormat.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            // Starts the one-second progress loop when the service is playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A drag seeks only while the service plays this playlist, but the elapsed label always
        // follows the thumb; progress changes made by code are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {

                    if (isPlaylistPlaying()) {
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

        // Shows play or pause from the service's playing state, gated again by isPlaylistPlaying.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The first call creates the adapter, with this activity as click and context-menu listener
     * and the row layout; later calls only swap its playlist. The scroll position saved by
     * savePlaylistState is then restored.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473627));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (linearLayoutManager != null) {
                linearLayoutManager.scrollToPosition(index);
            }
        }

        // Unlike the service connection, this path checks the service state before playing, as the
        // comment below says.
        if (playlist != null && audioService != null) {

            // Deferred auto-play runs here only when the service is stopped, or is paused on a
            // different playlist, so it never interrupts playback. In every case the flags are
            // cleared, so a skipped auto-play is not retried.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Sets both indicators from the saved preferences.
     */
    private void refreshModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * The local broadcast manager is fetched first because onStart, which runs after onCreate,
     * registers receivers with it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio473627_activity_title);

        // The player controls come from a ViewStub; with NO_ID as inflated id, the inflated root
        // keeps the id from its own layout, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that the list's own size does not depend on its contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        if (listeningToDefault == -1) {
            listeningToDefault = ColorHelper.getDefaultColor(this);
        }

        boolean showTrackInfo;
        // After recreation the dialog is reshown when it was showing or when an info fetch was
        // still pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is pushed to the view at once, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            showTrackInfo = false;
        }

        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is busy, no new request is sent and its broadcast delivers the result.
        // Otherwise an expandable playlist is loaded through the manager, and a plain one is built
        // from the resource arrays and shown at once.
        boolean loadingOrExpanding = Audio473627_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473627_track_types, R.array.Audio473627_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload without age limit while track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio473627/playlist_903732_532887_473627";
                builder = builder.fromResources(this, R.array.Audio473627_track_files, R.array.Audio473627_track_titles,
                                R.array.Audio473627_track_descriptions, R.array.Audio473627_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start during a busy manager, expandability is recomputed so the refresh
            // item appears; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio473627_track_types, R.array.Audio473627_track_files);

                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown, or deferred until the menu exists, while an expansion runs.
            if (Audio473627_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // getDefaultDisplay is read from the window manager service to record the current
        // rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * With -1 the active colour is the toolbar theme's primary colour (kept as is if the theme
     * attribute is missing); otherwise the given colour is used. The inactive colour is derived
     * from the theme and the active colour, or equals it without a theme. The active tint goes on
     * the controls and labels.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {

            int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resid));
            }
        } else {
            activeIconColor = textColor;
        }

        inactiveIconColor = activeIconColor;

        int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resid), activeIconColor);
        }


        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; refreshModeIndicators gives them the
        // active tint when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473627_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Pins the share action with its icon or removes it, and keeps the refresh item only when
     * needed. A spinner requested before the menu existed is shown now that refreshMenuItem is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                submenuItem = submenu.findItem((getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left with a false result, including the two shuffle entries, also go to the superclass
     * handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The scroll position is saved before expansion so refreshAdapter can restore it when
            // the new playlist arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.share: {
                String sharedText = "";

                // Share text prefers the service's current title and shareable URL. Without a ready
                // service, it uses the local current item. If both are empty, it uses
                // ColorHelper's default text.
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }

                        sharedText += item2.uri;
                    }
                } else {
                    // Without a ready service, the share text comes from the playlist's current
                    // item; buildListeningText returns "" for a null item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        sharedText = buildListeningText(item2);
                    }
                }

                // The text is empty when neither source gave one.
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, ColorHelper.getThemeName(this, listeningToDefault));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                this.startActivity(shareIntent);

                result = true;
                break;
            }

            // Stop sends the stop action whether or not the service is on this playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.goto_current_track:
                // The list scrolls to the playlist's current track; without one a toast says so.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && linearLayoutManager != null) {
                    linearLayoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            // Shuffle changes from the menu show no toast, unlike the indicator button.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // Repeat changes from the menu apply only when a playlist exists; otherwise the item
            // goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            default:
                result = false;
                break;

        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Ids passed to showDialog and removeDialog for the managed track info and progress dialogs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The track info dialog keeps its inflated view in trackInfoView, where onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll. Both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch, clears the request and
                // removes the dialog so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing of a managed dialog, so the info views are filled and the progress
     * dialog starts its fetch on every showDialog call.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section, with its heading and divider, is shown only when its text is
                // non-empty and hidden otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout, when the
                            // scroll view knows its content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            // The progress dialog starts the fetch for pendingTrackInfoItem; the task's callback
            // later opens the info dialog.
            case DIALOG_PROGRESS:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is queried with StreamInfoTask unless its URI equals
                        // lastBadHtml; then the dialog opens at once with empty metadata.
                        if (isNewPlayingUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            ItemLoadCallback callback = new ItemLoadCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            showTrackInfoDialog(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        ItemInfoCallback callback = new ItemInfoCallback(this, item);
                        // An asset is opened through the AssetManager, under the playlist's folder
                        // when one is set: folder "sounds" with URI "a.mp3" gives "sounds/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                AssetFileDescriptor fd = getAssets().openFd(filename);

                                task.execute(new AssetFileDescriptor[] {fd});
                            } catch (IOException e) {
                                // On a failed open the request is cleared and ItemResetRunnable is
                                // posted to the main thread with the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new ItemResetRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is passed to FileInfoTask by its URI.
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no pending item, ToastErrorRunnable is posted to the main thread.
                    if (mainHandler != null) {
                        mainHandler.post(new ToastErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Stores the dialog and track info state and the flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A background colour of -1 leaves the controls' background as it is; the text colour always
     * goes through applyToolbarColor, which treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen
        if (requestCode == 50) {
            // After the settings screen, a granted permission continues with the storage check
            // using the stored type and row, and a refusal drops the request. Other request codes
            // pass straight to super.
            if (canWriteSettings()) {
                if (this.requestCode != -1 && requestResult != -1) {
                    requestStoragePermissionAndSetRingtone(this.requestCode, requestResult);
                }
            } else {
                this.requestCode = -1;
                requestResult = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the stored ringtone types; a grant sets the sound for the stored
     * row, and a refusal does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(requestResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(requestResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(requestResult, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Every result, granted or not and for any request code, ends the pending request.
        this.requestCode = -1;
        requestResult = -1;
    }

    /**
     * The item id is the row position set when the menu was built; -1 goes to the superclass, as
     * does any group not listed. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                // The item is stored before showDialog so onPrepareDialog knows what to fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Where writing settings is not yet allowed, the settings screen is asked for first;
            // both paths end in setRingtoneOrSound.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(1, itemId);
                    } else {
                        requestWriteSettingsAndSetRingtone(1, itemId);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(2, itemId);
                    } else {
                        requestWriteSettingsAndSetRingtone(2, itemId);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(3, itemId);
                    } else {
                        requestWriteSettingsAndSetRingtone(3, itemId);
                    }
                }
                break;

            // Shares the row's text, or the theme-name fallback when the row gives none; a missing
            // playlist or item shows a toast instead.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorHelper.getThemeName(this, listeningToDefault));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;

            // Downloads the row and plays it once ready. A play intent for AudioService carries
            // the row, playlist id, manager prefix, title and a PendingIntent that reloads the
            // saved playlist. It is wrapped in a PendingIntent that the cache service fires after
            // the download.
            case MENU_GROUP_CACHE_ADD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so two
                        // requests with similar intents do not match and overwrite each other.
                        int cacheRequestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dev.app.majd.alkasim.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX", Audio473627_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio473627_PlaylistManager.createLoadIntent(this, "Audio473627_playlist.json");
                        playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent cacheResultIntent = PendingIntent.getService(this, cacheRequestId, playIntent, 0);
                        // Without a PendingIntent nothing is downloaded and a toast reports the
                        // failure.
                        if (cacheResultIntent == null) {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the DOWNLOAD action
                        // goes to AudioCacheService with auto-play on and the play intent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, cacheResultIntent);
                        } else {
                            Intent intent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", true);
                            intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT", cacheResultIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same request as above without playback: a direct download call, or the DOWNLOAD
            // action with auto-play off.
            case MENU_GROUP_CACHE_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_GROUP_CACHE_CANCEL:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the row, as a row tap does.
            case MENU_GROUP_LISTEN_HERE:
            case MENU_GROUP_LISTEN_HERE + 1:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop reach the service only when the row is the current track of the
            // playlist the service holds.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                }
                break;

            // For the current track the service seeks to 0 and the cache's saved progress for the
            // row is set to 0. Other rows can only reset that saved progress, which needs the
            // cache service. Rows redraw only if something changed.
            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean refresh = false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or with the DELETE action when it
            // is not bound.
            case MENU_GROUP_CACHE_DELETE:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Loads the ad into the same layout as onCreate did.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Updates the player UI from the service's broadcasts, ignoring all of them while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
                intent.getIntExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    // Playing redraws the whole player, which also restarts the progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Preparing shows the upcoming title, the pause button and a zeroed position
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped zeroes the display and clears the title unless it already reads
                    // no_track.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows redraw after every state change so the current row shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action)) {

                // A position broadcast moves the bar and label at once, without waiting for the
                // next one-second update.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is replaced by "" unless the title already reads no_track.
                String nowPlaying = intent.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);

            } else if ("com.dev.app.majd.alkasim.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing
            } else if ("com.dev.app.majd.alkasim.SetRingtoneService.ERROR".equals(action)) {
                // Nothing
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the local one, with
     * the saved modes applied, and is adopted by the service. A playlist that could not be loaded
     * is expanded again, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service
                // against the old playlist; a service with no playlist also counts as same.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getSavedShuffleMode();

                Playlist filePlaylist = Audio473627_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    // adoptPlaylist moves the service's current track into the new playlist before
                    // the adapter and indicators are refreshed.
                    adoptPlaylist(playlist);

                    refreshAdapter();
                    refreshModeIndicators();

                    // The loaded playlist is saved back so the file holds the modes just applied.
                    savePlaylist();

                    // Only a service that was on the old playlist, or on none, receives the new
                    // one here.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The title blinks again if the service is paused on this playlist.
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            } else if ("com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without saving or a player redraw; the spinner is
                // hidden whether or not a playlist arrived.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getSavedShuffleMode();

                Playlist filePlaylist = Audio473627_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    adoptPlaylist(playlist);

                    refreshAdapter();
                    refreshModeIndicators();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            }
        }
    }

    /**
     * Gives the service a new instance of its playlist while keeping its current track. If the
     * service holds another playlist, it returns early. Without a service or a new playlist it
     * does nothing.
     */
    private void adoptPlaylist(Playlist playlistToAdopt) {
        if (audioService == null || playlistToAdopt == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // The current index is fixed only when the service holds a different instance from the
            // local playlist field, which callers have just set to the new playlist.
            if (!servicePlaylist.isSameInstance(playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlistToAdopt)) {
                    return;
                }

                // The service's own index is kept when it points at the service's current item.
                // Otherwise the current item is looked up in the new playlist, first as an item
                // and then by URI: a track at index 4 of the old list that sits at index 6 of the
                // new one becomes index 6.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        index = playlistToAdopt.indexOfItem(currentTrack);
                        if (index == -1) {
                            index = playlistToAdopt.indexOfUri(currentTrack.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index that is not found (-1) leaves the new playlist's current index
                // unchanged.
                if (playlistToAdopt.isValidIndex(index)) {
                    playlistToAdopt.setCurrentIndex(index);
                }
            }

            // The service's playback state is copied before the new playlist is handed over.
            playlistToAdopt.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(playlistToAdopt);
        audioService.startIndex = 0;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the main thread and reads all its state through activity. It fits each row's cache
     * entry to the files on disk and to the service's playback, returning whether anything changed
     * so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio473627 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasChanges = false;

            // Nothing is checked until both the playlist and the cache service exist; the loop
            // stops early when the task is cancelled.
            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean isConnected = NetworkState.isNetworkAvailable();
                // With a service, stale playing states are also corrected and the current track's
                // entry is set from the service; without one only file existence is checked.
                if (activity.audioService != null) {
                    boolean fromPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in so no row
                    // matches as current.
                    AudioItem currentTrack = (fromPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = currentPlaylist.size();

                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean isCurrentTrack = item.isSameTrack(currentTrack);

                            // A downloaded flag whose file is gone, or whose cache is unavailable,
                            // is cleared. A cleared flag with state DOWNLOADED is set again if the
                            // file exists; otherwise the state becomes NONE.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = (cacheAvailable && activity.cachedFileExists(cacheItem.fileName));
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // This state and flag pair is changed either way, so
                                    // hasChanges is set in both outcomes.
                                    boolean exists = (cacheAvailable && activity.cachedFileExists(cacheItem.fileName));
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads restart only while the network is up, and only
                                // for downloadable non-stream items.
                                if (isConnected && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (! fromPlaylist || ! isCurrentTrack)) {
                                    // An entry left PLAYING or STREAMING for a track the service
                                    // is not playing becomes STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (fromPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {

                    // Rows whose file state already matches are skipped with continue, so
                    // hasChanges is set only when an entry was rewritten.
                    int size = currentPlaylist.size();

                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = (cacheAvailable && activity.cachedFileExists(cacheItem.fileName));
                                    if (exists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean exists = (cacheAvailable && activity.cachedFileExists(cacheItem.fileName));
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            // Wraps the flag for onPostExecute.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background pass and redraws the rows only when the
         * pass was not cancelled and changed an entry.
         */
        @Override
        protected final void onPostExecute(Object booleanResult) {
            Boolean hasChanges = (Boolean) booleanResult;

            if (! isCancelled()) {
                if (hasChanges && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
