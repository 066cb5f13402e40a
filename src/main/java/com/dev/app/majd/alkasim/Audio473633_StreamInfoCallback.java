package com.dev.app.majd.alkasim;

final class Audio473633_StreamInfoCallback
    implements StreamInfoTask.Callback
{
  final Audio473633 owner;
  final AudioItem item;

  Audio473633_StreamInfoCallback(Audio473633 activity,
      AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    owner.showTrackInfo(item, metadata);
  }
  
  /**
   * Only error codes -3 and -1 keep the stream url in owner.lastBadHtml. All other codes are
   * ignored.
   */
  @Override
  public final void onError(String html, int error_code)
  {
    switch (error_code) {
    case StreamInfoTask.ERROR_HTTP_STATUS:
    case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
      owner.lastBadHtml = html;
      break;
    }
  }
}
