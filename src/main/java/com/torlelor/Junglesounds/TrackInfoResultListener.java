/*
 * Copies the tags from a finished read, together with the item's own title and description, into
 * the activity's track info fields, then swaps dialog 3 for dialog 2 to show them.
 */
package com.torlelor.Junglesounds;

final class TrackInfoResultListener implements TrackInfoListener {

    TrackInfoResultListener(final Audio225691 activity, final AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo result) {
        this.audio.removeDialog(3);
        // Drops the activity's reference to the task that has just finished.
        this.audio.metadataTask = null;

        // Title and description always come from the item, never from result.
        this.audio.trackInfoTitle = this.item.title;

        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            // A null result leaves artist, album and year empty rather than null.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Blank because this path never carries stream info.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        // New info always starts scrolled to the top.
        this.audio.trackInfoScrollY = 0;

        this.audio.showingTrackInfo = true;

        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }

    final Audio225691 audio;
    final AudioItem item;
}
