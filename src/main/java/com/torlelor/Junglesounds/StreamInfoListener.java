/*
 * Hands a parsed status page and its item to the activity for display. For the error statuses that
 * mean a server answered but sent no usable page, it records the stream uri on the activity.
 */
package com.torlelor.Junglesounds;

/**
 * Passes the status page of one live stream item back to the activity.
 */
final class StreamInfoListener implements PlaylistLoadTask.Listener {

    StreamInfoListener(final Audio225691 activity, final AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public void onStreamInfo(final StreamInfo streamInfo) {
        // Uses the item given at construction, not whatever the activity is showing now.
        this.audio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public void onError(final String uri, final int status) {
        // keep the stream uri for these error codes
        if (status == -3 || status == -1) {
            // Only statuses -3 and -1 store the uri; any other error is dropped.
            this.audio.lastBadHtml = uri;
        }
    }

    final Audio225691 audio;
    final AudioItem item;
}
