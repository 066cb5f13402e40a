/*
 * Shows TRACK_INFO_DIALOG for an item without fetched info: after removing the progress dialog, it
 * fills only the item's title and description and blanks the other four fields.
 */
package com.dev.app.majd.alkasim;

final class Audio473623_TrackInfoFallback implements Runnable {
	
	final Audio473623 outer;
	final AudioItem item;

	Audio473623_TrackInfoFallback(Audio473623 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}


	@Override
	public final void run() {
		outer.removeDialog(Audio473623.PROGRESS_DIALOG);
		outer.dismissNotices();
		outer.startInfoDialogTimeout();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";	
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.prepareInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio473623.TRACK_INFO_DIALOG);		
	}

}
