/*
 * Passes stream metadata on to owner.showTrackInfo. On ERROR_BAD_PAGE or ERROR_BAD_URL it stores
 * the failing url in owner.lastBadHtml; other error codes are ignored.
 */
package com.mivorio.dev546104.app989479;

final class TrackInfoItemListener implements StreamInfoListener
{
	final Audio547260 owner;
	final AudioItem item;

	TrackInfoItemListener(Audio547260 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		if (errorCode == StreamInfoTask.ERROR_BAD_PAGE || errorCode == StreamInfoTask.ERROR_BAD_URL)
		{
			owner.lastBadHtml = url;
		}
	}
}
