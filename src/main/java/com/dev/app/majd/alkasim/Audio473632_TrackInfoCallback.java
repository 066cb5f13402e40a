package com.dev.app.majd.alkasim;

/**
 * This fills the activity's track-info fields from the loaded info, then shows dialog 2.
 */
final class Audio473632_TrackInfoCallback implements InfoCallback {

  Audio473632_TrackInfoCallback (Audio473632 activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackInfo (TrackInfo trackInfo) {
    this$0.removeDialog(3);
    this$0.stopTitleBlink();
    Audio473632 audio473632 = this$0;
    String str = val$a.title;
    audio473632.trackInfoTitle = str;
    // With null info, artist, album and year become empty rather than null. Title and description
    // always come from the item.
    if (trackInfo != null) {
      audio473632 = this$0;
      str = trackInfo.artist;
      audio473632.trackInfoArtist = str;
      audio473632 = this$0;
      str = trackInfo.album;
      audio473632.trackInfoAlbum = str;
      audio473632 = this$0;
      str = trackInfo.year;
      audio473632.trackInfoYear = str;
    } else {
      audio473632 = this$0;
      str = "";
      audio473632.trackInfoArtist = str;
      audio473632 = this$0;
      str = "";
      audio473632.trackInfoAlbum = str;
      audio473632 = this$0;
      str = "";
      audio473632.trackInfoYear = str;
    }
    audio473632 = this$0;
    str = "";
    // The shoutcast field is always cleared on this path.
    audio473632.trackInfoShoutcast = str;
    audio473632 = this$0;
    str = val$a.description;
    audio473632.trackInfoDescription = str;
    this$0.updateTrackInfoText();
    audio473632 = this$0;
    audio473632.showingTrackInfo = true;
    // The dialog's scroll position is reset after the info flag is set, just before it opens.
    audio473632.resetPlaybackProgress();
    this$0.showDialog(2);
  }

  final Audio473632 this$0;
  final AudioItem val$a;
}
