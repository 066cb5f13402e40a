package com.dev.app.majd.alkasim;

final class Audio473633$18
    implements Runnable
{
  final Audio473633 owner;
  final AudioItem item;

  Audio473633$18(Audio473633 audio,
      AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  /**
   * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
   * are left empty.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(3);

    Audio473633.access$5300(owner);
    
    Audio473633.access$5500(owner);
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    Audio473633.access$5100(owner);
    
    owner.showingTrackInfo = true;
    
    owner.showDialog(2);
  }
}
