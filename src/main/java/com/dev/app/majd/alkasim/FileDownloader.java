/*
 * Downloads files one at a time on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the job from the intent extras and calls downloadFile.
 * downloadFile holds a Wi-Fi lock while DownloadUtils.download writes the file and calls a
 * ProgressReporter for progress. onHandleIntent then broadcasts DOWNLOADED, or CANCELLED if a
 * cancel arrived meanwhile. Cancels are handled in onStartCommand on the main thread, which
 * compares them with the current job's fromUri and timestamp and sets the volatile flags the
 * worker reads. Each broadcast carries the starting intent's extras so receivers can match it.
 */
package com.dev.app.majd.alkasim;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.dev.app.majd.alkasim.FileDownloader.action.CANCEL";

    private static final String EXTRA_OVERWRITE = "com.dev.app.majd.alkasim.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.dev.app.majd.alkasim.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dev.app.majd.alkasim.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String BROADCAST_DOWNLOADING = "com.dev.app.majd.alkasim.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.dev.app.majd.alkasim.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.dev.app.majd.alkasim.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.dev.app.majd.alkasim.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.dev.app.majd.alkasim.FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_FROM_URI = "com.dev.app.majd.alkasim.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dev.app.majd.alkasim.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.dev.app.majd.alkasim.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dev.app.majd.alkasim.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.dev.app.majd.alkasim.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.dev.app.majd.alkasim.extra.TIMESTAMP";
    /**
     * Set on the main thread by a matching cancel or by onDestroy, and read by the worker after
     * downloadFile returns; nothing resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Together with fromUri, this identifies the current job for onStartCommand; both keep their
     * values after a job ends.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download. Setting its cancelled flag makes reportProgress return true to
     * DownloadUtils.
     */
    volatile ProgressReporter progressListener;


    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file. When overwrite is false and the file already exists, it returns
     * that file untouched. It returns null when either argument is null, or after an IOException
     * once the error has been broadcast.
     */
    private File downloadFile(String sourceUri, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (sourceUri == null || targetPath == null)
            return null;

        File targetFile = new File(targetPath);
        if (targetFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(sourceUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            targetFile = new File(targetFile, fileName);
        }

        // Skips the network and sends no DOWNLOADING broadcast, but onHandleIntent still reports
        // DOWNLOADED for the existing file.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }

        WifiManager.WifiLock wakeLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wakeLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wakeLock != null) {
                // Without reference counting, the single release in finally frees the lock.
                wakeLock.setReferenceCounted(false);
                try {
                    wakeLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }


            String targetPath2 = targetFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The copied extras go in first, so the FROM_URI and TO_PATH values written next
            // replace any same-key values. TO_PATH is the resolved file, never the directory.
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, sourceUri);
            intent.putExtra(EXTRA_TO_PATH, targetPath2);
            broadcastManager.sendBroadcast(intent);

            // Stored in the field before the blocking download, so a cancel on the main thread can
            // reach it mid-transfer.
            progressListener = new ProgressReporter(sourceUri, new Intent(originalIntent));
            DownloadUtils.download(sourceUri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return targetFile;
        } catch (IOException e) {
            e.printStackTrace();
            notifyError(sourceUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on success and on any exception from the download, so the lock never outlives
            // this call.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    private void notifyCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Guards against an intent without extras before copying them.
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry the message under EXTRA_ERROR_MESSAGE, alongside the source URI.
     */
    private void notifyError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both flags so a download still running when the service is destroyed stops
        // reporting progress and ends up reported as cancelled.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it reaches this queue only because
        // super.onStartCommand queues every intent.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields rather than locals so onStartCommand can match incoming cancels against
        // this job.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing extra means overwrite, so an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || targetPath == null) {
            notifyError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadTo = downloadFile(fromUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled job reports CANCELLED whether or not a file
        // came back.
        if (cancelled) {
            notifyCancelled(fromUri, intent);
            return;
        }

        // The only null returned here comes from the IOException path, which has already broadcast
        // the error.
        if (downloadTo != null) {
            String fromUri = this.fromUri;
            String toPath = downloadTo.getAbsolutePath();
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_DOWNLOADED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                intent2.putExtras(intent.getExtras());
            intent2.putExtra(EXTRA_FROM_URI, fromUri);
            intent2.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(intent2);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel requests act immediately here, on the main thread, while the worker thread is
            // still busy with the download.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean doCancel = true;
                // A cancel stamped before the current job started is stale. With job timestamp
                // 2000, a cancel at 1500 is ignored, while one at 2500 or 0 applies. A zero on
                // either side disables the check.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                    doCancel = false;
                // A null URI cancels whatever is running, whatever its timestamp. An empty URI
                // never matches. Any other URI must equal the current job's and pass the timestamp
                // check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && doCancel)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    notifyCancelled(this.fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the flags again.
                    stopSelf();
                }
            }
        }
        // The base class queues every intent, cancels included, which is why onHandleIntent skips
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback handed to DownloadUtils. It turns each progress report into a PROGRESS broadcast
     * and answers with the cancel flag.
     */
    private final class ProgressReporter implements DownloadUtils.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2 MiB. A 100 MiB file gives 5 MiB, a 10 MiB
            // file gives 2 MiB, and before setTotalBytes the total is 0, so it gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1048576);
        }

        @Override
        public final boolean reportProgress(long bytesCompleted) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent originalIntent = this.originalIntent;
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesCompleted);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Read later by both the progress broadcasts and getBufferSize.
            this.totalBytes = totalBytes;
        }
    }
}
