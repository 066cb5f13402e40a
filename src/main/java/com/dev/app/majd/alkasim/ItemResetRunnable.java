package com.dev.app.majd.alkasim;

/** Shows the track info dialog with only the item's title and description. */
final class ItemResetRunnable implements Runnable {
    private final Audio473627 owner;

    private final AudioItem item;

    /**
     * Creates an instance of the callback object.
     * @param context The UI context.
     * @param anItem The playlist item whose information is being loaded.
     */
    ItemResetRunnable(final Audio473627 context, 
                       final AudioItem anItem) {
        super();
        this.owner = context;
        this.item = anItem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        // Same steps as ItemInfoCallback with no track info, except that clearInfoRequest runs
        // before the fields are set.
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.clearInfoRequest();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatArtistShoutcast();
        owner.showingTrackInfo = true;
        // Shown only after every info field is filled.
        owner.showDialog(2);
    }
}
