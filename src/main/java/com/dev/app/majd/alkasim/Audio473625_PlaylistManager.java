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

/**
 * A service that loads, expands and saves playlists. 
 * Sends broadcast messages when loading, expanding or saving is complete or if 
 * errors occur.
 */
public class Audio473625_PlaylistManager extends IntentService {

    /** The intent action to load (open). */
    private static final String ACTION_LOAD = 
        "com.dev.app.majd.alkasim.Audio473625.PlaylistManager.action.LOAD";

    /** 
     * The intent action to expand. The playlist expanded is the currently 
     * loaded playlist.
     */
    private static final String ACTION_EXPAND = 
        "com.dev.app.majd.alkasim.Audio473625.PlaylistManager.action.EXPAND"; 

    /** The intent action to save. The playlist saved is the currently loaded one. */
    private static final String ACTION_SAVE = 
        "com.dev.app.majd.alkasim.Audio473625.PlaylistManager.action.SAVE"; 

    /** The intent action to cancel any pending actions. */
    private static final String ACTION_CANCEL = 
        "com.dev.app.majd.alkasim.Audio473625.PlaylistManager.action.CANCEL";

    /** 
     * The intent data string extra that identifies the file that the playlist is loaded 
     * from or saved to.
     */
    public static final String EXTRA_FILENAME = 
        "com.dev.app.majd.alkasim.PlaylistManager" + ".extra.FILENAME";

    /**
     * The intent data string extra that carries the name() of a PlaylistStatus value; it is set on
     * not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = 
        "com.dev.app.majd.alkasim.PlaylistManager" + ".extra.STATUS";

    /** 
     * The intent data string extra that identifies the playlist a broadcast
     * refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = 
        "com.dev.app.majd.alkasim.PlaylistManager" + ".extra.PLAYLIST_ID";

    /** 
     * The intent extra expected to contain the milliseconds after which a 
     * serialized playlist is considered 'stale'. 
     * A zero or negative value disables the age check when an
     * <code>ACTION_LOAD</code> intent is received. 
     */
    private static final String EXTRA_MAX_AGE_MILLSECS = 
        "com.dev.app.majd.alkasim.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";

    /** 
     * The intent extra expected to contain a <code>boolean</code> value that indicates
     * whether the playlist being expanded should be saved again after
     * expansion.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.dev.app.majd.alkasim.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

    /** The extra expected to contain the resource id of the string array with the 
     * file of each item to expand. */
    public static final String EXTRA_FILES_RES_ID = 
        "com.dev.app.majd.alkasim.PlaylistManager" + ".extra.FILES_RES_ID";

    /** 
     * The extra expected to contain the resource id of a string array with 
     * the title of each item being expanded.
     */
    public static final String EXTRA_TITLES_RES_ID = 
        "com.dev.app.majd.alkasim.PlaylistManager" + ".extra.TITLES_RES_ID";

    /** 
     * The intent extra expected to contain the resource id of a string array with 
     * the description of each item being expanded. 
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.dev.app.majd.alkasim.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";

    /**
     * The intent extra expected to contain the resource id of a string array with 
     * the track type of each item being expanded. 
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.dev.app.majd.alkasim.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

    /** 
     * The broadcast action to send a listener indicating that a playlist 
     * has been loaded. The extra <code>EXTRA_FILENAME</code> is set to the file of the
     * loaded playlist and the extra <code>EXTRA_PLAYLIST_ID</code> is set to the unique 
     * id of the loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
        "com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** 
     * The broadcast action to send a listener indicating that a playlist was not loaded (open). 
     * The extra <code>EXTRA_FILENAME</code> is set to the file of the playlist that failed
     * to load and <code>EXTRA_STATUS</code> to the current status.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** 
     * The broadcast action to send a listener indicating that a playlist has been expanded. 
     * The extra <code>EXTRA_PLAYLIST_ID</code> is set to the 
     * unique id of the expanded playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED 
        = "com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** 
     * The broadcast action to send a listener indicating that a playlist has been saved. 
     * The extra <code>EXTRA_FILENAME</code> is set to the file of the saved playlist.
     */
    public static final String BROADCAST_PLAYLIST_SAVED 
        = "com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** 
     * The broadcast action sent to a listener indicating that an error has occurred
     * when trying to load, save or expand a playlist. 
     * If <code>EXTRA_FILENAME</code> or <code>EXTRA_PLAYLIST_ID</code> are set, the 
     * error was caused by the playlist identified in the intent. The 
     * <code>EXTRA_STATUS</code> extra is set to a <code>PlaylistStatus</code> value.
     */
    public static final String BROADCAST_ERROR = 
        "com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.ERROR";

