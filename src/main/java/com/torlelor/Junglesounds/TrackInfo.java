/*
 * Holds the artist, album and year of an audio file; read builds it from a MediaMetadataRetriever
 * whose data source is already set.
 */
package com.torlelor.Junglesounds;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. A missing tag is null.
 */
class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set. The year falls back to the date
     * tag. Null when the file has none of the three tags.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            // Read only when there is no year tag; the date tag's text is kept as it is.
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        if ((artist == null) && (album == null) && (year == null)) {
            // Returning null here lets TrackInfoTask tell a readable file without tags from one it
            // could not read, and run its no-info task.
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
