package com.dev.app.majd.alkasim;

/**
 * Receives the metadata loaded for a playlist item and hands it to the activity.
 */
final class ItemLoadCallback implements StreamInfoTask.Callback {
    /** The UI activity. */
    private final Audio473627 owner;

    /** The track whose audio info is being loaded. */
    private final AudioItem item;

    /**
     * Creates an instance of the callback object.
     * @param context The UI context.
     * @param anItem The item whose information is being loaded.
     */
    ItemLoadCallback(final Audio473627 context, 
                     final AudioItem anItem) {
        super();
        this.owner = context;
        this.item = anItem;
    }

    /** {@inheritDoc} */
    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        // Passes both the item and its loaded metadata to the activity.
        owner.showTrackInfoDialog(item, metadata);
    }

    /** Remembers the url for the error codes -3 and -1. */
    @Override
    public final void onError(final String url, final int code) {
        // Other error codes are ignored. Only these two record the url in lastBadHtml.
        if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            owner.lastBadHtml = url;
        }
    }
}
