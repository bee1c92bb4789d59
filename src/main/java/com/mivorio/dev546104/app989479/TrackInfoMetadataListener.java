/*
 * On receiving track info, removes dialog 3 and clears the running task and pending item. It pairs
 * the item's title and description with the lookup's artist, album and year, then shows dialog 2
 * from the top.
 */
package com.mivorio.dev546104.app989479;

final class TrackInfoMetadataListener
implements TrackInfoCallback
{
	final Audio547260 owner;
	final AudioItem item;

	TrackInfoMetadataListener(Audio547260 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank rather than null.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
