/*
 * Shows an audio playlist in a list with a bar of playback controls, and drives playback through a
 * bound playback service (AudioService) and a bound cache service (AudioCacheService). Both
 * services are bound in onStart and released in onStop, along with three local broadcast receivers
 * that carry service state, ringtone results and playlist manager results back into the UI. The
 * playlist is either built from resource arrays in onCreate or loaded and expanded by the playlist
 * manager service, then adopted through its broadcasts. The shared `playlist` field is handed to
 * the playback service whenever a track starts, and isPlayingCurrentPlaylist decides whether
 * controls and broadcasts act on the service or only on the local list. Context menu actions are
 * keyed by menu group id, and the ringtone, notification and alarm actions pass through a
 * write-settings check, then a storage permission check, before SetRingtoneService is started.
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
 * The activity acts as its own click listener for the control buttons and as the row click and
 * context-menu listener that setupPlaylistAdapter passes to the PlaylistAdapter.
 */
public class Audio473629 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * A single static checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // store the accent color here
    int accentColor = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the action code (1 ringtone, 2 notification sound, 3 alarm sound) while a permission
     * dialog or the system settings screen is open; -1 means nothing is pending. Every outcome
     * path resets it together with pendingTrackIndex.
     */
    private int pendingPermissionType = -1;
    /**
     * List position of the track that the pending action applies to, or -1. It is read back by
     * onRequestPermissionsResult and onActivityResult, so it must be set before a permission
     * request is sent.
     */
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint; applyToolbarTheme replaces it with the palette color or the toolbar theme's
     * primary color. It tints the play, pause, previous and next buttons, the time texts, the
     * title and an active indicator.
     */
    private int primaryColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators while their mode is off; applyToolbarTheme derives
     * it from the toolbar theme, falling back to primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack binds again when
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart skips binding
     * while either flag is set, and onStop unbinds when either is set, so a bind still in flight
     * is also released.
     */
    private boolean serviceStarting = false;
    /**
     * The four enable flags decide which context menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action: when false onCreateOptionsMenu removes it, when true it
     * is forced onto the bar.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick so the elapsed time alternates between visible and invisible.
     */
    private boolean blinkState = false;
    // Handler used to execute events on the app's main thread:
    private final Handler handler = new Handler();
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy; almost every
     * control path checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it,
     * onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again on connection, so onStop only
     * unbinds a bind that the system accepted.
     */
    private boolean cacheServiceBound;
    private AudioCacheApi cacheServiceHelper;
    // Blinks the elapsed time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is only looked up on the first setCurrentTimeText call, so a tick
            // before that point does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    // Progress loop
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // onStop sets seekBar to null, so a tick that arrives after the activity stops ends
            // the loop here.
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none to report; the elapsed text then falls
            // back to 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Posting on the seek bar ties the loop to that view; with a position of 65000 ms
                // the bar moves to 65000 and the text becomes TimeFormat.format(65000).
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start, -1 when
     * none; it is consumed once, either here on connection or in setupPlaylistAdapter, and reset
     * to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Runs when the playback service binds: it stores the service, refreshes the controls,
     * reconciles the service playlist with the activity's list and then performs any pending
     * auto-play.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder wraps a reference to the service; its get() can yield null, which is why
            // the following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Set up the seekbar
            refreshPlaybackUi();
            if (audioService != null) {
                // Restores the paused blink when the service is paused on this same list, for
                // example after the activity was recreated while playback was paused.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty list receives the activity's list without
                // starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit auto-play track takes priority over playAtStart; both are cleared
                // afterwards so the start happens only once per connection.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playAtStart = false;
                }
                else if (playAtStart) {
                    // Start playing the first track of the list
                    playTrack(0);
                    playAtStart = false;
                }
            }
            // Indicators are read from the saved preferences, not from the service list, because
            // the preference value wins in getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Runs when the cache service binds: it points the service at its cache file and starts a
     * background pass that reconciles row cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // The current cache file is set before mergeAndDelete is called with the
            // activity-specific file name, and the two calls stay in this order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio473629_cache.dat");
            // The sync pass brings the cache states of the rows in line once the service is there.
            if (cacheSyncTask != null) {
                // Any earlier pass is cancelled so at most one sync task works on the playlist at
                // a time.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads everything through this reference, so it must be assigned before
            // execute.
            cacheSyncTask.activity = Audio473629.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The helper is dropped together with the bound flag when the service goes away.
            cacheServiceHelper = null;
        }
    };

    /**
     * The title is followed by album, artist and year in parentheses, skipping empty ones. Title
     * "Intro" with album "Live" and artist "Band" gives "Intro (Live, Band)", and with only an
     * artist it gives "Intro (Band)". A URL, when present, follows after a space. Without a title
     * the URL alone is used, and with neither an empty string is returned.
     */
    private String getNowPlayingText(AudioItem item) {
        // Starts empty so that an item with neither title nor URL yields an empty result, which
        // callers replace with a fallback message.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean withAlbum = album != null && album.length() > 0;
                boolean withArtist = artist != null && artist.length() > 0;
                boolean withYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the fixed order album, artist, year; for example
                // album "Live" and year "2001" with no artist gives "Intro (Live, 2001)".
                if (withAlbum || withArtist || withYear) {
                    title += " (";
                    if (withAlbum) {
                        title += album;
                        if (withArtist) {
                            title += ", " + artist;
                        }
                        if (withYear) {
                            title += ", " + year;
                        }
                    }
                    else if (withArtist) {
                        title += artist;
                        if (withYear) {
                            title += ", " + year;
                        }
                    }
                    else if (withYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URL is appended only for items that report a shareable URI; "Intro (Band)"
                // with URI "u" becomes "Intro (Band) u". The title is never empty at this point,
                // so the space is always added.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // A non-empty text is wrapped in the listening_to string resource; an empty one stays
        // empty so share handlers can detect it and use their fallback.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of the set-as-sound flow after the write-settings check: with
     * WRITE_EXTERNAL_STORAGE already granted it calls setAsRingtone at once, otherwise it asks for
     * the permission, using the action code as request code so onRequestPermissionsResult can
     * resume.
     */
    private void requestStoragePermissionAndSet(int type, int trackIndex) {
        // Stored first because the dialog and the permission result callback only get the action
        // back through these fields.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user sees an explanation
            // first and the request is sent only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is used as request code, which equals the
                                // action code 1, 2 or 3 passed in.
                                ActivityCompat.requestPermissions(Audio473629.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            // Cancel and any other button share this listener, and each of them
                            // drops the pending action.
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Request permission. The result will be handled in onRequestPermissionsResult(), which continues the operation.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already exists
            switch (type) {
                case 1: {
                    // Codes 1 to 3 map to RingtoneManager ringtone, notification and alarm types,
                    // the same mapping onRequestPermissionsResult uses.
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The pending values are cleared after an immediate set; an unknown type sets nothing
            // but is still cleared.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Asks the playlist manager service to load the saved playlist JSON; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and
     * NOT_LOADED triggers an expansion.
     */
    private void loadPlaylistService(long maxAgeMillisecs) {
        Intent pmIntent = new Intent("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.action.LOAD", null, this, Audio473629_PlaylistManager.class);
        pmIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473629_playlist.json");
        // Callers pass 86400000 ms (24 hours), or 0 from onCreate when track info was being shown
        // or fetched at recreation.
        pmIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(pmIntent);
    }
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2) and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched for dialog 3; set before showDialog(3), cleared when info
     * is shown or the fetch is cancelled, and saved as a Parcelable across recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Compared against a live stream URI in differsFromLastBad and carried across recreation under
     * the LastBad7Html key; volatile so a value written on another thread is seen here.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and list are both ready; onCreate sets it false
     * and each consumer resets it after use.
     */
    private boolean playAtStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Writes the list scroll position, and when a playlist exists its playback state name and
     * current index, to this activity's private preferences; setupPlaylistAdapter reads listIndex
     * back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // The layout manager reports -1 when no row is fully visible, for example with an empty
        // list, and that is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity goes
                // further into the background.
                editor.commit();
            }
        }
    }

    /**
     * True only when the service exists and its playlist is the same list as the activity's.
     * Controls, seek handling and the broadcast receiver all use it to decide whether to act on
     * the service or only on the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        if (playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so older
     * versions always pass.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only a device reporting
     * PHONE_TYPE_NONE returns false, which hides and blocks the ringtone action.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    protected RecyclerView recyclerView;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh action; both progress helpers depend
     * on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * replays it and the instance state saves it.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh action; set in onCreate for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Show the refresh progress on the refresh action, or remember to do so once the action exists
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Expanding the action view is how the progress is shown on the refresh action; once
            // shown, no pending request remains.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            // For example onCreate can call this while the manager is expanding, before the menu
            // is built; onCreateOptionsMenu then sees the flag and shows the progress.
            progressStartPending = true;
        }
    }

    /**
     * Hide the refresh progress on the refresh action
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * only fills the dialog while it is set, and it survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Brings seek bar, times, title and buttons in line with the service: full state when the
     * service plays this list, otherwise everything reset to no track.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when no title view is cached yet or the placeholder
                // is shown. playTrack clears trackTitleView, so a newly started track always gets
                // its title here.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop, which keeps running only while the
                    // service reports playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A fresh listener is installed on every refresh. Only user drags act: they seek the
            // service when it plays this list and otherwise just update the elapsed text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        // Update elapsed time text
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
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // Rows are redrawn so none keeps showing a playing state for this list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * plays this list, play otherwise. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        // Hide play button while playing
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Show pause button instead
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps it to; CacheSyncTask uses it to check download flags against disk.
     */
    private boolean hasCachedFile(String file) {
        return audioCacheService != null && file != null && file.length() > 0 && new File(audioCacheService.getPath(file)).exists();
    }

    /**
     * A null URI counts as not different, so it is never fetched as a stream.
     */
    private boolean differsFromLastBad(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    private static String getAnalyticsEvent() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button id; the cancel
     * listener covers back-press and outside taps, which never reach the click listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showToast(String message) {
        // Null and empty messages are ignored, so callers can pass null to change a mode without a
        // toast.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Get a theme from the bar background palette color or from custom styling
     *
     * @param paletteColor pass the palette color of the bars (or -1 to read from styles)
     */
    private void applyToolbarTheme(int paletteColor) {
        // With -1 the color comes from the toolbar_theme attribute; if that attribute does not
        // resolve, primaryColor keeps its earlier value.
        if (paletteColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                paletteColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                primaryColor = paletteColor;
            }
        }
        else {
            primaryColor = paletteColor;
        }
        // Secondary defaults to primary and is only refined when the toolbar theme resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(primaryColor);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat take the secondary tint here; the update indicator methods switch an
        // active mode to primaryColor.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
    }

    /**
     * Set a ringtone, notification sound, or alarm sound
     *
     * @param index the index of the sound to use as the new ringtone
     * @param type the type of sound to set
     */
    private void setAsRingtone(int index, int type) {
        // External storage must be mounted, because SetRingtoneService receives the item and its
        // folder to work with.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Do not allow setting a live stream type as a ringtone, notification sound, or alarm
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds are still
                // allowed on such devices.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The work is handed to SetRingtoneService with the item, the playlist folder and
                // the RingtoneManager type; its RINGTONE_SET and ERROR broadcasts reach
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used by the context menu to display names; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Cached controls views; seekBar is reset to null in onStop and found again by
     * refreshPlaybackUi or the Stopped broadcast.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The view is looked up on first use so callers can run before or after the controls stub is
     * inflated.
     */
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
     * Makes the row current in the activity's list, then, when the adapter yields an item and the
     * service exists, hands the whole list to the service and sends a play intent carrying
     * TRACK_INDEX. Without a service only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, not the playlist, so a position the adapter cannot
            // resolve sends no play request.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The intent targets the service's own class and play action, so the running service
            // receives it through startService.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // Bind to Service
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the per-activity
     * preferences used for scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.majd.alkasim.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The preference value wins, defaulting to OFF when nothing is saved; the playlist, then the
     * service, then OFF are used only when preferences are unavailable. An unknown stored name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: stored name first with SEQUENTIAL as default, then the
     * playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState, applied after
     * binding in onPrepareDialog and reset to 0 for each new info.
     */
    int trackInfoScrollY;

    /**
     * @param metadata null will remove the shoutcast metadata and only display the Title field value
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The request is cleared before the post, so a cancel arriving in between finds no task to
        // cancel.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fetch progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    // Null or empty metadata shows only the item title. Otherwise the song title
                    // follows the item title after a blank line, and the status, listener and
                    // bitrate lines fill the shoutcast section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The platform line separator builds the title block and the shoutcast
                        // section, one fact per line.
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status shows the online text; the remaining lines give
                        // current and unique listeners, peak, maximum and bitrate, in that order.
                        trackInfoShoutcast =
                                (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Stream metadata carries no artist, album or year, so those sections are
                    // cleared and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show track info
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which binds these fields to the dialog
                    // views.
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers (InfoLoadedCallback, ShowTrackInfoTask) call these three around filling
     * the fields, in the steps showTrackInfo takes: the request is cleared, and the dialog opens
     * scrolled to the top.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    void buildTrackInfoMessage() {
        // The fields are bound to the dialog's views by onPrepareDialog, which showDialog(2) runs.
    }

    void prepareTrackInfoDialog() {
        // Makes the next binding of the info dialog start at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, saves it as
     * PLAYLIST_MODE and updates the indicator; message null shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the activity's list right away.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when hasSameOrder does not report
                // it matching the activity's list, so one shared instance just shuffled above is
                // not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and takes the primary tint; SEQUENTIAL and any
            // other mode reset the drawable and take the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS use the primary
            // tint, OFF and other values the secondary tint.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The second color filter call replaces the first, so the indicator ends up
                    // tinted with primaryColor.
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode directly, unlike shuffle, then the activity's list, the indicator
     * and the REPEAT_MODE preference follow; message null shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save the mode as a general preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands the new playlist to the playback service, keeping the current track and playback state when it is the same list
     */
    private void synchPlaylist(Playlist newList) {
        // Nothing happens without a service or a new list; when the service has no list yet the
        // new one is simply handed over.
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service holds the activity's own instance, the new list is handed over
                // without index matching. Otherwise a different list makes the method return and
                // the service keeps its list.
                if (!current.isSameInstance(playlist)) {
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service list's index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as item
                    // and then by URI: an item at 3 in the old list found at 7 in the new one
                    // makes 7 current.
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A track that is not found leaves index at -1, and the new list keeps its own
                    // current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows show whether playback
                // runs or is paused.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass run after the cache service binds: it checks each row's cache entry against
     * the file on disk and, with a playback service, mirrors play states and starts queued
     * downloads. It returns whether any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned before execute; every read in doInBackground goes through this reference.
         */
        Audio473629 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Cached files count as present only while the cache storage can be read. When
                // cacheAllowed is false, every downloaded item below is reset as if its file were
                // missing. Downloads are started only while connected.
                boolean cacheAllowed = NetworkState.isCacheAvailable();
                final boolean online = NetworkState.isNetworkAvailable();
                // With a playback service the pass also handles queued downloads and play states;
                // without one it only checks download flags against the files.
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different list, an empty item stands in for the
                    // current item, so no row is treated as current.
                    final AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation from a rebind or onStop is checked before each row, so a
                        // stopped pass leaves the remaining rows untouched.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        final boolean isCurrent = item.isSameTrack(currentAudioItem);
                        // Only entries for which isDownloaded is true are checked against the file
                        // on disk.
                        if (activity.audioCacheService.isDownloaded(url)) {
                            // First, examine item state in cache
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // Check if item is marked as downloaded but missing file
                                boolean downloaded = cacheAllowed && activity.hasCachedFile(cacheItem.fileName);
                                // A flagged download whose file is gone, or whose cache storage is
                                // unavailable, loses its flag.
                                if (!downloaded) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if item is marked as downloaded but missing file
                                boolean downloaded = cacheAllowed && activity.hasCachedFile(cacheItem.fileName);
                                if (downloaded) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Do not start downloading anything if not online
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                // Stop all other playing items and streams of the playlist
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // Refresh the current item local audio playback state
                        if (isCurrentPlaylist) {
                            if (isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            // First, examine item state in cache
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // Check if item is marked as downloaded but missing file
                                boolean downloaded = cacheAllowed && activity.hasCachedFile(cacheItem.fileName);
                                // A consistent download is skipped before playlistChanged is set,
                                // so only real changes cause a redraw.
                                if (downloaded) {
                                    // If downloaded, then leave the item + file alone
                                    continue;
                                }
                                else {
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if item is marked as downloaded but missing file
                                boolean downloaded = cacheAllowed && activity.hasCachedFile(cacheItem.fileName);
                                if (downloaded) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                // Leave any other state alone
                                continue;
                            }
                            playlistChanged = true;
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean playlistChanged = (Boolean) result;
            if (this.isCancelled()) {
                return;
            }
            // The adapter is redrawn only when an entry changed and the list view still exists.
            if (playlistChanged && activity.recyclerView != null) {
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, such as a row no longer bound in the list, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the action code as group id and the list position as item id, the
     * pair onContextItemSelected decodes. Download, cancel and delete are offered for downloadable
     * non-live items according to their cache state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The header shows the track title; with no item it uses a generic title and omits
                // track info.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
            // Each cache entry is added only where its handler acts: a remote file that is not
            // cached can be downloaded, a queued or downloading one cancelled, a cached one deleted.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service the state counts as NONE, which offers the
                // download entries.
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.uri).state
                        : CacheItem.CacheState.NONE;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Reset position seeks the current track of this playlist to its start, or clears the
            // position kept with a cache entry.
            if (item != null && !item.type.isLiveStream() && audioService != null
                    && ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        || (audioCacheService != null && audioCacheService.isDownloaded(item.uri)))) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio473629_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" parent name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; canWriteSettings is asked again
     * and, when allowed, the flow goes on to the storage permission step with the saved action and
     * track.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a flow already cleared elsewhere is not
                // resumed.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's list to the service and starts it at the list's current index,
        // or 0 without a list; nothing happens until the service is connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service when it plays this list; otherwise only the
            // activity's cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // A manual advance is marked MANUAL, so the playlist can treat it differently
                    // from automatic progress.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a confirming
            // toast.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step
            // with its own toast.
            switch (mode) {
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

    /**
     * The item id carries the list position and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1 goes to super. A case that ends in break still reaches
     * the final return true, so the event counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean isDownloaded = false;
        switch (item.getGroupId()) {
            // Track info
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that dialog reads it to start the fetch.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Ringtone
            case 1: {
                if (ringtoneEnabled) {
                    // Without write-settings access the system screen comes first and
                    // onActivityResult resumes; with it the flow goes straight to the storage
                    // permission step. Both paths end in setAsRingtone.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            // Notification sound
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            // Alarm sound
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            // Share
            case 4: {
                String nowPlaying;
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // Share uses the row's own now-playing text; an empty text is replaced
                            // by listening_to filled with ColorHelper.getThemeName for
                            // accentColor.
                            nowPlaying = getNowPlayingText(playlistItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, ColorHelper.getThemeName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Only a built intent is started and reported as handled; the error paths
                    // break out of the switch.
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            // Download and play
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes from IdGenerator keep the play and load
                        // PendingIntents from matching each other or earlier ones.
                        int id = IdGenerator.next();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        // Intent for the playback service to play the item once it is downloaded
                        Intent intent = new Intent("com.dev.app.majd.alkasim.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID", current.id);
                        }
                        intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX", Audio473629_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", title);
                        }
                        // Add intent to load the playlist in the playlist manager
                        Intent openPlaylistManagerIntent = Audio473629_PlaylistManager.createLoadIntent(this, "Audio473629_playlist.json");
                        // The nested load intent lets the receiver ask the playlist manager to
                        // load the saved playlist file.
                        intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), openPlaylistManagerIntent, 0));
                        PendingIntent broadcastIntent = PendingIntent.getService(this, id, intent, 0);
                        // A null PendingIntent means playback could not be scheduled; the user
                        // gets an error and no download starts.
                        if (broadcastIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the download is
                        // requested with an intent carrying AUTOPLAY and the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, broadcastIntent);
                        }
                        else {
                            // Use Intent to run cache service to download and play a file
                            Intent cacheServiceIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT", broadcastIntent);
                            startService(cacheServiceIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Download
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The direct call needs the bound service; otherwise a DOWNLOAD intent
                        // with AUTOPLAY false starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        // Use Intent to run cache service to download a file
                        Intent cacheServiceIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                        cacheServiceIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
                        startService(cacheServiceIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancel download
            case 13: {
                // Cancelling needs the bound cache service; without one the selection falls
                // through to the final return.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Play
            case 14:
            // Groups 14 and 15 both start the row through playTrack.
            case 15: {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause
            case 16: {
                // Pause and stop are sent only for the list the service is playing and for its
                // current position.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop also reset the service's start index and auto-play before the
                    // command is sent.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Stop
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Reset position
            case 18: {
                // For the current track of the list the service is playing, playback seeks to 0
                // and any stored cache progress is cleared; for another row only the stored
                // progress is cleared. Either way the rows are redrawn.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        }
                        isDownloaded = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        isDownloaded = true;
                    }
                    if (isDownloaded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Delete
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent with
                        // the URI starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        }
                        // Use Intent to run cache service to delete a file
                        Intent cacheServiceIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
                        startService(cacheServiceIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * First step of the set-as-sound flow on Android 6.0 and later: it stores the pending action
     * and, after OK, opens the system screen for this package with request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent getWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen takes the app as a package: URI so it opens on this
                        // application's entry.
                        getWriteSettings.setData(Uri.parse("package:com.dev.app.majd.alkasim"));
                        Audio473629.this.startActivityForResult(getWriteSettings, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio473629_activity_title);
        boolean savedTrackInfo = false;
        // The controls layout is inflated into the stub. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // When the stub yields no view it is hidden, and the following lookups of the control
            // buttons find nothing and skip them.
            if (view == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip relayout of its own size when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorHelper.getDefaultColor(this);
        }
        // Track info fields, status text and refresh flags are restored under the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                // A fetch still in progress at recreation counts like a shown dialog when choosing
                // the load age below.
                savedTrackInfo = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intentUsed = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if (intentUsed != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intentUsed.getIntExtra("AutoPlayTrack", -1);
            intentUsed.getBooleanExtra("fromNotification", false);
        }
        playAtStart = false;
        // Three paths: while the manager is loading or expanding only the flags and progress are
        // set; an expandable list is loaded through the manager; anything else is built directly
        // from the resource arrays.
        if (!Audio473629_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473629_track_types, R.array.Audio473629_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long rate = 86400000L; // 24 hours
                if (showingTrackInfo || savedTrackInfo) {
                    // With track info shown or being fetched the load uses a maximum age of 0;
                    // otherwise it uses 24 hours.
                    rate = 0L;
                }
                loadPlaylistService(rate);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same fixed id is given to the empty list built in expandPlaylist.
                builder.id = "Audio473629/playlist_903732_532887_473629";
                builder = builder.fromResources(this,
                        R.array.Audio473629_track_files,
                        R.array.Audio473629_track_titles,
                        R.array.Audio473629_track_descriptions,
                        R.array.Audio473629_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupPlaylistAdapter();
            }
        }
        else {
            // On recreation the flags restored from the bundle are kept; a fresh start computes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio473629_track_types, R.array.Audio473629_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh progress; the EXPANDED or ERROR
            // broadcast hides it.
            if (Audio473629_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the toolbar theme supply the colors until onToolbarSwatchReady passes a palette
        // color.
        applyToolbarTheme(-1);  // default
    }

    /**
     * The activity's list; it is replaced by the service's instance on connection and by the
     * manager's list on LOADED and EXPANDED broadcasts, and stays null until one is built or
     * loaded.
     */
    private Playlist playlist;
    /**
     * Installs the adapter or points the existing one at the current list, restores the saved
     * scroll row, then performs any pending auto-play once the service is available.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473629));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // This scrolls the list so that the item is at the top of the viewport
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // The pending track plays only when the service is stopped, or paused on another
                // list; for example, a service playing another list is left alone, and the request
                // is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else {
                // Without a play-at-start request there is nothing left to do.
                if (!playAtStart) {
                    return;
                }
                // Play the first track of the current list
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
            }
            playAtStart = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not filled
                                // or saved as open afterwards.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next track info request builds it again and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share action is pinned to the bar with its icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh action stays only for manager-backed lists; a progress request made before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same layout when the delayed load is signalled.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // The service reference is dropped; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown in the track info dialog; they are kept in the instance state so a recreated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 binds the stored info fields to its views; dialog 3 starts the fetch that later
        // fills them.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to the track_has_no_title text.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View dividerContainer = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, its heading, divider line and text, is shown only when its
                    // text is non-empty and hidden entirely otherwise; the same pattern repeats
                    // for album, year, shoutcast and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (dividerContainer != null) {
                            dividerContainer.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dividerContainer != null) {
                            dividerContainer.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    dividerContainer = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (dividerContainer != null) {
                            dividerContainer.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dividerContainer != null) {
                            dividerContainer.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    dividerContainer = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (dividerContainer != null) {
                            dividerContainer.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dividerContainer != null) {
                            dividerContainer.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    dividerContainer = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (dividerContainer != null) {
                            dividerContainer.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dividerContainer != null) {
                            dividerContainer.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    dividerContainer = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dividerContainer != null) {
                            dividerContainer.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; before that the view may not be tall enough to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore the saved scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (dividerContainer != null) {
                            dividerContainer.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // A live stream is queried with StreamInfoTask unless its URI equals
                    // lastBadHtml, in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            gettingTrackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new MetadataCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // Show empty info
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        gettingTrackInfoItem = item;
                        // The tags of an asset or file go to InfoLoadedCallback, which shows them
                        // with the title and description.
                        InfoCallback fetcher = new InfoLoadedCallback(this, item);
                        // Assets and files are handled differently
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(fetcher);
                            trackInfoTask = task;
                            try {
                                String name = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset name: folder
                                // "audio" with URI "a.mp3" opens "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    name = folder + "/" + name;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(name);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show the info known for the item
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(fetcher);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, for example after recreation without a pending
                    // request, the progress dialog is removed instead.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // With a current service track the message is the listening_to text of the service
                // title followed by the shareable URI; for example title "Intro" and URI "u" give
                // that text plus " u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (currentAudioItem.hasShareableUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentAudioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, ColorHelper.getThemeName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // The list scrolls to the playlist's current track; without one a toast says so.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
                    // An offset of 0 places the current row at the top of the list.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list, so
                // setupPlaylistAdapter can restore it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // The shuffle items leave handled false, so the selection is also passed to super.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items only act and count as handled when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        // Unhandled items go to super, and its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are written on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The list is published through the manager's static holder before the SAVE intent starts the
     * service.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.action.SAVE", null, this, Audio473629_PlaylistManager.class);
        pmIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473629_playlist.json");
        Audio473629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu menuShuffle = shuffleItem.getSubMenu();
            if (menuShuffle != null) {
                // The checked submenu entries follow the stored modes, so they match the
                // indicators.
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = menuShuffle.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu menuRepeat = repeatItem.getSubMenu();
            if (menuRepeat != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                    // OFF and any other mode check the repeat-off entry.
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = menuRepeat.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 were issued by requestStoragePermissionAndSet; an empty result
        // array means the request was cancelled and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including codes handed to super.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists react on restart: an EXPANDED status expands again, SAVED
        // reloads with a 24-hour maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio473629_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Try to load saved playlist
                long rate = 86400000L; // 24 hours
                loadPlaylistService(rate);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and to save it
     * afterwards; the PLAYLIST_EXPANDED broadcast delivers the result and hides the progress shown
     * here.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio473629_PlaylistManager.class);
        // This is an empty list with the same id, expand mode, owner and saved modes as the list
        // built in onCreate. It is handed to the manager through setCurrentPlaylist before the
        // service starts, together with the resource array ids to expand from.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio473629/playlist_903732_532887_473629";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist list = builder.build();
        // The list must be published before the service starts.
        Audio473629_PlaylistManager.setCurrentPlaylist(list);
        pmIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473629_track_files);
        pmIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473629_track_titles);
        pmIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473629_track_descriptions);
        pmIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473629_track_types);
        pmIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473629_playlist.json");
        pmIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        showRefreshProgress();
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
        // Records that a configuration change is retaining the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The fetch item is only saved while a fetch is pending, so onCreate can tell whether one
        // was in progress.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is shown; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is active or pending; serviceStarting is set first so
        // playTrack or a second onStart does not bind twice.
        if (!serviceBound && !serviceStarting) {
            // Bind to Service
            serviceStarting = true;
            Intent intent = new Intent("com.dev.app.majd.alkasim.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null, this, AudioCacheService.class);
            // The flag comes from bindService's return value, so a refused bind is retried on the
            // next onStart.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // all three and clears the fields.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.majd.alkasim.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter saveRingtoneFilter = new IntentFilter("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET");
            saveRingtoneFilter.addAction("com.dev.app.majd.alkasim.SetRingtoneService.ERROR");
            saveRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, saveRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter recentPlaylistFilter = new IntentFilter("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            recentPlaylistFilter.addAction("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            recentPlaylistFilter.addAction("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            recentPlaylistFilter.addAction("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            recentPlaylistFilter.addAction("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.ERROR");
            recentPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, recentPlaylistFilter);
            }
        }
        // The controls are refreshed from whatever the service state is at this point; the
        // connection callback refreshes again once the service is bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A manager-backed list is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio473629_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync pass is cancelled so it does not keep working after the activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, and both flags are reset so onStart binds
        // again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Cached views are cleared so later lookups find them again, and the progress loop ends on
        // its next tick.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        // A swatch of -1 leaves the controls background alone; the text color is still passed on,
        // where -1 reads the toolbar theme.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; saved across
     * recreation and compared with the no_track text.
     */
    private String statusText;

    /**
     * Records the text before touching the view, so the value survives even when the title view
     * cannot be found.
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
     * Broadcast Receiver to get messages on playlist save, load, expand, and error states
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlayList = true;
                // The decision is made before the list is replaced; a service with no list yet
                // still counts as current, while a missing service or one holding another list
                // does not.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlayList = false;
                }
                // Saved modes are read before the swap and applied to the loaded list, so the
                // user's shuffle and repeat choices survive the reload.
                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode existingShuffle = getShuffleMode();
                Playlist loadedList = Audio473629_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;
                    synchPlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is saved again through the manager after loading.
                    savePlaylist();
                    if (isCurrentPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the handover the controls are refreshed, and a paused service on this
                    // list resumes the blink.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Download playlist and save
                expandPlaylist();
            }
            else if ("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlayList = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlayList = false;
                }
                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode existingShuffle = getShuffleMode();
                Playlist expandedList = Audio473629_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;
                    synchPlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The expanded list is not saved here, since expandPlaylist asked the manager
                    // to save after expanding.
                    if (isCurrentPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden whether or not a list arrived.
                hideRefreshProgress();
            }
            else if ("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOP
            }
            else if ("com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING needs UI work, hiding the refresh progress; valueOf
                    // throws for a status name the enum does not contain.
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(status);
                    switch (pmStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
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
     * Broadcast Receiver to get playback state, position, now playing text and error messages from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action)) {
                // Get extra data included in the Intent
                String stateValue = intent.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
                intent.getIntExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
                // Preparing resets the progress and shows the new title; Stopped clears position
                // and title; Playing runs a full refresh, which restarts the progress loop; Paused
                // starts the blink.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    case Preparing: {
                        // Get the title name and show it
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
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // Reset the progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Reset text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Get extra data included in the Intent
                    int seekPosition = intent.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);
                    // The service's reported position moves the bar and the elapsed text together.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the name and show it
                String message = intent.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while stopped, a non-empty text is
                // blanked when a real title is already displayed.
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            }
            else if ("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED".equals(action)) {
                // NOP
            }
            else if ("com.dev.app.majd.alkasim.broadcast.ERROR".equals(action)) {
                // Show error message
                String message = intent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
                // Error messages take the place of the track title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            // Delegates to the shared blink timer; each tick toggles the elapsed time's
            // visibility.
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // The timer is stopped only when the time view exists, and the view is then forced visible
        // so a stop mid-blink never leaves it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; both actions are accepted
     * without any change to the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // NOP
            }
            else if ("com.dev.app.majd.alkasim.SetRingtoneService.ERROR".equals(action)) {
                // NOP
            }
        }
    }
}
