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
 * Acts as click listener for the control buttons and as item and context-menu listener for
 * PlaylistAdapter rows; onCreate registers it on each button it finds, and refreshPlaylistView
 * passes it to the adapter constructor.
 */
public class Audio473611 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{

  //region private member variables
  private Playlist playlist;
  private AudioCacheApi playlistLoader;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private boolean autoPlayOnLoad;
  /**
   * Index of a track to start once the playlist and the service are both ready, or -1 for none.
   * onCreate reads it from the launching intent's AutoPlayTrack extra only when there is no saved
   * state, so recreation does not start it again; onServiceConnected or refreshPlaylistView
   * consumes it and sets it back to -1.
   */
  private int autoPlayTrack = -1;
  private int displayRotation = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Created while the activity is constructed, so it posts to the main thread's looper;
   * showTrackInfo and onPrepareDialog use it to touch dialogs and toasts and to defer dialog
   * removal until the current call has returned.
   */
  private final Handler handler = new Handler();
  /**
   * -1 marks the colour as not chosen yet; onCreate then takes ColorHelper.getDefaultColor, and
   * both share actions pass it to ColorHelper.getThemeName for their fallback text.
   */
  int themeColor = -1;

  private static boolean enabled = true;

  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * with the name "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * True when the track resource arrays need the playlist manager, as Playlist.isExpandable
   * reports. In that case onCreate loads the saved JSON playlist, onRestart reloads or re-expands
   * it and onStop saves it; the flag is also kept in the saved instance state.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh entry; it follows playlistExpandable on
   * a fresh start and survives recreation through the saved state.
   */
  private boolean needRefreshAction;
  /**
   * Remembers that refresh progress was asked for while no refresh menu item existed yet:
   * updateRefreshItem sets it when refreshMenuItem is null, and onCreateOptionsMenu replays the
   * request once the item is found.
   */
  private boolean progressWhenReady;
  /**
   * Null until the menu is created, or when the refresh entry was removed; updateRefreshItem and
   * hideRefreshProgress only expand or collapse its action view when it is set.
   */
  private MenuItem refreshMenuItem;

  //region State text and track info fields
  private String statusText;
  /**
   * The track info fields are written by fillTrackInfo, read by onPrepareDialog for dialog 2 and
   * carried through onSaveInstanceState, so an open info dialog shows the same text after
   * recreation; an empty field hides its whole section.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Vertical scroll of the info dialog; onSaveInstanceState reads it from the live scroll view and
   * onPrepareDialog scrolls back to it, while showTrackInfo and prepareTrackInfoDialog reset it to
   * 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * True while dialog 2 is meant to be visible; onPrepareDialog binds fields only when it is set,
   * the dialog's OK and cancel handlers clear it, and a restored true value makes onCreate load
   * the playlist with age limit 0.
   */
  boolean showingTrackInfo;
  //endregion

  //region Playback UI
  private ImageButton playButton;
  /**
   * The play and pause buttons, the seek bar and the text views around them are looked up lazily
   * with findViewById and cached; onStop drops the seek bar and title references so the next
   * refresh looks them up again.
   */
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  //endregion

  //region Context actions
  private int pendingRequestCode = -1;
  /**
   * Hold the request code (1 ringtone, 2 notification, 3 alarm) and, in pendingRequestType, the
   * track index while a confirm dialog, the system settings screen or a permission request is
   * outstanding; -1 in either means nothing is pending, and onActivityResult only resumes when
   * both are set.
   */
  private int pendingRequestType = -1;
  /**
   * These four flags gate the ringtone, notification, alarm and share entries both when the
   * context menu is built and again when an entry is handled; nothing in this class changes them
   * from true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  //endregion

  //region Toolbar swatch and primary/secondary colors
  private int toolbarSwatchColor;
  /**
   * The primary tint of the playback controls and the secondary tint of the mode indicators;
   * applyToolbarColors replaces both starting values, first from onCreate and again when the
   * toolbar swatch arrives.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  //endregion

  //region Binding states and receivers
  private AudioService audioService;
  /**
   * serviceBinding is set before bindService is called so onStart does not issue a second bind
   * while one is in flight, and serviceBound turns true in onServiceConnected; onStop unbinds when
   * either is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each receiver field is non-null exactly while it is registered with localBroadcastManager:
   * onStart creates and registers it only when null, and onStop unregisters it and sets it back to
   * null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Obtained in onCreate; onStart and onStop use it without a null check, so onCreate must run
   * first, which the activity lifecycle ensures.
   */
  private LocalBroadcastManager localBroadcastManager;
  //endregion

  //region Metadata and HTML handling
  TrackInfoTask metadataTask;
  /**
   * The item whose info is being fetched for dialog 3. It goes into the saved state under
   * GettingTrackInfo, and its presence on restore makes onCreate request the playlist with age
   * limit 0, just as an open info dialog does.
   */
  AudioItem pendingTrackItem;
  /**
   * Volatile, so a value written on another thread is seen by the main thread. isNewBadHtml
   * compares a stream url against it, and a live stream with the same url skips the metadata fetch
   * and shows the info dialog with empty metadata; it is saved under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * At most one sync pass is kept: a new cache connection cancels the previous task before
   * starting another, and onStop cancels and forgets it.
   */
  private CacheSyncTask cacheSyncTask;
  //endregion

  //region Cache feature
  private boolean cacheBound;
  /**
   * cacheBound is taken from bindService's return value in onStart, so it can be true before this
   * reference is set; code that uses the service checks the reference itself and otherwise sends
   * intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  //endregion

  //region Share menu and track info view
  private boolean shareMenuEnabled = true;
  /**
   * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog to bind the fields
   * and by onSaveInstanceState to read the scroll position.
   */
  private View trackInfoView;
  //endregion

  //region Playback labels
  private boolean trackLabelVisible = false;
  /**
   * Each tick applies trackLabelVisible to the current-time label and then flips it, so the label
   * alternates between shown and hidden. The blinker is started when this playlist's track is
   * paused and stopped by hideNoTrackLabel and onStop; a tick does nothing before currentTimeView
   * has been looked up.
   */
  private BlinkTimer labelBlinker = new BlinkTimer(new Runnable()
                                                   {
                                                     @Override
                                                     public void run()
                                                     {
                                                       if (currentTimeView != null)
                                                       {
                                                         currentTimeView.setVisibility(trackLabelVisible ? View.VISIBLE : View.INVISIBLE);
                                                         trackLabelVisible = !trackLabelVisible;
                                                       }
                                                     }
                                                   });
  //endregion

  //endregion

  //region Lifecycle/ServiceConnection
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    // Runs on bind. Once audioService is set it refreshes the controls, restarts the pause blink
    // and reconciles playlists: an empty service playlist receives this one, and a matching one
    // replaces this activity's copy so both share the service's current index and state. Any
    // pending auto-play is then started, and the indicators are redrawn from the stored modes.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // We've bound to AudioService, cast the IBinder and get AudioService instance

      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

      serviceBound = true;

      // audioService must be assigned before this call, since refreshPlaybackState shows the idle
      // no-track state whenever the service is missing or holds another playlist.
      refreshPlaybackState();

      // refreshPlaybackState does not start the blinker. A paused track of this playlist blinks its
      // time label, so the blinker is started here.
      if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
      {
        if (labelBlinker != null)
        {
          labelBlinker.start();
        }
      }

      // Check for case where service may not have playlist

      if ((playlist != null) && (audioService != null))     // set playlist on service if it is needed
      {
        Playlist svcPlaylist = audioService.getPlaylist();

        // startIndex 0 and setAutoPlay(false) hand the playlist over without starting playback;
        // playing only happens through playTrackAt below.
        if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(svcPlaylist))
        {
          // Adopting the service's instance means that changes the service makes to the current
          // index or playback state are seen here and by the adapter, since both point at the same
          // object.
          playlist = svcPlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

          if (adapter != null)
          {
            adapter.setPlaylist(svcPlaylist);
          }
        }

