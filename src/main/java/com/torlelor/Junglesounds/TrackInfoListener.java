/*
 * Implemented by whatever displays the tags once a read finishes.
 */
package com.torlelor.Junglesounds;

/**
 * Receives the tags read from a track's file, on the main thread.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo result);
}
