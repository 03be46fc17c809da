/*
 * Ends the wait for track info on the activity and reports the failure with a long toast.
 */
package com.torlelor.Junglesounds;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(final Audio225691 activity) {
        this.audio = activity;
    }

    @Override
    public void run() {
        // removeDialog also throws the dialog away, so it is built anew the next time it is shown.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio225691 audio;
}
