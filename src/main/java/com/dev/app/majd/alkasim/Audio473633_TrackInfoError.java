/*
 * Removes TASK_RUNNING_DIALOG and shows the unable_to_get_track_info message in a long toast.
 */
package com.dev.app.majd.alkasim;

import android.widget.Toast;

final class Audio473633_TrackInfoError
    implements Runnable
{
  final Audio473633 owner;

  Audio473633_TrackInfoError(Audio473633 activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(Audio473633.TASK_RUNNING_DIALOG);
    Toast.makeText(owner,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
