/*
 * Links a stream-metadata lookup for one AudioItem back to Audio547257: results go to
 * showTrackInfo with that item, and some error strings are kept in lastBadHtml.
 */
package com.mivorio.dev546104.app989479;

final class Audio547257StreamInfoListener implements StreamInfoListener {
	final Audio547257 outer;
	final AudioItem item;

	Audio547257StreamInfoListener(Audio547257 audio547257, AudioItem audioitem) {
		this.outer = audio547257;
		this.item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String s, int result) {
		// Only results -3 and -1 keep the string; other codes are ignored.
		if (result == -3 || result == -1) {
			outer.lastBadHtml = s;
		}
	}
}
