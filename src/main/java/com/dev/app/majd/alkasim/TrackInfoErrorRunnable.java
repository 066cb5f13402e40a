/*
 * When run, closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio473613 audio;
	TrackInfoErrorRunnable(Audio473613 audio) {
		this.audio = audio;
	}

				@Override
				public final void run() {

					audio.removeDialog(3);

                    // The Audio473613 itself serves as the toast's Context.
                    Toast
                            .makeText(audio, R.string.unable_to_get_track_info,

                            		Toast.LENGTH_LONG)
                            .show();
				}

			}
