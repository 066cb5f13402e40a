/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step is recorded through setStatus, both in
 * a field and in SharedPreferences, so the static isLoading, isExpanding and isSaving checks can
 * read progress with only a context. The static currentPlaylist links the actions: LOAD sets it,
 * EXPAND uses it as the template and replaces it, and SAVE writes it, so EXPAND and SAVE need an
 * earlier LOAD or setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand, and
 * the worker checks the cancel flags after each long step.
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

public class Audio473632_PlaylistManager extends IntentService
{
  public Audio473632_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio473632_PlaylistManager");
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      
      if (action != null && "com.dev.app.majd.alkasim.Audio473632.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        
        // Marking the loader and cancelling the expander lets a load or expansion already under
        // way see the cancel, not only the next request.
        if (loader != null)
          loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        
        if (expander != null)
          expander.cancel();
        
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Playlist playlist = null;
    
    if (intent != null)
    {
      final String action = intent.getAction();
      
      if ("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME");
        // Without the extra, the limit is 86400000 ms, which is 24 hours; createLoadIntent passes
        // 0 instead, which turns the age check off.
        final long maxAgeMillisecs = intent.getLongExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        
        // A missing or empty name fails before any loader is created, so the error broadcast has
        // no filename extra when the name is null.
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        playlist = loadPlaylist(filename, maxAgeMillisecs);
        
        // A cancel outranks the result: even a playlist that loaded is dropped, and
        // currentPlaylist keeps its old value.
        if (cancelled ||
          (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on success, so a failed or stale load leaves the
            // previous playlist in place.
            currentPlaylist = playlist;
            broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
          broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS", status.name());
          broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if ("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Get expansion arrays from resources as defined in .apk
        final Playlist template = currentPlaylist;
        // currentPlaylist is read once into template, so a setCurrentPlaylist call during
        // expansion does not change the template being expanded.
        if (template != null)
        {
          final String playlistId = template.id;
          
          // Callers must pass all four array ids; the default of 0 names no resource, and
          // getStringArray would throw Resources.NotFoundException.
          final int filesId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesId = intent.getIntExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String expandedFilename = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off, but a null filename with the flag set still tries
          // to save and ends in ERROR_SAVING.
          final boolean saveAfterExpanding = ("".equals(expandedFilename)) ? false : intent.getBooleanExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
  
          Playlist expandedPlaylist;
          // Checked before expansion starts, so a cancel that arrived while the intent was queued
          // skips the resource reads entirely.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, template.id);
            expandedPlaylist = null;
            return;
          }
          else
          {
            expandedPlaylist = (template != null) ?
                expandPlaylist(template, filesId, titlesId, descriptionsId, trackTypesId) : null;
          }
              
          // Catches a cancel made by onStartCommand or onDestroy while addTracks or build was
          // running.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(template);
            
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the template, so a later SAVE with no new playlist
              // writes the expanded version.
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }

            // Should playlist be saved to file?
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, expandedFilename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No current playlist means nothing was loaded or set, so the error broadcast carries
          // neither a filename nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.action.SAVE".equals(action))
      {
        // Set before savePlaylist checks its inputs, so onDestroy leaves the loader alone from
        // this point; invalid input then moves the status on to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        final String filename = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME");
        
        savePlaylist(currentPlaylist, filename);
      }
      else if ("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.action.CANCEL".equals(action))
      {
        // nop
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Created before any intent is handled, since every broadcast below goes through it and
    // reaches only receivers in this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is not marked cancelled, so stopping the service does
    // not cancel a save that is in progress.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null &&
        (loader.isLoading() || loader.isSaving()))
      {
        loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    
    // The expander is cancelled whatever the status, but only if it has not yet finished.
    if (expander != null &&
        (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  /**
   * The expander is stored in the field before addTracks() runs, so onStartCommand and onDestroy
   * can cancel it. Returns null when there is no template or no Resources.
   */
  private Playlist expandPlaylist(Playlist template,
      int filesId, int titlesId, int descriptionsId, int trackTypesId)
  {
    Playlist playlist = null;
    
    if (template == null)
      return playlist;
    
    Resources res = getResources();
    if (res == null)
      return playlist;

    // The builder starts from the template's id and name, so the expanded playlist keeps the same
    // id that the broadcasts report.
    expander = new Playlist.PlaylistBuilder(template.id, template.name);
    
    if (expander != null)
    {
      // Each id must name a string-array resource; the four arrays go to addTracks side by side.
      final String[] files = res.getStringArray(filesId);
      final String[] titles = res.getStringArray(titlesId);
      final String[] descriptions = res.getStringArray(descriptionsId);
      final String[] trackTypes = res.getStringArray(trackTypesId);
      
      // Only the tracks come from the arrays; author, artwork, description, category and owner are
      // copied from the template.
      expander.author = template.author;
      expander.artwork = template.artwork;
      expander.description = template.description;
      expander.category = template.category;
      expander.ownerClassName = template.ownerClassName;
      
      playlist = expander
        .addTracks(files, titles, descriptions, trackTypes)
        .build();
    }

    return playlist;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    // EXPANDING counts as loading here and as saving in isSaving; the value comes from
    // SharedPreferences, not from a running service instance.
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Loads a playlist from file
   * @param filename Name of the playlist file
   * @param maxAgeMillisecs Playlist must not be older than this age; zero or less disables the check
   * @return playlist object, or null if it could not be loaded
   */
  private Playlist loadPlaylist(String filename,
      final long maxAgeMillisecs)
  {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null)
    {
      try
      {
        // The time is taken before load(), so the time spent opening does not add to the
        // playlist's age.
        final long nowMillisecs = System.currentTimeMillis();
        
        // The loader is kept in a field before this call, so a cancel from the main thread can set
        // its state while load() runs.
        loader.load(this, filename);
        
        // A cancelled load that did not fail returns null and leaves the status at LOADING; the
        // cancel check in onHandleIntent then reports it.
        if (loader.isCancelled() ||
          loader.hasFailed())
        {
          if (loader.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        // With a limit of 86400000 and a save 90000000 ms before now, the age is 90000000, which
        // is over the limit, so the playlist is STALE; a negative age means the saved time is
        // later than now.
        final long ageMillisecs = nowMillisecs - loader.savedTimeMillis;
        
        if ( maxAgeMillisecs > 0 &&
            (ageMillisecs < 0 ||
             ageMillisecs > maxAgeMillisecs))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        
        playlist = loader.createPlaylist(this);

        setStatus(PlaylistStatus.FRESH);
        
        AudioService.onPlaylistLoaded(playlist);
      }
      catch(FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Attempts to save playlist to file and broadcasts the result
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null &&
      filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      
      // Replacing the loader field lets onDestroy see this save through isSaving().
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          
          setStatus(PlaylistStatus.SAVED);

          Intent broadcast = new Intent();
          broadcast.setAction("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
            
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    
    // Reached on a null playlist, a null or empty filename, or an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    
    broadcastError(filename, null);
  }
  
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    final SharedPreferences prefs = context.getSharedPreferences("com.dev.app.majd.alkasim.Audio473632.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
      {
        // setStatus stores name(), so renaming a PlaylistStatus constant would make an older
        // stored value throw IllegalArgumentException in valueOf.
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    
    SharedPreferences prefs = getSharedPreferences("com.dev.app.majd.alkasim.Audio473632.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit() writes synchronously, so readStatus on any thread sees the new value once this
        // returns.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field at the time of the call, so every caller sets the status
    // first.
    broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // An explicit intent aimed at this service, carrying the LOAD action.
    Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473632.PlaylistManager.action.LOAD", null, context, Audio473632_PlaylistManager.class);
    intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Actions and broadcasts begin with this prefix; the extra keys use a different one and do not.
   */
  public static String getPrefix()
  {
    return "com.dev.app.majd.alkasim.Audio473632.PlaylistManager.";
  }
  
  /**
   * Static, so it outlives each service instance and is shared with the static accessors.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;

  /**
   * Kept in a field, like loader, so onStartCommand and onDestroy can cancel work running on the
   * worker thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the value stored in SharedPreferences; broadcasts report this field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private LocalBroadcastManager broadcastManager;

}
