/*
 * Keeps the download cache's bookkeeping in a LinkedHashMap from uri to CacheItem. Its
 * removeEldestEntry drops the oldest entry once a put makes the count exceed maxSize, and deletes
 * that entry's file. The setters create entries on demand through getOrCreate, and only
 * setItemStatus notifies statusListener, and only when the status really changes. merge folds
 * another map in, while load and save move the entries to and from an app-private file in one
 * field order. Access to items is synchronized on the map; statusListener is called outside that
 * lock.
 */
package com.torlelor.Junglesounds;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries keyed by uri, kept in insertion order and limited to a maximum count. The files of
 * the entries it drops (the oldest one over the limit, the loser of a merge) are deleted and the
 * results reported to deleteListener. Status changes are reported to statusListener. All files
 * live in one cache directory, and entries hold only their file names.
 */
public class AudioCacheMap {

    /**
     * Stands for "no cache"; AudioCacheService replaces it with a real map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Directory of the downloaded files, set by AudioCacheService.onCreate.
     */
    static String cacheDirectory = "";

    public interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean deleted);
    }

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Greatest entry count. With 0, as in EMPTY, every entry is dropped as soon as it is put, so
     * setters on EMPTY change only an item no longer in the map.
     */
    private final int maxSize;

    // uri --> item, oldest first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each put, and the size grows only for a new key, so at most one entry
            // goes per put: with maxSize 2 and entries a, b, adding c drops a and deletes a's
            // file.
            if (size() > maxSize) {
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A new, unique file name in the cache directory, keeping the uri's file extension.
     */
    public String createItemFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return UUID.randomUUID().toString() + ((extension != null && extension.length() > 0) ? "." + extension : "");
    }

    public synchronized boolean isItemPresent(String uri) {
        return items.containsKey(uri);
    }

    public boolean containsItem(String uri) {
        return isItemPresent(uri);
    }

    /**
     * The entry itself, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Never null, so callers can read status, keep or fileName without a check; the empty item
        // is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The name of the item's file in the cache directory; empty when it has none.
     */
    public String getItemName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The path of the item's file. An item that is not a key is taken as a file name in the cache
     * directory. Empty when there is no file name.
     */
    public synchronized String getItemFile(String item) {
        // A key "u" whose item has fileName "f.mp3", and the plain name "f.mp3", give the same
        // path in the cache directory.
        String name = items.containsKey(item) ? items.get(item).fileName : item;
        return (name != null && name.length() > 0) ? new File(cacheDirectory, name).getPath() : "";
    }

    /**
     * Only the file name of the given path is stored: the file is in the cache directory.
     */
    public synchronized void setItemFile(String uri, String file) {
        // A path "/x/y/f.mp3" stores "f.mp3", so a file kept elsewhere is later looked for in the
        // cache directory under that name.
        getOrCreate(uri).fileName = new File(file).getName();
    }

    public synchronized void setItemKeep(String uri, boolean keep) {
        getOrCreate(uri).keep = keep;
    }

    public synchronized void setItemPriority(String uri, int priority) {
        getOrCreate(uri).priority = priority;
    }

    public void setItemStatus(String uri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(uri);
            // Compared under the lock, so two threads setting the same status report it at most
            // once.
            changed = item.status != status;
            item.status = status;
        }
        // The listener is read once into a local and called after the lock is released, so its
        // code runs without holding the map.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Sets the status and moves the item to position index of the map's order (position 0 is the
     * first dropped when the map is full; an index past the end puts it last).
     */
    public void setItemStatusAt(String uri, int index, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = getOrCreate(uri);
            // Removed before copying, so the copy holds only the other entries. The map must be
            // rebuilt because an insertion-ordered LinkedHashMap keeps a key's place on a repeated
            // put.
            items.remove(uri);
            LinkedHashMap<String, CacheItem> others = new LinkedHashMap<>(items);
            items.clear();
            int position = 0;
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                // Trace for [a, b, c] moving c to index 1: others is [a, b]; position 0 puts a,
                // position 1 puts c then b, giving [a, c, b].
                if (position++ == index) {
                    items.put(uri, item);
                }
                items.put(entry.getKey(), entry.getValue());
            }
            // Reached when index is negative or at or past the count of others, so the item goes
            // last.
            if (!items.containsKey(uri)) {
                items.put(uri, item);
            }
        }
        // Set after the lock is released, so this notifies just like a plain setItemStatus.
        setItemStatus(uri, status);
    }

    /**
     * Adds the entries of other. For a uri in both maps, a kept entry wins over one that is not
     * kept, and otherwise the entry of other wins; the loser's file is deleted unless the winner
     * uses the same file.
     */
    public void merge(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> otherItems;
        synchronized (other) {
            // other is copied under its own lock, which is released before this map is locked, so
            // the two maps are never locked at once.
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                String uri = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(uri);
                // A new uri, or the very same item object, is taken as is; a new key goes last and
                // may push out the oldest entry.
                if (mine == null || mine == theirs) {
                    items.put(uri, theirs);
                } else {
                    // Example: mine kept and theirs not keeps mine; both kept, or neither, takes
                    // theirs. An existing key keeps its place in the order when its value is
                    // replaced.
                    CacheItem winner = (mine.keep && !theirs.keep) ? mine : theirs;
                    CacheItem loser = (winner == mine) ? theirs : mine;
                    items.put(uri, winner);
                    // When both items point at one file, that file is not deleted, because the
                    // winner still uses it.
                    if (!loser.fileName.equals(winner.fileName)) {
                        deleteFile(uri, loser.fileName);
                    }
                }
            }
        }
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void deleteFile(String uri, String fileName) {
        // Entries without a file name, such as those only given a status, have nothing to delete.
        if (fileName != null && fileName.length() > 0) {
            File file = new File(cacheDirectory, fileName);
            // The listener hears only about files that existed, with the result of the delete.
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(uri, file.getPath(), deleted);
                }
            }
        }
    }

    //
    //  Storage in an app-private file: the entry count, then per entry, oldest first, its uri,
    //  file name, status name, keep flag and priority.
    //

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A loaded map gets the default size and no listeners, so reading reports nothing. Puts
        // still drop the oldest entries beyond that size and delete their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The count that save writes first tells how many records follow; a shorter file ends
            // in an EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException for a name not in CacheItem.Status,
                // which AudioCacheLoader and AudioCacheUpdater report as ERROR.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.keep = in.readBoolean();
                item.priority = in.readInt();
                // Put directly rather than through the setters, so no status is reported while
                // loading.
                map.items.put(uri, item);
            }
        }
        return map;
    }

    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Locked only while writing, so the count and the entries written come from one
            // consistent state.
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // Fields go in exactly the order load reads them; changing one side alone
                    // makes saved files unreadable.
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.keep);
                    out.writeInt(item.priority);
                }
            }
        }
    }
}
