/*
 * Reads the playback type from the default shared preferences and falls back to STREAM when none
 * is stored.
 */
package com.torlelor.Junglesounds;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlaybackType getPlaybackType(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlaybackType.
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_type", PlaybackType.STREAM.name()));
    }
}
