/*
 * Posted when no track can be looked up: it closes the waiting dialog and shows a long failure
 * toast.
 */
package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class Audio473612_TrackInfoError implements Runnable
{
    final Audio473612 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio473612.DIALOG_GETTING_TRACK_INFO);
        // Dismisses dialog 3 first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity supplies the dialog to remove and the context for the toast.
     */
    Audio473612_TrackInfoError(Audio473612 activity)
    {
        this.activity = activity;
    }
}
