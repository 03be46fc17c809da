/*
 * Receives one item key and its new status for each change.
 */
package com.torlelor.Junglesounds;

/**
 * Told by an AudioCacheMap when an item's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String item, CacheItem.Status status);
}
