/*
 * Shows TRACK_INFO_DIALOG for an item without fetched info: the getting-track-info dialog is
 * removed, the title blink stopped and the progress reset, then only the item's title and
 * description are filled and the other four fields blanked.
 */
package com.dev.app.majd.alkasim;

final class Audio473632_TrackInfoFallback implements Runnable {

  Audio473632_TrackInfoFallback (Audio473632 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run () {
    activity.removeDialog(Audio473632.GETTING_TRACK_INFO_DIALOG);
    activity.stopTitleBlink();
    activity.resetPlaybackProgress();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoText();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio473632.TRACK_INFO_DIALOG);
  }

  final Audio473632 activity;
  final AudioItem item;
}
