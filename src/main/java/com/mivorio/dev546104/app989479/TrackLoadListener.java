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
        // Only a bad page or a bad URL keeps the URL. A connection error is dropped.
        if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_BAD_URL) {
            audio.lastBadHtml = url;
        }
    }
}
