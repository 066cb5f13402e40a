/*
 * Runnable that removes dialog 3 on the audio object and shows a long toast reporting that track
 * info could not be fetched.
 */
package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio473630 audio;

    TrackInfoErrorTask(Audio473630 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);

        Toast t = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }
}
