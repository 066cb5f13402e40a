package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class Audio473612_TrackInfoError implements Runnable
{
    final Audio473612 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dismisses dialog 3 first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio473612_TrackInfoError(Audio473612 audio473612)
    {
        this$0 = audio473612;
    }
}
