/*
 * Reads a remote audio file's tags in the background with a MediaMetadataRetriever and returns
 * them as a TrackInfo. It sets failed when the file cannot be opened, so TrackInfoTask picks the
 * error path.
 */
package com.torlelor.Junglesounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, executed on its http(s) uri. The results
 * go as in TrackInfoTask.
 */
class RemoteMetadataTask extends TrackInfoTask<String> {

    RemoteMetadataTask(MetadataListener<StreamInfo> listener, TrackInfoListener infoListener,
                       Runnable noInfoTask, Runnable errorTask) {
        super(listener, infoListener, noInfoTask, errorTask);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map adds no request headers to the fetch.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws an IllegalArgumentException for a file it cannot fetch or read.
            failed = true;
            return null;
        } finally {
            try {
                // Runs on every path, including after a failed setDataSource, so the retriever's
                // resources are released.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
