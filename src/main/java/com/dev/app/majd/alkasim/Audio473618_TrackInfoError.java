package com.dev.app.majd.alkasim;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
final class Audio473618_TrackInfoError implements Runnable {
    final Audio473618 this$0;

    Audio473618_TrackInfoError(Audio473618 audio473618) {
        this$0 = audio473618;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
