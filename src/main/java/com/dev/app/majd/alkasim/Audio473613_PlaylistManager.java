/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Callers build intents
 * (createLoadIntent for loads), start the service, and listen for the PLAYLIST_* or error
 * broadcasts, which carry the filename, playlist id and status name. A static currentPlaylist
 * links the steps: a load or setCurrentPlaylist fills it, expand reads it and replaces it with the
 * expanded playlist, and save writes whatever it holds. Every status change is also committed to
 * SharedPreferences, so the static is* queries can report progress from any Context. Cancel
 * requests skip the queue in onStartCommand and flag the running loader or expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous background loading, expanding and saving of playlists.
 */
public class Audio473613_PlaylistManager extends IntentService {
	/*- Static constants
		 *--------------------- */
    private static final String PLAYLIST_MANAGER_STATE = "com.dev.app.majd.alkasim.Audio473613.PlaylistManager";

    /**
     * Key under which setStatus commits the current status name and readStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.dev.app.majd.alkasim.Audio473613.PlaylistManager.";
    /**
     * Result broadcast actions are this prefix plus a name; the error broadcast is built from this
     * prefix in broadcastError rather than from a constant.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Extra keys use a prefix without the Audio473613 segment that ACTION_PREFIX has, so senders
     * and receivers must use these constants rather than rebuild keys from getActionPrefix.
     */
    private static final String TOKEN_PREFIX = "com.dev.app.majd.alkasim.PlaylistManager.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = TOKEN_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = TOKEN_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = TOKEN_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = TOKEN_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS = TOKEN_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = TOKEN_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = TOKEN_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = TOKEN_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = TOKEN_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * These are sent only through LocalBroadcastManager, so receivers must register with it in the
     * same process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/*- Instance variables
		 *-------------------- */

    /**
     * Holds the playlist most recently loaded or constructed
     */
    private static Playlist currentPlaylist;

    /**
     * The broadcast manager used to send the result broadcasts
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set to true to cancel an operation currently in progress
     */
    private volatile boolean cancelled;

    /**
     * The status of the current or most recent operation
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The file loader to use for loading and saving playlist files
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander to use for expanding a playlist into its full-length format.
     */
    private volatile Playlist.PlaylistBuilder expander;


	/*- Constructor
		 *------------- */

    public Audio473613_PlaylistManager() {
        // IntentService uses this name for its worker thread, where every onHandleIntent call
        // runs, one intent at a time in arrival order.
        super("Audio473613_PlaylistManager");
    }


	/*- Static methods
		 *---------------- */

