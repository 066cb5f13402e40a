/*
 * Shows one playlist of audio tracks in a RecyclerView above a player control bar, and hands
 * playback to a bound AudioService and file caching to a bound AudioCacheService. The list is
 * built in one of two ways. It is either built at once from resource arrays, or loaded and
 * expanded in the background by Audio473613_PlaylistManager, which hands the result over through
 * its static current playlist and announces it with a local broadcast to PlaylistManagerReceiver.
 * Playback changes arrive as local broadcasts to AudioServiceReceiver, and the rows are redrawn
 * after them. onStart binds both services and registers the receivers, and onStop saves the list,
 * unbinds and unregisters, so service calls only act between the two. Shuffle and repeat choices
 * live in a named SharedPreferences file that is reread on each query, while per-row context menus
 * drive ringtone setting with permission steps, sharing, cache actions and a track info dialog
 * filled by background tasks.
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
import android.text.format.DateUtils;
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
 * The activity is itself the click listener for the control bar buttons, and the row click and row
 * context menu listener given to PlaylistAdapter. All user input therefore funnels into onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio473613 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Codes 1 to 3 play three roles: the request stored in pendingPermissionRequest, the request
     * code given to requestPermissions, and the case keys in onRequestPermissionsResult. Code 50
     * is the activity result code of the system write settings screen.
     */
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_AS_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills each time
     * showDialog is called with them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_DETAILS_PROGRESS_DIALOG = 3;
    /**
     * Context menu group ids. Each row menu item uses its group to select the action in
     * onContextItemSelected and its item id to carry the row position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_ALTERNATE_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean loggingEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Mirrors the text shown in the title label. It is saved across recreation and compared with
     * the no_track placeholder to decide whether a new title may replace what is shown.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Neither onStop nor
     * onServiceDisconnected clears it, so until the next connection it still refers to the service
     * of the earlier binding.
     */
    private AudioService playerService;
    private AudioServiceReceiver playbackReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache connection reports in. While it is null, the row menu falls back to
     * intents sent to AudioCacheService, and CacheSyncTask does no reconciling.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache records with stored files and player state. A new
     * connection replaces any running pass, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog binds the
     * text fields into it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoDialogView;
    /**
     * Scroll offset and text fields shown by the track info dialog. They are written before
     * showDialog and saved and restored with the instance state, so a recreated dialog shows the
     * same content at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, and saved as a parcelable so a fetch that was running is
     * started again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running details task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last stream whose status page could not be read; isNewTrackInfo compares against
     * it so that stream is not queried again. The field is volatile so a write made on one thread
     * is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager has to expand. It selects
     * background loading in onCreate, saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service exist. Whichever of
     * onServiceConnected and refreshPlaylistAdapter runs with both available acts on it and clears
     * it.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while needRefresh is set. Its expandable action view
     * serves as the progress spinner during expansion.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner start is waiting for the options menu to exist. It is saved as
     * StartProgressWhenActionReady and acted on in onCreateOptionsMenu.
     */
    private boolean refreshSpinnerActive;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True from the moment the info dialog is shown until the user closes it. It is saved across
     * recreation and makes onCreate load the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi serviceHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks ColorHelper for the default index; the index then feeds the fallback
     * share text.
     */
    int themeColorIndex = -1;
    /**
     * -1 in both fields means no ringtone request is waiting. Both are set together when a request
     * starts and reset together when it completes, is refused or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is kept and reused, so a new message replaces the shown text instead of queuing
     * another toast behind it.
     */
    private Toast statusToast = null;
    /**
     * Placeholder colours until applyThemeColors resolves the theme. colorNormal tints the
     * playback buttons and labels, colorActive the shuffle and repeat indicators.
     */
    private int colorNormal = 0xDFFFFFFF;
    private int colorActive = 0xDFFFFFFF;
    /**
     * serviceBound turns true when the connection reports in, and serviceStarting is set whenever
     * bindService is called for the player. onStart binds only when both are false, and onStop
     * unbinds when either is true, so a binding still pending at stop is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The four allowed flags gate both which context menu entries are added and whether the
     * matching handler acts. showShareAction decides whether the share action stays in the options
     * menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time label, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index passed in the launching intent as AutoPlayTrack, or -1 when absent. It is played
     * once, by whichever of onServiceConnected and refreshPlaylistAdapter runs with both playlist
     * and service available, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player connection. On connect it reconciles this playlist with the service's, replays a
     * waiting auto-play request and updates the controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes through the binder's serviceReference; every later step
            // checks playerService for null before using it.
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshing the controls first compares this list with whatever list the service
            // already holds, before the two playlists are reconciled below.
            refreshPlayerUi();
            // A paused session of this playlist resumes the blinking time label, as a Paused
            // broadcast would.
            if (playerService != null && isCurrentPlaylistPlaying()
                    && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Restore the playlist state
            if (playlist != null && playerService != null) {
                Playlist serviceList = playerService.getPlaylist();
                // The service already holds a non-empty list. It is adopted only when
                // isSamePlaylist matches; otherwise the service keeps its own list and this screen
                // shows its own.
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopt the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Taking the service's object means the activity and the service share one
                        // list instance, so the current index, order and playback state the
                        // service has stay in effect here.
                        playlist = serviceList;
                        // startIndex is reset to 0 and auto-play turned off whenever the activity
                        // hands over or confirms a list, here and in the play, pause, stop and
                        // reset paths.
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // With no list, or an empty one, in the service, this activity's list is
                    // handed over.
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the generic play-first
                // request. Both are cleared so auto-play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Mode icons are redrawn from the saved preferences, not from the service's list.
            updateModeIcons();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; playerService keeps its last value.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is given its current file before mergeAndDelete is passed this
            // activity's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio473613_cache.dat");
            // The sync pass brings the cache states of the rows in line once the service is there.
            if (cacheSyncTask != null) {
                // A pass from an earlier connection is cancelled, so only one task works over the
                // list at a time.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // activity must be assigned before execute, because doInBackground and onPostExecute
            // read every field through it.
            cacheSyncTask.activity = Audio473613.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // serviceHolder is cleared together with the flag; cacheService itself keeps its last
            // value.
            serviceHolder = null;
        }
    };
    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the label when blinkVisible is true and hides it otherwise, then
                // flips the flag, so visibility alternates once per tick. stopBlinking makes the
                // label visible again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Pulls the position from the service once per second while it plays. It reschedules itself
     * only while isPlaying is true, so a pause or stop ends the loop until refreshPlayerUi posts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    // -1 means the service has no position, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Opens a named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The list scroll
     * position goes instead to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        final String PREF_FILE = "com.dev.app.majd.alkasim.AudioActivity";
        SharedPreferences prefs = this.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return prefs;
    }
    /**
     * True when the service holds a playlist that isSamePlaylist matches, whether or not anything
     * is playing. Most control and broadcast paths use it to decide whether the service's state
     * concerns this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = playerService != null
            && playlist != null
            && playlist.isSamePlaylist(playerService.getPlaylist());
        return playing;
    }
    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf never returns null and throws
     * IllegalArgumentException for an unknown name, so the fallbacks below run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultPrefVal = Playlist.RepeatMode.OFF.name();
            String prefVal = prefs.getString("REPEAT_MODE", defaultPrefVal);
            mode = Playlist.RepeatMode.valueOf(prefVal);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (playerService != null) {
                mode = playerService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same scheme as getSavedRepeatMode, applied to PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultPrefVal = Playlist.ShuffleMode.SEQUENTIAL.name();
            String prefVal = prefs.getString("PLAYLIST_MODE", defaultPrefVal);
            mode = Playlist.ShuffleMode.valueOf(prefVal);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                mode = playerService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible (-1).
     * It also stores the list's playback state name and current index. commit writes
     * synchronously. refreshPlaylistAdapter later scrolls back to listIndex.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            first = first == -1 ? 0 : first;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * holds this playlist, play shows otherwise, so a service busy with another list leaves the
     * play button visible here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean currentPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * False for null or for the url that last failed, so a stream whose status page could not be
     * read is not fetched again. In that case the progress dialog shows empty metadata straight
     * away.
     */
    private boolean isNewTrackInfo(String html) {
        boolean newInfo = html != null && !html.equals(lastBadHtml);
        return newInfo;
    }
    /**
     * A cache record counts as present only when the cache service is bound, the name is non-empty
     * and a file exists at the path the service builds for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }
    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }
    /**
     * When the menu item exists, the spinner starts at once and the waiting flag is cleared.
     * Otherwise the flag stays set, and onCreateOptionsMenu starts the spinner once it builds the
     * item.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // The menu item is not ready yet; start the spinner once it is
            pending = true;
        }
        refreshSpinnerActive = pending;
    }
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }
    /**
     * Before API 23 the write settings permission is granted at install, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }
    /**
     * A missing telephony manager is treated as a phone. Only PHONE_TYPE_NONE counts as no
     * telephony, which hides the ringtone menu entry and blocks setting a phone ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }
    /**
     * Views here and in the setters below are looked up once and then cached. onStop and playTrack
     * clear some of the cached references, so the next call looks them up again.
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the text is kept and restored
        // across recreation.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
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
     * Resets the seek bar and the time label without disabling the bar; used when the service
     * reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    /**
     * Binds the controls to the service when it holds this playlist, and otherwise resets them to
     * the idle state with the placeholder title. It is called after connecting, in onStart, after
     * a playlist load, from playTrack and on the Playing broadcast.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                boolean hasTrack = playerService.hasCurrentTrack();
                if (hasTrack) {
                    // The seek bar range is the service's duration, so progress values and seekTo
                    // share the service's time units.
                    seekBar.setMax(playerService.getDuration());
                    // The title is replaced only when no title view is cached, no text was set, or
                    // the placeholder is shown, so an error or other message already on screen
                    // stays. playTrack clears titleView to force the refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String track = playerService.getNowPlayingText();
                        setTrackTitle(track);
                    }
                    int position = playerService.getCurrentPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = playerService.getDuration();
                    // A duration of -1 shows 0:00 instead of a formatted time.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // The update loop starts only while playing; a paused or preparing state
                    // leaves the bar where it is.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. Only user drags act. The seek
                // is sent only if the service still holds this list when the drag happens, while
                // the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseVisibility(playerService.isPlaying());
                return;
            }
            // Idle state: the service is missing or holds another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so they reflect the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * Stopping needs the cached time label, which is then made visible so it does not stay hidden
     * mid-blink.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Both icons follow the saved preferences, the same source the click handlers and the options
     * menu consult.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }
    /**
     * The list travels to the manager through its static current playlist, not through the intent,
     * so setCurrentPlaylist must come before startService. The intent carries only the SAVE action
     * and the file name.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.action.SAVE", null,
                this, Audio473613_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473613_playlist.json");
        Audio473613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Stores the request and track first, so the rationale dialog and onRequestPermissionsResult
     * can reach them. There are three outcomes: a rationale dialog whose OK asks for the
     * permission, a direct permission request that uses the request as its code, or, when storage
     * is already granted, an immediate setAsRingtone with the matching type.
     */
    private void requestStorageAndApply(final int request, final int track) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = track;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        // showConfirmDialog gives this listener to both buttons, so the switch
                        // tells OK from Cancel; anything but OK drops the waiting request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio473613.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermissionRequest);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                }
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    okListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    request);
            }
        }
        else {
            // Request codes map to RingtoneManager types. The waiting fields are reset afterwards
            // because nothing is pending any more.
            switch (request) {
                case REQUEST_SET_AS_RINGTONE:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_AS_NOTIFICATION_SOUND:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_AS_ALARM_SOUND:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * Stores the request, then asks whether to open the system screen where the user lets this
     * package modify settings. onActivityResult with REQUEST_WRITE_SETTINGS goes on to the storage
     * step when the grant was given.
     */
    private void requestWriteSettingsAndApply(final int request, final int track) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = track;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI opens the screen on this app's own entry.
                            intent.setData(Uri.parse("package:com.dev.app.majd.alkasim"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }
    /**
     * Asks the manager to load the saved playlist file with a maximum age. The answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.action.LOAD", null,
                this, Audio473613_PlaylistManager.class);
        loadIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473613_playlist.json");
        loadIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for a stream. With metadata, the song title is appended to the item
     * title after a blank line: for example "Radio" with song "Hit" gives "Radio", an empty line,
     * then "Hit". Five status lines are also built. Artist, album and year are cleared so values
     * from an earlier dialog do not show.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata em) {
        String shoutcast;
        // empty() is compared by reference, so only the exact object it returns counts as no
        // metadata.
        if (em != null && em != StreamMetadata.empty()) {
            String lineEnd = System.getProperty("line.separator");
            trackInfoTitle = (em.getSongTitle().length() > 0) ?
                    item.title + lineEnd + lineEnd + em.getSongTitle() :
                    item.title;
            // Any non-zero status reads as online.
            String status = em.status != 0 ?
                    getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            int currUsers = em.currentListeners;
            int currTotalUsers = em.uniqueListeners;
            int peakUsers = em.peakListeners;
            int maxUsers = em.maxListeners;
            int bitrate = em.bitrate;
            // The status text has five lines: online state, current and unique listeners, peak,
            // maximum and bitrate, each formatted through a string resource.
            shoutcast = status + lineEnd +
                    getString(R.string.metadata_current_listeners, currUsers, currTotalUsers) + lineEnd +
                    getString(R.string.metadata_peak_listeners, peakUsers) + lineEnd +
                    getString(R.string.metadata_max_listeners, maxUsers) + lineEnd +
                    getString(R.string.metadata_bitrate, bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the main thread
     * handler. That work closes the progress dialog, fills the fields, scrolls to the top and
     * shows the info dialog, whose content onPrepareDialog binds.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata em) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_DETAILS_PROGRESS_DIALOG);
                    setTrackInfo(item, em);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers (TrackInfoCallback.java, ShowTrackInfoFallback) call these two around
     * filling the fields, in the steps showTrackInfo takes: the dialog opens scrolled to the top.
     */
    void updateTrackInfoViews() {
        // The fields are bound to the dialog's views by onPrepareDialog, which showDialog runs.
    }

    /**
     * Only the scroll offset is reset; the text fields keep their values.
     */
    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds a message dialog whose OK and Cancel buttons share one click listener. Cancelling the
     * dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    /**
     * Builds the share text. Title "T" with album "A" and year "Y" gives "T (A, Y)"; with artist
     * "B" only, "T (B)"; with no extras, just "T". A web URL follows after a space. Without a
     * title the URL stands alone, and with neither (or no item) an empty string is returned.
     */
    private String populateShareText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            boolean titleExists = title != null && title.length() > 0;
            if (titleExists) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // With all three extras the album comes first, then the artist and the year,
                    // for example "T (A, B, Y)".
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    // A shareable uri follows after a space, so "T (A)" with uri "u" becomes "T
                    // (A) u".
                    title = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                itemTitle = title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                itemTitle = item.uri;
            }
        }
        // The composed text is placed into the listening_to string resource. Only an empty
        // composition returns an empty string, and the callers then fall back to the theme name.
        String subject = itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
        return subject;
    }
    /**
     * Builds the lower-case event key "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Audio473613_activity_title);
        return result;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Audio";
        return result;
    }
    /**
     * Hands the manager a playlist built only from this screen's id, the saved modes and the owner
     * class. It then asks the manager to fill the list from the four resource arrays and save it
     * to the playlist file. A PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status ends the
     * spinner started here.
     */
    private void expandPlaylistFromResources() {
        Intent expandIntent = new Intent("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio473613_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This id must stay equal to the one in onCreate, because the isSamePlaylist comparisons
        // with the service's list depend on it.
        builder.id = "Audio473613/playlist_903732_532887_473613";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio473613_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio473613_track_files);
        expandIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio473613_track_titles);
        expandIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio473613_track_descriptions);
        expandIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio473613_track_types);
        expandIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473613_playlist.json");
        expandIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }
    /**
     * Brings a freshly loaded list in line with the service. If the service holds a different
     * playlist, the method returns without change. Otherwise, when the service's object is not the
     * new one, the current track is carried over. The new list then takes the service's playback
     * state and is handed to the service; this last step also happens when the service has no
     * list.
     */
    private void syncWithServicePlaylist(Playlist newList) {
        if (playerService != null && newList != null) {
            Playlist serviceList = playerService.getPlaylist();
            if (serviceList != null) {
                // ensureInitialized runs before isSameInstance; keep the two calls together and in
                // this order.
                Playlist.ensureInitialized();
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list
                    int indexToSelect = serviceList.getCurrentIndex();
                    // The service's own index is kept when its item there is the track the service
                    // is on. Otherwise the track is searched for in the new list, first as an item
                    // and then by uri. For example, a track at index 3 before a reload that is
                    // found at 5 afterwards selects 5.
                    if (indexToSelect == -1
                            || !AudioItem.areSameTrack(serviceList.getItem(indexToSelect), playerService.getCurrentItem())) {
                        AudioItem serviceCurrent = playerService.getCurrentItem();
                        if (serviceCurrent != null) {
                            indexToSelect = newList.indexOfItem(serviceCurrent);
                            if (indexToSelect == -1) {
                                indexToSelect = newList.indexOfUri(serviceCurrent.uri);
                            }
                        }
                        else {
                            indexToSelect = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves the new
                    // list's own current index.
                    if (newList.isValidIndex(indexToSelect)) {
                        newList.setCurrentIndex(indexToSelect);
                    }
                }
                newList.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newList);
            playerService.startIndex = 0;
        }
    }
    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
               statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }
    /**
     * Creates the adapter on first use and swaps the list on later calls, scrolls to the saved
     * listIndex, then runs any waiting auto-play. Without a RecyclerView it returns at once.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio473613));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currentPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
        // Auto-play needs both the list and the service; otherwise the requests stay for
        // onServiceConnected.
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean playerIsThisList = playlist.isSamePlaylist(playerService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another playlist. A running track, or a paused track of this list,
                // is not interrupted.
                if (playerService.isStopped() || playerService.isPaused() && !playerIsThisList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no waiting request there is nothing to play or clear.
                if (!autoPlayPending) {
                    return;
                }
                boolean playerIsThisList = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !playerIsThisList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with the service. Every broadcast is ignored while the service
     * holds another playlist, since it would describe that list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
                intent.getIntExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the pause button already shows and the time restarts at
                    // 0:00.
                    case Preparing:
                        if (playerService != null) {
                            String track = playerService.getNowPlayingText();
                            setTrackTitle(track);
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopping clears the title unless the placeholder is shown.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi sets the range, title and time and restarts the
                    // once-per-second updates.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // A pause shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached; onStop clears it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder. A text that arrives while the service is
                // stopped blanks the title unless the placeholder is shown, matching the Stopped
                // case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (playerService != null
                        && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dev.app.majd.alkasim.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
                // An error message replaces the title, and refreshPlayerUi leaves it there while
                // the title view stays cached, because it is not the placeholder.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the manager's results. The loaded and expanded paths follow one order: note whether
     * the service was on the old list, apply the saved modes, sync with the service, rebuild rows
     * and icons, then give the list to the service if it was on it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before playlist is replaced, so it compares against the list
                // shown until now. A service with no list counts too. A true value implies
                // playerService is not null for the calls below.
                boolean activePlaylistWasPlaying = false;
                if (playerService != null && (playerService.getPlaylist() == null ||
                    playerService.getPlaylist().isSamePlaylist(playlist))) {
                    activePlaylistWasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist restoredList = Audio473613_PlaylistManager.getCurrentPlaylist();
                if (restoredList != null) {
                    playlist = restoredList;
                    // The saved preferences override whatever modes the file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The merged list, with its modes and synced state, is written back to the
                    // playlist file.
                    savePlaylistFile();
                    if (activePlaylistWasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    // Only this path refreshes the controls and resumes blinking for a paused
                    // session.
                    refreshPlayerUi();
                    if (playerService != null && isCurrentPlaylistPlaying()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no loaded list, the list is rebuilt from the resource arrays.
                expandPlaylistFromResources();
            }
            else if ("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded path, except that no save is started, since the expand
                // request already asked to save after expanding, and that the spinner stops even
                // when no list came back.
                boolean activePlaylistWasPlaying = false;
                if (playerService != null && (playerService.getPlaylist() == null ||
                    playerService.getPlaylist().isSamePlaylist(playlist))) {
                    activePlaylistWasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedList = Audio473613_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (activePlaylistWasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant. Only a failed expansion needs
                // action, which ends the spinner; load and save failures change nothing here.
                String statusKey = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on storage and, while the player is bound, with what the
     * player is doing, then redraws the rows on the main thread if anything changed. It reads the
     * activity's fields from the background thread through activity.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio473613 activity;
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist list = activity.playlist;
            boolean modified = false;
            if (list != null && activity.cacheService != null) {
                // cacheAvailable gates every "file is present" answer, so when the cache storage
                // is unavailable, all downloaded records are treated as missing.
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean allowDownloads = NetworkState.isNetworkAvailable();
                if (activity.playerService != null) {
                    boolean isCurrentList = list.isSamePlaylist(activity.playerService.getPlaylist());
                    // For another list the current item is the empty item. The current-track
                    // checks below also test isCurrentList, so they act only on this list.
                    AudioItem current = isCurrentList ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    // isCancelled is tested before each row, so cancel(true) from onStop or a new
                    // connection ends the walk soon.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(current);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, is unmarked.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading when a network is available,
                                // and only for downloadable items that are not live streams.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED when paused. A stopped player leaves both the record and
                            // the modified flag unchanged.
                            if (isCurrentList && isCurrentItem) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only file presence is checked, with the same two
                    // corrections as above.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }
            return new Boolean(modified);
        }
        /**
         * Rows are redrawn only for a pass that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Boolean modified) {
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dev.app.majd.alkasim.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * A colour of -1 takes the primary colour of the toolbar theme. colorActive is the theme's
     * secondary colour derived from colorNormal, and it stays equal to colorNormal without a
     * toolbar theme. Playback buttons and labels get colorNormal, the shuffle and repeat
     * indicators colorActive.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme, colorNormal keeps its previous value.
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
                colorNormal = color;
            }
        }
        else {
            colorNormal = color;
        }
        colorActive = colorNormal;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            colorActive = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), colorNormal);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)  {
            play.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)  {
            pause.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)  {
            titleText.setTextColor(colorNormal);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)  {
            currentTime.setTextColor(colorNormal);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)  {
            prev.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)  {
            next.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)  {
            shuffle.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)  {
            repeat.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)  {
            totalTime.setTextColor(colorNormal);
        }
    }
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // -1 means no background colour was found, and the control bar keeps its background. The
        // foreground is passed on, where -1 likewise means the theme colour.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foreground);
    }
    /**
     * Sequential mode shows the shuffle icon tinted with colorActive. Shuffle mode keeps the
     * current drawable and tints it with colorNormal. Any other mode falls back to the shuffle
     * icon in colorActive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)  {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = colorActive;
                    break;
                case SHUFFLE:
                    color = colorNormal;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * OFF draws the repeat icon in colorActive. ONE_TRACK draws the repeat-one icon in
     * colorNormal. ALL_TRACKS draws the repeat icon, and its final filter is colorNormal.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)  {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorActive;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorNormal;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = colorNormal;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Control bar clicks. Play, pause and stop go to the service as intents built from its action
     * names. Previous and next go to the service only when it holds this playlist; otherwise they
     * move this list's selection and redraw the rows without playing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    // Play hands this list to the service first, so pressing play switches the
                    // service over from another playlist.
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    // The list's current index picks the track, or 0 when there is no list.
                    int currTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", currTrack);
                    playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (playerService != null)  {
                    Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (playerService != null)  {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each click moves from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF,
                // starting from the saved mode.
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                switch (currentMode) {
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
            }
        }
    }
    /**
     * Applies a repeat mode to the service, this list, the icon and the preferences file. The file
     * is what the next getSavedRepeatMode call, and so the next click, reads. A null or empty text
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (playerService != null) {
            playerService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, shuffling each on SHUFFLE,
     * then updates the icon and stores the mode. Switching to SEQUENTIAL here only changes the
     * mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service's list is shuffled separately only when hasSameOrder does not match the
        // activity's list, which was already shuffled above.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // Without a local list, the service's list is shuffled whenever SHUFFLE is chosen.
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null &&
            toastText.length() > 0) {
            showToast(toastText);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track position (see onCreateItemContextMenu) and the group id selects
        // the action; -1 goes straight to super.
        int id = item.getItemId();
        if (id != -1) {
            int group = item.getGroupId();
            // Track info (group 6) is handled after the switch; every other group picks its action
            // here.
            if (group != MENU_GROUP_TRACK_INFO) {
                boolean trackEvent = false;
                switch (group) {
                    case MENU_GROUP_RINGTONE:
                        // Without the write settings grant, the system screen comes first, and
                        // onActivityResult then goes on to the storage step. The menu event counts
                        // as handled while either request is waiting.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestStorageAndApply(REQUEST_SET_AS_RINGTONE, id);
                            }
                            else {
                                requestWriteSettingsAndApply(REQUEST_SET_AS_RINGTONE, id);
                            }
                            return true;
                        }
                        break;
                    case MENU_GROUP_NOTIFICATION:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStorageAndApply(REQUEST_SET_AS_NOTIFICATION_SOUND, id);
                            }
                            else {
                                requestWriteSettingsAndApply(REQUEST_SET_AS_NOTIFICATION_SOUND, id);
                            }
                            return true;
                        }
                        break;
                    case MENU_GROUP_ALARM:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStorageAndApply(REQUEST_SET_AS_ALARM_SOUND, id);
                            }
                            else {
                                requestWriteSettingsAndApply(REQUEST_SET_AS_ALARM_SOUND, id);
                            }
                            return true;
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        if (shareAllowed) {
                            Intent share = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(id);
                                if (selectedItem != null) {
                                    String subject = populateShareText(selectedItem);
                                    // An item with neither title nor uri gives an empty share
                                    // text, which is replaced by the listening_to text with the
                                    // theme name.
                                    if (subject.length() == 0) {
                                        subject = getString(R.string.listening_to,
                                                ColorHelper.getThemeName(this, themeColorIndex));
                                    }
                                    share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, subject);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (share != null) {
                                startActivity(share);
                                return true;
                            }
                        }
                        break;
                    // Builds a play intent for this row. It carries the track index, the playlist
                    // id, the manager action prefix, an optional title and a PendingIntent that
                    // loads the saved playlist file. The intent is wrapped in a PendingIntent and
                    // handed with the download to the cache service, directly when it is bound or
                    // through a DOWNLOAD intent with AUTOPLAY set.
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentList = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.dev.app.majd.alkasim.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                                if (currentList != null) {
                                    playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID", currentList.id);
                                }
                                playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio473613_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio473613_PlaylistManager.createLoadIntent(this,
                                        "Audio473613_playlist.json");
                                playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // IdGenerator.next() gives each PendingIntent its own request
                                // code. PendingIntents with the same code and an equal intent are
                                // treated as one, and with flags 0 the earlier extras are kept, so
                                // a reused code could start the wrong track.
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // A null PendingIntent ends the action with an error toast and
                                // starts no download.
                                if (service == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, service);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                trackEvent = true;
                            }
                        }
                        break;
                    // Downloads without playing, directly when the cache service is bound or
                    // through a DOWNLOAD intent with AUTOPLAY false.
                    case MENU_GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(selectedItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service.
                    case MENU_GROUP_CANCEL_DOWNLOAD:
                        if (playlist != null && cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                                return true;
                            }
                        }
                        break;
                    // Both play groups start the row's track.
                    case MENU_GROUP_PLAY:
                    case MENU_GROUP_ALTERNATE_PLAY:
                        playTrack(id);
                        trackEvent = true;
                        break;
                    case MENU_GROUP_PAUSE:
                        // Pause and stop act only on the row that is the current track of this
                        // playlist while the service holds it.
                        if (playerService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(playerService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this,
                                    playerService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;
                    case MENU_GROUP_STOP:
                        if (playerService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(playerService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent stopIntent = new Intent(playerService.getStopAction(), null, this,
                                    playerService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;
                    // For the service's current track of this list, the player seeks to 0 and the
                    // stored progress is cleared. For any other row only the stored progress is
                    // cleared, which needs the cache service.
                    case MENU_GROUP_RESET:
                        if (playerService != null && playlist != null) {
                            boolean itemReset = false;
                            if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                playerService.startIndex = 0;
                                playerService.setAutoPlay(false);
                                playerService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getItemUri(id), 0);
                                }
                                itemReset = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getItemUri(id), 0);
                                itemReset = true;
                            }
                            if (itemReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_DELETE:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                if (cacheService != null) {
                                    cacheService.delete(selectedItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    // Unknown groups go to the base class; every other case that breaks still ends
                    // in return true below.
                    default:
                        return super.onContextItemSelected(item);
                }
                if (trackEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (playlist != null) {
                // Track info keeps the item in pendingItem and shows the progress dialog;
                // onPrepareDialog then starts the fetch for it.
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(TRACK_DETAILS_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, passing
     * the item, the list's folder and the type. It refuses with a toast when external storage is
     * not mounted, the index is invalid, the item is a live stream, or a phone ringtone is asked
     * for on a device without telephony.
     */
    private void setAsRingtone(int track, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(track)) {
                    selectedItem = playlist.getItem(track);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String typeStr = getRingtoneTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringTypeLabel = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringTypeLabel), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its label. Any other type throws; the callers here pass only
     * the three constants.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelResId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * Selects the track in this list, then starts it through the service. Nothing plays when the
     * adapter or the service is missing, but the selection is still made. Without a binding the
     * same intent is used to bind, and the controls are then refreshed from onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next refreshPlayerUi replace the title with
            // the new track's text.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Builds a row's menu with the row position as every item id, so onContextItemSelected can
     * find the track. Entries are added only when their flag allows, and the header falls back to
     * a generic title when the row has no item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
                // Each cache entry is added only where its handler acts: a remote file that is not
                // cached can be downloaded, a queued or downloading one cancelled, a cached one
                // deleted.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Without a bound cache service the state counts as NONE, so the download
                    // entries are offered and their handlers fall back to intents.
                    CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(item.uri).state
                            : CacheItem.CacheState.NONE;
                    if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else if (cacheService != null && cacheService.isCached(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_from_cache);
                    }
                    else {
                        menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Reset position seeks the current track of this playlist to its start, or clears
                // the position kept with a cache entry.
                if (item != null && !item.type.isLiveStream() && playerService != null
                        && ((playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
                            || (cacheService != null && cacheService.isDownloaded(item.uri)))) {
                    menu.add(MENU_GROUP_RESET, position, 0, R.string.audio_context_menu_reset_position);
                }
            }
        }
    }

    /**
     * Receives the tags read from a file or asset. On success it posts to the main thread to fill
     * the dialog, using the tag title when present and the item's title otherwise, plus the item's
     * description; the stream status is cleared.
     */
    private class TrackInfoCallback implements InfoCallback {
        private final AudioItem item;
        TrackInfoCallback(AudioItem item) {
            this.item = item;
        }
        @Override
        public void onTrackInfo(final TrackInfo info) {
            // A null result means the tags could not be read.
            if (info == null) {
                onTrackInfoFailed();
                return;
            }
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_DETAILS_PROGRESS_DIALOG);
                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                        trackInfoAlbum = info.album;
                        trackInfoArtist = info.artist;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
        }
        /**
         * Clears the fetch state and posts the fallback that shows the item's basic details.
         */
        void onTrackInfoFailed() {
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new TrackInfoFailure(item));
            }
        }
    }

    /**
     * Receives stream status results. Metadata goes straight to showTrackInfo, which posts the
     * dialog work to the main thread.
     */
    private class StreamInfoCallback implements StreamInfoTask.Callback {
        private final AudioItem item;
        StreamInfoCallback(AudioItem item) {
            this.item = item;
        }
        @Override
        public void onMetadata(StreamMetadata em) {
            showTrackInfo(item, em);
        }
        /**
         * A url whose server gives no status page (-1) or an HTTP error (-3) is kept in
         * lastBadHtml, so it is not queried again; the task then shows empty metadata.
         */
        @Override
        public void onError(String url, int code) {
            if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
                lastBadHtml = url;
            }
        }
    }

    // Falls back to the basic details of the item when its tags cannot be read
    private class TrackInfoFailure implements Runnable {
        private final AudioItem item;
        TrackInfoFailure(AudioItem item) {
            this.item = item;
        }
        @Override
        public void run() {
            showTrackInfo(item, null);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item. It closes the dialog and
     * reports that the item could not be found.
     */
    private class MissingTrackReporter implements Runnable {
        @Override
        public void run() {
            removeDialog(TRACK_DETAILS_PROGRESS_DIALOG);
            Toast.makeText(Audio473613.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets up the controls and the list, restores the dialog and title state, reads the auto-play
     * track only on a fresh start, then obtains the playlist. The player service is bound later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio473613_activity_title);
        // The control bar is a ViewStub replaced by the music_controls layout; if inflation gives
        // nothing back, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button that is found is routed to onClick; missing buttons are skipped.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColorIndex == -1) {
            themeColorIndex = ColorHelper.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo also turns true when a fetch was pending, so the load below drops
            // its age limit in both cases.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Only a fresh start reads the extra, so a recreated activity does not auto-play
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is made. The flags are
        // recomputed only on a fresh start, and the spinner resumes if an expansion is running.
        if (!Audio473613_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473613_track_types,
                    R.array.Audio473613_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is normally DateUtils.DAY_IN_MILLIS, 86,400,000 ms, and 0 while
                // the info dialog is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A list that cannot be expanded is built synchronously from the resource arrays.
                // It uses the same id as expandPlaylistFromResources, so isSamePlaylist comparisons
                // with the service's list hold on both paths.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio473613/playlist_903732_532887_473613";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio473613_track_files,
                        R.array.Audio473613_track_titles,
                        R.array.Audio473613_track_descriptions,
                        R.array.Audio473613_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio473613_track_types,
                        R.array.Audio473613_track_files);
            }
            if (Audio473613_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Handles the return from the write settings screen. If the grant was given and a request is
     * waiting, the storage step runs next, which may apply the ringtone at once; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStorageAndApply(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running details fetch and the blinker, and drops the player reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        playerService = null;
        super.onDestroy();
    }

    /**
     * Saves the dialog fields, the spinner and refresh flags and the title. The keys must match
     * the ones onCreate reads, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is up and its view exists; otherwise
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoDialogView != null) {
            View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",  trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText",  statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * The info dialog's OK button and its cancel both clear showingTrackInfo, so it is not treated
     * as open after recreation. Cancelling the progress dialog while a task is set cancels the
     * fetch, drops the pending item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoDialogView = (inflater.inflate(R.layout.audio_track_info, null));
                Dialog infoDlg = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                dlg = infoDlg;
                break;
            case TRACK_DETAILS_PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_DETAILS_PROGRESS_DIALOG);
                        }
                    }
                });
                dlg = pd;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }
    /**
     * Managed dialogs call this before each showing. In the info dialog, each of the five sections
     * (artist, album, year, stream status, description) has a heading, a divider and a text, shown
     * when its field is non-empty and hidden otherwise; an empty title shows the no-title text.
     * For the progress dialog, it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoDialogView != null) {
                    TextView titleView = (TextView) trackInfoDialogView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                                getString(R.string.track_has_no_title) : trackInfoTitle;
                        titleView.setText(title);
                    }
                    View heading = trackInfoDialogView.findViewById(R.id.artist_heading);
                    View line = trackInfoDialogView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    heading = trackInfoDialogView.findViewById(R.id.album_heading);
                    line = trackInfoDialogView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    heading = trackInfoDialogView.findViewById(R.id.year_heading);
                    line = trackInfoDialogView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    heading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    heading = trackInfoDialogView.findViewById(R.id.description_heading);
                    line = trackInfoDialogView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved scroll offset is restored through post, once the view has
                            // been laid out; this happens only in the description branch.
                            final ScrollView scrollView = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
                break;
            case TRACK_DETAILS_PROGRESS_DIALOG:
                AudioItem pi = pendingItem;
                if (pi != null) {
                    // Live streams query their status page, unless the url is the one that failed
                    // before, in which case empty metadata is shown at once.
                    if (pi.type.isLiveStream()) {
                        String url = pi.uri;
                        if (isNewTrackInfo(url)) {
                            pendingItem = pi;
                            StreamInfoCallback callback = new StreamInfoCallback(pi);
                            StreamInfoTask streamInfo = new StreamInfoTask(callback);
                            trackInfoTask = streamInfo;
                            streamInfo.execute(new String[] { url });
                        }
                        else {
                            showTrackInfo(pi, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = pi;
                        TrackInfoCallback callback = new TrackInfoCallback(pi);
                        // Assets are opened from the playlist folder: for example, folder "audio"
                        // and uri "a.mp3" give "audio/a.mp3". A missing or empty folder uses the
                        // uri as it is.
                        if (pi.isAsset()) {
                            AssetInfoTask info = new AssetInfoTask(callback);
                            trackInfoTask = info;
                            try {
                                String assetPath = pi.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                info.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened falls back to the item's basic
                                // details.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailure(pi));
                                }
                            }
                        }
                        else {
                            // Other items are read from their uri by FileInfoTask.
                            FileInfoTask info = new FileInfoTask(callback);
                            trackInfoTask = info;
                            info.execute(new String[] { pi.uri });
                        }
                    }
                }
                else {
                    // With no pending item, the reporter closes the spinner and shows an error.
                    if (handler != null) {
                        handler.post(new MissingTrackReporter());
                    }
                }
                break;
        }
    }
    /**
     * The share action is pinned with its icon when showShareAction is set, and removed otherwise.
     * The refresh item is kept only when needRefresh is set, and a spinner start that
     * startRefreshSpinner deferred happens now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return result;
    }
    /**
     * Cases that leave handled false, including both shuffle items after they apply their mode, go
     * on to the base class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The list scrolls to the playlist's current track; without one a toast says so.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before the list is rebuilt from resources.
                    savePlaybackPosition();
                    expandPlaylistFromResources();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            // The share text comes from the service's now-playing text and shareable uri when the
            // service has a track, else from this list's current item, and else from the theme
            // name.
            case R.id.share:
                {
                    String subject = "";
                    if (playerService != null && playerService.hasCurrentTrack()) {
                        String trackTitle = playerService.getNowPlayingText();
                        if (trackTitle != null &&
                                trackTitle.length() > 0 &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            subject = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri()) {
                            if (subject.length() > 0) {
                                subject = subject + " ";
                            }
                            subject = subject + currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        subject = populateShareText(playlist.getCurrentItem());
                    }
                    if (subject.length() == 0) {
                        subject = getString(R.string.listening_to, ColorHelper.getThemeName(this, themeColorIndex));
                    }
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, subject);
                    startActivity(share);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, null);
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, null);
                    handled = false;
                }
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                int resId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on;
                MenuItem menuItem = sub.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = sub.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }
    /**
     * Codes 1 to 3 apply the matching ringtone type to the stored track when the first result is a
     * grant. The waiting request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_AS_NOTIFICATION_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_AS_ALARM_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, perms, results);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        streamType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running. serviceStarting stops a
        // second bind before the connection reports in.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.dev.app.majd.alkasim.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // cacheBound follows bindService's result, so a bind that fails is tried again on the
            // next start.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start with the local broadcast manager and
        // unregistered in onStop.
        if (playbackReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) {
                broadcastManager.registerReceiver(playbackReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.majd.alkasim.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dev.app.majd.alkasim.Audio473613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.majd.alkasim.Audio473613.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The controls are refreshed with the last known player reference, before the new
        // connection reports in.
        refreshPlayerUi();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        // The scroll position and playback state are stored each time the activity leaves the
        // foreground.
        super.onPause();
        savePlaybackPosition();
        retainedForConfigChange = false;
    }
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio473613_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a binding that has not connected yet.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * On return from the stopped state, an expandable playlist is refreshed according to its saved
     * status. EXPANDED re-expands from resources, SAVED reloads the file with a one-day age limit,
     * and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus plStatus = Audio473613_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
                return;
            }
            if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

}
