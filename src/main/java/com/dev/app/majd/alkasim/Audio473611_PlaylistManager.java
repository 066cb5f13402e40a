/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker
 * thread, while cancel requests are caught on the main thread in onStartCommand. onHandleIntent
 * dispatches on the intent action: LOAD reads a file through a PlaylistLoader, EXPAND rebuilds the
 * current playlist with tracks from string-array resources through a PlaylistBuilder, and SAVE
 * writes the current playlist. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static query methods can read it from any context. Each outcome is reported
 * as a local broadcast, and the loaded or expanded playlist is kept in a static field shared by
 * all instances.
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

public class Audio473611_PlaylistManager extends IntentService
{

    /**
     * Sets only the in-memory status; the stored status in preferences keeps whatever an earlier
     * instance wrote until setStatus runs.
     */
    public Audio473611_PlaylistManager()
    {
        super("Audio473611_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for the given file with a max age of 0, which turns off the staleness
     * check in loadPlaylist, so the fallback max age read in onHandleIntent applies only to
     * intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.action.LOAD", null, context, Audio473611_PlaylistManager.class);
        loadIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns null when the playlist is stale or missing, on an I/O error, or when reading is
     * cancelled or fails. Status records the first three and a failure as ERROR_LOADING; a cancel
     * leaves it as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while the load
        // runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that has not failed falls through both branches and returns
                // null, leaving the status as LOADING for onHandleIntent's cancel check to handle.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age is measured from when this call started: with maxAge 1000 and startTime
                    // 5000, a save at 3500 gives 1500 and is stale, and a save at 6000 gives -1000
                    // and is stale too.
                    long saveTime = startTime - loader.savedTimeMillis;
                    // A positive maxAge rejects playlists saved too long ago or in the future
                    if (maxAge > 0L && (saveTime < 0L || saveTime > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the new playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so other components see the last recorded state
     * even with no live service, and get UNKNOWN when nothing was written. The stored string must
     * match a PlaylistStatus constant name, since valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.dev.app.majd.alkasim.Audio473611.PlaylistManager", 0);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared by the action and broadcast strings; the extra keys use a different prefix without
     * the Audio473611 segment, so they do not start with this value.
     */
    public static String getActionPrefix()
    {
        return "com.dev.app.majd.alkasim.Audio473611.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that SAVE writes and EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes SAVING then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING with an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy sees a loader that is saving.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus in other components sees the new value before the
     * next step or broadcast runs.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.dev.app.majd.alkasim.Audio473611.PlaylistManager", 0);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so setStatus must run first for receivers to
     * see the kind of failure; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus of any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts reach only receivers in this process; every broadcast path relies on
        // this field being set here before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is marked cancelled unless the recorded status is SAVING, so a save
        // underway is left alone; a pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time; the action checks are separate ifs, but
        // an intent has one action, so at most one block runs.
        if (intent != null)
        {
            Playlist playlist = null;
            String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME");
                // The fallback max age applies only when the extra is absent, since
                // createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a load cut short, which
                    // returns null with status still LOADING, is reported as CANCELLED_LOADING
                    // rather than PLAYLIST_NOT_LOADED; an expander cancelled earlier in this
                    // instance also counts.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if (newPlaylist == null)
                    {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, and the status extra
                        // tells receivers which one.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else
                    if (newPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced only on a successful load.
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist, so a LOAD or setCurrentPlaylist must
                // come first; without one the request ends as ERROR_EXPANDING with no filename or
                // id.
                Playlist inited = currentPlaylist;
                if (inited != null)
                {
                    String id = inited.id;
                    // All four resource ids must be supplied, since a missing extra reads as 0,
                    // which getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFilename = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // Saving after expansion needs the flag set and a filename that is not empty;
                    // a null filename passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    if (!"".equals(outputFilename) && intent.getBooleanExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        save = true;
                    }
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inited.id);
                        return;
                    } else
                    if (inited != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field so a CANCEL or onDestroy can cancel the build
                            // while it runs.
                            expander = new Playlist.PlaylistBuilder(inited.id, inited.name);
                            if (expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.description = inited.description;
                                expander.category = inited.category;
                                expander.author = inited.author;
                                expander.artwork = inited.artwork;
                                expander.ownerClassName = inited.ownerClassName;
                                // The built playlist keeps the id and name of the loaded one along
                                // with its description, category, author, artwork and owner.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's cancel state takes priority over a null result, as on the load
                    // path.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else
                    if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the starting playlist; currentPlaylist switches
                        // to the built one just below.
                        AudioService.onPlaylistExpanded(inited);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (save)
                        {
                            // Saves the built playlist, which is by now also currentPlaylist.
                            savePlaylist(playlist, outputFilename);
                        }
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            if ("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set here so the status is visible at once; savePlaylist sets it again
                // or replaces it with ERROR_SAVING if its checks fail.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME"));
            }
            if ("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier request is still running on the worker thread. The intent still goes through super,
     * so it is also queued and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.action.CANCEL".equals(action))
            {
                // Written on the main thread and read by the worker between steps, which is why
                // the field is volatile.
                cancelled = true;
                if (loader != null)
                {
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives a single service instance and is shared with the static accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread sets these while onStartCommand and onDestroy read or
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
}