    static Intent createLoadIntent(Context context, String filename) {
        // specify that a playlist file is to be loaded
        Intent result = new Intent(ACTION_LOAD, null, context, Audio473613_PlaylistManager.class);

        // specify which playlist file to load
        result.putExtra(EXTRA_FILENAME, filename);

        // a max age of 0 disables the staleness check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Loads a saved playlist
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        // Returns null if the load is cancelled, the file is invalid or stale, the file is not
        // found, or an I/O error occurs. The status records which one (an invalid file as
        // ERROR_LOADING), except for a cancelled load, which leaves the status unchanged.
        long start = 0;

        Playlist result = null;

        // create a playlist loader that we can use to cancel the load operation if necessary
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when loading began. For example, with maxAgeMillisecs
                // 86400000 and savedTimeMillis 90000000 ms before start, the age exceeds the limit
                // and the playlist is STALE.
                start = System.currentTimeMillis();
                // The load blocks this worker thread; a cancel from onStartCommand or onDestroy
                // sets loader.loadState to CANCELLED, which is why the loader is stored in the
                // field before this call.
                loader.load(this, playlistFilename);

                if (loader.isCancelled()) {
                    // nothing was loaded
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = start - loader.savedTimeMillis;
                    // A negative age (savedTimeMillis later than start) also counts as stale, but
                    // only when a positive max age is set.
                    if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // createPlaylist runs only after the age check passes, so a stale file
                        // yields null even though it was read.
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for NOT_FOUND to be told apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Reads the value that setStatus committed, so it works from any component's context
        // without a reference to the service.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());

            // Only setStatus writes this key, always via name(), so valueOf maps it back to the
            // same constant; with no key stored yet the result stays UNKNOWN.
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    /**
     * Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a caller supply the playlist that later EXPAND and SAVE intents work on without a
        // load; since it is static, the value outlives any one service instance in the process.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // With no playlist, or with a null or empty filename, the save fails at once with
        // ERROR_SAVING and an error broadcast, and no file is touched. For example, an EXPAND
        // intent with saveAfterExpanding true but no filename extra reaches this branch with
        // filename null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the field so onStartCommand can flag it; onDestroy leaves it
            // alone because the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            else {
                try {
                    this.loader.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver that calls readStatus
                    // sees the finished state.
                    setStatus(PlaylistStatus.SAVED);

                    // playlist was saved.  Send broadcast
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy on this instance; the persisted copy feeds
        // the static queries.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit() writes synchronously rather than in the background, so the value is
                // persisted before the caller goes on to send its broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The kind of error travels as the status name, so callers must call setStatus before this
        // method; every caller in this class does.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

        if (playlistFilename != null)
            intent.putExtra(EXTRA_FILENAME, playlistFilename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

	/*- Getters, setters
		 * ------------------ */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These queries read the persisted status, not the instance field, so they answer from any
        // context even when no service instance exists.
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so every broadcast sent from onHandleIntent
        // finds broadcastManager set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running load, but let a running save finish
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
                this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expander is cancelled both before it starts and while it runs.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so that isLoadingOrExpanding reports the load while
                // it runs.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // With a missing or empty filename no file is opened; a null filename also leaves
                // the error broadcast without a filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // handle the cancelled scenario
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // Any of three signals counts as a cancel: the flag set by ACTION_CANCEL,
                        // the loader's state, or a cancelled expander from an earlier expand. Each
                        // reports CANCELLED_LOADING, even if a playlist was returned.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Notify the receiver that the playlist could not be loaded
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist recorded: NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        i.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(i);
                    } else if (playlist != null) {
                        // playlist was loaded.  Send broadcast
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or setCurrentPlaylist left here; with
                // none, it fails as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    boolean saveAfterExpanding;

                    Playlist expandedPlaylist = null;

                    String playlistId = playlist.id;

                    // All four resource ids must be supplied, because a missing extra gives 0,
                    // which is never a valid resource id, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty filename turns saving off here; a null filename keeps the
                    // extra's value and then fails inside savePlaylist with ERROR_SAVING.
                    if ("".equals(filename))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts returns without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        // Null resources leave expandedPlaylist null, which the checks below
                        // report as ERROR_EXPANDING.
                        if (resources == null) {
                            // ERROR
                        } else {
                            // create a playlist builder that we can use to cancel the expand operation if necessary
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // The descriptive fields are copied so the expanded playlist keeps
                                // the loaded playlist's author, description, artwork, category and owner.
                                this.expander.author = playlist.author;
                                this.expander.description = playlist.description;
                                this.expander.artwork = playlist.artwork;
                                this.expander.category = playlist.category;
                                this.expander.ownerClassName = playlist.ownerClassName;

                                // build the full playlist from the track resource arrays
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // handle the cancelled scenario
                    if (expander != null && expander.isCancelled()) {
                        // The builder's cancel flag is checked after build, so a cancel during
                        // addTracks or build discards any result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified with the source playlist, and only afterwards
                        // is currentPlaylist replaced with the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            // playlist was expanded.  Send broadcast
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means that a later SAVE intent writes the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread right after the broadcast,
                            // so BROADCAST_PLAYLIST_EXPANDED always comes before
                            // BROADCAST_PLAYLIST_SAVED or the save error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; the save uses currentPlaylist
                // as it stands when this intent reaches the front of the queue.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /*
      * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
      */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread as each intent arrives, before it is queued,
            // so a cancel reaches the running operation instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                // Flagging the loader and expander stops work in progress, and the cancelled flag
                // also catches an expand that has not yet reached its build step.
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // stopSelf leads to onDestroy, which checks the loader and expander again.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
