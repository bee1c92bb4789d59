/*
 * Handles Audio547257's tag lookup for one item: it removes DIALOG_GETTING_TRACK_INFO, fills the
 * track-info fields from the result or with blanks, and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev546104.app989479;

final class Audio547257TrackInfoListener implements TrackInfoCallback {
	final Audio547257 outer;
	final AudioItem item;

	Audio547257TrackInfoListener(Audio547257 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(Audio547257.DIALOG_GETTING_TRACK_INFO);
		// metadataTask is cleared at once, while pendingTrack is cleared only after all fields are
		// set.
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked; title and description always
		// come from the item.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is emptied on every call, whether or not tags arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// The flag is set before updateTrackInfoViews and before dialog 2 is shown.
		outer.showingTrackInfo = true;
		outer.pendingTrack = null;
		outer.showDialog(Audio547257.DIALOG_TRACK_INFO);
	}
}
