/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and Shoutcast
 * left blank, and clears the pending task and item. It then removes dialog 3 and shows dialog 2,
 * scrolled to the top.
 */
package com.mivorio.dev546104.app989479;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio547260 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio547260 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
