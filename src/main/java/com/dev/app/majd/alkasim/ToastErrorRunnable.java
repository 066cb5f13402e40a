/*
 * Runnable that removes dialog 3 from the owning activity, then shows a long toast saying the
 * track info could not be obtained.
 */
package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    /** The UI activity. */
    private final Audio473627 owner;

    ToastErrorRunnable(final Audio473627 context) {
        super();
        this.owner = context;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
