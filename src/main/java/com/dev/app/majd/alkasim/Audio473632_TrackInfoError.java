/*
 * Removes the getting-track-info dialog and shows the unable_to_get_track_info message in a long
 * toast; nothing else on the screen changes.
 */
package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class Audio473632_TrackInfoError implements Runnable {

  Audio473632_TrackInfoError (Audio473632 activity) {
    this.activity = activity;
  }

  @Override
  public final void run () {
    activity.removeDialog(Audio473632.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio473632 activity;
}
