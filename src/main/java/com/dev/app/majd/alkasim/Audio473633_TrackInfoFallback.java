/*
 * A Runnable holding an activity and one AudioItem; when run, it swaps the running-task dialog for
 * the track info dialog, filled only from that item.
 */
package com.dev.app.majd.alkasim;

final class Audio473633_TrackInfoFallback
    implements Runnable
{
  final Audio473633 owner;
  final AudioItem item;

  Audio473633_TrackInfoFallback(Audio473633 activity,
      AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  /**
   * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
   * are left empty.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(Audio473633.TASK_RUNNING_DIALOG);

    owner.dismissLoadingState();
    
    owner.prepareTrackInfoDialog();
    
    // The fields are assigned before bindTrackInfo and showDialog, so both run after this item's
    // values are in place.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    owner.bindTrackInfo();
    
    owner.showingTrackInfo = true;
    
    owner.showDialog(Audio473633.TRACK_INFO_DIALOG);
  }
}
