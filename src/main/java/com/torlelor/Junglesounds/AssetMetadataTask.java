package com.torlelor.Junglesounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, executed on its AssetFileDescriptor (closed when done). Tags go
 * to the TrackInfoListener; a file with none runs `noInfoTask`, and a file that cannot be read
 * runs `errorTask`, all on the main thread.
 */
class AssetMetadataTask extends ProgressHandler<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener infoListener;
    private final Runnable noInfoTask;
    private final Runnable errorTask;
    private boolean failed;

    AssetMetadataTask(MetadataListener<StreamInfo> listener, TrackInfoListener infoListener,
                      Runnable noInfoTask, Runnable errorTask) {
        super(listener);
        this.infoListener = infoListener;
        this.noInfoTask = noInfoTask;
        this.errorTask = errorTask;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws an IllegalArgumentException for a file it cannot read.
            failed = true;
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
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
