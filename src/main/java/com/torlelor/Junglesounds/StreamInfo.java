/*
 * Immutable value that holds the six counts and the song title parsed from a status page.
 */
package com.torlelor.Junglesounds;

/**
 * The fields of a live stream's status page. `status` is 1 while a source feeds the stream and 0
 * when it is offline.
 */
class StreamInfo {

    // Shared instance that stands for "no stream info"; callers compare it by identity.
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Unlike the counts, the title is reached through a getter; it may contain commas.
     */
    private final String songTitle;

    /**
     * The parameters follow the field order of the status page line.
     */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Returns the one shared instance on every call and never a new object; all its counts are
     * zero.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
