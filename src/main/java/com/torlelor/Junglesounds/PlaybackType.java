/*
 * Single-value enum; STREAM is the only playback type defined.
 */
package com.torlelor.Junglesounds;

/**
 * How remote tracks are played.
 */
enum PlaybackType {
    STREAM
}
