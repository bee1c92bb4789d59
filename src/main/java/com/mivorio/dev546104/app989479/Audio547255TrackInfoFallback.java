/*
 * Opens dialog 2 of Audio547255 for one item with no tag data, after first clearing metadataTask
 * and pendingItem.
 */
package com.mivorio.dev546104.app989479;

/**
 * Fallback that shows the info dialog with only the item's title and description.
 */
final class Audio547255TrackInfoFallback
	implements java.lang.Runnable
{
	final AudioItem item;

	final Audio547255 audio;

	Audio547255TrackInfoFallback(final Audio547255 activity, final AudioItem audioItem)
	{
		audio = activity;

		item = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		// Reset comes before the fields are filled, as in the track info callback.
		audio.metadataTask = null;

		audio.pendingItem = null;

		audio.infoTitle = item.title;
		// Artist, album, year and the Shoutcast field are blanked so that values from an earlier
		// item don't remain.
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;

		// Scroll goes back to the top for the new content.
		audio.infoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
