/*
 * Holds a playlist's tracks, play modes and current position, and computes next and previous
 * positions through an optional shuffle order that maps play steps to item indexes. Three nested
 * helpers produce instances: Builder from resource arrays, Expander from arrays on a worker thread
 * with cancellation, and Storage from a JSON file, which it also writes. The constructor that
 * takes a Storage shares the loaded object's lists and maps by reference rather than copying them.
 * Changing methods assume the main thread, which checkState enforces for callers that invoke it.
 */
package com.torlelor.Junglesounds;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of tracks with its play modes and current position. The activity and AudioService
 * share one object once the service has adopted it, so it is changed on the main thread only.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * AUTOMATIC moves on when a track ends; MANUAL stops there.
     */
    public enum AdvanceMode {
        AUTOMATIC, MANUAL
    }

    /**
     * Who asks for the next track: the user (MANUAL) or the end of a track (AUTOMATIC).
     */
    public enum ChangeSource {
        MANUAL, AUTOMATIC
    }

    public String id;
    public String title;
    public String name;
    public String ownerClassName;
    /**
     * Asset folder of the playlist's ASSET tracks; taken from the id's first part ("Audio225691"
     * for "Audio225691/playlist_0").
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    /**
     * Index of the current item; -1 when there is none.
     */
    public int position = -1;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Play order of the item indexes in SHUFFLE mode.
     */
    public ArrayList<Integer> shuffleOrder;
    /**
     * Saved and restored with the playlist, so a reloaded list keeps the last player state.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Free-form string maps: Builder leaves them null, Expander passes in the caller's maps by
     * reference, and Storage restores them when the file has them.
     */
    public HashMap<String, String> properties;
    public HashMap<String, String> metadata;
    public HashMap<String, String> settings;
    public HashMap<String, String> extras;

    /**
     * Private so instances come only from the nested helpers and the Storage constructor.
     */
    private Playlist() {
    }

    /**
     * Makes the playlist that `storage` has loaded.
     */
    public Playlist(Storage storage, Context context) {
        // Expects storage to have completed a load; every field is taken by reference, so items,
        // shuffleOrder and the maps stay shared with storage's playlist.
        Playlist loaded = storage.playlist;
        id = loaded.id;
        title = loaded.title;
        name = loaded.name;
        ownerClassName = loaded.ownerClassName;
        folder = loaded.folder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        advanceMode = loaded.advanceMode;
        position = loaded.position;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        playerState = loaded.playerState;
        properties = loaded.properties;
        metadata = loaded.metadata;
        settings = loaded.settings;
        extras = loaded.extras;
    }

    /**
     * Remote tracks can change or vanish, so a playlist that names any is expanded by the playlist
     * manager, kept in a file and refreshed from there; one of assets alone is built directly.
     */
    static boolean isExpandable(Context context) {
        // Any type other than ASSET makes the playlist expandable; an empty type array gives
        // false.
        for (String type : context.getResources().getStringArray(R.array.Audio225691_track_types)) {
            if (AudioItem.Type.fromString(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are shared between the activity and the service without locks, so they may only
     * be changed on the main thread.
     */
    static void checkState() {
        // Comparing loopers identifies the main thread; a worker without a looper gets null and
        // fails as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are changed on the main thread only");
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Also false for -1, so every lookup through it treats "no current item" as absent.
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes yield null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return position;
    }

    /**
     * An index that names no item leaves the playlist with no current track.
     */
    public void setCurrentIndex(int index) {
        // For example, index 5 on a 3-item list sets position to -1.
        position = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when position is -1.
        return (index != -1) && (index == position);
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    /**
     * Same playlist, perhaps in another state: the ids match.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same.
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when playback should stop:
     * at the end of the list with repeat off, or after any track in MANUAL advance mode, both only
     * when a track ended by itself. ONE_TRACK repeats the track that ended; the user's next always
     * moves on, wrapping at the end.
     */
    public int next(ChangeSource source) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        // Makes shuffleOrder match the items before steps are converted, so toStep and toIndex use
        // the same mapping.
        checkShuffleOrder();
        if (source == ChangeSource.AUTOMATIC) {
            if (advanceMode == AdvanceMode.MANUAL) {
                return -1;
            }
            // Repeat-one returns the same index without moving; with no current track it falls
            // through and starts from step 0.
            if ((repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(position)) {
                return position;
            }
        }
        // Position is mapped to its step in play order first, and -1 stays -1 so it becomes step
        // 0. Example: shuffleOrder [2,0,1] with position 0 gives step 1, plus one is 2, and
        // toIndex gives index 1.
        int step = toStep(position) + 1;
        if (step >= size) {
            // Only an automatic advance stops at the end; the user's next wraps to step 0 whatever
            // the repeat mode, and ALL_TRACKS makes both wrap.
            if ((source == ChangeSource.AUTOMATIC) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return -1;
            }
            step = 0;
        }
        // Example: 3 items in sequence at position 2 with repeat OFF; AUTOMATIC returns -1 and
        // keeps position 2, while MANUAL sets position 0.
        position = toIndex(step);
        return position;
    }

    /**
     * Moves to the previous track in play order, wrapping at the start, and returns its index; -1
     * for an empty list.
     */
    public int previous() {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        checkShuffleOrder();
        // Repeat and advance modes are not consulted. With no current track, step -1 becomes -2
        // and wraps to size - 1, so previous starts from the end of the play order.
        int step = toStep(position) - 1;
        if (step < 0) {
            step = size - 1;
        }
        position = toIndex(step);
        return position;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        // Rebuilt from scratch on every call, so its length always equals the current item count.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(position)) {
            // Integer.valueOf makes remove drop that value rather than the element at that index;
            // putting the current track at step 0 makes next continue into the new order.
            shuffleOrder.remove(Integer.valueOf(position));
            shuffleOrder.add(0, position);
        }
    }

    /**
     * A playlist put in SHUFFLE mode without a fitting order (loaded or expanded ones get the mode
     * from preferences) is shuffled before it moves.
     */
    private void checkShuffleOrder() {
        // An order whose length no longer matches the items, such as after items were replaced, is
        // rebuilt too.
        if ((shuffleMode == ShuffleMode.SHUFFLE) && !isShuffled()) {
            shuffle();
        }
    }

    private boolean isShuffled() {
        // In SEQUENTIAL mode a leftover shuffleOrder is ignored, so steps equal indexes.
        return (shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder != null) && (shuffleOrder.size() == items.size());
    }

    private int toStep(int index) {
        // -1 is passed through unmapped, so having no current track means step -1 in both modes.
        return (isShuffled() && (index != -1)) ? shuffleOrder.indexOf(index) : index;
    }

    private int toIndex(int step) {
        // Callers pass a step from 0 to size - 1, which is in range because isShuffled guarantees
        // the order has size entries.
        return isShuffled() ? shuffleOrder.get(step) : step;
    }

    private static String folderOf(String id) {
        int slash = (id != null) ? id.indexOf('/') : -1;
        // slash > 0 requires a non-empty prefix: "a/b" gives "a", while "/b", "ab" and null give
        // null.
        return (slash > 0) ? id.substring(0, slash) : null;
    }

    /**
     * One item per entry of the four parallel track arrays; a missing title, description or type
     * is left empty, which makes the track an asset.
     */
    private static void addTracks(List<AudioItem> items, String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
        // The files array sets the count; shorter titles, descriptions or types arrays are padded
        // with empty strings, and extra entries in them are ignored. For example, 3 files with 2
        // titles gives the third track an empty title.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                    (i < descriptions.length) ? descriptions[i] : "",
                    AudioItem.Type.fromString((i < types.length) ? types[i] : "")));
        }
    }

    /**
     * Builds a playlist straight from the resource arrays.
     */
    public static class Builder {
        public enum Source {
            RESOURCES
        }

        public String id;
        public Source source;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /**
         * Filled by setTracks; build copies it, so a later setTracks call does not change the item
         * lists of playlists already built.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier tracks instead of appending to them.
            items.clear();
            addTracks(items, files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // The folder comes from the id, so set id before calling build.
            playlist.folder = folderOf(id);
            playlist.ownerClassName = ownerClassName;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            // The order is made at build time while position is still -1, so no track is pinned to
            // the front.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands a playlist from the track arrays on the playlist manager's worker thread; `cancel`
     * may come from the main thread at any time.
     */
    public static class Expander {
        public enum State {
            PENDING, RUNNING, COMPLETED, CANCELLED
        }

        /**
         * volatile because cancel writes it from the main thread while the worker reads it between
         * steps.
         */
        public volatile State state = State.PENDING;
        /**
         * Set by the caller before build and handed to the playlist by reference.
         */
        public HashMap<String, String> properties;
        public HashMap<String, String> metadata;
        public HashMap<String, String> settings;
        public HashMap<String, String> extras;
        private final String id;
        private final String name;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Returns this so calls chain; repeated calls append, since the item list is never cleared
         * here.
         */
        public Expander addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Skipped once cancelled, so the state is not set back to RUNNING and no items are
            // added.
            if (!isCancelled()) {
                state = State.RUNNING;
                addTracks(items, files, titles, descriptions, types);
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folderOf(id);
            // The item list is copied; the maps below go over by reference.
            playlist.items = new ArrayList<>(items);
            playlist.properties = properties;
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.extras = extras;
            // COMPLETED is set only after the playlist is fully built.
            state = State.COMPLETED;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's own files, with the time it was
     * saved in `timestamp`. A file that is there but can't be read leaves the state FAILED.
     */
    public static class Storage {
        public enum State {
            PENDING, RUNNING, COMPLETED, CANCELLED, FAILED
        }

        /**
         * volatile so that a CANCELLED written by another thread is seen by load.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch: save sets it to the current time, and load reads it from
         * the file.
         */
        public long timestamp;
        /**
         * Set by the constructor before a save and replaced by a successful load;
         * Playlist(Storage, Context) reads it.
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text;
            // openFileInput throws for a missing file; that IOException reaches the caller with
            // the state left RUNNING.
            try (FileInputStream in = context.openFileInput(filename)) {
                // The buffer is sized to the whole file and filled in a loop, because one read may
                // return fewer bytes than asked.
                byte[] data = new byte[(int) in.getChannel().size()];
                int read = 0;
                while (read < data.length) {
                    read += in.read(data, read, data.length - read);
                }
                text = new String(data, StandardCharsets.UTF_8);
            }
            // Cancellation is checked once, after reading and before parsing; a cancelled load
            // leaves the playlist and timestamp untouched.
            if (isCancelled()) {
                return;
            }
            // A missing required key or an unknown enum name aborts the whole parse: get methods
            // throw JSONException and valueOf throws IllegalArgumentException, both end as FAILED,
            // and playlist is assigned only at the end, so the earlier one is kept.
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                timestamp = json.getLong("timestamp");
                // An absent key stays null here, which is how save records null fields.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.name = json.optString("name", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.folder = json.optString("folder", null);
                // Enums are stored by name(), so renaming a constant makes older files fail to
                // load.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                loaded.position = json.getInt("position");
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("uri"), item.getString("title"),
                            item.getString("description"), AudioItem.Type.valueOf(item.getString("type")));
                    audioItem.artist = item.getString("artist");
                    audioItem.album = item.getString("album");
                    audioItem.year = item.getString("year");
                    loaded.items.add(audioItem);
                }
                // Absent when the saved playlist had no shuffle order, which leaves it null after
                // the load.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                loaded.properties = readMap(json.optJSONObject("properties"));
                loaded.metadata = readMap(json.optJSONObject("metadata"));
                loaded.settings = readMap(json.optJSONObject("settings"));
                loaded.extras = readMap(json.optJSONObject("extras"));
                playlist = loaded;
                state = State.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Taken before serializing and kept even if the write then fails.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // Android's JSONObject.put drops the key when the value is null, so null fields
                // and null maps are written as absent keys.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("name", playlist.name);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("advanceMode", playlist.advanceMode.name());
                json.put("position", playlist.position);
                json.put("playerState", playlist.playerState.name());
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("type", audioItem.type.name());
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    items.put(item);
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    // The Integer list is written as a JSON array of numbers and read back with
                    // getInt.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                json.put("properties", writeMap(playlist.properties));
                json.put("metadata", writeMap(playlist.metadata));
                json.put("settings", writeMap(playlist.settings));
                json.put("extras", writeMap(playlist.extras));
                text = json.toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file; a failed write throws with the state left
            // RUNNING.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            state = State.COMPLETED;
        }

        /**
         * Every value is read as a string; an absent object gives null, so a null map survives a
         * save followed by a load.
         */
        private static HashMap<String, String> readMap(JSONObject json) throws JSONException {
            if (json == null) {
                return null;
            }
            HashMap<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        }

        private static JSONObject writeMap(HashMap<String, String> map) {
            return (map != null) ? new JSONObject(map) : null;
        }
    }
}
