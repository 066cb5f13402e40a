/*
 * Takes fetched track info for an item and shows TRACK_INFO_DIALOG in place of the
 * getting-track-info dialog, after stopping the title blink.
 */
package com.dev.app.majd.alkasim;

final class Audio473632_TrackInfoCallback implements InfoCallback {

  Audio473632_TrackInfoCallback (Audio473632 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo (TrackInfo trackInfo) {
    activity.removeDialog(Audio473632.GETTING_TRACK_INFO_DIALOG);
    activity.stopTitleBlink();
    activity.trackInfoTitle = item.title;
    // A null info leaves artist, album and year empty; title and description always come from the
    // item.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Runs once all six fields hold this item's values.
    activity.updateTrackInfoText();
    activity.showingTrackInfo = true;
    // The dialog's scroll position is reset after the info flag is set, just before it opens.
    activity.resetPlaybackProgress();
    activity.showDialog(Audio473632.TRACK_INFO_DIALOG);
  }

  final Audio473632 activity;
  final AudioItem item;
}
