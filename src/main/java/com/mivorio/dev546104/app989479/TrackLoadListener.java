package com.mivorio.dev546104.app989479;

final class TrackLoadListener implements StreamInfoListener {
    final Audio547245 audio;
    final AudioItem item;

    TrackLoadListener(Audio547245 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata metadata) {
        audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only statuses -3 and -1 keep the returned html. Every other error is dropped.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
