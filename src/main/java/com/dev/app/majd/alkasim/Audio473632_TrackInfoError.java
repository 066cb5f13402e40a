package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class Audio473632_TrackInfoError implements Runnable {

  Audio473632_TrackInfoError (Audio473632 activity) {
    this$0 = activity;
  }

  @Override
  public final void run () {
    // This closes dialog 3 and tells the user, in a long toast, that track info is unavailable.
    this$0.removeDialog(3);
    Audio473632 audio473632 = this$0;
    int i = R.string.unable_to_get_track_info;
    Toast.makeText(audio473632, i, Toast.LENGTH_LONG).show();
  }

  final Audio473632 this$0;
}
