/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop unbinds and unregisters them again, so service state only reaches the screen between
 * those two calls. The playlist is built straight from resource arrays, or, when it is expandable,
 * it is loaded, expanded and saved by Audio473623_PlaylistManager, whose results come back as
 * PLAYLIST_* broadcasts. Shuffle and repeat modes are kept in shared preferences and copied into
 * both the activity's playlist and the service's playlist. Context menu entries carry the action
 * as group id and the row as item id, and the ringtone, notification and alarm actions pass a
 * write-settings step and a storage permission step before SetRingtoneService is started.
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
import android.graphics.drawable.Drawable;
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
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.app.majd.alkasim.Playlist.RepeatMode;
import com.dev.app.majd.alkasim.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, as the row click listener and as the row
 * context menu builder of PlaylistAdapter, so every user action on the list and the controls ends
 * up in one of the handlers below.
 */
public class Audio473623 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it with this activity and the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no accent color yet; onCreate then takes ColorHelper.getDefaultColor. The value is
     * turned into a theme name for the share text when no track description is available.
     */
    int accentColor = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored with the instance state, and compared with the no_track string to decide
     * whether the player's now-playing text may replace it.
     */
    private String statusText;
    /**
     * Set true when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist the rows show. It can be swapped for the service's own instance when the
     * service already holds the same playlist, or for the one Audio473623_PlaylistManager delivers
     * after a load or an expand.
     */
    private Playlist playlist;
    /**
     * Taken from the binder when the player connection comes up and cleared only in onDestroy, so
     * a disconnect leaves it set; every use checks it for null first.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync pass is kept: a new cache connection cancels the previous task, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask syncTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the refresh action stays in the options menu; it is true for expandable playlists
     * and survives recreation as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * The refresh menu item, held only while it is in the menu, so the spinner helpers can expand
     * or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner is wanted but could not yet be shown because the menu item
     * did not exist; onCreateOptionsMenu starts it once the item is there.
     */
    private boolean refreshSpinning;
    /**
     * When true, the first track is played as soon as both the service and the playlist are
     * present, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Track index asked for by the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * playerConnection and refreshList first sees both service and playlist plays it and sets it
     * back to -1, so it plays once.
     */
    private int autoPlayIndex = -1;
    /**
     * Holds the ringtone request code (1, 2 or 3) of an action that is waiting for a permission,
     * or -1. It outlives the trip to the system settings screen and is cleared on every end of the
     * flow.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position paired with pendingRequestCode; onRequestPermissionsResult uses it as the
     * row to save.
     */
    private int pendingRequestArg = -1;
    private AudioCacheApi cacheSession;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and then reused, with only its text changed, for every
     * message showToast shows.
     */
    private Toast toast = null;
    /**
     * Placeholder tint until applyToolbarColors sets it from the toolbar theme or the swatch text
     * color; used on the controls and on mode indicators that are switched on.
     */
    private int activeColor = -536870913;
    /**
     * Tint for mode indicators that are switched off; applyToolbarColors sets it to the theme's
     * secondary color, or to activeColor when the theme has none.
     */
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean playerBound = false;
    /**
     * Holds the result of bindService for the cache service, so a failed bind leaves it false and
     * onStart tries again next time.
     */
    private boolean cacheBound;
    /**
     * True from the moment bindService is called for the player until onStop, so onStart does not
     * bind a second time while the connection is still on its way and onStop unbinds even before
     * the connection arrives.
     */
    private boolean bindPending = false;
    /**
     * These flags gate both the context menu entries and their handlers, so turning one off
     * removes the entry and makes a stale selection do nothing.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an action or
     * removed.
     */
    private boolean shareButtonEnabled = true;
    private static final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The values 1, 2 and 3 serve at once as context menu group ids, as permission request codes
     * and as pendingRequestCode values; each is mapped to a RingtoneManager type before saving.
     */
    private static final int FOR_RINGTONE_PERMISSION = 1;
    private static final int FOR_NOTIFICATION_PERMISSION = 2;
    private static final int FOR_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult picks the flow up again
     * when it sees this code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Flipped on every blink tick to alternate the current-time label between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * The inflated content of the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Scroll offset of the info dialog's scroll view; saved on rotation and applied again when the
     * description is bound.
     */
    int infoScrollY;
    static final int PROGRESS_DIALOG = 3;
    /**
     * The info strings are what onPrepareDialog shows in the track info dialog; fillTrackInfo sets
     * them and they are saved and restored with the instance state, so an open dialog reappears
     * after recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo" so a recreated
     * activity knows a fetch was in progress, and is cleared when the info is shown or the fetch
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * isNewBadHtml treats a uri equal to this value as not new, which makes onPrepareDialog skip
     * the stream fetch for it; volatile so a write from another thread is visible here.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Created while the activity is constructed, so it posts to the main thread; the info
     * callbacks use it to change dialogs from whichever thread they run on.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    private int toolbarColor;
    private boolean playlistExpandable;
    /**
     * On connection the UI is first brought up to date, then the activity and service playlists
     * are reconciled, then any autoplay request is served, and last the mode indicators are drawn
     * from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder must be a ServiceBinder; its referenced service becomes playerService.
            Audio473623.this.playerService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            Audio473623.this.playerBound = true;
            // Runs before the playlists are reconciled, so it compares the service's playlist with
            // the activity's playlist as it was before connecting.
            Audio473623.this.updatePlaybackUi();
            if (Audio473623.this.playerService != null
                    && Audio473623.this.isPlayingThisPlaylist()
                    && Audio473623.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio473623.this.startBlink();
            }

            // Reconciling needs both sides; without a playlist yet, PlaylistManagerReceiver later
            // hands it over through syncServicePlaylist.
            if (Audio473623.this.playlist != null && Audio473623.this.playerService != null) {
                Playlist servicePlaylist = Audio473623.this.playerService.getPlaylist();
                // A service with no tracks gets this activity's playlist, without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio473623.this.playerService.setPlaylist(Audio473623.this.playlist);
                    Audio473623.this.playerService.startIndex = 0;
                    Audio473623.this.playerService.setAutoPlay(false);
                } else if (Audio473623.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio473623.this.playlist = servicePlaylist;
                    Audio473623.this.playerService.startIndex = 0;
                    Audio473623.this.playerService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio473623.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An index from the launching intent wins over the generic autoplay flag; both are
                // cleared so a later reconnection does not start playback again.
                if (Audio473623.this.autoPlayIndex >= 0) {
                    Audio473623.this.playTrackAt(Audio473623.this.autoPlayIndex);
                    Audio473623.this.autoPlayIndex = -1;
                    Audio473623.this.autoPlayPending = false;
                } else if (Audio473623.this.autoPlayPending) {
                    Audio473623.this.playTrackAt(0);
                    Audio473623.this.autoPlayPending = false;
                }
            }

            Audio473623.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; playerService keeps its last value until onDestroy.
            Audio473623.this.playerBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            Audio473623.this.cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            Audio473623.this.cacheBound = true;
            // The shared cache file becomes the current one, and this activity's own file is
            // merged into it and deleted.
            Audio473623.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio473623.this.cacheService.mergeAndDelete("Audio473623_cache.dat");
            // The sync pass brings the cache states of the rows in line once the service is there.
            if (Audio473623.this.syncTask != null) {
                Audio473623.this.syncTask.cancel(true);
            }
            // The task reads the activity from its field, so the field is set before execute
            // starts the background work.
            Audio473623.this.syncTask = new CacheSyncTask();
            Audio473623.this.syncTask.activity = Audio473623.this;
            Audio473623.this.syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The session is dropped with the connection; cacheService itself stays set.
            Audio473623.this.cacheBound = false;
            Audio473623.this.cacheSession = null;
        }
    };
    // Toggles the current time label to make it blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick first applies blinkVisible and then flips it. Starting from false the
            // label is hidden, the next tick shows it, and so on, so the label blinks at whatever
            // rate BlinkTimer ticks.
            if (Audio473623.this.currentTimeView != null) {
                if (Audio473623.this.blinkVisible) {
                    Audio473623.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio473623.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio473623.this.blinkVisible = !Audio473623.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current-time label once a second while the service is playing;
     * each run schedules the next only if isPlaying still holds, so the chain ends by itself when
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio473623.this.playerService != null && Audio473623.this.seekBar != null) {
                int trackPosition = Audio473623.this.playerService.getCurrentPosition();
                // A position of -1 means the player has no position; the bar is set to -1 and the
                // label shows "0:00".
                if (trackPosition != -1) {
                    Audio473623.this.seekBar.setProgress(trackPosition);
                    Audio473623.this.setCurrentTime(TimeFormat.format(trackPosition));
                } else {
                    Audio473623.this.seekBar.setProgress(trackPosition);
                    Audio473623.this.setCurrentTime("0:00");
                }

                if (Audio473623.this.playerService.isPlaying()) {
                    Audio473623.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Always returns "audio_event"; the callers here discard the result.
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Builds the share text. Example: title Song, artist A and year 2001 give Song (A, 2001). A
     * remote item then appends a space and its uri. Without a title only the uri is used. A null
     * item, or one with neither title nor uri, yields an empty string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // present. Example: album B and year 2001 with no artist give Song (B, 2001); none
                // of the three gives just Song.
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }

                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }

                    description = description + ")";
                } else {
                    description = title;
                }

                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to string only when something was found; callers
        // test for an empty result and then fall back to the theme name.
        description = description.length() > 0 ? this.getString(R.string.listening_to, description) : "";
        return description;
    }

    /**
     * Stores the pending action first, because the answer can come back later through the
     * rationale dialog, onRequestPermissionsResult or this method's own granted branch. With the
     * permission already granted the sound is saved at once and the pending state cleared;
     * otherwise the system dialog is shown, preceded by a confirm dialog when Android asks for a
     * rationale.
     */
    private void requestStoragePermission(int requestId, int position) {
        this.pendingRequestCode = requestId;
        this.pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any outcome other than the positive button ends the flow and clears the
                        // pending state.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio473623.this.pendingRequestCode = -1;
                                Audio473623.this.pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field set above, so the
                                // permission result arrives with the action that started the flow.
                                ActivityCompat.requestPermissions(Audio473623.this,
                                        new String[]{permission}, Audio473623.this.pendingRequestCode);
                                break;
                            default:
                                Audio473623.this.pendingRequestCode = -1;
                                Audio473623.this.pendingRequestArg = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio473623.this.pendingRequestCode = -1;
                        Audio473623.this.pendingRequestArg = -1;
                    }
                };
                this.showConfirmDialog(message, pListener, cListener);
            } else {
                // No rationale needed: the system dialog is shown directly and the answer arrives
                // in onRequestPermissionsResult with requestId as code.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestId);
            }
        } else {
            // Maps the request code to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose constant value is 4; any other code
            // saves nothing.
            switch (requestId) {
                case 1:
                    this.saveItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.saveItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.saveItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }

    }

    /**
     * Asks Audio473623_PlaylistManager to read the saved playlist file if it is no older than
     * maxAge milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473623.PlaylistManager.action.LOAD", (Uri) null, this, Audio473623_PlaylistManager.class);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473623_playlist.json");
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String line;
        String shoutcast;
        // StreamMetadata.empty() is compared by identity, so only that exact value and null count
        // as having no stream data.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            line = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // With a current song, the title becomes the item title, two line separators and
                // the song, for example "Radio" then a blank line then "Artist - Song".
                this.infoTitle = item.title + line + line + metadata.getSongTitle();
            } else {
                this.infoTitle = item.title;
            }

            // Builds one line each for online state (any non-zero status counts as online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate, joined
            // with the platform line separator.
            shoutcast = (metadata.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + line + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + line + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.infoTitle = item.title;
            shoutcast = "";
        }

        this.infoShoutcast = shoutcast;
        // Artist, album and year are cleared here, so onPrepareDialog hides those sections for
        // info shown through this path.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    /**
     * The request state is cleared at once, but the dialog work is posted to uiHandler so it runs
     * on the main thread even when an info task's callback calls from elsewhere. The posted work
     * removes the progress dialog, fills the fields, resets the scroll to the top and opens the
     * track info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio473623.this.removeDialog(PROGRESS_DIALOG);
                    Audio473623.this.fillTrackInfo(item, metadata);
                    Audio473623.this.infoScrollY = 0;
                    Audio473623.this.showingTrackInfo = true;
                    Audio473623.this.showDialog(TRACK_INFO_DIALOG);
                    Audio473623.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers (Audio473623_TrackInfoCallback, Audio473623_TrackInfoFallback) call
     * these three around filling the fields, in the steps showTrackInfo takes: the request is
     * cleared, and the dialog opens scrolled to the top.
     */
    void dismissNotices() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    void prepareInfoDialog() {
        // The fields are bound to the dialog's views by onPrepareDialog, which showDialog(2) runs.
    }

    void startInfoDialogTimeout() {
        this.infoScrollY = 0;
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored; the analytics
     * helpers are called for their side effects only.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, then to the
     * indicator and preferences, and shows msg when one is given.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.playerService != null) {
            servicePlaylist = this.playerService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when it is absent from this activity or
            // hasSameOrder reports an order different from the activity's playlist.
            if (mode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                // Stored under "PLAYLIST_MODE" as the enum name; getShuffleMode reads it back with
                // valueOf, so the names must stay in step with ShuffleMode. commit writes
                // synchronously.
                preferenceEditor.putString("PLAYLIST_MODE", mode.name());
                preferenceEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Sequential draws the plain shuffle icon in the inactive tint; shuffle keeps the current icon
     * and tints it active.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Drawable shuffleIcon;
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    color = this.inactiveColor;
                    indicator.setImageDrawable(shuffleIcon);
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(shuffleIcon);
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Off draws the repeat icon inactive; one-track swaps in the repeat-one icon and all-tracks
     * the plain repeat icon, both tinted active.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Drawable repeatIcon;
            int color;
            switch (mode) {
                case OFF:
                    repeatIcon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = this.inactiveColor;
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = this.activeColor;
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The service gets the mode first so the running playback uses it, then the activity's
     * playlist, the indicator and the "REPEAT_MODE" preference; msg, when not empty, is shown as a
     * toast.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (this.playerService != null) {
            this.playerService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString("REPEAT_MODE", mode.name());
                preferenceEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2); back or an outside touch goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * holds this playlist, play otherwise. The buttons are looked up lazily because they may not
     * exist when this first runs.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False without a bound cache service or a file name; otherwise checks for the file at the
     * path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getPath(fileName)).exists();
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Shown only when the app may not yet change system settings. OK opens the system screen for
     * this package with request code 50, and the pending action is kept so onActivityResult can
     * continue to the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestId, int position) {
        this.pendingRequestCode = requestId;
        this.pendingRequestArg = position;
        String requestMessage = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // -2 is the negative button, -1 the positive one.
                    case -2:
                        Audio473623.this.pendingRequestCode = -1;
                        Audio473623.this.pendingRequestArg = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.majd.alkasim"));
                        Audio473623.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        Audio473623.this.pendingRequestCode = -1;
                        Audio473623.this.pendingRequestArg = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio473623.this.pendingRequestCode = -1;
                Audio473623.this.pendingRequestArg = -1;
            }
        };
        this.showConfirmDialog(requestMessage, pListener, cListener);
    }

    // Makes the given playlist the service's playlist, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            // A service with no playlist simply receives the new one.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the activity's current instance, no index needs
                // to be mapped; only the playback state is copied.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // A different playlist in the service is left alone: it keeps playing and
                    // nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own current index is trusted only if the item there is the
                    // running item; otherwise the running item is looked up in the new list, first
                    // as an item and then by its uri. Example: the running track sat at 3 and is
                    // at 5 in the reloaded list, so 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.playerService.getCurrentItem())) {
                        AudioItem runningItem = this.playerService.getCurrentItem();
                        if (runningItem != null) {
                            index = newPlaylist.indexOfItem(runningItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(runningItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one beyond the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = this.playerService.getPlaybackState();
            }

            // The service receives the playlist and restarts at offset 0 whatever the branch above
            // did.
            this.playerService.setPlaylist(newPlaylist);
            this.playerService.startIndex = 0;
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * The view is looked up lazily and kept, so the label can be set before or after the layout is
     * ready.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * The item id is the playlist position and the group id is the action, and
     * onContextItemSelected relies on both. Track info (group 6) is offered only for a non-null
     * item, and the ringtone entry only on devices with telephony. The cache groups 11, 12, 13, 18
     * and 19 are offered only where their handler acts.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                    menu.add(FOR_RINGTONE_PERMISSION, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationMenuEnabled) {
                    menu.add(FOR_NOTIFICATION_PERMISSION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmMenuEnabled) {
                    menu.add(FOR_ALARM_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // Each cache entry is added only where its handler acts: a remote file that is not
                // cached can be downloaded, a queued or downloading one cancelled, a cached one
                // deleted.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Without a bound cache service the state counts as NONE, so the download
                    // entries are offered.
                    CacheItem.CacheState cacheState = this.cacheService != null
                            ? this.cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                    if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (this.cacheService != null && this.cacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Reset position seeks the current track of this playlist to its start, or clears
                // the position kept with a cache entry.
                if (item != null && !item.type.isLiveStream() && this.playerService != null
                        && ((this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                        || (this.cacheService != null && this.cacheService.isDownloaded(item.uri)))) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
            }

        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream and, for TYPE_RINGTONE only, that the device has
     * telephony; each failure shows its own toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type, and reports back through ringtoneReceiver.
     */
    private void saveItemAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(position)) {
                    selectedItem = this.playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String msg = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * A color of -1 means none was given: the toolbar theme's primary color is used if the theme
     * attribute resolves, and otherwise activeColor keeps its previous value. The inactive color
     * is the theme's secondary color for that active color, or the active color itself.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // The color variable is reused to hold the theme resource id; 0 means the attribute
            // did not resolve.
            color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (color != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, color));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), this.activeColor);
        }

        // Play, pause, previous, next, title and both time labels take the active color; the
        // shuffle and repeat indicators start inactive until updateModeIndicators tints them by
        // mode.
        ImageView playButtonView = (ImageView) this.findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) this.findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }

        ImageView prevButtonView = (ImageView) this.findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonView = (ImageView) this.findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }

    }

    /**
     * Maps RingtoneManager type constants to display names: 1 ringtone, 2 notification sound, 4
     * alarm sound. 3 and any other value throw IllegalArgumentException, so callers must pass one
     * of the three TYPE_ constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int type = 0;
        switch (ringtoneType) {
            case 1:
                type = R.string.ringtone;
                break;
            case 2:
                type = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                type = R.string.alarm_sound;
        }

        return this.getString(type);
    }

    /**
     * Marks the position current in the activity's playlist, then reads the item through the
     * adapter. Playback starts only when both the item and the service exist: the service gets the
     * playlist and a play intent with the track index.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }

        if (selectedItem != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.startIndex = 0;
            this.playerService.setAutoPlay(false);
            Intent intent = new Intent(this.playerService.getPlayAction(), (Uri) null, this, this.playerService.getClass());
            intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // Binding is repeated while no connection exists, and bindPending keeps onStart from
            // binding a second time; with a live connection the UI is refreshed at once.
            if (!this.playerBound) {
                this.bindPending = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    @Override
    public void onClick(View source) {
        if (source != null) {
            Intent serviceIntent;
            switch (source.getId()) {
                // Play hands the whole playlist to the service and starts at the playlist's
                // current index, or at 0 when there is no playlist.
                case R.id.play:
                    if (this.playerService != null) {
                        this.playerService.setPlaylist(this.playlist);
                        this.playerService.startIndex = 0;
                        serviceIntent = new Intent(this.playerService.getPlayAction(),
                                (Uri) null, this, this.playerService.getClass());
                        int track = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", track);
                        serviceIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                        this.startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.playerService != null) {
                        serviceIntent = new Intent(this.playerService.getPauseAction(),
                                (Uri) null, this, this.playerService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (this.playerService != null) {
                        serviceIntent = new Intent(this.playerService.getStopAction(),
                                (Uri) null, this, this.playerService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it plays this playlist;
                    // otherwise they just move the local current index and redraw the rows, so
                    // nothing starts playing.
                    if (this.isPlayingThisPlaylist()) {
                        serviceIntent = new Intent(this.playerService.getPreviousAction(),
                                (Uri) null, this, this.playerService.getClass());
                        this.startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        serviceIntent = new Intent(this.playerService.getNextAction(),
                                (Uri) null, this, this.playerService.getClass());
                        this.startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between the two modes, reading the current one from
                    // preferences.
                    if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(ShuffleMode.SEQUENTIAL,
                                this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; return and break
                    // end the handler the same way here.
                    RepeatMode mode = this.getRepeatMode();
                    switch (mode) {
                        case OFF:
                            this.setRepeatMode(RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(RepeatMode.OFF,
                                    this.getString(R.string.repeat_is_off));
                            return;
                    }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Items without a position do not come from the row menu and go to the default handling.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        if (group != 6) {
            AudioItem audioItem;
            Intent intent;
            switch (group) {
                // Without permission to change system settings the flow starts with the
                // write-settings screen; onActivityResult then moves on to the storage permission,
                // and only after both does the sound get saved.
                case FOR_RINGTONE_PERMISSION:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(FOR_RINGTONE_PERMISSION, position);
                        } else {
                            this.requestWriteSettingsPermission(FOR_RINGTONE_PERMISSION, position);
                        }

                        return true;
                    }
                    break;
                case FOR_NOTIFICATION_PERMISSION:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(FOR_NOTIFICATION_PERMISSION, position);
                        } else {
                            this.requestWriteSettingsPermission(FOR_NOTIFICATION_PERMISSION, position);
                        }

                        return true;
                    }
                    break;
                case FOR_ALARM_PERMISSION:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(FOR_ALARM_PERMISSION, position);
                        } else {
                            this.requestWriteSettingsPermission(FOR_ALARM_PERMISSION, position);
                        }

                        return true;
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                // An item with neither title nor uri yields an empty description,
                                // which is replaced by the listening_to text built from the accent
                                // color's theme name.
                                String trackDescription = this.describeTrack(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = this.getString(R.string.listening_to,
                                            ColorHelper.getThemeName(this, this.accentColor));
                                }

                                Intent shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                                intent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (group) {
                        // Download-and-play builds a PendingIntent that later plays this row
                        // through AudioService, carrying the track index, playlist id, manager
                        // action prefix, title and a pending intent that reloads the saved
                        // playlist. The cache service gets it directly when bound, otherwise
                        // through a DOWNLOAD intent with AUTOPLAY set.
                        case 11:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(position);
                                if (audioItem != null && audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    // Each PendingIntent built here gets its own request code from
                                    // IdGenerator.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = audioItem.title;
                                    intent = new Intent(
                                            "com.dev.app.majd.alkasim.audio.action.PLAY",
                                            (Uri) null, this, AudioService.class);
                                    intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", position);
                                    intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                    }

                                    intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio473623_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", title);
                                    }

                                    Intent pending = Audio473623_PlaylistManager.createLoadIntent(this, "Audio473623_playlist.json");
                                    intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), pending, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                            // The break leads on to the analytics calls and a true
                                            // result after the inner switch.
                                            break;
                                        }

                                        Intent intent2 = new Intent(
                                                "com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD",
                                                (Uri) null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent2.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI",
                                                audioItem.uri);
                                        intent2.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", true);
                                        intent2.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        this.startService(intent2);
                                        break;
                                    }

                                    // PendingIntent.getService returned null, so nothing can be
                                    // handed to the cache.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        // Plain download: the bound cache service is called directly, otherwise a
                        // DOWNLOAD intent with AUTOPLAY false starts the service.
                        case 12:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(position);
                                if (audioItem != null && audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.downloadFile(audioItem.uri);
                                        return true;
                                    }

                                    intent = new Intent(
                                            "com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD",
                                            (Uri) null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        // Cancelling needs the bound cache service, because it is the only one
                        // asked here.
                        case 13:
                            if (this.playlist != null && this.cacheService != null) {
                                audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    this.cacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                            return true;
                        case 14:
                        case 15:
                            // Plays the row and then reaches the analytics calls.
                            this.playTrackAt(position);
                            break;
                        case 16:
                            // Pause and stop act only on the row that is the current track of the
                            // service's playlist; for any other row the selection is consumed
                            // without effect.
                            if (this.playerService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(this.playerService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position)) {
                                this.playerService.startIndex = 0;
                                this.playerService.setAutoPlay(false);
                                intent = new Intent(
                                        this.playerService.getPauseAction(),
                                        (Uri) null, this, this.playerService.getClass());
                                this.startService(intent);
                                return true;
                            }
                            return true;
                        case 17:
                            if (this.playerService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(this.playerService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position)) {
                                this.playerService.startIndex = 0;
                                this.playerService.setAutoPlay(false);
                                intent = new Intent(
                                        this.playerService.getStopAction(),
                                        (Uri) null, this, this.playerService.getClass());
                                this.startService(intent);
                                return true;
                            }
                            return true;
                        // Reset position on the playing row seeks the player to 0 and clears its
                        // kept progress; on any other row only the cache service's kept progress
                        // is cleared. Rows are redrawn when either happened.
                        case 18:
                            if (this.playerService != null && this.playlist != null) {
                                boolean done = false;
                                if (this.playlist.isSamePlaylist(this.playerService.getPlaylist())
                                        && this.playlist.isCurrentIndex(position)) {
                                    this.playerService.startIndex = 0;
                                    this.playerService.setAutoPlay(false);
                                    this.playerService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress2(this.playlist.getItemUri(position), 0);
                                    }
                                    done = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setProgress2(this.playlist.getItemUri(position), 0);
                                    done = true;
                                }

                                if (done) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        // Deleting uses the bound cache service when there is one and a DELETE
                        // intent to AudioCacheService otherwise.
                        case 19:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.delete(audioItem.uri);
                                        return true;
                                    }

                                    intent = new Intent(
                                            "com.dev.app.majd.alkasim.AudioCache.action.DELETE",
                                            (Uri) null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI",
                                            audioItem.uri);
                                    this.startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }

                    // Reached only from the breaks in the download-and-play and play branches; the
                    // analytics results are not used.
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
        } else if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                audioItem.type.isLiveStream();
                this.pendingItem = audioItem;
                this.showDialog(PROGRESS_DIALOG);
            }
        }

        return true;
    }

    /**
     * The order matters: the controls stub is inflated before buttons are looked up, saved state
     * is read before the playlist source is chosen (it decides the load's maximum age), and colors
     * are applied last when all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio473623_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            final View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ColorHelper.getDefaultColor(this);
        }

        // restored becomes true when the info dialog was open or a fetch was pending, which forces
        // a fresh playlist load below.
        boolean restored = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restored = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restored = true;
            }

            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start, so rotation does not replay an autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; the playlist
        // arrives through the pending broadcast, and the spinner is shown while an expand runs.
        if (!Audio473623_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio473623_track_types, R.array.Audio473623_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 milliseconds is one day; a saved playlist older than that is not used,
                // and 0 is passed when restoring the info dialog.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || restored) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // under the fixed id and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio473623/playlist_903732_532887_473623";
                builder = builder.fromResources(this, R.array.Audio473623_track_files,
                        R.array.Audio473623_track_titles,
                        R.array.Audio473623_track_descriptions,
                        R.array.Audio473623_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio473623_track_types, R.array.Audio473623_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio473623_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current playlist, scrolls to the
     * row saved by savePlaylistState, and then serves one pending autoplay request when both
     * playlist and service exist.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio473623);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is the activity's private file, separate from the file
            // getPreferences2 opens for the modes.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listPosition = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listPosition);
                }
            }

            if (this.playlist != null && this.playerService != null) {
                boolean same;
                if (this.autoPlayIndex >= 0) {
                    same = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                    // Autoplay happens only when the service is stopped, or paused on another
                    // playlist (&& binds before ||). Example: paused on this same playlist,
                    // nothing is started and the index is still cleared.
                    if (this.playerService.isStopped() || this.playerService.isPaused() && !same) {
                        this.playTrackAt(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                } else {
                    if (!this.autoPlayPending) {
                        // With neither request pending there is nothing to clear, so the method
                        // ends here.
                        return;
                    }

                    same = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() || this.playerService.isPaused() && !same) {
                        this.playTrackAt(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes, so the stored modes are read
     * back from it on every later visit.
     */
    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences("com.dev.app.majd.alkasim.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. valueOf either returns a mode or throws
     * IllegalArgumentException for an unknown name, so the playlist and service fallbacks are
     * reached only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPreferences2();
        RepeatMode mode = null;
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.playerService != null) {
                mode = this.playerService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme for "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPreferences2();
        ShuffleMode result = null;
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(modeString);
        }

        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.playerService != null) {
                result = this.playerService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saves the first fully visible row (or 0 when none is fully visible) as "listIndex", which
     * refreshList scrolls back to, plus the playlist's playback state and current track.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is present and holds a playlist isSamePlaylist accepts as this
     * one; every control decision that targets the service goes through this test.
     */
    private boolean isPlayingThisPlaylist() {
        return this.playerService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.playerService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the settings permission is granted at install, and Settings.System.canWrite
        // only exists from API 23 on.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The info dialog is built once and refilled by onPrepareDialog each time it is
                // shown; OK and cancel both clear showingTrackInfo so it is not restored after
                // rotation.
                this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, (ViewGroup) null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio473623.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio473623.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the info fetch; removeDialog drops
                // the managed dialog so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio473623.this.infoTask != null) {
                            Audio473623.this.infoTask.cancel(true);
                            Audio473623.this.infoTask = null;
                            Audio473623.this.pendingItem = null;
                            Audio473623.this.removeDialog(PROGRESS_DIALOG);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio473623_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * With the menu item present its action view is expanded and the flag cleared; without it the
     * flag is set so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        boolean spinnerUpstarted = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            spinnerUpstarted = false;
        }

        this.refreshSpinning = spinnerUpstarted;
    }

    /**
     * Collapses the spinner if shown and clears the flag so a later menu creation does not restart
     * it.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * The share item is forced into the toolbar with the share icon when enabled; the refresh item
     * is kept only while needRefresh holds, and its reference is stored so the spinner helpers can
     * reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareButtonEnabled) {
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

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        switch (item.getItemId()) {
            // Repeat items need a playlist; without one status stays false and the item goes to
            // the default handling.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                } else {
                    status = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    status = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    status = false;
                }
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                // Shuffle items set the mode and still pass the item on to the default handling,
                // because status is set to false.
                status = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                status = false;
                break;
            case R.id.goto_current_track:
                // The list scrolls to the playlist's current track; without one a toast says so.
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())
                        && this.layoutManager != null) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share:
                String shareThis = "";
                // Sharing prefers the service's now-playing text, skipped when it is the no_track
                // string, followed by the running item's shareable uri; without a current service
                // track it describes the playlist's current item.
                if (this.playerService != null && this.playerService.hasCurrentTrack()) {
                    String title = this.playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareThis = this.getString(R.string.listening_to, title);
                    }

                    AudioItem runningItem = this.playerService.getCurrentItem();
                    if (runningItem != null && runningItem.hasShareableUri()) {
                        if (shareThis.length() > 0) {
                            shareThis = shareThis + " ";
                        }

                        shareThis = shareThis + runningItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareThis = this.describeTrack(currentItem);
                }

                // An empty result falls back to the listening_to text built from the accent
                // color's theme name, so something is always shared.
                if (shareThis.length() == 0) {
                    shareThis = this.getString(R.string.listening_to, ColorHelper.getThemeName(this, this.accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareThis);
                this.startActivity(shareIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand so refreshList can return to it
                // when the expanded list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (this.playerService != null) {
                    Intent intent = new Intent(this.playerService.getStopAction(),
                            (Uri) null, this, this.playerService.getClass());
                    this.startService(intent);
                }
                break;
            default:
                status = false;
        }

        if (!status) {
            status = super.onOptionsItemSelected(item);
        }

        return status;
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries always match the
     * stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // The keys written here must match the ones onCreate reads, including "LastBad7Html".
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only when it is showing; otherwise the
        // stored key is left out and onCreate falls back to 0.
        if (this.showingTrackInfo && this.infoDialogView != null) {
            View infoScroll = this.infoDialogView.findViewById(R.id.scrollview);
            if (infoScroll != null) {
                this.infoScrollY = infoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The track info dialog shows the title, or track_has_no_title when it is empty, and then
        // each of artist, album, year, stream info and description with its heading and divider,
        // hiding all three views of a section whose text is null or empty.
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.infoDialogView != null) {
                TextView titleText = (TextView) this.infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.infoTitle != null && this.infoTitle.length() > 0) {
                        titleText.setText(this.infoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.infoDialogView.findViewById(R.id.artist_heading);
                View line = this.infoDialogView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.infoDialogView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.infoDialogView.findViewById(R.id.album_heading);
                line = this.infoDialogView.findViewById(R.id.album_line);
                text = (TextView) this.infoDialogView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.infoDialogView.findViewById(R.id.year_heading);
                line = this.infoDialogView.findViewById(R.id.year_line);
                text = (TextView) this.infoDialogView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
                line = this.infoDialogView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.infoDialogView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.infoDialogView.findViewById(R.id.description_heading);
                line = this.infoDialogView.findViewById(R.id.description_line);
                text = (TextView) this.infoDialogView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.infoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the scroll view has laid out the
                        // new text; it is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio473623.this.infoScrollY);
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // The progress dialog starts the fetch for pendingItem: a live stream uses
            // StreamInfoTask unless its uri is not new, in which case empty metadata is shown at
            // once; an asset uses AssetInfoTask and anything else FileInfoTask. Each task reports
            // to a callback that ends in the info dialog.
            final AudioItem current = this.pendingItem;
            if (current != null) {
                if (current.type.isLiveStream()) {
                    if (this.isNewBadHtml(current.uri)) {
                        this.pendingItem = current;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio473623_StreamInfoCallback(this, current));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{current.uri});
                        return;
                    }

                    this.showTrackInfo(current, StreamMetadata.empty());
                    return;
                }

                this.pendingItem = current;
                // The tags of an asset or file go to Audio473623_TrackInfoCallback, which shows
                // them with the title and description.
                InfoCallback listener = new Audio473623_TrackInfoCallback(this, current);
                if (current.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;

                    try {
                        String assetName = current.uri;
                        // Assets live under the playlist folder when one is set: folder music and
                        // uri a.mp3 open music/a.mp3.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }

                        AssetFileDescriptor descriptor = this.getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio473623.this.showTrackInfo(current, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask fileTask = new FileInfoTask(listener);
                this.infoTask = fileTask;
                fileTask.execute(new String[]{current.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on the next main-thread turn.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio473623.this.removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }

    }

    /**
     * Binds the player with the START action unless a bind is live or on its way, binds the cache
     * service, and registers the receivers for player, ringtone and playlist manager broadcasts;
     * each receiver is created only when absent, matching the unregistering in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.playerBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.dev.app.majd.alkasim.audio.action.START",
                    (Uri) null, this, AudioService.class);
            intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START",
                    (Uri) null, this, AudioCacheService.class);
            this.cacheBound = this.bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.serviceReceiver == null) {
            filter = new IntentFilter("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.majd.alkasim.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.majd.alkasim.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.dev.app.majd.alkasim.Audio473623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.majd.alkasim.Audio473623.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever state is known now; the player connection draws them
        // again once it arrives.
        this.updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves scroll position and playlist state on every pause, so the values exist even if the
     * process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving or expanding
        // it.
        if (this.playlistExpandable && !Audio473623_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinding also when only a bind is pending matches the bindService call already made,
        // and both flags are reset so onStart binds again.
        if (this.playerBound || this.bindPending) {
            this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.bindPending = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped so the next use looks them up again, and the spinner flag
        // is cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Cancels a running info fetch and the blink timer before the activity goes away, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.playerService = null;
        super.onDestroy();
    }

    /**
     * The playlist travels through the manager's static setter, because the intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473623.PlaylistManager.action.SAVE", (Uri) null, this, Audio473623_PlaylistManager.class);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473623_playlist.json");
        Audio473623_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists come from the manager: after a finished expand the list is
        // expanded again, after a save it is reloaded with a one-day maximum age.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio473623_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A grant saves the row held in pendingRequestArg as the type that matches the code (3 maps to
     * TYPE_ALARM); a denial does nothing. The pending state is cleared for every code, known or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.saveItemAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.saveItemAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.saveItemAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen the flow continues to the storage permission only if writing
        // settings is now allowed and an action is still pending; otherwise it ends here.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a playlist from this builder carrying only the id, the stored modes and the owner
     * class, hands it to the manager through its static setter, and sends the resource array ids
     * so the manager expands and then saves the list (SAVE_AFTER_EXPANDING). The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473623.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio473623_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio473623/playlist_903732_532887_473623";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio473623_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473623_track_files);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473623_track_titles);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473623_track_descriptions);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473623_track_types);
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473623_playlist.json");
        intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * The seek bar is looked up on every call because onStop drops it. With this playlist in the
     * service the controls follow the service; otherwise they are reset to a stopped look with the
     * no_track title.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            String time;
            if (this.playerService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.playerService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.playerService.getDuration());
                    // The title is taken from the service only when none is shown yet or it reads
                    // no_track, so a stream title set by a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.playerService.getNowPlayingText());
                    }

                    int position = this.playerService.getCurrentPosition();
                    time = "0:00";
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTime(time);
                    int total = this.playerService.getDuration();
                    time = "0:00";
                    if (total != -1) {
                        time = TimeFormat.format(total);
                    }

                    this.setTotalTime(time);
                    // The once-a-second progress chain starts only while playing; progressUpdater
                    // keeps it going.
                    if (this.playerService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist; the time label follows the thumb in either case.
                        if (fromuser && Audio473623.this.playerService != null) {
                            if (Audio473623.this.isPlayingThisPlaylist()) {
                                Audio473623.this.playerService.seekTo(progress);
                            }

                            Audio473623.this.setCurrentTime(TimeFormat.format(progress));
                        }

                    }
                };
                this.seekBar.setOnSeekBarChangeListener(listener);
                this.updatePlayPauseButtons(this.playerService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // The rows are redrawn so none still shows a playing state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Needs the time view: the timer is stopped and the label made visible, so it is not left
     * hidden mid-blink.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * statusText is recorded before the view lookup, so onSaveInstanceState keeps the text even
     * when no view exists yet.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * A color of -1 leaves the controls background as it is; the text color is passed on, and
     * applyToolbarColors treats -1 as a request to use the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    // Brings the cache states of the playlist items in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it.
         */
        Audio473623 activity;

        /**
         * Runs off the main thread and returns true when any cache entry changed, so onPostExecute
         * redraws the rows only then.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = this.activity.playlist;
            boolean result = false;
            if (current != null && this.activity.cacheService != null) {
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean streaming = NetworkState.isNetworkAvailable();
                if (this.activity.playerService != null) {
                    boolean isPlayingThisPlaylist = current.isSamePlaylist(this.activity.playerService.getPlaylist());
                    // Rows of another playlist are compared with AudioItem.empty(), so none of
                    // them is treated as the running track.
                    AudioItem runningItem = isPlayingThisPlaylist ? this.activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = current.size();
                    result = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisIsCurrentItem = item.isSameTrack(runningItem);
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem info = this.activity.cacheService.getItem(uri);
                                // A downloaded entry stays downloaded only while the cache storage
                                // can be read and its file exists. A DOWNLOADED entry not yet
                                // marked downloaded is marked under the same test, or else reset
                                // to NONE.
                                if (info.downloaded) {
                                    if (!(cacheAvailable && this.activity.cachedFileExists(info.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.cachedFileExists(info.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = info.state;
                                // Queued downloads are started only while the network is
                                // available, and only for downloadable items that are not live
                                // streams.
                                if (streaming && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !thisIsCurrentItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The running row gets STREAMING or PLAYING while playing, PAUSED when
                            // paused, and is left unchanged otherwise.
                            if (isPlayingThisPlaylist && thisIsCurrentItem) {
                                CacheItem.CacheState playState;
                                if (this.activity.playerService.isPlaying()) {
                                    if (this.activity.playerService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.playerService.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setStatus(uri, playState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded checks run.
                    int count = current.size();
                    result = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem info = this.activity.cacheService.getItem(uri);
                                if (info.downloaded) {
                                    if (cacheAvailable && this.activity.cachedFileExists(info.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheAvailable && this.activity.cachedFileExists(info.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Cancelled tasks do not redraw, and a redraw also needs the list to exist.
         */
        @Override
        protected final void onPostExecute(Object returnValue) {
            Boolean result = (Boolean) returnValue;
            if (!this.isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.majd.alkasim.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Takes the playlist the manager delivers, applies the stored modes, hands it to the service
     * when the service already holds it or holds none, and redraws the list and controls.
     * PLAYLIST_NOT_LOADED turns into an expand, and ERROR stops the spinner for a failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            Playlist loaded;
            if ("com.dev.app.majd.alkasim.Audio473623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // match is computed before the playlist is replaced, so it compares the service's
                // playlist with the list the activity showed until now.
                boolean match = Audio473623.this.playerService != null
                        && (Audio473623.this.playerService.getPlaylist() == null
                        || Audio473623.this.playerService.getPlaylist().isSamePlaylist(Audio473623.this.playlist));
                repeatMode = Audio473623.this.getRepeatMode();
                shuffleMode = Audio473623.this.getShuffleMode();
                // The manager hands the loaded playlist over through its static getter; a null
                // result leaves the current list in place.
                loaded = Audio473623_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio473623.this.playlist = loaded;
                    Audio473623.this.playlist.repeatMode = repeatMode;
                    Audio473623.this.playlist.shuffleMode = shuffleMode;
                    Audio473623.this.syncServicePlaylist(Audio473623.this.playlist);
                    Audio473623.this.refreshList();
                    Audio473623.this.updateModeIndicators();
                    Audio473623.this.savePlaylist();
                    if (match) {
                        Audio473623.this.playerService.setPlaylist(Audio473623.this.playlist);
                        Audio473623.this.playerService.startIndex = 0;
                    }

                    Audio473623.this.updatePlaybackUi();
                    // The paused blink is restored for the new list, as the player connection
                    // does.
                    if (Audio473623.this.playerService != null && Audio473623.this.isPlayingThisPlaylist()
                            && Audio473623.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio473623.this.startBlink();
                    }
                }
            } else if ("com.dev.app.majd.alkasim.Audio473623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio473623.this.expandPlaylist();
            } else if ("com.dev.app.majd.alkasim.Audio473623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean match = Audio473623.this.playerService != null
                        && (Audio473623.this.playerService.getPlaylist() == null
                        || Audio473623.this.playerService.getPlaylist().isSamePlaylist(Audio473623.this.playlist));
                repeatMode = Audio473623.this.getRepeatMode();
                shuffleMode = Audio473623.this.getShuffleMode();
                loaded = Audio473623_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio473623.this.playlist = loaded;
                    Audio473623.this.playlist.repeatMode = repeatMode;
                    Audio473623.this.playlist.shuffleMode = shuffleMode;
                    Audio473623.this.syncServicePlaylist(Audio473623.this.playlist);
                    Audio473623.this.refreshList();
                    Audio473623.this.updateModeIndicators();
                    if (match) {
                        Audio473623.this.playerService.setPlaylist(Audio473623.this.playlist);
                        Audio473623.this.playerService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                Audio473623.this.stopRefreshSpinner();
            } else if (!"com.dev.app.majd.alkasim.Audio473623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dev.app.majd.alkasim.Audio473623.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // The status extra must hold a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio473623.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist, so another
     * activity's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio473623.this.isPlayingThisPlaylist()) {
                if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
                    intent.getIntExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and a valid PlaybackState name; valueOf
                    // throws on null or an unknown name.
                    AudioService.PlaybackState taskStatus = AudioService.PlaybackState.valueOf(state);
                    switch (taskStatus) {
                        // Preparing shows the new track's title, the pause button and a zeroed
                        // position without blinking, before any position arrives.
                        case Preparing:
                            if (Audio473623.this.playerService != null) {
                                Audio473623.this.setTrackTitle(Audio473623.this.playerService.getNowPlayingText());
                            }

                            Audio473623.this.updatePlayPauseButtons(true);
                            Audio473623.this.stopBlink();
                            if (Audio473623.this.seekBar != null) {
                                Audio473623.this.seekBar.setProgress(0);
                            }

                            Audio473623.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            Audio473623.this.updatePlaybackUi();
                            Audio473623.this.updatePlayPauseButtons(true);
                            Audio473623.this.stopBlink();
                            break;
                        case Paused:
                            Audio473623.this.updatePlayPauseButtons(false);
                            Audio473623.this.startBlink();
                            break;
                        // Stopped zeroes the seek bar and blanks the title, unless the title
                        // already reads no_track.
                        case Stopped:
                            Audio473623.this.resetSeekBar();
                            Audio473623.this.updatePlayPauseButtons(false);
                            Audio473623.this.stopBlink();
                            if (Audio473623.this.statusText != null && !Audio473623.this.statusText.equals(Audio473623.this.getString(R.string.no_track))) {
                                Audio473623.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so each row shows the new
                    // state.
                    RecyclerView.Adapter adapter = Audio473623.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio473623.this.seekBar != null) {
                        int position = intent.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);
                        Audio473623.this.seekBar.setProgress(position);
                        Audio473623.this.setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty text is blanked while the
                    // service is stopped and a title other than no_track is shown.
                    if (text != null && text.length() != 0) {
                        if (Audio473623.this.playerService != null
                                && Audio473623.this.playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio473623.this.statusText != null
                                && !Audio473623.this.statusText.equals(Audio473623.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio473623.this.getString(R.string.no_track);
                    }

                    Audio473623.this.setTrackTitle(text);
                } else if (!"com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dev.app.majd.alkasim.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Audio473623.this.setTrackTitle(msg);
                    }
                }

            }
        }
    }
}
