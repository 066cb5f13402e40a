package com.dev.app.majd.alkasim;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. The screens bind to it and start it with
 * the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports through local broadcasts and keeps a
 * foreground notification while a track is loaded. The Playlist instance is shared with the screen
 * that handed it over, so the current index, shuffle order and repeat mode are the screen's.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.dev.app.majd.alkasim.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The screens' cache file; AudioCacheService registers its current map under this name. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** The track a PLAY starts when its TRACK_INDEX names none (-1). */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private String nowPlayingText = "";
    private int playerType;
    /** True while a PLAY waits for its playlist to be loaded by the playlist manager. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver playlistManagerReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        setAutoPlay(false);
        stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null != intent ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (null != playlist && playlist.moveToPrevious()) {
                skipTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (null != playlist && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                skipTo(playlist.getCurrentIndex());
            }
        }
        if (PlaybackState.Stopped == state && !autoPlay) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's instance. */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist oldPlaylist = playlist;
        if (null != oldPlaylist && oldPlaylist != newPlaylist) {
            oldPlaylist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (null != newPlaylist) {
            newPlaylist.playbackState = state;
        }
    }

    /** false drops a PLAY that still waits for its playlist, so it cannot replace the screen's choice. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
            if (null != playlistManagerReceiver) {
                broadcastManager.unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
            }
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return PlaybackState.Playing == state;
    }

    public boolean isPaused() {
        return PlaybackState.Paused == state;
    }

    public boolean isStopped() {
        return PlaybackState.Stopped == state;
    }

    /** True when the current track plays from the network rather than from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasCurrentTrack() {
        return null != player && prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when no track is prepared or the length is unknown. */
    public int getDuration() {
        int duration = hasCurrentTrack() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int millis) {
        if (hasCurrentTrack()) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return null != playlist ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by a playlist manager on its worker thread when it has read a playlist from its file.
     * If a PLAY is waiting for that playlist, the service takes it and plays the requested track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (null != service && null != loaded) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it has just expanded. The
     * expanded list reaches the service through its screen, which hands it over with setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist original) {
    }

    /**
     * TRACK_INDEX -1 (no selection) plays startIndex. A PLAYLIST_ID the service does not hold (the
     * download-and-play request) fires PLAYLIST_LOAD_INTENT and plays once the manager has loaded it.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (null != playlistId && (null == playlist || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (null != loadIntent && null != managerPrefix) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE), managerPrefix, loadIntent);
            }
            return;
        }
        Playlist list = playlist;
        if (null == list) {
            return;
        }
        if (!list.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = list.getItem(index);
        if (null == item) {
            return;
        }
        // The loaded track is resumed, not restarted: the play button, or a screen opened from the notification.
        if (null != player && item.isSameTrack(currentItem)) {
            list.setCurrentIndex(index);
            if (PlaybackState.Paused == state) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void waitForPlaylist(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        setAutoPlay(false);
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = null != title ? title : "";
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Toast.makeText(context, getString(R.string.audio_service_playlist_not_loaded, pendingTitle),
                    Toast.LENGTH_LONG).show();
                setAutoPlay(false);
                if (PlaybackState.Stopped == state) {
                    stopSelf();
                }
            }
        };
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            setAutoPlay(false);
        }
    }

    private void playLoadedPlaylist(Playlist loaded) {
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            setAutoPlay(false);
            setPlaylist(loaded);
            startTrack(loaded.isValidIndex(index) ? index : startIndex);
        }
    }

    private void pause() {
        if (PlaybackState.Playing == state) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** A stopped service stays only while bound or while a PLAY waits for its playlist. */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        if (!autoPlay) {
            stopSelf();
        }
    }

    /** Previous and next while stopped only move the selection. */
    private void skipTo(int index) {
        if (PlaybackState.Stopped == state) {
            setState(PlaybackState.Stopped);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        Playlist list = playlist;
        AudioItem item = null != list ? list.getItem(index) : null;
        if (null == item) {
            stop();
            return;
        }
        releasePlayer();
        list.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = null != item.title && item.title.length() != 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = list.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                    null != folder && folder.length() != 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                streaming = false;
            } else {
                String cachedPath = getCachedPath(item.uri);
                streaming = null == cachedPath;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The downloaded copy of a remote track, or null when it is not in the cache. */
    private static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (null != cache && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            prepared = true;
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        if (mp == player && null != list && list.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Stopped goes out before ERROR, because the screens blank the title on Stopped. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = nowPlayingText;
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, title));
        broadcastManager.sendBroadcast(intent);
        return true;
    }

    private void releasePlayer() {
        if (null != player) {
            player.release();
            player = null;
        }
        prepared = false;
        currentItem = null;
        streaming = false;
    }

    /**
     * The playlist's playbackState follows, so its rows show the state. The notification shows
     * while a track is loaded.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (null != list) {
            list.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        if (PlaybackState.Stopped == newState) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification(list));
        }
    }

    /**
     * Opens the screen that owns the playlist (the home screen if unknown). AutoPlayTrack names the
     * track only while it plays, because the screen plays that track again, which resumes a paused one.
     */
    private android.app.Notification buildNotification(Playlist list) {
        Intent intent;
        if (null != list && null != list.ownerClassName && list.ownerClassName.length() != 0) {
            intent = new Intent().setClassName(this, list.ownerClassName);
        } else {
            intent = new Intent(this, HomeActivity.class);
        }
        intent.putExtra("AutoPlayTrack", null != list && PlaybackState.Paused != state ? list.getCurrentIndex() : -1);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(PlaybackState.Paused == state ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }
}
