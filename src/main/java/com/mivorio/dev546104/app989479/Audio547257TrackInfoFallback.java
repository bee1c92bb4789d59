/*
 * Opens Audio547257's DIALOG_TRACK_INFO for one item with no tag data, after first clearing
 * metadataTask and pendingTrack.
 */
package com.mivorio.dev546104.app989479;

final class Audio547257TrackInfoFallback implements Runnable {
	final Audio547257 outer;
	final AudioItem item;

	Audio547257TrackInfoFallback(Audio547257 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio547257.DIALOG_GETTING_TRACK_INFO);
		// Views are updated right after the reset, before the item fields are filled and before
		// the flag is set.
		outer.metadataTask = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast are blanked so nothing from an earlier item remains.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Scroll resets to the top for the new content.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio547257.DIALOG_TRACK_INFO);
	}
}
