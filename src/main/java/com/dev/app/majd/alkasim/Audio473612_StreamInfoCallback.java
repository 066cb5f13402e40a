/*
 * Passes a StreamInfoTask's results back to its Audio473612 screen, together with the item the
 * task was started for.
 */
package com.dev.app.majd.alkasim;

final class Audio473612_StreamInfoCallback implements StreamInfoTask.Callback
{
    final Audio473612 activity;
    final AudioItem item;

    @Override
    public final void onMetadata(StreamMetadata track)
    {
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        switch (responseCode)
        {
            // Any code other than the two below returns at once, leaving lastBadHtml as it was.
            default:
                return;

            case StreamInfoTask.ERROR_HTTP_STATUS:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                break;
        }
        activity.lastBadHtml = html;
    }

    Audio473612_StreamInfoCallback(Audio473612 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