        if (autoPlayTrack >= 0)   // play track (probably from notification intent)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnLoad = false;
        }
        else if (autoPlayOnLoad)
        {
          playTrackAt(0);
          autoPlayOnLoad = false;
        }
      }
      // getShuffleMode and getRepeatMode read the stored preferences first, so the indicators show
      // the saved choice rather than whatever the service's playlist carries.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  //endregion

  //region Lifecycle/Cache service
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;
      // The service is pointed at audio_cache.dat before the activity-named file is passed to
      // mergeAndDelete, and both happen before the sync pass starts, so the pass reads the cache
      // state that results.
      audioCacheService.setCurrentFile("audio_cache.dat");

      audioCacheService.mergeAndDelete("Audio473611_cache.dat");

      // The sync pass brings the cache states of the rows in line once the service is there.
      if (cacheSyncTask != null)
      {
        cacheSyncTask.cancel(true);
      }
      // activity must be assigned before execute, because doInBackground reads the playlist and
      // both services through it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio473611.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only cacheBound and playlistLoader are cleared; the audioCacheService reference is left as
      // it was.
      cacheBound = false;
      playlistLoader = null;
    }
  };
  //endregion

  //region Runnables
  private Runnable progressUpdater = new Runnable()
  {
    // Updates the seek bar and current-time label once and reposts itself every 1000 ms while the
    // service reports playing. It stops when playback stops, or when onStop has cleared seekBar,
    // because it returns early on a null seekBar or service.
    @Override
    public void run()
    {
      if ((audioService == null) || (seekBar == null))
      {
        return;
      }

      int position = audioService.getCurrentPosition();
      String timeString = "0:00";

      // getCurrentPosition returns -1 when there is no position; the label then stays at 0:00,
      // while the seek bar receives the raw value in both branches.
      if (position != -1)
      {
        seekBar.setProgress(position);
        timeString = TimeFormat.format(position);
      }
      else
      {
        seekBar.setProgress(position);
      }
      setCurrentTimeText(timeString);
      if (audioService.isPlaying())
      {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };
  //endregion

  private void setShuffleMode(Playlist.ShuffleMode mode, final String toastText)
  {
    // Stores the mode on this activity's playlist and on the service's playlist, which may be one
    // object or two, then redraws the indicator, saves the mode under PLAYLIST_MODE and shows the
    // toast if one is given. The local list is shuffled first, and the service list is shuffled
    // only when this list is null or hasSameOrder reports a different order, so a service list
    // already in the new order keeps it.
    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();    // shuffle playlist
      }
    }

    Playlist svcPlaylist = null;

    if (audioService != null)
    {
      svcPlaylist = audioService.getPlaylist();
    }
    if (svcPlaylist != null)
    {
      svcPlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // If we already shuffled and the playlists match, use that instead of re-shuffling. Otherwise, shuffle.
        if ((playlist == null) || (!svcPlaylist.hasSameOrder(playlist)))
        {
          svcPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a getShuffleMode call right after, for example from
        // onPrepareOptionsMenu, already sees the new value.
        editor.commit();
      }
    }
    // Menu-driven calls pass null, so only the on-screen indicator button produces a toast.
    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL, and any other
   * mode, puts back the plain shuffle icon tinted with secondaryColor. The indicator is optional
   * in the layout, so nothing happens when it is absent.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton)findViewById((R.id.indicator_shuffle));

    if (indicator != null)
    {
      int colorToUse;

      switch (mode)
      {
        case SHUFFLE:
          colorToUse = primaryColor;
          break;
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          colorToUse = secondaryColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both ending
   * tinted with primaryColor by the final setColorFilter; OFF and any other value show the plain
   * icon in secondaryColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView)findViewById((R.id.indicator_repeat));

    if (indicator != null)
    {
      int colorToUse;

      switch (mode)
      {
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorToUse = primaryColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          colorToUse = primaryColor;
          break;
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorToUse = secondaryColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service first and then to the local playlist, redraws the indicator and
   * stores the mode under REPEAT_MODE, which getRepeatMode reads back before anything else.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, final String toastText)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }

  /**
   * One listener receives both buttons and tells them apart by its which argument, while the
   * cancel listener covers back presses and outside taps, so callers clear their pending state in
   * both.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
      .setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * When showPlay is true, playback runs on this playlist, so the pause button is shown and play
   * is hidden; exactly one of the two is visible. Example: isPlaying true while the service plays
   * another playlist gives showPlay false, so this screen shows the play button.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPlay = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPlay)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPlay)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns true only for a non-null url that differs from lastBadHtml, and false for null. It
   * only compares and never updates lastBadHtml. Example: with lastBadHtml null, any non-null url
   * gives true, so dialog 3 starts a stream info fetch.
   */
  private boolean isNewBadHtml(String url)
  {
    String previousBadHtml = lastBadHtml;

    if (url != null)
    {
      return !url.equals(previousBadHtml);
    }
    return false;
  }

  // Fills the track info fields from an item and its optional stream metadata
  private void fillTrackInfo(AudioItem item, StreamMetadata info)
  {
    // Builds the text for dialog 2. The title gains the stream's song title after a blank line,
    // the stream section gets five lines (online or offline status, current and unique listeners,
    // peak, maximum, bitrate), and artist, album and year are always emptied, so onPrepareDialog
    // hides those sections. Example: title Show and song Tune give Show, a blank line, then Tune.
    String shoutcastText;

    // info is compared by reference, so it counts as missing only when it is the very object
    // StreamMetadata.empty() returns.
    if ((info != null) && (info != StreamMetadata.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");

      trackTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                                         : item.title;
      shoutcastText = new StringBuilder()
        .append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
        .append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                          Integer.valueOf(info.uniqueListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    }
    else
    {
      trackTitle = item.title;
      shoutcastText = "";
    }
    // Without usable metadata the stream section is empty and stays hidden; the description always
    // comes from the item.
    trackShoutcast = shoutcastText;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * Can be called from a metadata callback, so the dialog work is posted to the handler's looper.
   * metadataTask and pendingTrackItem are cleared at once, before the post runs, so a later cancel
   * of dialog 3 finds no task. Inside the runnable the progress dialog is removed, the fields are
   * filled, the scroll is reset, and showingTrackInfo is set before showDialog(2), because
   * onPrepareDialog binds fields only when that flag is true.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata info)
  {
    metadataTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * The track info helpers (Audio473611_TrackInfoCallback, Audio473611_TrackInfoFallback) call
   * these three around filling the fields, in the steps showTrackInfo takes: the request is
   * cleared, and the dialog opens scrolled to the top.
   */
  void dismissLoadingState()
  {
    metadataTask = null;
    pendingTrackItem = null;
  }

  void bindTrackInfo()
  {
    // The fields are bound to the dialog's views by onPrepareDialog, which showDialog(2) runs.
  }

  void prepareTrackInfoDialog()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Stores the pending request, then asks for confirmation. OK opens the system screen for
   * changing system settings for this package with request code 50, which onActivityResult checks
   * before resuming through setRingtoneWithPermission; the negative button and cancel clear the
   * pending request.
   */
  private void requestSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingRequestType = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          switch (which)
                          {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                              writeSettings.setData(Uri.parse("package:com.dev.app.majd.alkasim"));
                              startActivityForResult(writeSettings, 50);
                              break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                              pendingRequestCode = -1;
                              pendingRequestType = -1;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener()
                      {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                          pendingRequestCode = -1;
                          pendingRequestType = -1;
                        }
                      });
  }

  /**
   * Below API 23 there is no separate write-settings grant, so true is returned; from 23 on,
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE gives false.
   * The result hides the ringtone menu entry and makes startSetRingtone refuse a ringtone, though
   * not a notification or alarm sound, on such devices.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Records the pending request, then needs WRITE_EXTERNAL_STORAGE. Without it, either a rationale
   * dialog leads to the request or the request is made at once, and the pending values stay set so
   * onRequestPermissionsResult can use the track index. With it, the request code picks the type
   * (1 ringtone, 2 notification, 3 alarm) and the pending state is cleared; an unknown code starts
   * nothing.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingRequestType = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                              switch (which)
                              {
                                case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Audio473611.this,
                                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    pendingRequestCode);
                                  break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  pendingRequestCode = -1;
                                  pendingRequestType = -1;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                              pendingRequestCode = -1;
                              pendingRequestType = -1;
                            }
                          });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
        case 1:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingRequestType = -1;
    }
  }

  /**
   * This stops the blinker and makes the label visible, so the time label stays steady rather than
   * being left hidden by the last tick.
   */
  private void hideNoTrackLabel()
  {
    // Only acts when both exist; before the label has been looked up, the blinker is left running.
    if ((labelBlinker != null) && (currentTimeView != null))
    {
      labelBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * One Toast object is created lazily and reused, and each call sets new text and shows it again,
   * so rapid toggles of shuffle or repeat go through the same toast instead of building new ones.
   */
  private void showToast(final String toastText)
  {
    if ((toastText != null) && (toastText.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * A swatch of -1 means no colour was given: the toolbar theme's primary colour is used, and if
   * the theme attribute does not resolve, primaryColor keeps its previous value. secondaryColor
   * starts equal to primaryColor and takes the theme's secondary colour when the theme resolves.
   * Play, pause, prev, next and the title and time labels get the primary colour; both mode
   * indicators get the secondary colour here, and their mode colour returns the next time
   * updateShuffleIndicator and updateRepeatIndicator run.
   */
  private void applyToolbarColors(int swatch)
  {
    if (swatch == -1)
    {
      final int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (resourceId != 0)
      {
        swatch = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resourceId));
        primaryColor = swatch;
      }
    }
    else
    {
      primaryColor = swatch;
    }

    secondaryColor = primaryColor;

    final int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (resourceId != 0)
    {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resourceId), primaryColor);
    }
    ImageView button;

    button = (ImageView)findViewById(R.id.play);
    if (button != null)
    {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.pause);
    if (button != null)
    {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView;

    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(primaryColor);
    }
    button = (ImageView)findViewById(R.id.prev);
    if (button != null)
    {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.next);
    if (button != null)
    {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(primaryColor);
    }
  }

  /**
   * A named preferences file read and written by getShuffleMode, getRepeatMode and their setters;
   * it is separate from getPreferences, which savePlaybackPreferences and refreshPlaylistView use
   * for the scroll position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.dev.app.majd.alkasim.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored REPEAT_MODE wins, with OFF as the default when nothing is stored. valueOf throws
   * for a string that is not a RepeatMode name and never returns null, so the fallbacks to the
   * playlist, the service and OFF are reached only if getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default; the
   * fallbacks apply only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row as listIndex, which refreshPlaylistView scrolls back to;
   * -1, meaning no row is fully visible, is stored as 0. The playlist's playback state name and
   * current index are added when a playlist exists. Runs on every pause and before a manual
   * refresh.
   */
  private void savePlaybackPreferences()
  {
    if (layoutManager != null)
    {
      // Get current scroll position and last playback state

      int position = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (position == -1)
      {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putInt("listIndex", position);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The gate for broadcast handling, seeking and prev/next through the service: true only when a
   * service is bound and its playlist is the same playlist as this activity's.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  // Launch playlist manager to expand playlist

  private void expandPlaylist()
  {
    // Describes the playlist with the same id as onCreate uses, the stored shuffle and repeat
    // modes and this class as owner, hands it over through setCurrentPlaylist, and sends the
    // resource array ids and the file name in the EXPAND intent. The manager answers with
    // PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which ends the refresh progress that
    // updateRefreshItem starts here.
    Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Audio473611_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

    playlistBuilder.id = "Audio473611/playlist_903732_532887_473611";
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;    // playlist manager will expand this automatically
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();

    Audio473611_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473611_track_files);
    intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473611_track_titles);
    intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473611_track_descriptions);
    intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473611_track_types);
    intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473611_playlist.json");
    intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshItem();
  }

  /**
   * Creates the adapter on the first call and swaps its playlist afterwards, then scrolls to the
   * saved listIndex. Pending auto-play is honoured only when the service is stopped, or paused on
   * a different playlist, so a track already playing or paused on this playlist is not restarted;
   * without a bound service the request waits for onServiceConnected. Example: autoPlayTrack 3
   * with the service stopped plays track 3, while with this playlist paused it only resets
   * autoPlayTrack.
   */
  private void refreshPlaylistView()
  {
    if (playlistView == null)
    {
      return;
    }
    if (playlistView.getAdapter() == null)
    {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473611));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
        {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayOnLoad)
        {
          return;
        }
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
        {
          playTrackAt(0);
        }
      }
      autoPlayOnLoad = false;
    }
  }

  // Carries the service's current track and state over to a newly loaded playlist
  private void migratePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a bound service or a new playlist, and leaves a service that holds a
    // different playlist alone. Otherwise the current track is located in the new list: the
    // service playlist's index is reused if its item is the one playing, else the playing item is
    // looked up by item and then by uri. Callers assign newPlaylist to the playlist field first,
    // so the search is skipped when the service already holds that very instance.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist svcPlaylist = audioService.getPlaylist();

      if (svcPlaylist != null)
      {
        Playlist.ensureInitialized();
        if (!svcPlaylist.isSameInstance(playlist))
        {
          if (!svcPlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int index = svcPlaylist.getCurrentIndex();

          if ((index == -1) || !AudioItem.areSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null)
            {
              // Example: the service's list has index 4 but that item differs from the playing one
              // after a reload, and the playing item is found at 7 in the new list, so 7 becomes
              // current. If neither lookup finds it, index stays -1 and the new list's current
              // index is left untouched.
              index = newPlaylist.indexOfItem(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied even when the index search was skipped; a null service
        // playlist skips both and the service simply receives the new list.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * statusText is stored even when no view is found, so onSaveInstanceState can save it and other
   * code can compare it with the no_track string.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Like setTotalTimeText, looks the view up on first use and caches it; with no such view in the
   * layout the text is dropped.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * Rewinds the seek bar and the current-time label to zero without touching the total time or the
   * title.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Moves this playlist's current index first, then fetches the row item through the adapter; with
   * no item or no service it stops there, having moved only the index. Otherwise the whole
   * playlist goes to the service with auto-play off, and a play intent carrying TRACK_INDEX starts
   * it. playlistView must exist, since it is used without a null check.
   */
  private void playTrackAt(final int index)
  {
    AudioItem audioItem = null;
    PlaylistAdapter adapter;

    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    adapter = (PlaylistAdapter)playlistView.getAdapter();
    if (adapter != null)
    {
      audioItem = (AudioItem)adapter.getItem(index);
    }
    if ((audioItem == null) || (audioService == null))
    {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoPlay(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

    intent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", index);
    startService(intent);
    // Clearing the cached view makes refreshPlaybackState treat the title as lost and set it from
    // the service's now-playing text.
    trackTitleView = null;
    // audioService can be non-null while serviceBound is false after a disconnect; the service is
    // then bound again and onServiceConnected refreshes the controls, otherwise they are refreshed
    // right away.
    if (!serviceBound)
    {
      serviceBinding = true;
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      refreshPlaybackState();
    }
  }

  /**
   * Re-finds the seek bar every time, because onStop clears it. Without a service on this playlist
   * it shows the idle state: seek bar disabled, zero times, the no_track title, the blink stopped
   * and the rows redrawn. Otherwise it loads duration and position, restores a lost title, starts
   * the progress loop while playing, installs the seek listener and sets the play and pause
   * buttons.
   */
  private void refreshPlaybackState()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService == null) || !isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        hideNoTrackLabel();

        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack())
        {
          seekBar.setMax(audioService.getDuration());

          // Text view may have gotten cleared, so restore it if necessary

          if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // -1 from the service means no position and shows as 0:00; the same rule applies to the
          // duration below.
          int seekPos = audioService.getCurrentPosition();
          String timeString;

          if (seekPos != -1)
          {
            seekBar.setProgress(seekPos);
            timeString = TimeFormat.format(seekPos);
          }
          else
          {
            seekBar.setProgress(0);
            timeString = "0:00";
          }
          setCurrentTimeText(timeString);
          seekPos = audioService.getDuration();
          if (seekPos != -1)
          {
            timeString = TimeFormat.format(seekPos);
          }
          else
          {
            timeString = "0:00";
          }
          setTotalTimeText(timeString);
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Only user drags act: the service seeks only while it plays this playlist, but the time
        // label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                           {
                                             @Override
                                             public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                                             {
                                               if (fromUser && (audioService != null))
                                               {
                                                 if (isPlayingCurrentPlaylist())
                                                 {
                                                   audioService.seekTo(position);
                                                 }
                                                 setCurrentTimeText(TimeFormat.format(position));
                                               }
                                             }

                                             @Override
                                             public void onStartTrackingTouch(SeekBar seekBar)
                                             {
                                             }

                                             @Override
                                             public void onStopTrackingTouch(SeekBar seekBar)
                                             {
                                             }
                                           });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Asks the playlist manager to read Audio473611_playlist.json, passing ageLimit as
   * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
   * makes the receiver expand the playlist from the resource arrays instead.
   */
  private void loadPlaylist(long ageLimit)
  {
    Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.action.LOAD", null, this,
                               Audio473611_PlaylistManager.class);

    intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473611_playlist.json");
    intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
    startService(intent);
  }

  /**
   * The playlist travels through the manager's static setCurrentPlaylist and the intent carries
   * only the file name; the PLAYLIST_SAVED answer is not acted on here.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.action.SAVE", null, this,
                               Audio473611_PlaylistManager.class);
    intent.putExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.FILENAME", "Audio473611_playlist.json");
    Audio473611_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index with an item, not a live
   * stream, and telephony when the kind is a ringtone; each failure shows its own long toast.
   * Passing all of them starts SetRingtoneService with the item, the playlist folder and the
   * RingtoneManager type. Example: an alarm sound on a device without telephony goes ahead, while
   * a ringtone there shows unable_to_set_ringtone_on_wifi.
   */
  private void startSetRingtone(int trackIndex, int kind)
  {
    AudioItem item = null;
    String toastText;

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        if (playlist.isValidIndex(trackIndex))
        {
          item = playlist.getItem(trackIndex);
        }
        if (item != null)
        {
          if (!item.type.isLiveStream())
          {
            if (hasTelephony() || (kind != RingtoneManager.TYPE_RINGTONE))
            {
              Intent intent = new Intent(this, SetRingtoneService.class);

              intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_TYPE", kind);
              startService(intent);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(kind));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(kind));
      Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws, and every
   * caller here passes one of the three.
   */
  private String getRingtoneTypeName(int kind)
  {
    int id;

    switch (kind)
    {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + kind);
    }
    return getString(id);
  }

  /**
   * Lower-cases "Audio" and appends _event, giving audio_event.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Runs on a background thread to bring the cache service's records in line with the files on
   * storage and, when the audio service is bound, with what the player is doing. doInBackground
   * returns a Boolean saying whether any record changed, and onPostExecute then redraws the rows
   * unless the task was cancelled. Cancellation is checked once per playlist item.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by the creator before execute; the task reads the playlist and both services through it.
     */
    Audio473611 activity;

    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean needRefresh = false;
      // The playlist reference is read once, so a playlist swapped in by the receiver during the
      // pass does not change which list is walked.
      final Playlist playlist = activity.playlist;

      if ((playlist != null) && (activity.audioCacheService != null))
      {
        // Storage and network availability are sampled once for the whole pass.
        boolean cacheAvailable = NetworkState.isCacheAvailable();
        boolean isOnline = NetworkState.isNetworkAvailable();

        if (activity.audioService != null)
        {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());

          AudioItem currentItem = null;

          if (isCurrentPlaylist)
          {
            currentItem = activity.audioService.getCurrentItem();
          }
          else
          {
            // When the service is playing a different playlist, an empty item stands in for the
            // current one, so item.isSameTrack(currentItem) is given a placeholder.
            currentItem = AudioItem.empty();
          }

          for (int index = 0, count = playlist.size(); (index < count) && !isCancelled(); ++index)
          {
            final AudioItem item = playlist.getItem(index);

            if (item != null)
            {
              final String fromUri = item.uri;
              boolean matchesCurrentItem = item.isSameTrack(currentItem);

              // Two mismatches are repaired for cached entries: a downloaded flag whose file is
              // gone is cleared, and a DOWNLOADED state without the flag is either confirmed or
              // reset to NONE. Example: a record flagged downloaded whose file has been deleted
              // gets the flag turned off and needRefresh set.
              if (activity.audioCacheService.isDownloaded(fromUri))
              {
                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                if (cacheItem.downloaded)
                {
                  // fileExists is false whenever the cache storage cannot be read. Every item
                  // flagged downloaded is then reset here and the list marked for refresh.
                  final boolean fileExists = cacheAvailable && ((activity.audioCacheService != null) && (cacheItem.fileName != null)
                                                                && (cacheItem.fileName.length() > 0)
                                                                && (new File(activity.audioCacheService.getPath(fromUri)).exists()));

                  if (!fileExists) // mismatch
                  {
                    activity.audioCacheService.setDownloaded(fromUri, false);
                    needRefresh = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)    // mismatch
                {
                  final boolean fileExists = cacheAvailable && ((activity.audioCacheService != null) && (cacheItem.fileName != null)
                                                                && (cacheItem.fileName.length() > 0)
                                                                && (new File(activity.audioCacheService.getPath(fromUri)).exists()));

                  // Is the file actually downloaded? If so, fix database. If not, reset item so it can be requeued.
                  if (fileExists)
                  {
                    activity.audioCacheService.setDownloaded(fromUri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  needRefresh = true;
                }
                final CacheItem.CacheState state = cacheItem.state;

                // A record still QUEUED is restarted only while online and only for downloadable,
                // non-live items; offline it stays queued for a later pass.
                if (isOnline && (state == CacheItem.CacheState.QUEUED))
                {
                  // Status says it's queued, so start the download again
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                {
                  // Mark it stopped unless it is the current item of the current playlist
                  if (!isCurrentPlaylist || !matchesCurrentItem)
                  {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                    needRefresh = true;
                  }
                }
              }

              // For the item the service is playing, the record follows the player: STREAMING or
              // PLAYING while playing, PAUSED when paused, whether or not the item was cached. Any
              // other player state leaves the record alone through continue, which only skips the
              // update because nothing else follows in the loop body.
              if (isCurrentPlaylist && matchesCurrentItem)
              {
                CacheItem.CacheState cacheState;

                // This is the current item, so bring its cache status in line with the player
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    cacheState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    cacheState = CacheItem.CacheState.PLAYING;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  cacheState = CacheItem.CacheState.PAUSED;
                }
                else
                {
                  continue;
                }
                activity.audioCacheService.setStatus(fromUri, cacheState);
                needRefresh = true;
              }
            }
          }
        }
        else
        {
          // Without a bound audio service only the file checks run; playing, streaming and queued
          // states are left alone.
          for (int index = 0, count = playlist.size(); (index < count) && !isCancelled(); ++index)
          {
            final AudioItem item = playlist.getItem(index);

            if (item != null)
            {
              final String fromUri = item.uri;

              if (activity.audioCacheService.isDownloaded(fromUri))
              {
                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                if (cacheItem.downloaded)
                {
                  final boolean fileExists = cacheAvailable && ((activity.audioCacheService != null) && (cacheItem.fileName != null)
                                                                && (cacheItem.fileName.length() > 0)
                                                                && (new File(activity.audioCacheService.getPath(fromUri)).exists()));

                  if (!fileExists) // mismatch
                  {
                    activity.audioCacheService.setDownloaded(fromUri, false);
                    needRefresh = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)    // mismatch
                {
                  final boolean fileExists = cacheAvailable && ((activity.audioCacheService != null) && (cacheItem.fileName != null)
                                                                && (cacheItem.fileName.length() > 0)
                                                                && (new File(activity.audioCacheService.getPath(fromUri)).exists()));

                  // Is the file actually downloaded? If so, fix database. If not, reset item so it can be requeued.
                  if (fileExists)
                  {
                    activity.audioCacheService.setDownloaded(fromUri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  needRefresh = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      // The boolean is boxed because the raw AsyncTask hands an Object to onPostExecute.
      return new Boolean(needRefresh);
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object o)
    {
      // No redraw after cancellation, and none when the list view is gone.
      Boolean needRefresh = (Boolean)o;

      if (!isCancelled() && needRefresh && (activity.playlistView != null))
      {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Builds share text from an item. Example: title Song with album A, artist B and year 1999 gives
   * Song (A, B, 1999); with only the year it gives Song (1999); a shareable uri is then appended
   * after a space.
   */
  private String describeItem(AudioItem item)
  {
    String extraText = "";

    if ((item != null) && (item.title != null) && (item.title.length() > 0))
    {
      final String album = item.album;
      final String artist = item.artist;
      final String year = item.year;
      final boolean hasAlbum = (album != null) && (album.length() > 0);
      final boolean hasArtist = (artist != null) && (artist.length() > 0);
      final boolean hasYear = (year != null) && (year.length() > 0);

      extraText = item.title;
      if (hasAlbum || hasArtist || hasYear)
      {
        extraText += " ";
        extraText += "(";
        if (hasAlbum)
        {
          extraText += album;
          if (hasArtist)
          {
            extraText += ", ";
            extraText += artist;
          }
          if (hasYear)
          {
            extraText += ", ";
            extraText += year;
          }
        }
        else if (hasArtist)
        {
          extraText += artist;
          if (hasYear)
          {
            extraText += ", ";
            extraText += year;
          }
        }
        else if (hasYear)
        {
          extraText += year;
        }
        extraText += ")";
      }
      if (item.hasShareableUri())
      {
        if (extraText.length() > 0)
        {
          extraText += " ";
        }
        extraText += item.uri;
      }
    }
    else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
    {
      // Without a title the uri is used alone; hasShareableUri is not consulted on this path.
      extraText += item.uri;
    }
    // The result is wrapped in the listening_to string; with neither title nor url it is empty.
    return (extraText.length() > 0) ? getString(R.string.listening_to, extraText) : "";
  }

  //region AudioCacheServiceReceiver

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  //endregion

  //region AudioServiceReceiver
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so another
     * playlist's playback never changes this screen.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if ("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.dev.app.majd.alkasim.extra.STATE");
        intent.getIntExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState constant name; valueOf throws otherwise.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

        switch (state)
        {
          // Preparing already shows the pause button and zeroes the progress, so the controls
          // react before playback begins.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            hideNoTrackLabel();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped blanks the title to an empty string unless it already reads no_track, which is
          // kept.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            hideNoTrackLabel();
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing runs a full refresh, which sets the seek bar maximum and starts the
            // once-a-second progress loop.
            refreshPlaybackState();
            updatePlayPauseButtons(true);
            hideNoTrackLabel();
            break;
          // Paused is the only state that blinks the time label; hideNoTrackLabel stops the
          // blinker in the other states.
          case Paused:
            updatePlayPauseButtons(false);
            if (labelBlinker != null)
            {
              labelBlinker.start();
            }
            break;
          default:
            break;
        }

        // A state changed occurred, so the playlist view icons may possibly need to refresh

        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // Example: SEEK_POSITION 45000 moves the seek bar to 45000 and the label is formatted
          // from the same value; a missing extra counts as 0.
          int position = intent.getIntExtra("com.dev.app.majd.alkasim.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      }
      else if ("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Empty text becomes no_track. When the service is stopped and the title is not already
        // no_track, the text is blanked to match the Stopped case. Example: a non-empty text
        // arriving while stopped, with a song title showing, leaves an empty title.
        String text = intent.getStringExtra("com.dev.app.majd.alkasim.extra.NOW_PLAYING_TEXT");

        if ((text == null) || (text.length() == 0))
        {
          text = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                 && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
        {
          text = "";
        }
        setTrackTitle(text);
      }
      else if (!"com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED".equals(action)
               && "com.dev.app.majd.alkasim.broadcast.ERROR".equals(action))
      {
        // TRACK_CHANGED is not acted on; for ERROR the message, when present, replaces the title
        // line.
        String errorMessage = intent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");

        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  //endregion

  //region SetRingtoneReceiver
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.dev.app.majd.alkasim.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  //endregion

  //region PlaylistManagerReceiver
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, keep the stored shuffle and
     * repeat modes, migrate the service to it and redraw. LOADED also saves and refreshes the
     * controls and the pause blink, while EXPANDED ends the refresh progress even when no playlist
     * came back. NOT_LOADED falls back to expanding, and ERROR with ERROR_EXPANDING ends the
     * progress.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced, so it compares the service's list with
        // the previous playlist. Example: the service holds the old copy of this playlist, so
        // needMigrate is true and the service is pointed at the loaded list again after
        // migratePlaylist.
        final boolean needMigrate = (audioService != null) &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes are read before the swap; since the stored preferences come first in these
        // getters, the saved choice overrides whatever the loaded playlist carried.
        Playlist.RepeatMode origRepeatMode = getRepeatMode();
        Playlist.ShuffleMode origShuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio473611_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = origRepeatMode;
          playlist.shuffleMode = origShuffleMode;
          migratePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (needMigrate)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // refreshPlaybackState does not start the blink, so a paused track of this playlist has
          // it started here, as in onServiceConnected.
          refreshPlaybackState();
          if ((audioService != null) && isPlayingCurrentPlaylist()
              && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            if (labelBlinker != null)
            {
              labelBlinker.start();
            }
          }
        }
      }
      else if ("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Expand playlist
        expandPlaylist();
      }
      else if ("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        final boolean needMigrate = (audioService != null) &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode origRepeatMode = getRepeatMode();
        Playlist.ShuffleMode origShuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio473611_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = origRepeatMode;
          playlist.shuffleMode = origShuffleMode;
          migratePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (needMigrate)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Runs whether or not a playlist came back, so the refresh progress always ends on
        // EXPANDED.
        hideRefreshProgress();
      }
      else if (!"com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only ERROR_EXPANDING changes the screen, by ending the refresh progress; loading and
        // saving errors pass silently. valueOf throws for an unknown status name.
        String statusString = intent.getStringExtra("com.dev.app.majd.alkasim.PlaylistManager.extra.STATUS");

        if (statusString != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status)
          {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  //endregion

  //region Lifecycle

  @Override
  protected void onStart()
  {
    // Binds both services and registers the receivers, each only when not already done, then draws
    // what it can: until onServiceConnected runs, audioService may be null and the idle state is
    // shown.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // The START intent with PLAYER_TYPE 0 is only used to bind, and BIND_AUTO_CREATE creates the
    // service if it is not running.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;

      Intent playIntent = new Intent("com.dev.app.majd.alkasim.audio.action.START", null, this, AudioService.class);

      playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
      bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
    {
      Intent cacheIntent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.START", null, this, AudioCacheService.class);

      // The returned flag records that the bind request was accepted, not that the connection has
      // arrived.
      cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's process
    // reach these receivers.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.broadcast.STATE_CHANGED");

      filter.addAction("com.dev.app.majd.alkasim.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dev.app.majd.alkasim.broadcast.POSITION_CHANGED");
      filter.addAction("com.dev.app.majd.alkasim.broadcast.TRACK_CHANGED");
      filter.addAction("com.dev.app.majd.alkasim.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.dev.app.majd.alkasim.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dev.app.majd.alkasim.Audio473611.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    refreshPlaybackState();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services, unregisters the receivers and stops the blink. Dropping
   * trackTitleView and seekBar ends the progress loop, which returns on a null seekBar, and makes
   * the next refresh look the views up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable)
    {
      if (!Audio473611_PlaylistManager.isSavingOrExpanding(this))    // already saving, so wait
      {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // serviceBinding covers a bind that has not connected yet, so that request is released too.
    if (serviceBound || serviceBinding)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (labelBlinker != null)
    {
      labelBlinker.stop();
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * Play hands the playlist to the service and starts its current index, or 0 without a playlist;
   * pause and stop send the service's own actions. Prev and next go through the service while it
   * plays this playlist, and otherwise only move the local current index and redraw the rows.
   * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
   * and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }
    final int id = view.getId();

    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)   // stop if playing
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Any mode other than SEQUENTIAL counts as on, so a press switches it off.
      Playlist.ShuffleMode mode = getShuffleMode();

      if (mode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode mode = getRepeatMode();

      switch (mode)
      {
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
   * Order matters: the broadcast manager is fetched before onStart uses it, the controls stub is
   * inflated before buttons are looked up, and the list view and layout manager exist before any
   * playlist reaches refreshPlaylistView. Saved state is restored next, then the playlist is
   * either requested from the manager or built from resources, and finally the volume stream, ad,
   * display rotation and colours are set.
   */
  @Override
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio473611_activity_title);

    ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

    if (controlStub != null)
    {
      // NO_ID keeps the id that the inflated layout's root already has; if inflation yields
      // nothing, the stub is hidden.
      controlStub.setLayoutResource(R.layout.music_controls);
      controlStub.setInflatedId(View.NO_ID);
      if (controlStub.inflate() == null)
      {
        controlStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button;

    button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    // This view must be in the layout: playTrackAt, refreshPlaybackState and several handlers use
    // playlistView without a null check.
    playlistView = (RecyclerView)findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (themeColor == -1)
    {
      themeColor = ColorHelper.getDefaultColor(this);
    }

    boolean gettingTrackInfo = false;

    if (icicle != null)     // fetch saved state
    {
      showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
      // The keys read here must match those written in onSaveInstanceState, including the spelling
      // LastBad7Html.
      lastBadHtml = icicle.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
      // A pending info request survives recreation, and its presence makes the playlist request
      // below use age limit 0.
      gettingTrackInfo = pendingTrackItem != null;
      trackTitle = icicle.getString("TrackInfoTitle");
      trackAlbum = icicle.getString("TrackInfoAlbum");
      trackArtist = icicle.getString("TrackInfoArtist");
      trackYear = icicle.getString("TrackInfoYear");
      trackShoutcast = icicle.getString("TrackInfoShoutcast");
      trackDescription = icicle.getString("TrackInfoDescription");
      trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
      statusText = icicle.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = icicle.getBoolean("NeedRefreshAction");
      playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
    }
    final Intent intent = getIntent();

    // The launching intent's auto-play request is read only on a fresh start, so a rotation does
    // not play the track again.
    if (intent != null && icicle == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayOnLoad = false;
    // When the manager is idle, an expandable playlist is loaded from its saved file and anything
    // else is built straight from the resource arrays. When it is already loading or expanding,
    // its broadcast will deliver the playlist, so only the flags are set on a fresh start and
    // progress is shown if it is expanding.
    if (!Audio473611_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio473611_track_types, R.array.Audio473611_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;

        // Example: a fresh start gives 86400000 ms, that is 24 hours, while a recreation with the
        // info dialog open or an info request pending gives 0.
        long ageLimit = showingTrackInfo || gettingTrackInfo ? 0 : 86400000L;

        loadPlaylist(ageLimit);
      }
      else        // not expandable, so create new playlist from resources
      {
        // Uses the same id string as expandPlaylist together with the four resource arrays, and
        // fills the list at once without the manager.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.id = "Audio473611/playlist_903732_532887_473611";
        playlistBuilder = playlistBuilder.fromResources(this,
                                                     R.array.Audio473611_track_files,
                                                     R.array.Audio473611_track_titles,
                                                     R.array.Audio473611_track_descriptions,
                                                     R.array.Audio473611_track_types);
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        playlist = playlistBuilder.build();

        refreshPlaylistView();
      }
    }
    else
    {
      if (icicle == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio473611_track_types, R.array.Audio473611_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio473611_PlaylistManager.isExpanding(this))
      {
        updateRefreshItem();
      }
    }
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

    AdHelper.loadAd(this, adLayout);

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
    {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarColors take the toolbar theme's colours until onToolbarSwatchReady
    // supplies a swatch.
    applyToolbarColors(-1);
  }

  /**
   * Only for expandable playlists: an EXPANDED status runs the expansion again and a SAVED one
   * reloads the file with a 24-hour limit; other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus status = Audio473611_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving on every pause keeps listIndex current for the next refreshPlaylistView.
    savePlaybackPreferences();
    retainingInstance = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Mirrors the restore in onCreate. TrackInfoScrollY is written only while dialog 2 is up and its
   * scroll view exists, otherwise the key is absent and the restore defaults to 0.
   * GettingTrackInfo is written only for a pending request, so its absence restores as null.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackArtist);
    savedInstanceState.putString("TrackInfoYear", trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onDestroy()
  {
    // The metadata task is cancelled and the info request dropped; the services were already
    // unbound in onStop, so only the service reference is cleared here.
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * While shareMenuEnabled holds, the share entry is pinned as an action with its icon. The
   * refresh entry is kept only when needRefreshAction is set, and a progress request made before
   * the menu existed is replayed here; otherwise refreshMenuItem is cleared so the progress
   * helpers do nothing.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    final boolean result = false;
    MenuItem item;

    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled)
    {
      item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressWhenReady)
      {
        updateRefreshItem();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, result);
  }

  /**
   * Runs each time the menu opens, so the checked radio entries always follow the stored shuffle
   * and repeat preferences; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off
   * entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuitem;
    SubMenu submenu;

    menuitem = menu.findItem(R.id.shuffle_mode);
    if (menuitem != null)
    {
      submenu = menuitem.getSubMenu();
      if (submenu != null)
      {
        boolean isShuffled = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;

        menuitem = submenu.findItem(isShuffled ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
        if (menuitem != null)
        {
          menuitem.setChecked(true);
        }
      }
    }

    menuitem = menu.findItem(R.id.repeat_mode);
    if (menuitem != null)
    {
      submenu = menuitem.getSubMenu();
      if (submenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;

        switch (mode)
        {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        menuitem = submenu.findItem(id);
        if (menuitem != null)
        {
          menuitem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * result true means the item was handled here. The shuffle entries leave it false, so the base
   * class still receives them after the mode is set, and the repeat entries count as handled only
   * when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    String text;

    switch (item.getItemId())
    {
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      // A manual refresh saves the scroll position first and then asks the manager to expand the
      // playlist again.
      case R.id.refresh:
        savePlaybackPreferences();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.goto_current_track:
        // The list scrolls to the playlist's current track; without one a toast says so.
        if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()) && (layoutManager != null))
        {
          layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        result = true;
        break;
      case R.id.share:
      {
        text = "";

        // Share text prefers what the service is playing: the now-playing text unless it is
        // no_track, followed by the item's uri when shareable. Without a current service track it
        // describes this playlist's current item, and with nothing at all it names the theme.
        // Example: now-playing Tune with a shareable uri u gives the listening_to string with
        // Tune, then a space and u.
        if ((audioService != null) && audioService.hasCurrentTrack())
        {
          String playingTitle = audioService.getNowPlayingText();

          if ((playingTitle != null) && (playingTitle.length() > 0) && !playingTitle.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, playingTitle);
          }

          // Include stream/file URL if available

          AudioItem audioItem = audioService.getCurrentItem();

          if ((audioItem != null) && audioItem.hasShareableUri())
          {
            if (text.length() > 0)
            {
              text += " ";
            }
            text += audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          text = describeItem(playlist.getCurrentItem());
        }

        // If nothing is playing or selected, just share theme name

        if (text.length() == 0)
        {
          text = getString(R.string.listening_to, ColorHelper.getThemeName(this, themeColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        result = true;
        break;
      }
      default:
        break;
    }
    if (!result)
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  //endregion

  //region Menu item helpers
  private void updateRefreshItem()
  {
    // With the menu built, the refresh item's action view is expanded to show progress; without it
    // the request is remembered in progressWhenReady for onCreateOptionsMenu.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
    else
    {
      progressWhenReady = true;
    }
  }

  /**
   * Always clears progressWhenReady, so a pending progress request is dropped even when no menu
   * exists.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }
  //endregion

  //region Event/OnItemClickListener
  @Override
  public void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0)
    {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  //endregion

  //region Event/OnContextMenuListener
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, final int position)
  {
    // Group ids 1, 2, 3, 4, 6 and the cache groups 11, 12, 13, 18 and 19 must match the cases in
    // onContextItemSelected, and the item id is the position. The ringtone entry also needs
    // telephony.
    if ((playlist == null) || !playlist.isValidIndex(position))
    {
      return;
    }
    // The item title as header and the track info entry appear only for a real item; otherwise a
    // generic header is used.
    final AudioItem item = playlist.getItem(position);

    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasTelephony())
    {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled)
    {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled)
    {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled)
    {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    // Each cache entry is added only where its handler acts: a remote file that is not cached can
    // be downloaded, a queued or downloading one cancelled, a cached one deleted.
    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
    {
      // Without a bound cache service the state counts as NONE and isCached is not asked, so the
      // download entries are offered; their handlers then send intents to AudioCacheService
      // instead of calling it.
      CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(item.uri).state
                                                                    : CacheItem.CacheState.NONE;

      if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
      {
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      }
      else if ((audioCacheService != null) && audioCacheService.isCached(item.uri))
      {
        menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
      }
      else
      {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
      }
    }
    // Reset position seeks the current track of this playlist to its start, or clears the position
    // kept with a cache entry.
    if ((item != null) && !item.type.isLiveStream() && (audioService != null)
        && ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            || ((audioCacheService != null) && audioCacheService.isDownloaded(item.uri))))
    {
      menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
    }
  }
  //endregion

  //region Event/OnContextItemSelected
  @Override
  public boolean onContextItemSelected(final MenuItem menuItem)
  {
    // The item id carries the row position. For groups 1 to 3, a device that cannot yet write
    // settings first goes through requestSettingsPermission, otherwise setRingtoneWithPermission
    // handles the storage permission. Example chain on API 23 without either grant: confirm
    // dialog, settings screen with code 50, onActivityResult, storage request with code 1,
    // onRequestPermissionsResult, startSetRingtone. A disabled flag breaks out of the switch and
    // still returns true.
    final int index = menuItem.getItemId();

    if (index == -1)
    {
      return super.onContextItemSelected(menuItem);
    }

    AudioItem audioItem;

    switch (menuItem.getGroupId())
    {
      case 1:
        if (!ringtoneEnabled)
        {
          break;
        }
        if (canWriteSettings())
        {
          setRingtoneWithPermission(1, index);
        }
        else
        {
          requestSettingsPermission(1, index);
        }
        return true;
      case 2:
        if (!notificationEnabled)
        {
          break;
        }
        if (canWriteSettings())
        {
          setRingtoneWithPermission(2, index);
        }
        else
        {
          requestSettingsPermission(2, index);
        }
        return true;
      case 3:
        if (!alarmEnabled)
        {
          break;
        }
        if (canWriteSettings())
        {
          setRingtoneWithPermission(3, index);
        }
        else
        {
          requestSettingsPermission(3, index);
        }
        return true;
      case 4:
      {
        if (!shareEnabled)
        {
          break;
        }
        Intent shareIntent = null;

        if (playlist != null)
        {
          // The share text comes from describeItem, with the theme name used when the item has
          // neither title nor uri.
          audioItem = playlist.getItem(index);

          if (audioItem != null)
          {
            String extraText = describeItem(audioItem);

            if (extraText.length() == 0)
            {
              extraText = getString(R.string.listening_to, ColorHelper.getThemeName(this, themeColor));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null)
        {
          startActivity(shareIntent);
          return true;
        }
        break;
      }
      case 6:    // Track info
        if (playlist != null)
        {
          audioItem = playlist.getItem(index);

          if (audioItem != null)
          {
            audioItem.type.isLiveStream();
            // The item must be stored before showDialog(3), because onPrepareDialog for dialog 3
            // starts the fetch for pendingTrackItem.
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 11:   // download and play
        if (playlist != null)
        {
          audioItem = playlist.getItem(index);

          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Two request codes come from IdGenerator, one for the play intent and one for the
            // playlist-load intent, so these pending intents are not matched with each other or
            // with earlier ones. The play intent names the track, playlist id, manager prefix and
            // title, and goes to the cache service along with the download request.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.dev.app.majd.alkasim.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.dev.app.majd.alkasim.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
            {
              playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio473611_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty())
            {
              playIntent.putExtra("com.dev.app.majd.alkasim.extra.TITLE", title);
            }
            Intent loadIntent = Audio473611_PlaylistManager.createLoadIntent(this, "Audio473611_playlist.json");

            playIntent.putExtra("com.dev.app.majd.alkasim.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            // A null pending intent stops here with a toast but still reports the item as handled.
            if (autoPlayIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise an explicit DOWNLOAD intent
            // carries the uri, the autoplay flag and the pending play intent.
            if (audioCacheService != null)
            {
              audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
            }
            else
            {
              final Intent intent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", true);
              intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT", autoPlayIntent);

              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      case 12:   // download only
        if (playlist != null)
        {
          audioItem = playlist.getItem(index);

          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.downloadFile(audioItem.uri);
            }
            else
            {
              final Intent intent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);

              startService(intent);
            }
            return true;
          }
        }
        break;
      case 13:   // cancel download
        if ((playlist != null) && (audioCacheService != null))
        {
          audioItem = playlist.getItem(index);

          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15:   // play
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:   // pause
      {
        boolean canPause = (audioService != null) && (playlist != null);

        if (canPause)
        {
          canPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        }
        if (canPause)
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          final Intent intent = new Intent(audioService.getPauseAction(), null, Audio473611.this, audioService.getClass());

          startService(intent);
          return true;
        }
        break;
      }
      case 17:   // stop
      {
        boolean canStop = (audioService != null) && (playlist != null);

        if (canStop)
        {
          canStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        }
        if (canStop)
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          final Intent intent = new Intent(audioService.getStopAction(), null, Audio473611.this, audioService.getClass());

          startService(intent);
          return true;
        }
        break;
      }
      case 18:   // skip to start
        if ((audioService != null) && (playlist != null))
        {
          // On this playlist's current track the player seeks to 0 and the stored progress is
          // zeroed; on any other row only the stored progress is zeroed, which needs the cache
          // service. The rows are redrawn when either happened.
          boolean canSkip = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

          if (canSkip)
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setProgress2(playlist.getItemUri(index), 0);
            }
          }
          else if (audioCacheService != null)            // fixup persistent seek position
          {
            audioCacheService.setProgress2(playlist.getItemUri(index), 0);
            canSkip = true;
          }
          if (canSkip)
          {
            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:   // delete cached file
        if (playlist != null)
        {
          audioItem = playlist.getItem(index);

          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.delete(audioItem.uri);
            }
            else
            {
              final Intent intent = new Intent("com.dev.app.majd.alkasim.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Request code 50 comes back from the write-settings screen. The ringtone flow resumes only when
   * the grant is now present and both pending values are set, and a refusal clears them.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 50:        // settings permission
        if (canWriteSettings())
        {
          if ((pendingRequestCode != -1) && (pendingRequestType != -1))
          {
            setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
          }
        }
        else
        {
          pendingRequestCode = -1;
          pendingRequestType = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Codes 1 to 3 mirror the ringtone, notification and alarm requests, and on a grant the track
   * index kept in pendingRequestType is used. The pending values are cleared afterwards whatever
   * the result, so a denial ends the flow.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }
  //endregion

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio473611_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * A swatch of -1 leaves the control bar's background as it is. The primaryColor parameter
   * shadows the field; passing it on lets applyToolbarColors store it, or fall back to the theme
   * colour when it is -1.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int primaryColor)
  {
    if (swatch != -1)
    {
      toolbarSwatchColor = swatch;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

      if (controls != null)
      {
        controls.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyToolbarColors(primaryColor);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad()
  {
    // Loads the ad into the same container that onCreate used.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

    AdHelper.loadAd(this, adLayout);
  }

  //region Track info dialog
  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    // Dialog 2 is the track info view, inflated here and kept in trackInfoView; its OK and cancel
    // both clear showingTrackInfo so it is not restored after recreation. Dialog 3 is an
    // indeterminate progress dialog whose cancel stops a running metadata task and removes the
    // dialog, so the next showDialog(3) builds it again.
    Dialog dialog = null;

    switch (dialogId)
    {
      case 2:
        LayoutInflater factory = LayoutInflater.from(this);

        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog =
          new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                               {
                                 @Override
                                 public void onClick(DialogInterface dialog, int whichButton)
                                 {
                                   showingTrackInfo = false;
                                 }
                               }).setOnCancelListener(new DialogInterface.OnCancelListener()
                                                      {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog)
                                                        {
                                                          showingTrackInfo = false;
                                                        }
                                                      }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                           {
                                             @Override
                                             public void onCancel(DialogInterface dialogInterface)
                                             {
                                               // Cancel only acts while a task is running; once
                                               // showTrackInfo has cleared metadataTask, a cancel
                                               // leaves the state alone.
                                               if (metadataTask != null)
                                               {
                                                 metadataTask.cancel(true);
                                                 metadataTask = null;
                                                 pendingTrackItem = null;
                                                 removeDialog(3);
                                               }
                                             }
                                           });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(dialogId);
        break;
    }
    return dialog;
  }

  /**
   * For dialog 2, each of the artist, album, year, stream and description sections shows its
   * heading, divider and text only when the field is non-empty, and the title falls back to
   * track_has_no_title. For dialog 3, this is where the info fetch starts, choosing a stream,
   * asset or file task for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    TextView titleView;
    TextView textView;

    super.onPrepareDialog(dialogId, dialog);
    final int id = dialogId;
    switch (id)
    {
      case 2:
        if (showingTrackInfo && (trackInfoView != null))
        {
          titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null)
          {
            String text;

            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
              text = trackTitle;
            }
            else
            {
              text = getString(R.string.track_has_no_title);
            }
            titleView.setText(text);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);

          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackArtist != null) && (trackArtist.length() > 0))
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);

          // Hide section header and extra line for lack of album
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackAlbum != null) && (trackAlbum.length() > 0))
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);

          // Hide section header and extra line for lack of year
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackYear != null) && (trackYear.length() > 0))
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

          // Hide section header and extra line for lack of shoutcast metadata
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);

          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackDescription != null) && (trackDescription.length() > 0))
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackDescription);
              textView.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after layout, and it is restored only when a
              // description is shown.
              final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroller != null)
              {
                scroller.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scroller.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        if (pendingTrackItem != null)
        {
          final AudioItem item = pendingTrackItem;

          // Live streams fetch metadata only for a url different from lastBadHtml; a repeated one
          // goes straight to showTrackInfo with StreamMetadata.empty(), which fillTrackInfo treats
          // as no metadata.
          if (item.type.isLiveStream())
          {
            if (isNewBadHtml(item.uri))
            {
              pendingTrackItem = item;

              StreamInfoTask infoTask = new StreamInfoTask(new Audio473611_StreamInfoCallback(this, item));

              metadataTask = infoTask;
              infoTask.execute(item.uri);
            }
            else
            {
              showTrackInfo(item, StreamMetadata.empty());
            }
          }
          else
          {
            pendingTrackItem = item;

            InfoCallback infoCallback = new Audio473611_TrackInfoCallback(this, item);

            // Assets are opened as file descriptors here on the main thread and handed to
            // AssetInfoTask; any other item goes to FileInfoTask by its uri.
            if (item.isAsset())
            {
              AssetInfoTask infoTask = new AssetInfoTask(infoCallback);

              metadataTask = infoTask;
              try
              {
                String assetName = item.uri;

                // Example: folder music and uri a.mp3 give music/a.mp3, while a null or empty
                // folder leaves a.mp3.
                if (playlist != null && playlist.folder != null && "".equals(playlist.folder) == false)
                {
                  StringBuilder sb = new StringBuilder();

                  assetName = sb.append(playlist.folder).append("/").append(assetName).toString();
                }
                infoTask.execute(getAssets().openFd(assetName));
              }
              catch (IOException ex)
              {
                ex.printStackTrace();
                metadataTask = null;
                pendingTrackItem = null;
                // The cleanup is posted so the progress dialog is removed after the current show
                // has finished preparing it; the toast then names the uri that could not be
                // opened.
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(3);
                      String toastText = getString(R.string.error_getting_track_info_format, item.uri);

                      Toast.makeText(Audio473611.this, toastText, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
            else
            {
              FileInfoTask infoTask = new FileInfoTask(infoCallback);

              metadataTask = infoTask;
              infoTask.execute(item.uri);
            }
          }
        }
        else
        {
          // With no pending item, the progress dialog is removed on a later pass of the main loop
          // and a toast says the track has no title.
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(3);
                Toast.makeText(Audio473611.this, R.string.track_has_no_title, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
    }
  }
  //endregion
}
