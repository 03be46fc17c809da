/*
 * Reads a bundled asset's tags in the background: the descriptor's region is fed to a
 * MediaMetadataRetriever, TrackInfo.read turns the retriever's fields into a result, and a read
 * failure sets failed and yields null.
 */
package com.torlelor.Junglesounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, executed on its AssetFileDescriptor (closed when done); the
 * results go as in TrackInfoTask.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetMetadataTask(MetadataListener<StreamInfo> listener, TrackInfoListener infoListener,
                      Runnable noInfoTask, Runnable errorTask) {
        super(listener, infoListener, noInfoTask, errorTask);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset is a region inside the app package,
            // not a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws an IllegalArgumentException for a file it cannot read.
            failed = true;
            return null;
        } finally {
            // Runs on every path, so the retriever is released and the descriptor closed after a
            // success as well as a failure.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
