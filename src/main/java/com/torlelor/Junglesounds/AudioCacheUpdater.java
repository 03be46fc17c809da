/*
 * Applies one finished download to a cache map that may not be loaded. It takes the live map
 * registered under the file name if AudioCacheService holds one, else reads the file, else starts
 * an empty map of the default size. The item is then updated, and the whole map is saved back
 * unless the service is being destroyed. The request's own extras travel on the answer, so the
 * receiver can carry on without keeping state of its own.
 */
package com.torlelor.Junglesounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file other than the active one:
 * SET_DOWNLOADED gives the item KEY the file PATH, keeps it and marks it DOWNLOADED in the map of
 * AUDIO_CACHE_FILENAME, then saves that map to its file. It answers SAVED, CANCELLED or ERROR with
 * the extras of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    // set when the service is destroyed; an update not yet saved is then cancelled
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService on Android O and later, which must be answered by
        // startForeground. The notification goes when the service stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Id 3 is this service's own; AudioCacheSaver uses 2.
            startForeground(3, new NotificationCompat.Builder(this, AudioCacheService.AUDIO_MANAGER_NOTIFICATIONS)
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
        // Any other action is ignored without an answer.
        if (intent == null || !"com.torlelor.Junglesounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torlelor.Junglesounds.extra.KEY");
        String path = intent.getStringExtra("com.torlelor.Junglesounds.extra.PATH");
        String result;
        try {
            // A map still held for that file is newer than the file itself.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A file that does not exist yet gives a fresh map, so the first download creates
                // the cache file.
                cacheMap = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.load(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the file name of PATH is kept, so the download must lie in the cache directory.
            // For a new key this call creates the entry, which may push the oldest entry, and its
            // file, out of a full map.
            cacheMap.setItemFile(key, path);
            // Kept items win merges against unkept ones, and they are the ones AudioService plays
            // from the cache.
            cacheMap.setItemKeep(key, true);
            // Status is set last, so a listener on a live map sees the file and keep flag already
            // in place.
            cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // Changes to a live map stay in memory even when the save is skipped.
            if (cancelled) {
                result = "com.torlelor.Junglesounds.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                cacheMap.save(this, filename);
                result = "com.torlelor.Junglesounds.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            // unreadable or unwritable file, or unknown status name
            result = "com.torlelor.Junglesounds.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get KEY, PATH and the rest unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