    /**
     * Passed to the IntentService constructor, so it also names the worker thread.
     */
    private static final String TAG = "Audio473625_PlaylistManager";

    /**
     * Names the shared preferences file that holds the stored status. With a trailing '.', it is
     * also the prefix of every action and broadcast string above, but not of the EXTRA_ names.
     */
    private static final String PREF_ID = 
        "com.dev.app.majd.alkasim.Audio473625.PlaylistManager";

    /**
     * Key under which setStatus stores PlaylistStatus.name().
     */
    private static final String PREF_STATUS = "STATUS";

    /** The currently loaded playlist. */
    private static Playlist currentPlaylist = null;

    /** The current status of the service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Cancel any actions in progress. */
    private volatile boolean cancelled;

    /** Loads and saves a playlist from and to a local file. */
    private volatile Playlist.PlaylistLoader loader;

    /** Creates a playlist by expanding the current playlist. */
    private volatile Playlist.PlaylistBuilder expander;

    /** 
     * Broacasts messages via a messaging center to local listeners. 
     */
    private LocalBroadcastManager broadcastManager;

    /** 
     * Creates an instance of the service. Specifies a name for the service 
     * for use in logging messages if any occur. 
     */
    public Audio473625_PlaylistManager() {
        // IntentService runs every onHandleIntent call on one worker thread, one intent at a time.
        super(TAG);
    }

