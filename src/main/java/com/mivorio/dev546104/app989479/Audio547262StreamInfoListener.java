/*
 * Ties a stream-metadata lookup to one AudioItem for Audio547262. The result goes to
 * onTrackInfoLoaded, and certain error texts are stored on the activity.
 */
package com.mivorio.dev546104.app989479;

/**
 * Stream-status callback for one item, which passes the result to the activity together with that item.
 */
final class Audio547262StreamInfoListener implements StreamInfoListener
{
    final Audio547262 outer;
    final AudioItem item;

    Audio547262StreamInfoListener(final Audio547262 activity, final AudioItem audioItem) {
        outer=activity;
        item=audioItem;
    }
    
    @Override
    public final void onResult(final StreamMetadata result) {
        // onTrackInfoLoaded receives the item fixed at construction, not one looked up when the
        // result arrives.
        outer.onTrackInfoLoaded(item, result);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml, and all other codes
        // are ignored.
        if (n == -3 || n == -1) {
            outer.lastBadHtml = lastBadHtml;
        }
    }
}
