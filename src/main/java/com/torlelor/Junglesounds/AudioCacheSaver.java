/*
 * Writes one registered cache map back to its file on the IntentService worker thread. The map is
 * looked up by file name in AudioCacheService. Its save holds the map's lock while writing, so
 * edits from other threads wait until the write ends. Each request ends in one local broadcast
 * whose action names the outcome and which carries the file name.
 */
package com.torlelor.Junglesounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the cache map registered with AudioCacheService.putCacheMap under
 * FILENAME to the app-private file of that name. It answers SAVED, CANCELLED or ERROR with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    // set when the service is destroyed; a save not yet begun is then cancelled
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService on Android O and later, which must be answered by
        // startForeground. The notification goes when the service stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Id 2 is this service's own; AudioCacheUpdater uses 3.
            startForeground(2, new NotificationCompat.Builder(this, AudioCacheService.AUDIO_MANAGER_NOTIFICATIONS)
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result;
        // Checked before saving, so nothing is written once the service is being destroyed.
        if (cancelled) {
            result = "com.torlelor.Junglesounds.AudioCacheSaver.broadcast.CANCELLED";
        } else if (cacheMap == null) {
            result = "com.torlelor.Junglesounds.AudioCacheSaver.broadcast.ERROR";
        } else {
            try {
                cacheMap.save(this, filename);
                result = "com.torlelor.Junglesounds.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                result = "com.torlelor.Junglesounds.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent broadcast = new Intent(result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torlelor.Junglesounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
