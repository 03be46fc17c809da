/*
 * Mutable holder whose public fields callers read and set directly; a new instance has status
 * NONE, an empty file name, keep false and priority 0.
 */
package com.torlelor.Junglesounds;

/**
 * One entry of an AudioCacheMap: the name of the item's file in the cache directory, its download
 * or playback status, whether the downloaded file is kept, and its download priority.
 */
public class CacheItem {

    /**
     * One field holds both the download states and the playback states, so a single status
     * describes the item at any moment.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public Status status = Status.NONE;
    public boolean keep;
    public String fileName = "";
    public int priority;

    /**
     * A new entry with no file and status NONE, for lookups that find nothing.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
