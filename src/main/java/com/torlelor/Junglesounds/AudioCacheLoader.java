/*
 * Loads one saved cache map on the IntentService worker thread, one request at a time. A missing
 * file, a read or parse failure, and destruction during the read each end in their own answer.
 * Only a complete, uncancelled read reaches AudioCacheService. The answer is a local broadcast
 * whose action names the outcome, so a receiver learns both which file and what happened.
 */
package com.torlelor.Junglesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that reads the cache map stored in the app-private file FILENAME and registers
 * it with AudioCacheService.putCacheMap under that name. It answers LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with FILENAME, and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    // set when the service is destroyed while loading; a map read then is not registered
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a request there is no file name to answer for, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.FILENAME");
        String result;
        try {
            // Checked first, so a missing file is told apart from one that exists but cannot be
            // read.
            if (!getFileStreamPath(filename).exists()) {
                result = "com.torlelor.Junglesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                AudioCacheMap cacheMap = AudioCacheMap.load(this, filename);
                // Checked after the read, which may be slow, so a map read during destruction is
                // dropped.
                if (cancelled) {
                    result = "com.torlelor.Junglesounds.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, cacheMap);
                    result = "com.torlelor.Junglesounds.AudioCacheLoader.broadcast.LOADED";
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // unreadable file or unknown status name
            result = "com.torlelor.Junglesounds.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcast = new Intent(result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torlelor.Junglesounds.extra.FILENAME", filename);
        // Passed back unchanged, false when absent, so the receiver knows what to do with the
        // loaded map.
        broadcast.putExtra("com.torlelor.Junglesounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.torlelor.Junglesounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