    /**
     * Returns an intent that can be used to load a playlist file.
     * @param context The context used to create the intent.
     * @param url The name of the file to load.
     * @return the intent
     */
    static Intent createLoadIntent(final Context context, final String url) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio473625_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, url);
        // A zero age disables the stale check. Without this extra, onHandleIntent falls back to a
        // 24 hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLSECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the serialized file whose location is specified and verifies 
     * that the playlist is not too old.
     * @param fileLoc The namespace-local name of the file to load from.
     * @param maxAgeInMsec The maximum age of the file; zero or less disables the check.
     * @return the playlist loaded or null if playlist could not be loaded.
     */
    private Playlist loadPlaylist(final String fileLoc, final long maxAgeInMsec) {
        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy, running on the main thread, can
        // cancel it.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) { return playlist; }
        try {
            // Sampled before loading so the age is measured from when loading began.
            final long now = System.currentTimeMillis();
            loader.load(this, fileLoc);

            // if the load was cancelled or failed, don't create the object
            if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
            if (loader.isCancelled() || loader.hasFailed()) { return playlist; }

            // Example: a 24 hour limit is 86,400,000 ms. A file stamped 25 hours ago has an age of
            // 90,000,000 ms, so it is STALE and null is returned.
            final long ageInMsec = now - loader.savedTimeMillis;
            // A negative age, meaning a timestamp in the future, also counts as stale, but only
            // when the check is enabled.
            if (maxAgeInMsec > 0 && (ageInMsec < 0 || ageInMsec > maxAgeInMsec)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Reached only for a playlist that passed the age check.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before IOException. FileNotFoundException is a subclass, and
            // the reverse order does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /** Gets the stored status of the service. Should be called to 
     * retrieve the last stored status instead of trying to remember the last
     * status sent in a broadcast message because a broadcast message is not 
     * sent for each status change.
     * @param context the context of the service.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = 
            context.getSharedPreferences(PREF_ID, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            statusVal = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusVal;
    }

    /** Gets the prefix of the action strings used by this service.
     * @return The prefix of the actions of this service.
     */
    public static String getActionPrefix() {
        return PREF_ID + '.';
    }

    /** 
     * Sets the current playlist.
     * @param selectedPlaylist the currently selected playlist..
     */
    static void setCurrentPlaylist(final Playlist selectedPlaylist) {
        // The field is static, so the playlist outlives this service instance for as long as the
        // process lives.
        currentPlaylist = selectedPlaylist;
    }

    /**
     * Saves a plyalist object to a file.
     * @param playlistToSave Playlist to save.
     * @param fileLoc The namespace-local name of the file to save to.
     */
    private void savePlaylist(final Playlist playlistToSave, final String fileLoc) {
        // A null playlist or a null or empty file name skips saving and falls through to
        // ERROR_SAVING.
        if (playlistToSave != null 
         && fileLoc != null && !fileLoc.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy sees this loader and leaves it running while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) { return; }
            try {
                loader.save(this, fileLoc);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileLoc);
                broadcastManager.sendBroadcast(intent);
                // Skips the error status and error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileLoc, null);
    }

    /** Sets the status of the service and stores it in the shared preferences.
     * @param statusVal The new status.
     */
    private void setStatus(final PlaylistStatus statusVal) {
        // Kept both in memory for broadcasts and in preferences for the static getters. commit()
        // writes synchronously, so other components read the new value at once.
        this.status = statusVal;
        final SharedPreferences prefs 
            = this.getSharedPreferences(PREF_ID, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, statusVal.name());
                editor.commit();
            }
        }
    }

    /** Broadcasts an error message.
     * @param fileName Name of playlist that has encountered an error.
     * @param playlistId The unique id of the playlist with error.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so every caller sets the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist.
     * @return the playlist, or null if no playlist is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the stored status is set to LOADING or EXPANDING.
     * @param context The context of the call.
     * @return true if the stored status is equal to LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus anotherStatus = getStoredStatus(context);
        // Reads the persisted status rather than the field, so it works without a service
        // instance.
        return (anotherStatus == PlaylistStatus.LOADING
        || anotherStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True if the playlist manager is saving or expanding the current playlist.
     * @param context The context of the call.
     * @return true if saving or expanding the current playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus anotherStatus = getStoredStatus(context);
        return (anotherStatus == PlaylistStatus.SAVING
        || anotherStatus == PlaylistStatus.EXPANDING);
    }

    
    /**
     * True if the playlist manager is expanding the current playlist.
     * @param context The context of the call.
     * @return true if expanding the current playlist.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus anotherStatus = getStoredStatus(context);
        return (anotherStatus == PlaylistStatus.EXPANDING);
    }


    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast needs this manager, so nothing may be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);        
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // cancel the loader unless saving
        if (status != PlaylistStatus.SAVING 
         && loader != null 
         && (loader.isLoading() || loader.isSaving())) {
            // An in-progress save is never cancelled. The loader is stopped by setting its state
            // directly.
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null 
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24L * 60 * 60 * 1000 = 86,400,000 ms, used when the extra is
                // absent.
                final long maxAgeInMsec = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLSECS, 24L * 60L * 60L * 1000L);

                // An empty or missing file name fails without attempting a load.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlistLoaded = loadPlaylist(filename, maxAgeInMsec);

                // Cancellation set from onStartCommand on the main thread wins even if the load
                // succeeded. currentPlaylist is then left unchanged.
                if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlistLoaded != null) {
                        currentPlaylist = playlistLoaded;
                        final Intent myIntent = new Intent();
                        myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        myIntent.putExtra(EXTRA_FILENAME, filename);                        
                        myIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
                        broadcastManager.sendBroadcast(myIntent);
                    } else {
                        final Intent myIntent = new Intent();
                        myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylist (STALE, NOT_FOUND or
                        // ERROR_LOADING).
                        myIntent.putExtra(EXTRA_STATUS, status.name());
                        myIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(myIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so later reassignment does not affect this
                // expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                final String replacePlaylistId = playlistToExpand.id;
                // All four resource ids must be supplied. They are read as parallel arrays below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveExpandedList = false;
                // Saving is requested only when a file name is given. A null name still passes
                // here, but savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveExpandedList = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived before expansion started skips the build entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources parentres = this.getResources();
                    if (parentres != null) {
                        // Built with the id and name of the playlist it replaces.
                        expander =
                            new Playlist.PlaylistBuilder(
                                    playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            final String[] itemUrls = parentres.getStringArray(filesResId);
                            final String[] itemTitles = parentres.getStringArray(titlesResId);
                            final String[]
                                    itemDescriptions = parentres.getStringArray(descriptionsResId);
                            final String[] itemTypes = parentres.getStringArray(trackTypesResId);

                            // Copies the remaining metadata from the old playlist onto the new
                            // one.
                            expander.description = playlistToExpand.description;
                            expander.author = playlistToExpand.author;
                            expander.category = playlistToExpand.category;
                            expander.artwork = playlistToExpand.artwork;
                            expander.ownerClassName = playlistToExpand.ownerClassName;

                            newPlaylist = expander.addTracks(itemUrls, itemTitles, itemDescriptions, itemTypes).build();
                        }
                    }
                }
                // Cancellation during the build takes precedence over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, replacePlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the old playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (newPlaylist != null) {
                        currentPlaylist = newPlaylist;
                        final Intent myIntent = new Intent();
                        myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        myIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(myIntent);
                    }
                    // Runs after the expanded broadcast. Its SAVED or ERROR_SAVING status
                    // overwrites EXPANDED.
                    if (saveExpandedList) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, replacePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio473625_PlaylistManager.currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    } // end method onHandleIntent

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // another intent is still being handled. The cancel intent is still queued below, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
} // end class Audio473625_PlaylistManager
