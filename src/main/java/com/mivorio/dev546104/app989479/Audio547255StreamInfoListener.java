/*
 * Pairs one AudioItem with a stream-metadata lookup for Audio547255. Successful results go to
 * showTrackInfo together with that item, and some error messages are stored on the activity. The
 * item and the activity are both fixed at construction.
 */
package com.mivorio.dev546104.app989479;

/**
 * Stream status listener for one item; it hands the loaded result to showTrackInfo for that item.
 */
final class Audio547255StreamInfoListener
	implements StreamInfoListener
{
	final AudioItem item;

	final Audio547255 audio;

	Audio547255StreamInfoListener(final Audio547255 activity, final AudioItem audioItem)
	{
		audio = activity;

		item = audioItem;
	}

	@Override
	public final void onResult(final StreamMetadata itemResult)
	{
		// The item passed along is the one fixed at construction.
		audio.showTrackInfo(item, itemResult);
	}

	@Override
	public
	final void onError(final String message, final int messageType)
	{
		// Only message types -3 and -1 are kept, in lastBadHtml; all others are dropped.
		if (messageType == -3 ||
			messageType == -1)
		{
			audio.lastBadHtml = message;
		}
	}
}
