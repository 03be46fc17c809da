/*
 * Keeps the MetadataListener that its subclasses share and tells it when the task is cancelled.
 */
package com.torlelor.Junglesounds;

import android.os.AsyncTask;

/**
 * Base of the track info tasks that run while the progress dialog is up. `cancel(boolean)`
 * stops the task, and its listener then hears `onCancelled` on the main thread.
 */
abstract class ProgressHandler<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Package-visible so that subclasses can complete it; when it is null, nobody is told.
     */
    final MetadataListener<StreamInfo> listener;

    ProgressHandler(MetadataListener<StreamInfo> listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
