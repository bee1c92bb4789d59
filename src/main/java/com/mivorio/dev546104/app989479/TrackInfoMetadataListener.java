package com.mivorio.dev546104.app989479;

final class TrackInfoMetadataListener
implements MetadataCallback
{
	final Audio547260 owner;
	final AudioItem item;

	TrackInfoMetadataListener(Audio547260 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audio547260.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year blank.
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
		// The Shoutcast field is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio547260.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio547260.access$5500(owner);
		owner.showDialog(2);
	}
}
