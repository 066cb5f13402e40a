/*
 * Runnable that closes dialog 3 on outer and shows a long toast saying track info could not be
 * got, with outer as the toast's Context.
 */
package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
    final Audio473629 outer;

    ErrorToastTask(final Audio473629 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
