package com.dev.app.majd.alkasim;

final class Audio473632_StreamInfoCallback implements StreamInfoTask.Callback {

  Audio473632_StreamInfoCallback (Audio473632 activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onError (String html, int code) {
    // Only codes -3 and -1 keep the stream url in lastBadHtml. Other codes are ignored.
    if (code == -3 || code == -1) {
      this$0.lastBadHtml = html;
    }
  }

  @Override
  public final void onMetadata (StreamMetadata metadata) {
    this$0.showTrackInfo(val$a, metadata);
  }

  final Audio473632 this$0;
  final AudioItem val$a;
}
