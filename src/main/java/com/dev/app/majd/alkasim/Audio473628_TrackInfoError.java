/*
 * Runnable for the failure path that removes dialog 3, the same dialog the info callback and
 * fallback remove, then shows a long toast.
 */
package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class Audio473628_TrackInfoError implements Runnable {
    final Audio473628 activity;

    Audio473628_TrackInfoError(Audio473628 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
