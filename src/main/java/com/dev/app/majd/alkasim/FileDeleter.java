package com.dev.app.majd.alkasim;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether every
 * deletion succeeded.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeletion(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeletion(result);
        }
    }
}
