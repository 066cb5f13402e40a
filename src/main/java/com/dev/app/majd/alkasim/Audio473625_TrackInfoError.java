/*
 * Runnable that removes dialog 3 from the activity and then reports the track-info failure in a
 * long toast.
 */
package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class Audio473625_TrackInfoError implements Runnable {
    final Audio473625 outer;

	Audio473625_TrackInfoError(Audio473625 activity) {
		this.outer = activity;
	}

	@Override
	public void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
