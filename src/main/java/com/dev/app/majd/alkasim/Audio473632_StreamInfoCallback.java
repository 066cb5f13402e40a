/*
 * Routes a stream-info result for one item back to the activity; metadata goes to showTrackInfo,
 * and two error codes store the error string.
 */
package com.dev.app.majd.alkasim;

final class Audio473632_StreamInfoCallback implements StreamInfoTask.Callback {

  Audio473632_StreamInfoCallback (Audio473632 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError (String html, int code) {
    // Only codes -3 and -1 keep the stream url in lastBadHtml. Other codes are ignored.
    if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
      activity.lastBadHtml = html;
    }
  }

  @Override
  public final void onMetadata (StreamMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }

  /**
   * Set once in the constructor, so each callback answers only for the item it was created with.
   */
  final Audio473632 activity;
  final AudioItem item;
}
