/*
 * Handles Audio547255's tag lookup for one item: it closes dialog 3, fills the info fields from
 * the result or with blanks, and opens dialog 2.
 */
package com.mivorio.dev546104.app989479;

/**
 * Fills the info fields from the fetched track info and switches from dialog 3 to dialog 2.
 */
final class Audio547255TrackInfoListener
	implements TrackInfoCallback
{
	final AudioItem item;

	final Audio547255 audio;

	Audio547255TrackInfoListener(final Audio547255 activity, final AudioItem audioItem)
	{
		audio = activity;

		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// removeDialog discards dialog 3, so a later lookup builds it again.
		audio.removeDialog(3);

		// Reset comes first so the assignments below are not cleared.
		audio.metadataTask = null;

		audio.infoTitle = item.title;
		// With no track info, artist, album and year are shown as empty strings, not stale values.
		if (trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		// The Shoutcast field is emptied on every call.
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;

		audio.infoScrollY = 0;

		audio.showingTrackInfo = true;
		// pendingItem is cleared only after every field and the showing flag are set, just before
		// dialog 2 opens.
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
