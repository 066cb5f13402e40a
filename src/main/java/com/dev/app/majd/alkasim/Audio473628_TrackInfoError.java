package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class Audio473628_TrackInfoError implements Runnable {
    final Audio473628 this$0;

    Audio473628_TrackInfoError(Audio473628 audio473628) {
        super();
        this$0 = audio473628;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
