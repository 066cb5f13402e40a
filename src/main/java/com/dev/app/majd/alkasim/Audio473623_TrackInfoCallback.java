/*
 * Takes fetched track info for an item and shows it in TRACK_INFO_DIALOG, after removing the
 * progress dialog and dismissing notices.
 */
package com.dev.app.majd.alkasim;

final class Audio473623_TrackInfoCallback implements InfoCallback {
	
	final Audio473623 outer;
	final AudioItem item;

	Audio473623_TrackInfoCallback(Audio473623 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(Audio473623.PROGRESS_DIALOG);
		outer.dismissNotices();
		outer.infoTitle = item.title;
		// A null info leaves artist, album and year empty; title and description always come from
		// the item.
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;	
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";	
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.prepareInfoDialog();
		outer.showingTrackInfo = true;
		outer.startInfoDialogTimeout();
		outer.showDialog(Audio473623.TRACK_INFO_DIALOG);		
	}

}
