/*
 * Runs on the IntentService worker, one intent at a time: onHandleIntent reads the track, folder
 * and type, and setSound builds the media-store values, opens the source through open, streams it
 * with copy, then sets the new row as the default sound. From Android 10 (Q) on, the row is
 * inserted first with a relative path and the bytes are written through the content resolver;
 * before that, the file is written into the public directory and then registered by its absolute
 * path. An IOException or RuntimeException anywhere along the way counts as failure.
 */
package com.dev.app.majd.alkasim;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of the RINGTONE_TYPE (a RingtoneManager type). The screens
 * have checked storage, permissions and that the track is not a live stream. The outcome is a
 * RINGTONE_SET or ERROR local broadcast and a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dev.app.majd.alkasim.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type means the ringtone; the same value picks the folder and the IS_* flags in
        // setSound.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false when the intent has no item, so that case is reported as an error too.
        boolean done = false;
        if (null != item) {
            try {
                done = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            } catch (IOException | RuntimeException e) {
                done = false;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
        final String message = getString(done ? R.string.set_ringtone_done : R.string.set_ringtone_failed,
            null != item ? item.title : "");
        // The toast is posted to the main looper so it is shown from the UI thread, not from the
        // worker thread running onHandleIntent.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Example: TYPE_ALARM picks Alarms and TYPE_NOTIFICATION picks Notifications; any other
        // value, TYPE_RINGTONE or TYPE_ALL included, falls through to Ringtones.
        String directory = RingtoneManager.TYPE_ALARM == type ? Environment.DIRECTORY_ALARMS
            : RingtoneManager.TYPE_NOTIFICATION == type ? Environment.DIRECTORY_NOTIFICATIONS
            : Environment.DIRECTORY_RINGTONES;
        // The name is the uri's last path segment, e.g. a uri ending in /tracks/intro.mp3 gives
        // intro.mp3; a uri with no path segment falls back to sound.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (null == name || name.length() == 0) {
            name = "sound.mp3";
        }
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, null != item.title && item.title.length() != 0 ? item.title : name);
        // guessContentTypeFromName returns null for an extension it does not know, hence the
        // audio/mpeg fallback.
        values.put(MediaStore.MediaColumns.MIME_TYPE, null != mimeType ? mimeType : "audio/mpeg");
        // At most one of the three flags is true; for a type other than these three, all are
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE == type);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION == type);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, RingtoneManager.TYPE_ALARM == type);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Opened before the try, so a failure to open throws straight out with nothing yet to
        // close.
        InputStream in = open(item, folder);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                // A null uri means the insert failed; the input is closed here because copy, which
                // otherwise closes it, is not reached.
                if (null == uri) {
                    in.close();
                    return false;
                }
                // copy closes both streams whether it finishes or throws.
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Does nothing when the directory exists; if it cannot be created, opening the
                // file below throws an IOException.
                dir.mkdirs();
                // A file of the same name already in that folder is overwritten.
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // A row left by an earlier copy of the same file would make the insert fail.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(contentUri, values);
                if (null == uri) {
                    return false;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Closes the input where copy has not, then rethrows so onHandleIntent reports
            // failure.
            in.close();
            throw e;
        }
        // Reached only with a non-null uri; anything this throws goes up to onHandleIntent, which
        // reports failure.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** An asset (under folder when it is not empty), a remote track over HTTP, or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(null != folder && folder.length() != 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("http:") || item.uri.startsWith("https:")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // 15 s to connect and 30 s between reads, so a stalled server ends in an IOException
            // instead of holding the worker thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KiB chunks, writing count bytes of each; read returns -1 at end of
            // stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (null != out) {
                out.close();
            }
        }
    }
}
