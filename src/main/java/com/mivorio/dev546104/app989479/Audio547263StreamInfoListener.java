/*
 * Links a stream-metadata lookup for one AudioItem back to Audio547263: results go to
 * showTrackInfo, and for codes -3 and -1 the message string is stored in lastBadHtml.
 */
package com.mivorio.dev546104.app989479;

final class Audio547263StreamInfoListener implements StreamInfoListener {
    final Audio547263 owner;
    final AudioItem item;

    Audio547263StreamInfoListener(Audio547263 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        // The result is passed on together with the item this listener was created for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these error codes keep their message
        if (code == -3 || code == -1)
            owner.lastBadHtml = url;
    }
}
