/*
 * Takes fetched track info for an item and shows TRACK_INFO_DIALOG in place of
 * TASK_RUNNING_DIALOG, after dismissing the loading state.
 */
package com.dev.app.majd.alkasim;

final class Audio473633_TrackInfoCallback
    implements InfoCallback
{
  final Audio473633 owner;
  final AudioItem item;

  Audio473633_TrackInfoCallback(Audio473633 activity,
      AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(Audio473633.TASK_RUNNING_DIALOG);
    
    owner.dismissLoadingState();
    
    owner.trackInfoTitle = item.title;
    
    // A null info leaves artist, album and year empty; title and description come from the item in
    // both cases.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    
    owner.trackInfoShoutcast = "";
    
    owner.trackInfoDescription = item.description;
    
    // Called only after all six fields are set.
    owner.bindTrackInfo();
    
    owner.showingTrackInfo = true;
    
    owner.prepareTrackInfoDialog();
    
    owner.showDialog(Audio473633.TRACK_INFO_DIALOG);
  }
}
