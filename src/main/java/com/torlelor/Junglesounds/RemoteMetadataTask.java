package com.torlelor.Junglesounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, executed on its http(s) uri. Tags go to the TrackInfoListener;
 * a file with none runs `noInfoTask`, and a file that cannot be fetched or read runs `errorTask`,
 * all on the main thread.
 */
class RemoteMetadataTask extends ProgressHandler<String, TrackInfo> {

    private final TrackInfoListener infoListener;
    private final Runnable noInfoTask;
    private final Runnable errorTask;
    private boolean failed;

    RemoteMetadataTask(MetadataListener<StreamInfo> listener, TrackInfoListener infoListener,
                       Runnable noInfoTask, Runnable errorTask) {
        super(listener);
        this.infoListener = infoListener;
        this.noInfoTask = noInfoTask;
        this.errorTask = errorTask;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws an IllegalArgumentException for a file it cannot fetch or read.
            failed = true;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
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
