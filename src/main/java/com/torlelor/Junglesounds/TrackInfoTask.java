/*
 * Sends a finished tag read, on the main thread, to one of three handlers. Failure is checked
 * before the result. Subclasses read in doInBackground and set failed when the source cannot be
 * opened.
 */
package com.torlelor.Junglesounds;

/**
 * Base of the tasks that read a file's tags. Tags go to the TrackInfoListener; a file with none
 * runs `noInfoTask`, and a file that cannot be read (`failed`) runs `errorTask`, all on the main
 * thread.
 */
abstract class TrackInfoTask<Params> extends ProgressHandler<Params, TrackInfo> {

    private final TrackInfoListener infoListener;
    private final Runnable noInfoTask;
    private final Runnable errorTask;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute; it is checked
     * first, so a failure wins even though the result is null then too.
     */
    boolean failed;

    TrackInfoTask(MetadataListener<StreamInfo> listener, TrackInfoListener infoListener,
                  Runnable noInfoTask, Runnable errorTask) {
        super(listener);
        this.infoListener = infoListener;
        this.noInfoTask = noInfoTask;
        this.errorTask = errorTask;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (failed) {
            if (errorTask != null) {
                errorTask.run();
            }
        } else if (result == null) {
            if (noInfoTask != null) {
                noInfoTask.run();
            }
        } else if (infoListener != null) {
            infoListener.onTrackInfo(result);
        }
    }
}
