package com.dev.app.majd.alkasim;

/**
 * Receives the track information requested for an item and shows it in the
 * track info dialog.
 */
final class ItemInfoCallback implements InfoCallback {
    /** The UI activity. */
    private final Audio473627 owner;

    /** The track whose audio info is being loaded. */
    private final AudioItem item;

    /**
     * Creates an instance of the callback object.
     * @param context The UI context.
     * @param anItem The playlist item whose information is being loaded.
     */
    ItemInfoCallback(final Audio473627 context, 
                      final AudioItem anItem) {
        super();
        this.owner = context;
        this.item = anItem;
    }

    /**
     * Updates the dialog box with information about the current track.
     * {@inheritDoc}
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog (3) is closed and the request cleared before the info fields change.
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.trackInfoTitle = item.title;
        // Null track info shows empty artist, album and year instead of failing.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this dialog.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatArtistShoutcast();
        owner.showingTrackInfo = true;
        owner.clearInfoRequest();
        // Every field and the showingTrackInfo flag are set first, so dialog 2 reads the new
        // values.
        owner.showDialog(2);
    }

}
