/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued request at a
 * time, and reports each outcome through local broadcasts. Progress is held as a PlaylistStatus,
 * kept both in a volatile field and in private SharedPreferences, so the static helpers can query
 * it from any ContextWrapper without a running instance. A playlist that is loaded or expanded is
 * stored in the static currentPlaylist, and EXPAND and SAVE read that field as their input, so a
 * LOAD or setCurrentPlaylist has to come before them. CANCEL is caught in onStartCommand on the
 * main thread, which flags the loader and builder that onHandleIntent is using.
 */
package com.dev.app.majd.alkasim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473627_PlaylistManager extends IntentService {
    private static final String ACTION_EXPAND = "com.dev.app.majd.alkasim.Audio473627.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.dev.app.majd.alkasim.Audio473627.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dev.app.majd.alkasim.Audio473627.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dev.app.majd.alkasim.Audio473627.PlaylistManager.action.CANCEL";
    /**
     * Every action and broadcast name in this class starts with this prefix, so callers can use
     * getActionPrefix to recognise them. The EXTRA keys do not share it.
     */
    private static final String ACTION_PREFIX = "com.dev.app.majd.alkasim.Audio473627.PlaylistManager.";

    private static final String BROADCAST_ERROR = "com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.majd.alkasim.Audio473627.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries status.name(), so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREFS_STATUS as the enum constant's name, written by setStatus
     * and parsed by readStatus.
     */
    private static final String PREFS_NAME = "com.dev.app.majd.alkasim.Audio473627.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and by callers of the static accessors.
     * broadcastPlaylistID and setCurrentPlaylist replace it, and EXPAND and SAVE take their input
     * from it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Starts as UNKNOWN for each new instance, while the value persisted in preferences outlives
     * the instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so once a CANCEL arrives it also affects any
     * later LOAD or EXPAND handled by this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio473627_PlaylistManager() {
        super("Audio473627_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both this helper and the two around it read the persisted status, not the field, so they
     * still work when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored string that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the file whatever its saved time. Without this
     * extra, onHandleIntent falls back to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio473627_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in onHandleIntent depends on this being set first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save in progress is marked cancelled unless the status is SAVING, so a save
        // started by SAVE or savePlaylist is left alone. The builder is cancelled only while
        // pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL can reach work that
        // onHandleIntent is already doing. The intent is still passed to super, and when it is
        // later dequeued onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is persisted as LOADING first, so readStatus and isLoadingOrExpanding
                // report the load while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancellation is reported even when a playlist came back, because
                    // loadPlaylist runs to completion before this check.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Besides broadcasting, this makes the loaded playlist the new
                        // currentPlaylist.
                        broadcastPlaylistID(BROADCAST_PLAYLIST_LOADED, playlist, filename);
                    } else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND has no input of its own: it needs a playlist already loaded or set.
                Playlist source = getCurrentPlaylist();
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept in a local so the error broadcasts below can still name the source
                    // playlist.
                    String sourceId = source.id;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int fileTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, so
                    // with the flag set savePlaylist runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips building. The status becomes
                    // CANCELLED_EXPANDING, and that prevents the ERROR_EXPANDING branch below from
                    // sending a second broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources rsc = getResources();
                        if (rsc != null) {
                            // Stored in the field before the tracks are added, so a CANCEL
                            // arriving while building can reach it through onStartCommand.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null) {
                                final String[] files = rsc.getStringArray(filesResID);
                                final String[] titles = rsc.getStringArray(titlesResID);
                                final String[] descriptions = rsc.getStringArray(descriptionsResID);
                                final String[] fileTypes = rsc.getStringArray(fileTypesResID);
                                // The expanded playlist keeps the original's description, author,
                                // artwork, category and owner.
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.artwork = source.artwork;
                                expander.category = source.category;
                                expander.ownerClassName = source.ownerClassName;
                                // Tracks come from the four string-array resources whose IDs
                                // arrived as extras, each defaulting to 0 when absent.
                                playlist = expander.addTracks(files, titles, descriptions, fileTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a build interrupted by cancel is reported as
                    // cancelled even if a playlist was returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        // currentPlaylist now becomes the expanded playlist, and the save below
                        // writes that same object.
                        broadcastPlaylistID(BROADCAST_PLAYLIST_EXPANDED, playlist, null);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before the save is what stops onDestroy from marking the loader
                // cancelled while it writes.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Null or empty input and an IOException from save both end in ERROR_SAVING and an error
     * broadcast carrying the filename. Other exception types are not caught here.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand and onDestroy can mark the save cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                Intent messageIntent = new Intent();
                messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(messageIntent);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Captured before loading, so the age is measured from when the read started, not
                // from when it finished.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A loader that was cancelled without failing leaves the status at LOADING and
                // returns null, and onHandleIntent then reports the cancellation through
                // isCancelled.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.savedTimeMillis;
                    // With a limit of 86400000, a file saved 25 hours ago has an age of
                    // 90000000 and is STALE. A negative age, meaning a timestamp in the future, is
                    // also STALE unless the limit is 0 or less.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the static currentPlaylist as well as broadcasting its id. A null playlist sends
     * nothing and changes nothing. Only the load path passes a filename.
     */
    private void broadcastPlaylistID(String action, Playlist playlist, String filename) {
        if (playlist != null) {
            Intent messageIntent = new Intent();
            messageIntent.setAction(action);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            if (filename != null)
                messageIntent.putExtra(EXTRA_FILENAME, filename);
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(messageIntent);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError reads it for EXTRA_STATUS.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns. Blocking is acceptable because it only runs on
                // the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Every failure and cancellation uses this one action, so receivers tell the cause apart by
     * the status extra. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(messageIntent);
    }
}
