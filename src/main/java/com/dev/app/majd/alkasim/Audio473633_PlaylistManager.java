/*
 * Runs playlist loading, track expansion and saving as an IntentService, handling one request
 * intent at a time on a worker thread. Each step records its PlaylistStatus in private
 * SharedPreferences, so other components can poll it through readStatus and the
 * isLoading/isSaving/isExpanding helpers. Results go out as local broadcasts. A loaded or expanded
 * playlist becomes the static currentPlaylist, which later EXPAND and SAVE requests act on, so a
 * load or setPlaylist must come before them. A CANCEL intent is caught in onStartCommand on the
 * main thread and flags the loader, expander and cancelled field, which the worker checks after
 * each long step.
 */
package com.dev.app.majd.alkasim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473633_PlaylistManager extends IntentService
{
	/**
	 * Age limit used when an ACTION_LOAD intent carries no EXTRA_MAX_AGE_MILLISECS extra.
	 */
	private static final int	MAX_AGE_MILLISECS	= 86400000;	//24h

	private static final String	PREFS			= "com.dev.app.majd.alkasim.Audio473633.PlaylistManager";
	private static final String	PREFS_STATUS	= "STATUS";
	public static final String	ACTION_LOAD		= "com.dev.app.majd.alkasim.Audio473633.PlaylistManager.action.LOAD";
	public static final String	ACTION_SAVE		= "com.dev.app.majd.alkasim.Audio473633.PlaylistManager.action.SAVE";
	public static final String	ACTION_EXPAND	= "com.dev.app.majd.alkasim.Audio473633.PlaylistManager.action.EXPAND";
	public static final String	ACTION_CANCEL	= "com.dev.app.majd.alkasim.Audio473633.PlaylistManager.action.CANCEL";
	public static final String	BROADCAST_PLAYLIST_LOADED			= getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED		= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED			= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED			= getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR					= getPrefix() + "broadcast.ERROR";
	public static final String	EXTRA_STATUS						= "com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_PLAYLIST_ID					= "com.dev.app.majd.alkasim.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_FILENAME						= "com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_FILES_RES_ID				= "com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID				= "com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID			= "com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_MAX_AGE_MILLISECS			= "com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS";


	// Playlist that is currently in memory.
	private static Playlist			currentPlaylist;
	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread; error and not-loaded broadcasts send its name.
	 */
	private volatile	PlaylistStatus	status			= PlaylistStatus.UNKNOWN;
	/**
	 * Both are volatile because the worker creates them and onStartCommand or onDestroy cancel
	 * them from the main thread.
	 */
	private volatile	Playlist.PlaylistLoader		loader;
	private volatile	Playlist.PlaylistBuilder		expander;
	/**
	 * Set only by ACTION_CANCEL and never reset, so every later load or expand on this same
	 * instance ends as cancelled.
	 */
	private volatile	boolean			cancelled;
	private android.support.v4.content.LocalBroadcastManager	broadcaster;

	/**
	 * Builds a load request for the given file with no age limit.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio473633_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,				filename);
		// A max age of 0 makes loadPlaylist skip the age check and accept any saved copy.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,	0L);
		return intent;
	}

	public Audio473633_PlaylistManager()
	{
		super("Audio473633_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
	 * saved copy is young enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now_millisecs = System.currentTimeMillis();

				this.loader.load(this, filename);

				// The playlist stays null here. A failure sets ERROR_LOADING; after a cancel the
				// status is left to the caller.
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					// Cancelled or failed.
					if (this.loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example: with a max age of 86400000 and a copy saved 90000000 ms ago, the
					// age exceeds the limit and the status becomes STALE; a saved time later than
					// now gives a negative age, which is also STALE unless the limit is 0 or less.
					long age = now_millisecs - loader.savedTimeMillis;
					if ((max_age_millisecs <= 0) || (age >= 0 && age <= max_age_millisecs))
					{
						playlist = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)				{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)	{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

    /**
     * Reads the status that setStatus committed; it returns UNKNOWN when no status has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				String pref = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(pref);
			}
		}
        return result;
    }

	/**
	 * The broadcast constants call this during static initialisation, which works because it only
	 * returns a literal.
	 */
	public static String getPrefix() {
		return "com.dev.app.majd.alkasim.Audio473633.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * Writes the playlist to the named file and broadcasts BROADCAST_PLAYLIST_SAVED. A null
	 * playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader field is replaced by a saving loader, which onDestroy leaves running
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Returning here keeps a successful save off the error path below.
				return;
			}
			catch (IOException e)				{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * This will also commit to preferences, so can be monitored via readStatus().
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status must be set before calling, since its name is what receivers get as the reason.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist	getPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}
	/**
	 * EXPANDING also counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return		PlaylistStatus.LOADING	== status
				||	PlaylistStatus.EXPANDING	== status;
	}
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return		PlaylistStatus.SAVING	== status
				||	PlaylistStatus.EXPANDING	== status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Sending broadcasts needs this, and it is ready because IntentService calls onCreate
		// before any onHandleIntent.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	

	/**
	 * Cancels any load still running, unless a save is in progress, and any pending or running
	 * expansion before the worker stops.
	 */
	@Override
	public void onDestroy()
	{
		// Stop thread.
		if (this.status != PlaylistStatus.SAVING)	// don't cancel a save
		{
			if (this.loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; ACTION_CANCEL intents reach here only after
	 * onStartCommand has acted on them.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the 24-hour default applies; loadIntent always passes
				// 0.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);

					// A cancelled load leaves the status at LOADING inside loadPlaylist, so it is
					// set to CANCELLED_LOADING here.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (	(loader != null && loader.isCancelled())
							||	(expander != null && expander.isCancelled())
						)
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else
						{
							if (playlist != null)
							{
								if (playlist != null)
								{
									Intent intent2 = new Intent();
									intent2.setAction(BROADCAST_PLAYLIST_LOADED);
									intent2.addCategory(Intent.CATEGORY_DEFAULT);
									// Only a successful load replaces the shared playlist; a
									// failed or stale load keeps the previous one.
									currentPlaylist = playlist;
									intent2.putExtra(EXTRA_FILENAME, filename);
									intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcaster.sendBroadcast(intent2);
								}
							}
							else
							{
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Here the status is STALE, NOT_FOUND or ERROR_LOADING, which tells
								// receivers why nothing loaded.
								intent2.putExtra(EXTRA_STATUS, status.name());
								intent2.putExtra(EXTRA_FILENAME, filename);
								broadcaster.sendBroadcast(intent2);
							}

							return;
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist that was loaded or set earlier; without one it ends
				// in ERROR_EXPANDING with no id.
				final Playlist playlist_in = currentPlaylist;
				if (playlist_in != null)
				{
					final String playlist_in_id 			= playlist_in.id;
					// Each id falls back to 0 when its extra is missing.
					final int files_res_id				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String base_filename		= intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is not equal to the empty string, so the save flag alone
					// decides, and savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean save_result		= (	(!"".equals(base_filename))
														&&
														(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
													);
					Playlist playlist_out = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_in.id);
						return;
					}
					else
					{
						if (playlist_in != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// The builder copies the input's id, name and metadata, so the
								// expanded playlist replaces the input under the same id.
								this.expander = new Playlist.PlaylistBuilder(playlist_in.id, playlist_in.name);
								if (this.expander != null)
								{
									String[] filenames = res.getStringArray(files_res_id);
									String[] titles = res.getStringArray(titles_res_id);
									String[] file_descriptions = res.getStringArray(descriptions_res_id);
									String[] track_classes = res.getStringArray(track_types_res_id);
									Playlist.PlaylistBuilder expander = this.expander;
									expander.description	= playlist_in.description;
									expander.category		= playlist_in.category;
									expander.author			= playlist_in.author;
									expander.artwork		= playlist_in.artwork;
									expander.ownerClassName	= playlist_in.ownerClassName;
									// The four arrays are read from the given resource ids and
									// handed to addTracks in one call.
									playlist_out = expander.addTracks(filenames, titles, file_descriptions, track_classes).build();
								}
							}
						}
					}

					if (	(expander != null && expander.isCancelled())
					){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_in_id);
						return;
					}

					if (playlist_out != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the input playlist, while the broadcast below
						// carries the id of the new one.
						AudioService.onPlaylistExpanded(playlist_in);

						if (playlist_out != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist_out;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist_out.id);
							broadcaster.sendBroadcast(intent2);
						}
						// Saving runs after the expanded broadcast, so receivers get EXPANDED
						// first and then SAVED or an error.
						if (save_result)	savePlaylist(playlist_out, base_filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_in_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current when this intent is handled.
				final Playlist playlist = Audio473633_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while the worker is still inside them.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;

				if (this.loader != null)
					this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}

		// The superclass still queues the intent, which is why onHandleIntent must accept
		// ACTION_CANCEL and do nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
