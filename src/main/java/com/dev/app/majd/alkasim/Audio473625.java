/*
 * Runs a playlist player screen: a RecyclerView of audio tracks with play, pause, previous, next,
 * shuffle and repeat controls that drive a bound AudioService by sending it intents, plus a bound
 * AudioCacheService for downloads. An expandable list is loaded from or expanded into a JSON file
 * by Audio473625_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver; otherwise the list is built straight from resource arrays. onStart
 * binds both services and registers the receivers, and onStop saves, cancels the cache sync task,
 * unbinds and unregisters, so the two must stay paired. AudioServiceReceiver mirrors playback
 * broadcasts onto the seek bar, times, title and buttons only while the player holds this
 * activity's list. Row context menus set ringtones after permission checks, share, show a track
 * info dialog, and manage the cache; shuffle and repeat modes persist in shared preferences.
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

public class Audio473625
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
  /** Brings the cache states of the playlist's items in line with the files and the player. */
  class CacheSyncTask extends AsyncTask
  {
    /**
     * The activity whose playlist, services and list view the pass reads and updates;
     * doInBackground runs off the UI thread and touches these fields directly.
     */
    Audio473625 activity;

    CacheSyncTask(Audio473625 activity) {
      this.activity = activity;
    }

    /**
     * Visits each playlist item once, stopping early when cancelled, and returns Boolean true if
     * any cache state or downloaded flag was changed, so onPostExecute knows to repaint. With the
     * player bound it also stops stale play states and stamps the current track as streaming,
     * playing or paused; without the player only the downloaded flags are checked against the
     * files on disk.
     */
    @Override
    protected Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Without a playlist or a cache service nothing is checked and the pass returns false.
      if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
        // Both checks are taken once for the whole pass rather than for each item.
        boolean cacheReadable = NetworkState.isCacheAvailable();
        boolean canDownload = NetworkState.isNetworkAvailable();
        if (activity.audioService != null) {
          // samePlaylist decides whether the player's current item can belong to this list; when
          // it doesn't, AudioItem.empty() is compared instead of the player's item.
          boolean samePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (samePlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int count = currentPlaylist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem track = currentPlaylist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.isSameTrack(currentItem);
              // Tracks for which isDownloaded is false skip the cache reconciliation but can still
              // receive a play state further down.
              if (activity.audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  // A track flagged as downloaded loses the flag when the cache storage can't be
                  // read or its file is gone, for example after the file was removed outside the
                  // app.
                  if (!(cacheReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A queued item starts downloading only while the network is up, and only if it is
                // downloadable and not a live stream; otherwise it stays queued for a later pass.
                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(track.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused; a player that is neither playing nor paused leaves the state
              // untouched through continue.
              if (samePlaylist && isCurrent) {
                CacheItem.CacheState playState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playState = CacheItem.CacheState.STREAMING;
                  } else {
                    playState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(uri, playState);
                changed = true;
              }
            }
          }
        } else {
          // Player not bound: the same two file checks as above run, but no queued downloads start
          // and no play states are set.
          int count = currentPlaylist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem track = currentPlaylist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      // Boxed so onPostExecute can cast the raw AsyncTask result back to Boolean.
      return Boolean.valueOf(changed);
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if (!isCancelled()) {
        // Every row is redrawn only when the pass changed at least one state; an unchanged pass
        // leaves the list alone.
        if (changed == true) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Receives the playlist manager's results; registered in onStart and removed in onStop, so
   * results arriving while the activity is stopped are not seen here.
   */
  public class PlaylistManagerReceiver
          extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean syncService = true;
      String action = intent.getAction();
      if ("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // syncService is cleared when no player is bound, or when the player holds a list that is
        // not the same playlist; the player is then not pointed at the loaded list directly below.
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          syncService = false;
        }
        // The modes are read from the preferences and copied onto the loaded list, so the stored
        // shuffle and repeat choices win over whatever the loaded file carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager hands the list over through a static field rather than the intent; a null
        // there leaves the current list and the screen untouched.
        Playlist loadedPlaylist = Audio473625_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist runs before refreshList so the player's current track is kept on
          // the new list before the rows are drawn against it.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list, with the preference modes applied, is written back to the same JSON
          // file.
          savePlaylist();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          // A paused player of this list gets the blinking elapsed time, as in the player
          // connection callback.
          if ((audioService != null) && (isPlayingCurrent()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (progressBlinker != null) {
              progressBlinker.start();
            }
          }
        }
        return;
      }
      if ("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // No saved file could be used, so the list is built anew from the resource arrays through
        // the manager.
        expandPlaylist();
        return;
      }
      // Handled like PLAYLIST_LOADED but without saving, since expandPlaylist already asks the
      // manager to save after expanding; it also ends the refresh progress.
      if ("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          syncService = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();

        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio473625_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshProgress();
        return;
      }
      if ("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }
      if ("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
          switch (playlistStatus) {
            default:
              break;
            // Only an expansion error needs work here: it ends the refresh progress started by
            // expandPlaylist, while load and save errors change nothing on screen.
            case ERROR_EXPANDING:
              hideRefreshProgress();
              return;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver
          extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dev.app.majd.alkasim.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver
          extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Mirrors the player's local broadcasts onto the seek bar, time labels, title and play or pause
   * buttons.
   */
  public class AudioServiceReceiver
          extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intentRec)
    {
      String action = intentRec.getAction();
      // Every broadcast is ignored unless the player holds this activity's playlist, so the
      // controls follow only playback of this list.
      if (!isPlayingCurrent()) {
        return;
      }
      if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intentRec.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
        intentRec.getIntExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
        // A missing STATE extra makes valueOf throw, as does a name that is not a PlaybackState
        // constant.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          default:
            break;
          // Stopped resets the bar and elapsed time, shows the play button and ends the blink; the
          // title is blanked unless it already reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = ((SeekBar)findViewById(R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopBlinking();
            if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
              break;
            }
            setTrackTitle("");
            break;
          // Preparing shows the now-playing text and the pause button before any position is
          // known, and rewinds the bar to the start.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Playing redraws the whole control area from the player, which also starts the
          // one-second progress updates.
          case Playing:
            refreshPlaybackUi();
            updatePlayButtons(true);
            stopBlinking();
            break;
          // Paused shows the play button and starts blinking the elapsed time.
          case Paused:
            updatePlayButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
        }
        // Rows are redrawn after every state change so each row is drawn against the new playback
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // A position update moves only the bar and the elapsed time; the bar's maximum comes from
      // refreshPlaybackUi, using the player's duration.
      if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intentRec.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
        return;
      }
      if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intentRec.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes no_track. A real text is replaced by "" while the
        // player is stopped and the title isn't no_track, keeping a stopped player's title blank
        // as the Stopped case does.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          text = "";
        }
        setTrackTitle(text);
        return;
      }
      if ("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }
      // An error message replaces the title; without the extra the title stays.
      if ("com.dev.app.majd.alkasim.broadcast.ERROR".equals(action)) {
        String errorMessage = intentRec.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }

  }


  private static boolean enabled = true;
  /**
   * One checker shared by all instances, used by isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Set by playerConnection and cleared only in onDestroy; it stays null until the first bind
   * completes, so every use checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  /**
   * Set from bindService's return value in onStart and again on connection; onStop unbinds the
   * cache only while it is true.
   */
  private boolean cacheServiceBound;
  /**
   * Last text passed to setTrackTitle; compared with no_track to decide whether a title may be
   * overwritten or blanked.
   */
  private String statusText;
  private AudioCacheApi pendingCache;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Background color of the control bar, taken from the toolbar swatch.
   */
  private int toolbarColor;
  /**
   * Tint for the controls until applyTheme replaces it; secondaryColor starts with the same value.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * At most one sync pass is kept: a new cache connection cancels the previous task, and onStop
   * cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * True from showing the info dialog until its OK button or cancel; saved across recreation so
   * onPrepareDialog knows to fill the view again.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the info dialog, saved from the open dialog and applied after layout.
   */
  int trackInfoScrollY;
  /**
   * The info dialog's sections; a null or empty value hides that section's heading, rule and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; dialog 3 works on it, and it is saved as
   * GettingTrackInfo so a recreated activity can resume.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch; cancelled when dialog 3 is cancelled or the activity is destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * URI of the last live stream whose metadata fetch failed; a matching URI is not fetched again.
   */
  volatile String lastBadHtml;
  private boolean retainingInstance;
  /**
   * Filled once in onCreate from ColorHelper.getDefaultColor and passed to getThemeName for the
   * fallback share text.
   */
  int defaultSource = -1;
  /**
   * -1 while no permission request is pending; permissionRequestPosition follows the same rule.
   */
  private int permissionRequestCode = -1;
  /**
   * Row position of the pending save request, read again once a permission answer arrives.
   */
  private int permissionRequestPosition = -1;
  /**
   * One Toast reused by showToast, its text swapped for each message.
   */
  private Toast toast = null;
  /**
   * True when the list comes through the manager's file and expansion rather than straight from
   * the resource arrays; restored from the saved state.
   */
  private boolean playlistExpandable;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item whose action view shows progress; null before the menu is built or when
   * no refresh action is wanted.
   */
  private MenuItem refreshItem;
  /**
   * Keeps the refresh item in the options menu; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show it;
   * saved across recreation.
   */
  private boolean progressPending;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * serviceBinding covers the gap between bindService and onServiceConnected, so onStart doesn't
   * bind twice and onStop still unbinds a bind in flight.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean autoPlayPending;
  /**
   * Row to start from the AutoPlayTrack extra, -1 for none; refreshList or the player connection
   * consumes it once both the list and the player exist.
   */
  private int autoPlayTrack = -1;
  /**
   * Views looked up on first use and cached; titleView and seekBar are cleared in onStop so they
   * are looked up again.
   */
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Context menu switches, checked both when the menu is built and when an entry is handled;
   * shareActionEnabled governs the toolbar share item instead.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Current phase of the blink, flipped on each BlinkTimer tick.
   */
  private boolean blinkVisible = false;
  /**
   * The list on screen; replaced by loaded or expanded lists, and by the player's own instance
   * when the player holds the same playlist.
   */
  private Playlist playlist;
  /**
   * Created on the UI thread with the activity, so runnables posted from fetch callbacks touch
   * views on that thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;


  /**
   * Builds the share text. Example: title "T", album "A", year "Y" and no artist give "T (A, Y)",
   * and a shareable URI is appended after a space. Without a title it falls back to the URI, or to
   * "". A non-empty result is wrapped in the listening_to string; "" is returned as is.
   */
  private String describeTrack(AudioItem track)
  {
    String text = "";
    if (track != null)
    {
      text = track.title;
      if ((text != null) && (text.length() > 0))
      {
        String albumStr = track.album;
        String artistStr = track.artist;
        String yearStr = track.year;
        boolean bAlbum = false;
        boolean bArtist = false;
        boolean bYear = false;

        if ((albumStr != null) && (albumStr.length() > 0)) {
          bAlbum = true;
        }
        if ((artistStr != null) && (artistStr.length() > 0)) {
          bArtist = true;
        }
        if ((yearStr != null) && (yearStr.length() > 0)) {
          bYear = true;
        }
        // Commas go only between present parts; for example artist "R" and year "Y" without an
        // album give "T (R, Y)", and a year alone gives "T (Y)".
        if ((bAlbum) || (bArtist) || (bYear)) {
          text = text + " (";
          if (bAlbum) {
            text = text + albumStr;
            if (bArtist) {
              text = text + ", " + artistStr;
            }
            if (bYear) {
              text = text + ", " + yearStr;
            }
          } else if (bArtist) {
            text = text + artistStr;
            if (bYear) {
              text = text + ", " + yearStr;
            }
          } else {
            if (bYear) {
              text = text + yearStr;
            }
          }
          text = text + ")";
        }
        // hasShareableUri alone decides whether the URI joins the text; the text is never empty at
        // this point, since the title isn't.
        if (track.hasShareableUri()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + track.uri;
        }
      } else {
        // Without a title the URI stands alone, with no album details and no shareable check; a
        // null or empty URI leaves "".
        text = track.uri;
        if ((text == null) || (text.length() <= 0)) {
          text = "";
        } else
          text = track.uri;
      }
    }
    return (text.length() > 0) ? getString(R.string.listening_to, new Object[]{text}) : "";
  }

  /**
   * Starts saving the track at the given position as a ringtone, notification or alarm sound.
   * The code and position are kept in fields so the rationale dialog and onRequestPermissionsResult
   * can resume the request. Both fields return to -1 once the request ends, is declined or is
   * cancelled. Request code 1, 2 or 3 maps to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
   * TYPE_ALARM.
   */
  private void handleSaveRequest(int requestCode, int position)
  {
    permissionRequestCode = requestCode;
    permissionRequestPosition = position;
    // Any result other than PackageManager.PERMISSION_GRANTED means storage writes aren't allowed
    // yet.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the system says an explanation is due, the dialog asks first; its OK button requests
      // the permission with the stored code so onRequestPermissionsResult can match it.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              // BUTTON_NEGATIVE and any other value drop the pending request.
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio473625.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
                return;
            }
          }
        }
                , new DialogInterface.OnCancelListener()
        {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    permissionRequestCode = -1;
                    permissionRequestPosition = -1;
                  }
                }
        );
      } else {
        // Otherwise the system prompt appears at once; the stored code and position wait for
        // onRequestPermissionsResult, which clears them.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    } else {
      // Storage is already granted, so the sound is saved now; a code other than 1, 2 or 3 saves
      // nothing but still clears the pending fields.
      switch (requestCode) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      permissionRequestPosition = -1;
    }
  }

  /**
   * Asks the manager service to load the saved JSON, passing maxAge in milliseconds; the outcome
   * arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR through PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge) {
    Intent pmIntent = new Intent("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.action.LOAD", null, this, Audio473625_PlaylistManager.class);
    pmIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473625_playlist.json");
    pmIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(pmIntent);
  }

  /**
   * Shows stream metadata for a live item: the request fields are cleared at once, then a runnable
   * posted to the handler fills the info fields and swaps the progress dialog 3 for the info
   * dialog 2.
   */
  void showTrackInfo(final AudioItem pendingItem, final StreamMetadata md) {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          Audio473625.this.removeDialog(3);
          String streamInfoStr;
          // Without metadata, or with the shared empty instance, only the item title and
          // description are shown.
          if (md == null || md == StreamMetadata.empty()) {
            Audio473625.this.trackInfoTitle = pendingItem.title;
            streamInfoStr = "";
          } else {
            String eol = System.getProperty("line.separator");
            // A current song title is placed under the item title after one blank line, for
            // example "Station", empty line, "Song".
            if (md.getSongTitle().length() > 0) {
              Audio473625.this.trackInfoTitle = pendingItem.title + eol + eol + md.getSongTitle();
            } else {
              Audio473625.this.trackInfoTitle = pendingItem.title;
            }
            // Builds the stream section, one line each: online or offline from status, current and
            // unique listeners, peak, maximum and bitrate.
            streamInfoStr = Audio473625.this.getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + Audio473625.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(md.currentListeners), Integer.valueOf(md.uniqueListeners)}) + eol + Audio473625.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(md.peakListeners)}) + eol + Audio473625.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(md.maxListeners)}) + eol + Audio473625.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(md.bitrate)});
          }
          Audio473625.this.trackInfoShoutcast = streamInfoStr;
          // Artist, album and year are emptied so those sections hide for streams.
          Audio473625.this.trackInfoArtist = "";
          Audio473625.this.trackInfoAlbum = "";
          Audio473625.this.trackInfoYear = "";
          Audio473625.this.trackInfoDescription = pendingItem.description;
          Audio473625.this.trackInfoScrollY = 0;
          Audio473625.this.showingTrackInfo = true;
          Audio473625.this.showDialog(2);
          Audio473625.this.isNewHtml(pendingItem.uri);
        }
      });
    }
  }

  /**
   * The track info helpers (Audio473625_TrackInfoCallback, Audio473625_TrackInfoFallback) call
   * these three around filling the fields, in the steps showTrackInfo takes: the request is
   * cleared, and the dialog opens scrolled to the top.
   */
  void clearTrackInfoRequest()
  {
    pendingTask = null;
    pendingTrackItem = null;
  }

  void updateTrackInfo()
  {
    // The fields are bound to the dialog's views by onPrepareDialog, which showDialog(2) runs.
  }

  void resetTrackInfoDialog()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Applies a shuffle mode to the shown list and to the player's list, repaints the indicator,
   * stores it under PLAYLIST_MODE and toasts a non-empty message.
   */
  private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = newShuffleMode;
      if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = newShuffleMode;
      // The player's list is shuffled only when hasSameOrder finds its order differs from the
      // shown list, or when there is no shown list.
      if ((serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!serviceList.hasSameOrder(playlist)))) {
        serviceList.shuffle();
      }
    }
    updateShuffleIndicator(newShuffleMode);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newShuffleMode.name());
        // commit writes synchronously, so getShuffleMode sees the new value straight after.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode)
  {
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      // SHUFFLE keeps the current drawable and tints it with the primary color; any other mode
      // resets the shuffle icon and tints it secondary.
      switch (newShuffleMode) {
        case SHUFFLE:
          shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a repeat mode to the player through its setter and to the shown list through its
   * field, repaints the indicator, stores it under REPEAT_MODE and toasts a non-empty status.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String status)
  {
    if (audioService != null) {
      audioService.setRepeatMode(newRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }
    updateRepeatIndicator(newRepeatMode);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newRepeatMode.name());
        editor.commit();
      }
    }
    if ((status != null) && (status.length() > 0))
      showToast(status);
  }

  private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode)
  {
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      // ONE_TRACK shows the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted primary, OFF and
      // anything else show the plain icon in secondary.
      switch (newRepeatMode) {
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One listener serves both buttons, so onConfirm must switch on which: BUTTON_POSITIVE is -1 and
   * BUTTON_NEGATIVE is -2, as the callers test. Back or an outside touch goes to onCancel instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel)
  {
    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
    alertBuilder.setMessage(message);
    alertBuilder.setPositiveButton(android.R.string.ok, onConfirm);
    alertBuilder.setNegativeButton(android.R.string.cancel, onConfirm);
    alertBuilder.setOnCancelListener(onCancel);
    alertBuilder.create().show();
  }

  /**
   * Shows exactly one of play and pause: pause only when forceState is true and the player holds
   * this list, play otherwise.
   */
  private void updatePlayButtons(boolean forceState)
  {
    boolean isPlaying = false;
    if ((forceState) && (isPlayingCurrent())) {
      isPlaying = true;
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False with no cache service or a null or empty name; otherwise checks that the file at the
   * service's path for that name exists.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getPath(fileName)).exists();
  }

  /**
   * True for a non-null URI that differs from the last failed stream, so a stream that just failed
   * opens the dialog without a new fetch.
   */
  private boolean isNewHtml(String html)
  {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * Asks to open the system settings screen for writing settings. OK starts it with request code
   * 50, and onActivityResult resumes handleSaveRequest with the stored code and position; cancel
   * or dismissal clears them.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    permissionRequestCode = requestCode;
    permissionRequestPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.dev.app.majd.alkasim"));
            startActivityForResult(intent, 50);
            return;
          case -2:
          default:
            permissionRequestCode = -1;
            permissionRequestPosition = -1;
            return;
        }
      }
    }
            , new DialogInterface.OnCancelListener()
    {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
              }
            }
    );
  }

  /** Hands the freshly loaded playlist to the audio service, keeping its current track where possible. */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // When the player already holds the shown instance no index work is needed; a different
        // instance of another playlist leaves the player untouched.
        if (!servicePlaylist.isSameInstance(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The player's own index is kept only if its item still matches the player's current
          // item; otherwise the current item is looked up in the new list, first as an item and
          // then by URI.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOfItem(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // Only a valid index is applied; a track not found leaves the new list's current index
          // as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the player's playback state, so the two agree after the
        // hand-over.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Also reached when the player holds no list at all; startIndex is reset with every
      // hand-over, as everywhere else the list is set.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void showToast(String message)
  {
    // Null or empty messages show nothing.
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * primaryColor -1 means take the color from the toolbar theme; any other value is used as given.
   * The secondary color is derived from the primary through the toolbar theme, or equals it when
   * that attribute resolves to 0.
   */
  private void applyTheme(int primaryColor)
  {
    if (primaryColor == -1) {
      int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        Context context = ThemeUtils.obtainTheme(this, themeAttr);
        primaryColor = ThemeUtils.getPrimaryColor(context);
        this.primaryColor = primaryColor;
      }
    } else
      this.primaryColor = primaryColor;
    secondaryColor = this.primaryColor;
    int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      Context context = ThemeUtils.obtainTheme(this, themeAttr);
      secondaryColor = ThemeUtils.getSecondaryColor(context, this.primaryColor);
    }
    // Play, pause, previous, next and both time labels take the primary color; shuffle and repeat
    // take the secondary.
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(this.primaryColor);
    }
    TextView current = (TextView)findViewById(R.id.time_current);
    if (current != null) {
      current.setTextColor(this.primaryColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView total = (TextView)findViewById(R.id.time_total);
    if (total != null)
      total.setTextColor(this.primaryColor);
  }

  /**
   * index is a playlist position, and type is 1, 2 or 4 as named by getRingtoneTypeName. Checks
   * run in order: external storage mounted, a playlist, a valid item, not a live stream, then a
   * phone for ringtones. Each failure shows its own long toast.
   */
  private void setRingtone(int index, int type)
  {
    String storageState = Environment.getExternalStorageState();
    if ("mounted".equals(storageState)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (!item.type.isLiveStream()) {
            // Only ringtones need a phone; notification and alarm sounds are allowed on
            // any device.
            if ((hasPhone()) || (type != RingtoneManager.TYPE_RINGTONE)) {
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              // The item travels as a Parcelable extra, together with the playlist folder and the
              // RingtoneManager type.
              setRingtoneIntent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", item);
              setRingtoneIntent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", type);
              startService(setRingtoneIntent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
        } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String status)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null)
      totalTimeView.setText(status);
  }

  /**
   * Plays the row at index: the list's current index moves there, the player receives the list,
   * and a play intent carrying TRACK_INDEX goes to the player's class. Nothing is sent without
   * both an adapter item and a player reference.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem playItem = null;
    if (adapter != null) {
      playItem = (AudioItem) adapter.getItem(index);
    }
    if ((playItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", index);
      startService(playIntent);
      // titleView is dropped so the next title update looks the view up again.
      titleView = null;
      // If the player isn't bound, it is bound with the same intent and the controls refresh once
      // the connection arrives.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTime(String status)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
      currentTimeView.setText(status);
  }

  /**
   * Always gives "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Any other type throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * statusText is kept even when the view is missing, because other code compares it with
   * no_track.
   */
  private void setTrackTitle(String status)
  {
    statusText = status;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null)
      titleView.setText(status);
  }

  /**
   * Publishes a bare playlist with id, modes and owner through the static setCurrentPlaylist. The
   * manager then fills it from the resource arrays and saves it to the same JSON file used by
   * loadPlaylist and savePlaylist. The refresh progress shows until EXPANDED or ERROR arrives.
   */
  private void expandPlaylist()
  {
    Intent eIntent = new Intent("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio473625_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio473625/playlist_903732_532887_473625";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audio473625_PlaylistManager.setCurrentPlaylist(builder.build());

    eIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473625_track_files);

    eIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473625_track_titles);

    eIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473625_track_descriptions);

    eIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473625_track_types);

    eIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473625_playlist.json");
    eIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(eIntent);
    updateRefreshItem();
  }

  /**
   * Attaches the adapter or gives it the new list, scrolls to the saved listIndex, then consumes a
   * pending autostart. A start only happens when the player is stopped, or paused on a different
   * list; a playing player, or one paused on this list, is left alone.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473625));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    int listIndex = 0;
    // getPreferences(0) is this activity's private file, separate from the mode file returned by
    // getPrefs.
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist != null) && (audioService != null)) {
      // autoPlayTrack is reset even when nothing played, so a start request runs at most once.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
        return;
      }
      if (!autoPlayPending) {
        return;
      }
      autoPlayPending = false;

      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
        playTrack(0);
      }
    }
  }

  /**
   * The mode file holding REPEAT_MODE and PLAYLIST_MODE; mode 0 is private to the app.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.dev.app.majd.alkasim.AudioActivity", 0);
  }

  /**
   * Reads REPEAT_MODE, OFF when unset; valueOf throws on a stored name that is not a constant. The
   * list, player and OFF fallbacks apply only when no preferences are available.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode newRepeatMode = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      newRepeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (newRepeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      return Playlist.RepeatMode.OFF;
    }
    return newRepeatMode;
  }

  /**
   * Reads PLAYLIST_MODE, SEQUENTIAL when unset, with the same fallbacks as getRepeatMode.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode newShuffleMode = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      newShuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (newShuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      return Playlist.ShuffleMode.SEQUENTIAL;
    }
    return newShuffleMode;
  }

  /**
   * Stores the first fully visible row as listIndex for refreshList, 0 when no row is fully
   * visible, plus the list's playback state and current index. Nothing is written without a layout
   * manager.
   */
  private void savePosition()
  {
    int firstVisibleIndex = 0;
    if (layoutManager != null) {
      firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleIndex == -1) {
        firstVisibleIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        if (prefsEdit != null) {
          prefsEdit.putInt("listIndex", firstVisibleIndex);
          if (playlist != null) {
            prefsEdit.putString("playerState", playlist.playbackState.name());
            prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEdit.commit();
        }
      }
    }
  }

  /**
   * True only while a player exists and holds the same playlist as the shown one; most control
   * updates are gated on it.
   */
  private boolean isPlayingCurrent() {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * From API 23 changing system settings needs the user's grant; earlier versions are treated as
   * always allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing telephony service is counted as a
   * phone.
   */
  private boolean hasPhone()
  {
    TelephonyManager telMgr = (TelephonyManager)getSystemService("phone");
    return (telMgr == null) || (telMgr.getPhoneType() != 0);
  }

  /**
   * Expands the refresh item's action view to show progress, or records the request in
   * progressPending when the menu isn't built yet, for onCreateOptionsMenu to show later.
   */
  private void updateRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
      return;
    }
    progressPending = true;
  }

  /**
   * Collapses the progress view if present and drops any recorded request.
   */
  private void hideRefreshProgress()
  {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * Redraws the controls from the player. Without a player on this list it resets bar, times,
   * title and buttons and stops the blink; otherwise it sets the bar range from the duration,
   * shows both times and starts the one-second updater while playing.
   */
  private void refreshPlaybackUi() {
    // The bar is looked up anew on each call; a layout without it skips the whole refresh.
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar == null) {
      return;
    }
    if ((audioService == null) || (!isPlayingCurrent())) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    if (audioService.hasCurrentTrack()) {
      seekBar.setMax(audioService.getDuration());
      // The title is replaced only when nothing real is shown, so a title set by a broadcast or an
      // error message stays.
      if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int currentTime = audioService.getCurrentPosition();
      // -1 from the player means no position yet, shown as 0:00.
      if (currentTime != -1) {
        seekBar.setProgress(currentTime);
        setCurrentTime(TimeFormat.format(currentTime));
      } else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      int totalTime = audioService.getDuration();
      if (totalTime != -1)
        setTotalTime(TimeFormat.format(totalTime));
      else
        setTotalTime("0:00");
      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000L);
    }
    else {
      seekBar.setProgress(0);
    }

    // Seeks only on the user's own drags and only while the player holds this list; setProgress
    // calls from code arrive with changedByUser false.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser) {
        if (changedByUser) {
          if (audioService != null) {
            if (isPlayingCurrent()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormat.format(progress));
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }
    });
    // A playing player shows the pause button, any other state the play button.
    updatePlayButtons(audioService.isPlaying());
  }

  /**
   * The manager saves whatever was published through setCurrentPlaylist, so the list is set
   * before the service starts.
   */
  private void savePlaylist() {
    Intent savePlaylistIntent = new Intent("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.action.SAVE", null, this, Audio473625_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473625_playlist.json");
    Audio473625_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylistIntent);
  }

  private void stopBlinking()
  {
    if ((progressBlinker != null) && (currentTimeView != null)) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions come from no row and are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    Audio473625.getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each item's id is the list position and its group picks the action: 1 ringtone, 2
   * notification, 3 alarm, 4 share, 6 track info, and for the cache 11 download and play, 12
   * download, 13 cancel download, 18 reset position, 19 delete. onContextItemSelected relies on
   * this. The ringtone entry appears only on devices with a phone.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneMenuEnabled) && (hasPhone()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      // Each cache entry is added only where its handler acts: a remote file that is not cached can
      // be downloaded, a queued or downloading one cancelled, a cached one deleted.
      if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
        CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(item.uri).state
                : CacheItem.CacheState.NONE;
        if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if ((audioCacheService != null) && audioCacheService.isCached(item.uri)) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        } else {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
      }
      // Reset position seeks the current track of this playlist to its start, or clears the
      // position kept with a cache entry.
      if ((item != null) && !item.type.isLiveStream() && (audioService != null)
              && ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                  || ((audioCacheService != null) && audioCacheService.isDownloaded(item.uri)))) {
        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio473625_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Code 50 returns from the settings screen opened by requestWriteSettingsPermission; once
   * writing is allowed the stored save request resumes, otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((permissionRequestCode != -1) && (permissionRequestPosition != -1))
          handleSaveRequest(permissionRequestCode, permissionRequestPosition);
      } else {
        permissionRequestCode = -1;
        permissionRequestPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    switch (v.getId()) {
      // Play hands the shown list to the player and starts it at the list's current index, or at 0
      // without a list.
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = 0;
          if (playlist != null) {
            index = playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", index);
          playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          Audio473625.getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      // Previous and next go through the player only when it holds this list; otherwise they just
      // move the list's current index and redraw the rows.
      case R.id.prev:
        if (isPlayingCurrent()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlayingCurrent()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle:
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;
      case R.id.indicator_repeat:
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (getRepeatMode()) {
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
        break;
    }
  }

  /**
   * The item id is the row position and the group picks the action, as set up in
   * onCreateItemContextMenu. Groups whose checks fail break out and still return true at the end;
   * unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    // -1 is not a row position, so the item belongs to the superclass.
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 1:
        if (ringtoneMenuEnabled) {
          // Each sound type first needs the settings grant, then the storage permission through
          // handleSaveRequest.
          if (canWriteSettings()) {
            handleSaveRequest(1, position);
            return true;
          }
          requestWriteSettingsPermission(1, position);
          return true;
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            handleSaveRequest(2, position);
            return true;
          }
          requestWriteSettingsPermission(2, position);
          return true;
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            handleSaveRequest(3, position);
            return true;
          }
          requestWriteSettingsPermission(3, position);
          return true;
        }
        break;
      case 4:
        if (shareMenuEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              String description = describeTrack(track);
              String shareText;
              // A track that yields no text still shares the listening_to line built from the
              // theme name.
              if (description.length() == 0) {
                shareText = getString(R.string.listening_to, new Object[]{ColorHelper.getThemeName(this, defaultSource)});
              } else {
                shareText = description;
              }
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            track.type.isLiveStream();
            // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
            // pendingTrackItem.
            pendingTrackItem = track;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          // Download and play: a play intent carrying the position, playlist id, manager prefix,
          // optional title and a PendingIntent for reloading the playlist file is wrapped as a
          // PendingIntent and handed over with the download, directly when the cache service is
          // bound, else by intent with AUTOPLAY true.
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // A fresh request id per call matters because a PendingIntent with the same action and
            // request code, created with flags 0, would be reused with its old extras.
            int requestId = IdGenerator.next();
            Playlist list = playlist;
            String title = track.title;
            Intent playIntent = new Intent("com.dev.app.majd.alkasim.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
            if (list != null) {
              playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID", list.id);
            }
            playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX", Audio473625_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", title);
            }
            Intent loadIntent = Audio473625_PlaylistManager.createLoadIntent(this, "Audio473625_playlist.json");
            playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(track.uri, false, true, pendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
              Audio473625.getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Download only: a direct call with a bound cache service, otherwise a DOWNLOAD intent
            // with AUTOPLAY false.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(track.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", track.uri);
            downloadIntent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        break;
      case 13:
        if (playlist != null) {
          if (audioCacheService != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              // Cancelling needs the bound cache service; without it the entry falls through and
              // nothing happens.
              audioCacheService.cancelDownload(track.uri);
              return true;
            }
          }
        }
        break;
      // Groups 14 and 15 play the row as a tap does.
      case 14:
      case 15:
        playTrack(position);
        Audio473625.getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the player holds this list and this row is its current track.
      case 16:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
          return true;
        }
        break;
      case 17:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
          return true;
        }
        break;
      // Reset position: for this list's current row the player seeks to 0 and the cache's kept
      // position for the URI is set to 0; for other rows only the cache position is reset.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getItemUri(position), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Delete goes through the bound cache service, or by a DELETE intent when it isn't bound.
      case 19:
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.delete(track.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", track.uri);
            startService(deleteIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Wires the controls and the list, restores saved state, then obtains the playlist. A first
    // start reads the AutoPlayTrack extra. Unless the manager is already loading or expanding, an
    // expandable list is loaded from its file; otherwise the list is built straight from the
    // resource arrays and shown.
    super.onCreate(savedInstanceState);
    // All three receivers are registered with this local manager, so they only get broadcasts sent
    // inside the app.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio473625_activity_title);

    // The controls layout is inflated into the stub before the buttons below are looked up. If
    // inflate returns null, the stub is hidden.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }

    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Adapter changes are declared not to change the RecyclerView's own size.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean bShowingResponse = false;
    if (defaultSource == -1) {
      defaultSource = ColorHelper.getDefaultColor(this);
    }
    // A restored pending item means a fetch was running when the activity went away; it forces a
    // fresh load below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingTrackItem != null) {
        bShowingResponse = true;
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
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent startIntent = getIntent();
    // Only a first start reads AutoPlayTrack, so recreation doesn't start the track again.
    if ((startIntent != null) && (savedInstanceState == null)) {
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is busy no new request is sent; the pending result is left to the
    // receiver, and a running expansion shows the refresh progress.
    if (!Audio473625_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio473625_track_types, R.array.Audio473625_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is one day; 0 is passed while a track info dialog is being restored.
        long maxAge = 86400000L;
        if ((showingTrackInfo) || (bShowingResponse)) {
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio473625/playlist_903732_532887_473625";
        builder = builder.fromResources(this, R.array.Audio473625_track_files, R.array.Audio473625_track_titles, R.array.Audio473625_track_descriptions, R.array.Audio473625_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // A list built here from resources is shown at once and isn't saved by onStop, which saves
        // only expandable lists.
        playlist = builder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio473625_track_types, R.array.Audio473625_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio473625_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }
    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager winMgr = (WindowManager)getSystemService("window");
    Display display = winMgr.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 asks applyTheme to take the primary color from the toolbar theme.
    applyTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      default:
        dialog = super.onCreateDialog(id);
        break;
      // Dialog 2 shows track info; both its OK button and cancel clear showingTrackInfo so it
      // isn't rebuilt after recreation.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCancelable(true);
        alertBuilder.setView(trackInfoView);
        alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }
        );
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }
        );
        dialog = alertBuilder.create();
        break;
      // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running fetch and
      // removes the dialog so a later showDialog(3) builds it afresh.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        }
        );
        dialog = progressDialog;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Keeps share as an always-shown action when enabled, keeps refresh only when a refresh action
    // is needed, and replays a progress request made before the menu existed.
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem share;
    if (shareActionEnabled) {
      share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        updateRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info fetch and the blinker and drops the player reference; unbinding and
    // unregistering already happened in onStop.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    if (progressBlinker != null) {
      progressBlinker.stop();
    }
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // bMode marks the item as fully handled here; the shuffle entries leave it false, so after
    // applying the mode they still pass to the superclass.
    boolean bMode = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        // Refresh stores the scroll position first, then expands the list again from the resource
        // arrays.
        savePosition();
        expandPlaylist();
        Audio473625.getEventName();
        getActivityTitleForAnalytics();
        bMode = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat entries need a list; the shuffle entries work without one.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          bMode = true;
        } break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          bMode = true;
        } break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          bMode = true;
        } break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        bMode = true;
        break;

      case R.id.goto_current_track:
        // The list scrolls to the playlist's current track; without one a toast says so.
        if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()) && (layoutManager != null)) {
          layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        bMode = true;
        break;
      case R.id.share:
        String trackExtra = "";
        // Share text is the now-playing text plus the current item's URI when the player has a
        // track, else the list's current item through describeTrack, else the theme-name fallback.
        if ((audioService != null) && (audioService.hasCurrentTrack())) {
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
            trackExtra = getString(R.string.listening_to, new Object[] { title });
          }
          AudioItem track = audioService.getCurrentItem();
          if ((track != null) && (track.hasShareableUri())) {
            if (trackExtra.length() > 0) {
              trackExtra = trackExtra + " ";
            }
            trackExtra = trackExtra + track.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          AudioItem track = playlist.getCurrentItem();
          trackExtra = describeTrack(track);
        }
        if (trackExtra.length() == 0) {
          trackExtra = getString(R.string.listening_to, new Object[] { ColorHelper.getThemeName(this, defaultSource) });
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", trackExtra);
        startActivity(intent);
        bMode = true;
    }

    if (!bMode) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position and current track are saved each time the screen loses focus.
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2:
        // The info view is filled only while showingTrackInfo is set and the view exists.
        if ((!showingTrackInfo) || (trackInfoView == null)) {
          return;
        }
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        // Artist, album, year, stream and description follow one rule: heading, rule and text are
        // shown only for a non-empty field, otherwise all three are hidden.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied after layout through post; new info resets it to
            // 0.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              }
              );
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText == null) break;
          descriptionText.setVisibility(View.GONE); }
        break;

      // Dialog 3 starts the fetch for pendingTrackItem each time it is prepared, which also
      // restarts a fetch after recreation.
      case 3: {
        AudioItem listItem = pendingTrackItem;
        if (listItem != null) {
          final AudioItem track = listItem;
          // Live streams get stream metadata, unless the URI just failed, in which case the dialog
          // opens with empty metadata.
          if (listItem.type.isLiveStream()) {
            if (isNewHtml(listItem.uri)) {
              pendingTrackItem = listItem;
              StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback()
              {
                @Override
                public void onMetadata(StreamMetadata md)
                {
                  showTrackInfo(track, md);
                }

                @Override
                public void onError(String url, int code)
                {
                  // Remembering the failed URI keeps onPrepareDialog from fetching it again. The
                  // task then sends empty metadata, which shows the dialog.
                  lastBadHtml = track.uri;
                }
              };
              StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
              pendingTask = streamTask;
              streamTask.execute(new String[] { listItem.uri });
              return;
            }
            showTrackInfo(listItem, StreamMetadata.empty());
            return;
          }
          pendingTrackItem = listItem;
          // Files and assets report through one callback that moves the fields to the UI thread
          // and swaps dialog 3 for dialog 2; a null info leaves only title and description.
          InfoCallback infoCallback = new InfoCallback()
          {
            @Override
            public void onTrackInfo(final TrackInfo info) {
              pendingTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    trackInfoTitle = track.title;
                    trackInfoArtist = (info != null) ? info.artist : "";
                    trackInfoAlbum = (info != null) ? info.album : "";
                    trackInfoYear = (info != null) ? info.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          };
          // Assets open by path with the playlist folder in front when set; folder "a" and URI
          // "b.mp3" give "a/b.mp3".
          if (listItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
            pendingTask = assetTask;
            try {
              String fileName = listItem.uri;
              String folderName = (playlist != null) ? playlist.folder : null;
              if ((folderName != null) && (!"".equals(folderName))) {
                fileName = folderName + "/" + fileName;
              }
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
            } catch (IOException e) {
              // An asset that can't be opened still shows the dialog, with only title and
              // description.
              e.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    trackInfoTitle = track.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
            return;
          }
          // Any other item is read from its URI.
          FileInfoTask fileTask = new FileInfoTask(infoCallback);
          pendingTask = fileTask;
          fileTask.execute(new String[] { listItem.uri });
          return;
        }
        // Without a pending item the progress dialog is removed and an error toast is shown.
        if (handler != null) {
          handler.post(new Runnable()
          {
            @Override
            public void run() {
              removeDialog(3);
              Toast.makeText(Audio473625.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          );
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries matching the stored modes; any shuffle mode other than SEQUENTIAL
    // counts as on, and any repeat mode other than ONE_TRACK or ALL_TRACKS as off.
    MenuItem mode = menu.findItem(R.id.shuffle_mode);

    if (mode != null) {
      SubMenu subMenu = mode.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode currentMode = getShuffleMode();
        MenuItem modeOff = subMenu.findItem(currentMode != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
        if (modeOff != null) {
          modeOff.setChecked(true);
        }
      }
    }
    mode = menu.findItem(R.id.repeat_mode);

    if (mode != null) {
      SubMenu subMenu = mode.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode rMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (rMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        mode = subMenu.findItem(itemId);
        if (mode != null) {
          mode.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 are the storage requests from handleSaveRequest; the row comes from
    // permissionRequestPosition, still set from that request.
    switch (requestCode)
    {
      case 1:
        // An empty grantResults means the request was interrupted. Only a granted first result
        // saves the sound, and the pending request fields are cleared for every code.
        if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) break;
        setRingtone(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);

        break;
      case 2:
        if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) break;
        setRingtone(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);

        break;
      case 3:
        if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) break;
        setRingtone(permissionRequestPosition, RingtoneManager.TYPE_ALARM);

        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    permissionRequestCode = -1;
    permissionRequestPosition = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back to an expandable list: a stored EXPANDED status expands it again, SAVED reloads
    // it with a one-day age limit, any other status leaves it.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio473625_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Stores what onCreate reads back; the keys, including LastBad7Html, must stay identical to
    // those read there.
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken from the open dialog only while it shows; otherwise the key is
    // absent and onCreate falls back to 0.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service unless it is bound or binding, binds the cache service unless it is
   * bound, and registers each receiver once. onStop undoes all three, so they must stay paired.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBinding)) {
      serviceBinding = true;
      Intent startIntent = new Intent("com.dev.app.majd.alkasim.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      Intent cacheIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null, this, AudioCacheService.class);
      // cacheServiceBound takes bindService's result, so a bind that failed is not unbound later.
      cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED");
      filter.addAction("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED");
      filter.addAction("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED");
      filter.addAction("com.dev.app.majd.alkasim.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.dev.app.majd.alkasim.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_SAVED");

      filter.addAction("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.dev.app.majd.alkasim.Audio473625.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Drawn at once from whatever player reference is held, or in the reset state without one; the
    // connection redraws again when it arrives.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable list is saved unless the manager is already saving or expanding it.
    if ((playlistExpandable) && (!Audio473625_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The player is unbound even while binding is still in flight, which drops the pending
    // connection.
    if ((serviceBound) || (serviceBinding)) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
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
    // Cached views are dropped so the next refresh looks them up again.
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchPrimaryColor, int autoPrimaryColor) {
    // -1 means no swatch color, so the control bar keeps its background; the auto color still
    // retints the controls.
    if (swatchPrimaryColor != -1) {
      toolbarColor = swatchPrimaryColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(autoPrimaryColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service object, unwrapped with get().
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      if ((audioService != null) && (isPlayingCurrent()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        if (progressBlinker != null) {
          progressBlinker.start();
        }
      }
      // If the player holds this playlist, the activity adopts the player's instance so both share
      // one list and current index; a missing or empty player list is replaced by the shown one.
      if ((playlist != null) && (audioService != null)) {
        Playlist lastPlaylist = audioService.getPlaylist();
        if ((lastPlaylist != null) && (lastPlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(lastPlaylist)) {
            playlist = lastPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(lastPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A pending autostart then runs under the same rule as in refreshList.
        if (autoPlayTrack >= 0) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag clears; the player reference stays until onDestroy.
      serviceBound = false;
    }
  };


  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Made current with the shared cache file, then merged with this activity's own cache file
      // before the sync pass starts.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio473625_cache.dat");
      // The sync pass brings the cache states of the rows in line once the service is there.
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask(Audio473625.this);
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      pendingCache = null;
    }
  };

  /** Toggles the elapsed time while playback is paused. */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Moves the bar and elapsed time once a second, reposting itself only while playing, so pause or
   * stop ends the chain; a position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
}
