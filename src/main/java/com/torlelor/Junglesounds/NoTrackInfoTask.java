/*
 * Fills the activity's track-info fields from the item's title and description alone, blanking
 * artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.torlelor.Junglesounds;

/**
 * Used when no track info is available: the same dialog sequence as TrackInfoResultListener
 * with a null result, except that trackInfoItem is cleared before the fields are filled.
 */
final class NoTrackInfoTask implements Runnable {

    NoTrackInfoTask(final Audio225691 activity, final AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.trackInfoItem = null;

        this.audio.trackInfoTitle = this.item.title;

        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.trackInfoScrollY = 0;

        this.audio.showingTrackInfo = true;

        // Comes last so the dialog is built after every field above has been set.
        this.audio.showDialog(2);
    }

    final Audio225691 audio;
    final AudioItem item;
}
