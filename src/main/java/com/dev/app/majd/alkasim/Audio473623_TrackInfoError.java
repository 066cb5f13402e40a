/*
 * Removes the progress dialog and shows the unable_to_get_track_info message as a long toast.
 */
package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class Audio473623_TrackInfoError implements Runnable {
	
	final Audio473623 outer;

	Audio473623_TrackInfoError(Audio473623 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio473623.PROGRESS_DIALOG);
		Toast
			.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();

	}

}
