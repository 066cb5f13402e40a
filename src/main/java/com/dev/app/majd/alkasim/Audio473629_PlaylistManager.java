/*
 * Runs playlist work on an IntentService worker thread: load reads a saved playlist file and
 * checks its age, expand builds a fuller playlist from the current one plus four string-array
 * resources and may then save it, and save writes the current playlist to a file. Each step writes
 * its PlaylistStatus to the volatile field and to private SharedPreferences, so other components
 * can poll it through the static readStatus helpers. Each outcome goes out as a local broadcast
 * carrying the status, filename or playlist id. The loaded or expanded playlist lives in a static
 * field shared by all instances and is read back by expand and save, so a successful load or
 * expand has to come first for those to have anything to work on. A cancel intent is caught in
 * onStartCommand and sets flags that the loader and builder check.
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

public class Audio473629_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; CANCEL is also intercepted in onStartCommand
     * before it is queued.
     */
    private static final String ACTION_LOAD = "com.dev.app.majd.alkasim.Audio473629.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dev.app.majd.alkasim.Audio473629.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dev.app.majd.alkasim.Audio473629.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dev.app.majd.alkasim.Audio473629.PlaylistManager.action.CANCEL";

    /**
     * Keys used both on request intents and on outgoing broadcasts; they do not start with the
     * prefix returned by getActionPrefix, which matches only the action strings.
     */
    private static final String EXTRA_FILENAME = "com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS";

    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions of the local broadcasts sent back to listeners; ERROR carries EXTRA_STATUS plus
     * whichever of filename and playlist id is known.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.dev.app.majd.alkasim.Audio473629.PlaylistManager.broadcast.ERROR";

    /**
     * SharedPreferences file and key holding the status name, so the status outlives this service
     * instance and can be read through any ContextWrapper.
     */
    private static final String SP_STATUS_NAME = "com.dev.app.majd.alkasim.Audio473629.PlaylistManager";
    private static final String SP_STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist survives between service instances; load and expand replace it,
     * while expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so a cancel always reaches the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent; the shown code never resets it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast below relies on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio473629_PlaylistManager() {
        super("Audio473629_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored name is turned back into the enum
     * with valueOf, which throws IllegalArgumentException for a name not in PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SP_STATUS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(SP_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy in both this check and the saving check, since an expand replaces
     * the current playlist and may finish with a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the field first, then persists with the synchronous commit, so a readStatus call sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(SP_STATUS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(SP_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left alone, so destroying the service does not cancel a save
        // that is under way; a load or save started under any other status is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                // Tell the loader to stop.
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // A running or pending expander is cancelled whatever the status.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Any of the three cancel signals turns the result into CANCELLED_LOADING, even
                // when loadPlaylist returned a playlist and set FRESH.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before sending, so receivers can read it
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Tracks come from four string-array resource ids passed as extras; a missing
                // extra reads as 0, for which getStringArray throws Resources.NotFoundException.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Read into a local once, so the template stays the same even if
                // setCurrentPlaylist is called during the build.
                Playlist templatePlaylist = currentPlaylist;

                if (templatePlaylist != null) {
                    String playlistId = templatePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else if (templatePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before tracks are added, so onStartCommand can
                            // cancel it during addTracks or build.
                            expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Only the id, the name and these five fields come from the
                                // template; the tracks come solely from the resource arrays.
                                expander.category = templatePlaylist.category;
                                expander.author = templatePlaylist.author;
                                expander.description = templatePlaylist.description;
                                expander.artwork = templatePlaylist.artwork;
                                expander.ownerClassName = templatePlaylist.ownerClassName;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building wins even when build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the template, not the new playlist, and is told before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(templatePlaylist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast; savePlaylist then moves the status to
                        // SAVED or ERROR_SAVING and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand from.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Runs on the main thread before the intent joins the queue, so a cancel takes effect
            // while onHandleIntent is still busy with an earlier load or expand.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        // The cancel intent is still passed to IntentService, and its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, loader failure, a stale or missing file, or an I/O error; the status
     * records which one, except for cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Time is taken before the read, so a slow load does not add to the measured age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns without a status change, leaving LOADING for
                // onHandleIntent to replace.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                // Example: a file saved 90,000,000 ms ago with a limit of 86,400,000 is STALE; a
                // negative age, meaning a saved time in the future, is STALE too; a limit of 0, as
                // createLoadIntent sends, skips the test.
                final long ageMilliSecs = now - loader.savedTimeMillis;

                if ((maxAgeMilliSecs > 0L) && ((ageMilliSecs < 0L) || (ageMilliSecs > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnfe) {
                // This catch comes before the IOException one because FileNotFoundException is its
                // subclass; it yields NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends exactly one broadcast: SAVED on success, or ERROR with ERROR_SAVING for a null
     * playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The new loader replaces the field, so a later cancel targets this save rather than
            // an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {
                    loader.save(this, filename);
                    // Set only once save returns without throwing.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first for the broadcast to carry the
     * right reason.
     */
    private void broadcastError(String filename, String playListId) {

        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playListId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends a max age of 0, so loads started this way accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio473629_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Shared prefix of the action and broadcast constants, not of the EXTRA keys.
     */
    public static String getActionPrefix() {
        return "com.dev.app.majd.alkasim.Audio473629.PlaylistManager.";
    }

}
