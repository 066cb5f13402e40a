/*
 * Keeps one current AudioCacheMap of downloaded audio items, tied to a cache file name in
 * currentFile, and drives background workers (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) by intents. Their results come back as local broadcasts to four inner
 * receivers, which onCreate registers and onDestroy unregisters. Requests arrive either as
 * onStartCommand actions or as direct calls through the bound AudioCacheApi methods. The receivers
 * and methods share the savingFile, loadingFile and pendingFile guards, the lastChangedTime and
 * lastSavedTime change tracking, and the activeDownloads counter, which decides when the
 * foreground notification is dropped and the cache is saved. Outcomes are reported to the app as
 * AudioCache.broadcast.* intents, and a static map keyed by file name publishes cache maps so that
 * workers started with only a file name can reach them.
 */
package com.dev.app.majd.alkasim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Process-wide map from cache file name to its AudioCacheMap, created lazily by registerCache
     * as a ConcurrentHashMap. Being static, it outlives any single service instance, so a map
     * registered before onDestroy can still be found by a later instance or by a worker.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Per-item delete outcome reported by the map. On success it sends DELETED with the uri and
     * path; on failure it sends ERROR with a localized message that names the path. switchCache
     * and the loader receiver attach it to every map that becomes current.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
                return;
            }
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map all public methods act on. onCreate replaces it when it is null or the EMPTY
     * sentinel, and onDestroy sets it to null, which is why every accessor below checks for null
     * first.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Uris with a download in flight. It is created on first add and reset to null whenever it
     * empties, so every reader must treat null as the empty set, as isDownloading does.
     */
    private Set<String> downloadingFiles;
    /**
     * Optional second receiver of status changes; statusListener calls it after sending
     * STATUS_CHANGE, and only when it is non-null.
     */
    private CacheListener listener;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the file the current map is saved to and loaded from; it stays empty until
     * setCurrentFile adopts a name. SAVE_CACHE and LOAD_CACHE fall back to it, and download stamps
     * it on downloader intents so FileDownloaderReceiver can tell whether a result belongs to the
     * current map.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight, or empty. startSaver uses it to skip a duplicate start, and the
     * saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty. loadFile skips a request for the same name, and the
     * loader receiver reports CANCELLED or ERROR only when the result matches it.
     */
    private String loadingFile;
    /**
     * A load queued behind a save. Each saver outcome (saved, cancelled or error) starts it and
     * clears it, and loadFile clears it when that same name starts loading by another route.
     */
    private String pendingFile = "";
    /**
     * Change tracking: isChanged compares lastChangedTime with lastSavedTime. On SAVED,
     * lastSavedTime takes savingStartTime rather than the completion time, so a change made while
     * the save was running still counts. Example: a save starts at 1000, a status changes at 1500
     * and the save ends at 2000; lastSavedTime becomes 1000, which is less than 1500, so isChanged
     * stays true.
     */
    private long lastSavedTime;
    private long lastChangedTime;
    private long savingStartTime;
    /**
     * Downloads started by download() and not yet finished. Terminal broadcasts decrement it and
     * clamp it at zero. Reaching zero saves any changes and removes the foreground notification.
     * Example: with 2 running, the first DOWNLOADED leaves 1 and does nothing more; the second
     * reaches 0 and triggers saveIfChanged and stopForeground(true).
     */
    private int activeDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder that wraps this instance, so clients call the AudioCacheApi
        // methods directly on the service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialized first because download and delete later query NetworkState for network and
        // cache-storage availability.
        NetworkState.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the id used in getNotificationBuilder. Channels
        // exist only from API 26, and on older systems the builder's channel id has no effect. The
        // channel is low importance, hidden on the lock screen, and has no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        // Attaching statusListener makes every item status change mark the cache as changed and
        // send a STATUS_CHANGE broadcast.
        cache.statusListener = statusListener;
        // Listens for the five FileDownloader outcomes. Registration goes through
        // LocalBroadcastManager, so only broadcasts sent inside this process arrive. Each null
        // check keeps a second registration from happening if onCreate runs while a receiver is
        // still set.
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter(
                "com.dev.app.majd.alkasim.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dev.app.majd.alkasim.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dev.app.majd.alkasim.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dev.app.majd.alkasim.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dev.app.majd.alkasim.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // The saver receiver starts with savingFile empty, so no save counts as in flight.
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dev.app.majd.alkasim.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dev.app.majd.alkasim.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        // The loader receiver starts with loadingFile empty, so the first loadFile call for any
        // name is allowed.
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dev.app.majd.alkasim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dev.app.majd.alkasim.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dev.app.majd.alkasim.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        // The updater reports on downloads whose results belong to a cache file other than the
        // current one; see the DOWNLOADED branch of FileDownloaderReceiver.
        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.dev.app.majd.alkasim.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dev.app.majd.alkasim.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dev.app.majd.alkasim.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and the guards reset before the final save.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set: startSaver registers the map under currentFile in the
        // static map, so the saver can still reach it after cache is set to null below.
        saveIfChanged();
        // The map may live on in the static map, so its listeners are detached so it stops calling
        // into this destroyed instance. switchCache and the loader receiver reattach listeners
        // when a map becomes current again.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. Every branch returns START_NOT_STICKY, so the system
        // does not recreate the service on its own after killing it. START and SET_ITEM only bring
        // the service up.
        final String action = intent.getAction();
        if (action.equals("com.dev.app.majd.alkasim.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.dev.app.majd.alkasim.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFile. If both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FILENAME");
            if ((null == filename || filename.length() == 0) && null != currentFile && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, nothing is saved unless a status change has happened after
            // the last save baseline.
            if (intent.getBooleanExtra("com.dev.app.majd.alkasim.extra.ONLY_IF_CHANGED", false) && !isChanged()) {
                return START_NOT_STICKY;
            }
            saveFile(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.dev.app.majd.alkasim.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFile as SAVE_CACHE. loadFile then ignores an empty name or a
            // name that is already loading.
            String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FILENAME");
            if ((null == filename || filename.length() == 0) && null != currentFile && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.dev.app.majd.alkasim.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.dev.app.majd.alkasim.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download is dropped here; outcomes reach callers only through
            // broadcasts.
            String uri = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FROM_URI");
            download(uri, intent.getBooleanExtra("com.dev.app.majd.alkasim.extra.OVERWRITE", false), intent.getBooleanExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT"));
            return START_NOT_STICKY;
        } else if (action.equals("com.dev.app.majd.alkasim.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FROM_URI");
            delete(uri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * A null or empty name is ignored. A null map removes the entry for that name, and a non-null
     * map replaces any earlier entry. Example: registerCache("a", m) followed by
     * registerCache("a", null) leaves nothing registered under "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name is not registered;
     * switchCache treats null as "create a map and load it".
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Both times start at 0, so a fresh instance reports no changes until statusListener stamps
     * lastChangedTime.
     */
    private boolean isChanged() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Saves the current map under currentFile. An empty currentFile makes startSaver do nothing,
     * even when changes are pending.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Persists a "notfound_" + filename flag in the private "AudioCacheService" preferences.
     * mergeAndDelete reads this flag to skip loading that file again. apply() writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips a save of the name already being saved. A different name starts at once and replaces
     * savingFile, so a result broadcast for the earlier name no longer matches and is ignored by
     * the saver receiver. The intent carries only the file name, so the map is published in the
     * static map before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (null != filename && filename.length() > 0 && null != cache) {
            if (!filename.equals(savingFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saverIntent.putExtra("com.dev.app.majd.alkasim.extra.FILENAME", filename);
                savingFile = filename;
                // Taken before the saver starts, so the baseline set on SAVED covers only changes
                // made before this moment.
                savingStartTime = System.currentTimeMillis();
                // Starts the saver as a foreground service on API 26 and later, and as a plain
                // service on older systems.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * With no map registered under the name, a new empty map is registered and a load is started
     * to fill it; the loader receiver completes the switch. An existing map gets both listeners
     * back, since onDestroy may have removed them. With merge set, it also absorbs the outgoing
     * map's entries. Either way the chosen map becomes current under that name; nothing is saved
     * here.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap currentCache = getCache(filename);
        if (null == currentCache) {
            currentCache = new AudioCacheMap(cacheListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else {
            currentCache.deleteListener = cacheListener;
            currentCache.statusListener = statusListener;
            if (merge && null != cache && currentCache != cache) {
                currentCache.merge(cache);
            }
        }
        cache = currentCache;
        currentFile = filename;
    }

    /**
     * One builder is created lazily and reused, so the start-of-download notification and progress
     * updates share the same settings. Each build posts under the same id, so the last update
     * replaces the earlier one.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }
        return notificationBuilder;
    }

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The set is created on first use because every removal path resets an emptied set to null.
     */
    private void addDownloading(String uri) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(uri);
    }

    /**
     * A result counts when its AUDIO_CACHE_FILENAME equals currentFile, or else when the current
     * map already contains the uri. The action checks are separate if statements, but each action
     * string matches at most one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void  onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.AUDIO_CACHE_FILENAME");
            // download stamps currentFile on each request, so a match means the request was made
            // while this same cache file was current.
            boolean currentFileDownload = filename != null && filename.equals(currentFile);
            if ("com.dev.app.majd.alkasim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FROM_URI");
                // Marks the item DOWNLOADING, tracks the uri for the counter logic, and passes the
                // downloader's target path on to the app.
                if (uri != null && uri.length() > 0 && (currentFileDownload || cache.contains(uri))) {
                    String path = intent.getStringExtra("com.dev.app.majd.alkasim.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    addDownloading(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.dev.app.majd.alkasim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {
                    if (currentFileDownload || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.dev.app.majd.alkasim.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so the
                        // STATUS_CHANGE broadcast and the change stamp from statusListener come
                        // after the item is already marked downloaded.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nop
                                }
                            }
                        }
                        // Computed before the uri is removed from downloadingFiles, because
                        // isDownloading would answer false afterwards and the counter would never
                        // drop for this download.
                        boolean decount = currentFileDownload || isDownloading(uri);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(uri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Only downloads this instance tracks, or that belong to the current file,
                        // move the counter, so a stray broadcast for a map entry started elsewhere
                        // leaves it alone.
                        if (decount) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was requested under another cache file, so its record is handed
                    // to AudioCacheUpdater together with that file name, the uri as KEY and the
                    // path. The original extras are copied too, which carries the autoplay flag
                    // and intent along. AudioCacheUpdaterReceiver handles the updater's reply. A
                    // request with a missing name, uri or path is dropped.
                    if (!currentFileDownload) {
                        String path = intent.getStringExtra("com.dev.app.majd.alkasim.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.dev.app.majd.alkasim.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dev.app.majd.alkasim.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.dev.app.majd.alkasim.extra.KEY", uri);
                            updaterIntent.putExtra("com.dev.app.majd.alkasim.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Updates the notification with the last path segment as text. Example: TO_PATH
            // "/data/cache/a.mp3" gives "a.mp3". If there is no '/', the last '\\' is tried, and
            // with neither the whole path is shown. Missing byte counts default to 0.
            if ("com.dev.app.majd.alkasim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FROM_URI");
                if (null != uri && uri.length() > 0 && (currentFileDownload || cache.contains(uri))) {
                    long dsize = intent.getLongExtra("com.dev.app.majd.alkasim.extra.PROGRESS_BYTES", 0);
                    long fsize = intent.getLongExtra("com.dev.app.majd.alkasim.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String path = intent.getStringExtra("com.dev.app.majd.alkasim.extra.TO_PATH");
                    if (path != null) {
                        fileName = path;
                        int p = path.lastIndexOf('/');
                        if (p < 0) {
                            p = path.lastIndexOf('\\');
                        }
                        if (p >= 0) {
                            fileName = path.substring(p + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) fsize, (int) dsize, false)
                            .build();
                    // Posted under the same id that download passes to startForeground, so it
                    // updates the foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Records CANCELLED and updates the counter under the same rules as DOWNLOADED. It
            // sends no broadcast of its own beyond the STATUS_CHANGE that the status update
            // produces.
            if ("com.dev.app.majd.alkasim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {
                    if (currentFileDownload || cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        if (currentFileDownload || isDownloading(uri)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(uri);
                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Records ERROR, reports the downloader's message when there is one and a generic
            // error otherwise, then updates the counter the same way as the other terminal
            // outcomes.
            if ("com.dev.app.majd.alkasim.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {
                    if (currentFileDownload || cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        final String error = intent.getStringExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE");
                        // The downloader's text goes out in ERROR_MESSAGE, with the uri in FILE.
                        if (null != error && error.length() > 0) {
                            broadcastErrorMessage(uri, error);
                        } else {
                            broadcastError();
                        }
                        if (currentFileDownload || isDownloading(uri)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(uri);
                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads that finished under a cache
     * file other than the current one. Results are identified by KEY, the uri, since no cache-file
     * match is checked here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void  onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.majd.alkasim.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.dev.app.majd.alkasim.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", false);
                    // Autoplay fires here because the copied extras carry the downloader's
                    // AUTOPLAY flag and pending intent.
                    if (autoplay) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nop
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a uri this instance tracks
                    // also moves the counter and can end the foreground state.
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dev.app.majd.alkasim.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.majd.alkasim.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dev.app.majd.alkasim.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.majd.alkasim.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The MERGE_AND_DELETE flag, set only by mergeAndDelete, selects between two modes. In merge
     * mode, another cache file's map is folded into the current one and the file is removed. In
     * normal mode, a load of the current file completes the switch that switchCache started.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void  onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FILENAME");
                boolean success = false;
                if (null != filename && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.dev.app.majd.alkasim.extra.MERGE_AND_DELETE", false)) {
                        if (null != filename && filename.length() > 0 && !filename.equals(currentFile)) {
                            // Example: with currentFile "main", mergeAndDelete("old") ends here.
                            // The map registered as "old" absorbs the current map and becomes
                            // current, and it is registered as "main". Then the file "old" is
                            // deleted, flagged not found, and removed from the static map.
                            AudioCacheMap existingCache = getCache(filename);
                            if (null != existingCache) {
                                if (null != existingCache) {
                                    existingCache.deleteListener = cacheListener;
                                    existingCache.statusListener = statusListener;
                                    // Merging the current entries into the loaded map, rather than
                                    // the reverse, means the loaded map object is the one that
                                    // survives, under currentFile's name.
                                    if (existingCache != cache && null != cache) {
                                        existingCache.merge(cache);
                                    }
                                    cache = existingCache;
                                    registerCache(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs asynchronously, and its result is
                                // not checked.
                                File file = getFileStreamPath(filename);
                                final String fpath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback(){
                                        @Override
                                        public void onDeletion(boolean result) {
                                        }
                                    }).execute(fpath);
                                }
                                // Flagged even if deletion fails, so later mergeAndDelete calls
                                // never start another load for this name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                success = true;
                            }
                        }
                        // success is true only when a map was registered under the name. Stamping
                        // lastChangedTime makes the merged map count as unsaved, so the next
                        // saveIfChanged writes it under currentFile.
                        if (success) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED result counts only while its file is still current. switchCache
                        // with merge then adopts the registered map and folds in anything the
                        // current map gathered while the load ran.
                        if (filename.equals(currentFile)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.dev.app.majd.alkasim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancellation is reported only for the load that loadingFile still names.
                final String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FILENAME");
                if (null != filename && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.dev.app.majd.alkasim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FILENAME");
                // In merge mode, a missing file is only flagged so it is not requested again. In
                // normal mode, the app gets a generic error.
                if (intent.getBooleanExtra("com.dev.app.majd.alkasim.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.dev.app.majd.alkasim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FILENAME");
                // Errors in merge mode are dropped silently; the current cache is left unchanged.
                if (!intent.getBooleanExtra("com.dev.app.majd.alkasim.extra.MERGE_AND_DELETE", false)) {
                    if (null != filename && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each saver outcome is accepted only for the name in savingFile. After it, the guard is
     * cleared and any load queued in pendingFile is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void  onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.majd.alkasim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    // Uses the start time, not the current time, as the new baseline; see the note
                    // on lastSavedTime.
                    lastSavedTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dev.app.majd.alkasim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
               }
            } else if ("com.dev.app.majd.alkasim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.majd.alkasim.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Generic ERROR without an ERROR_MESSAGE extra and with an empty FILE extra, as opposed to
     * broadcastErrorMessage, which carries the uri and a text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.majd.alkasim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.majd.alkasim.extra.FILE", "");
        // Broadcasts the Intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED carries the source uri in FROM_URI and the local file in TO_PATH; DOWNLOADING and
     * DELETED use the same two extras.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.majd.alkasim.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", from);
        intent.putExtra("com.dev.app.majd.alkasim.extra.TO_PATH", to);
        // Broadcasts the Intent.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.majd.alkasim.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", from);
        intent.putExtra("com.dev.app.majd.alkasim.extra.TO_PATH", to);
        // Broadcasts the Intent.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.majd.alkasim.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.majd.alkasim.extra.FILENAME", filename);
        // Broadcasts the Intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED, SAVED and CANCELLED carry only the cache file name in FILENAME.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.majd.alkasim.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.majd.alkasim.extra.FILENAME", filename);
        // Broadcasts the Intent.
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.majd.alkasim.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.majd.alkasim.extra.FILENAME", filename);
        // Broadcasts the Intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError, so receivers distinguish the two by whether
     * ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.majd.alkasim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.majd.alkasim.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.dev.app.majd.alkasim.extra.FILE", filename);
        // Broadcasts the Intent.
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.majd.alkasim.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", from);
        intent.putExtra("com.dev.app.majd.alkasim.extra.TO_PATH", to);
        // Broadcasts the Intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores an empty name and a repeat of the load in flight. loadingFile is set before the
     * loader starts, so a second call arriving meanwhile is skipped. Unlike the saver, the loader
     * is started as a plain service.
     */
    final void loadFile(String filename) {
        if (null != filename && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.dev.app.majd.alkasim.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Delegates to the current map and does nothing once onDestroy has set cache to null.
     */
    public final void setProgress2(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * The same name does nothing. With no current file yet, the map switches with merge, so
     * entries gathered before any name was set move into the new file's map. Otherwise the old map
     * is registered and saved under its own name, and the switch runs without merge so the two
     * files stay separate. Example: currentFile "a", then setCurrentFile("b") saves "a" and loads
     * "b". After onDestroy (cache null), it only switches.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFile, cache);
                saveFile(currentFile);
            }
            switchCache(filename, false);
        }
    }

    public final void setDownloaded(String uri, boolean success) {
        if (cache != null) {
            cache.setDownloaded(uri, success);
        }
    }

    /**
     * Each status change stamps lastChangedTime, which makes isChanged true. It then broadcasts
     * STATUS_CHANGE with the enum name in STATUS and the uri in FILE.
     */
    private CacheListener statusListener = new CacheListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangedTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.dev.app.majd.alkasim.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.dev.app.majd.alkasim.extra.STATUS", status.name())
                    .putExtra("com.dev.app.majd.alkasim.extra.FILE", uri)
                    );
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * False for a null uri and when no download is tracked at all.
     */
    final boolean isDownloading(String uri) {
        return downloadingFiles != null && uri != null && downloadingFiles.contains(uri);
    }
    /**
     * Downloads a file.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri that is already downloading returns true without a second request.
        if (isDownloading(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            // Unless overwrite is set, a cached uri whose file still exists is reported as
            // ALREADY_IN_CACHE, and played if autoplay is set, instead of being downloaded again.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                // A cached entry whose file is gone falls through to a fresh download instead of
                // reporting ALREADY_IN_CACHE.
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dev.app.majd.alkasim.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", uri);
                    intent.putExtra("com.dev.app.majd.alkasim.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    if (autoplay && null != autoplayIntent) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // nop
                        }
                    }
                    return true;
                }
            }
            // Without a network, no status is set and the call returns false, as it does for a
            // missing cache or an empty uri.
            if (NetworkState.isNetworkAvailable()) {
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                File dir = new File(cache.getDirectory());
                // The mkdirs result is not checked; an existing directory is fine.
                dir.mkdirs();

                // The path is stored on the item before the request is sent, and the intent reads
                // it back, so both the map and the downloader use the same target.
                String path = cache.makePath(uri);
                cache.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", uri);
                intent.putExtra("com.dev.app.majd.alkasim.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.dev.app.majd.alkasim.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY", autoplay);
                // Routing key: FileDownloaderReceiver compares it with currentFile to decide
                // whether the result belongs to the current map or goes to AudioCacheUpdater.
                intent.putExtra("com.dev.app.majd.alkasim.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.dev.app.majd.alkasim.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != autoplayIntent) {
                    intent.putExtra("com.dev.app.majd.alkasim.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.dev.app.majd.alkasim.extra.OVERWRITE", false);
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                intent.putStringArrayListExtra("com.dev.app.majd.alkasim.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                // Counted only when the downloader is started, since only its broadcasts decrement
                // activeDownloads.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // Enters the foreground before starting the downloader; the service leaves it when
                // activeDownloads drops back to zero.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Tracked after the request is sent; the DOWNLOADING broadcast adds the uri again,
                // which the set ignores.
                addDownloading(uri);
                return true;
            }
        }
        return false;
    }
    /**
     * Shorthand for a plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }
    /**
     * Sends a cancel only while the item is QUEUED or DOWNLOADING; other states are left alone.
     * The downloader's CANCELLED broadcast later updates the status and the counter in
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (null == cache || null == uri || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cache.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.dev.app.majd.alkasim.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dev.app.majd.alkasim.extra.FROM_URI", uri);
            intent.putExtra("com.dev.app.majd.alkasim.extra.TIMESTAMP", System.currentTimeMillis());
            // Carries currentFile so the CANCELLED reply matches the current map the same way a
            // download result does.
            intent.putExtra("com.dev.app.majd.alkasim.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }
    /**
     * Requires readable cache storage and a cached uri; otherwise it returns false. An empty path
     * returns true with no change. A missing file resets the item to not downloaded and READY.
     * Otherwise deletion runs asynchronously, and its outcome arrives as a DELETED or ERROR
     * broadcast.
     */
    public final boolean delete(final String uri) {
        if (null == cache || null == uri || uri.length() <= 0)
            return false;
        if (!NetworkState.isCacheAvailable()) {
            return false;
        }
        if (!cache.isCached(uri)) {
            return false;
        }
        final String path = cache.getPath(uri);
        if (null == path || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheItem.CacheState.READY);
            return true;
        }
        // The callback checks cache again because the service may have been destroyed, and cache
        // set to null, before the asynchronous deletion finishes. The broadcasts are still sent in
        // that case.
        new FileDeleter(new FileDeleter.DeleteCallback(){
            @Override
            public void onDeletion(boolean result) {
                if (result) {
                    if (cache != null) {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                    broadcastDeleted(uri, path);
                    return;
                }
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }).execute(path);
        return true;
    }
    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }
    /**
     * Answers by map membership alone, the same contains test FileDownloaderReceiver uses to
     * accept results.
     */
    public final boolean isDownloaded(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }
    /**
     * Returns an empty string rather than null when no map is current.
     */
    public final String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    /**
     * Skips files flagged not found and the current file. It starts the loader in merge mode, and
     * AudioCacheLoaderReceiver completes the merge and the deletion. The flag is read
     * synchronously from the same preferences that markNotFound writes.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.dev.app.majd.alkasim.extra.FILENAME", filename);
                loaderIntent.putExtra("com.dev.app.majd.alkasim.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }
}
