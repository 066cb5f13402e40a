/*
 * Runnable that ends a failed track-info lookup on the owning activity.
 */
package com.dev.app.majd.alkasim;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audio473618_TrackInfoError implements Runnable {
    final Audio473618 activity;

    Audio473618_TrackInfoError(Audio473618 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog rather than dismissDialog, so the wait dialog is discarded and rebuilt the
        // next time it is shown.
        activity.removeDialog(Audio473618.DIALOG_WAIT_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
