package com.dev.app.majd.alkasim;

/**
 * This shows the track-info dialog using only the item's title and description.
 */
final class Audio473632_TrackInfoFallback implements Runnable {

  Audio473632_TrackInfoFallback (Audio473632 activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run () {
    this$0.removeDialog(3);
    this$0.stopTitleBlink();
    this$0.resetPlaybackProgress();
    Audio473632 audio473632 = this$0;
    String str = val$a.title;
    audio473632.trackInfoTitle = str;
    audio473632 = this$0;
    // Artist, album, year and shoutcast are cleared to empty strings, not null.
    str = "";
    audio473632.trackInfoArtist = str;
    audio473632 = this$0;
    str = "";
    audio473632.trackInfoAlbum = str;
    audio473632 = this$0;
    str = "";
    audio473632.trackInfoYear = str;
    audio473632 = this$0;
    str = "";
    audio473632.trackInfoShoutcast = str;
    audio473632 = this$0;
    str = val$a.description;
    audio473632.trackInfoDescription = str;
    this$0.updateTrackInfoText();
    audio473632 = this$0;
    audio473632.showingTrackInfo = true;
    audio473632.showDialog(2);
  }

  final Audio473632 this$0;
  final AudioItem val$a;
}
