/*
 * Holds an ordered list of tracks, the play, repeat and expand modes, and a current index that
 * previous and advance move around the list. A playlist is built in one of two ways: ExpandTask
 * turns four parallel string arrays into AudioItems and build copies its fields into a fresh
 * Playlist, or LoadTask reads a JSON file from the app's files and the LoadTask constructor
 * rebuilds every field from that JSON. Saving goes the other way: a LoadTask made with a playlist
 * writes toJson plus a savedAt stamp, which load later reads back into loadedAt. Shuffle draws
 * from one static Random that all playlists share.
 */
package com.mivorio.dev137436.app223581;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the play and repeat modes and the current position. It is built
 * by an {@link ExpandTask} from the track arrays, or by a {@link LoadTask} from the saved JSON.
 */
public class Playlist {

    public enum PlayMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /** Why playback moves on: a user's Next, or the end of a track. */
    public enum Advance {MANUAL, COMPLETED}

    /**
     * Static, so every playlist draws from the same sequence; normalize swaps in a new instance.
     */
    private static Random random = new Random();

    public List<AudioItem> items;
    public PlayMode playMode = PlayMode.SEQUENTIAL, defaultPlayMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public String folder, key, ownerName, playlistId, name, sourceFile, titles, descriptions, trackTypes,
            expansionState, extraState;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track, and getItem then returns null; setCurrentIndex stores any value
     * without checking it.
     */
    private int currentIndex = -1;

    /**
     * Used by ExpandTask.build, which sets each field itself.
     */
    private Playlist() {
    }

    /** The playlist that a finished load read from its JSON file. */
    public Playlist(LoadTask task, Context context) throws IOException {
        try {
            JSONObject json = task.json;
            // A key missing from the file leaves the field null.
            key = json.optString("key", null);
            // A file without playlistId takes the key as its id.
            playlistId = json.optString("playlistId", key);
            name = json.optString("name", null);
            ownerName = json.optString("ownerName", null);
            folder = json.optString("folder", null);
            sourceFile = json.optString("sourceFile", null);
            titles = json.optString("titles", null);
            descriptions = json.optString("descriptions", null);
            trackTypes = json.optString("trackTypes", null);
            expansionState = json.optString("expansionState", null);
            extraState = json.optString("extraState", null);
            // valueOf throws IllegalArgumentException for an unknown name, which the catch below
            // turns into an IOException; a missing key keeps the field's initial value.
            playMode = PlayMode.valueOf(json.optString("playMode", playMode.name()));
            defaultPlayMode = PlayMode.valueOf(json.optString("defaultPlayMode", defaultPlayMode.name()));
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
            expandMode = ExpandMode.valueOf(json.optString("expandMode", expandMode.name()));
            // A missing items array, or an item without a type, throws a JSONException, so the
            // whole load fails.
            JSONArray array = json.getJSONArray("items");
            items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                // Without a fallback, optString gives "" for a missing track field, not null.
                item.title = o.optString("title");
                item.album = o.optString("album");
                item.artist = o.optString("artist");
                item.year = o.optString("year");
                item.url = o.optString("url");
                item.description = o.optString("description");
                item.type = AudioItem.Type.valueOf(o.getString("type"));
                items.add(item);
            }
            // Read after the items so the check uses the loaded size; a saved 5 with 3 items
            // becomes -1.
            currentIndex = isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex", -1) : -1;
        } catch (JSONException | IllegalArgumentException e) {
            // Callers then handle one exception type for a missing file and a bad file alike.
            throw new IOException(e);
        }
    }

    /**
     * currentIndex is saved too, so a reload resumes at the same track; the savedAt stamp is added
     * by LoadTask.write, not here.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("key", key).put("playlistId", playlistId).put("name", name).put("ownerName", ownerName)
                .put("folder", folder).put("sourceFile", sourceFile).put("titles", titles)
                .put("descriptions", descriptions).put("trackTypes", trackTypes)
                .put("expansionState", expansionState).put("extraState", extraState)
                .put("playMode", playMode.name()).put("defaultPlayMode", defaultPlayMode.name())
                .put("repeatMode", repeatMode.name()).put("expandMode", expandMode.name())
                .put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        // size() is 0 when items is null, so items.get is never reached in that case.
        for (int i = 0; i < size(); i++) {
            AudioItem item = items.get(i);
            array.put(new JSONObject().put("title", item.title).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("url", item.url)
                    .put("description", item.description).put("type", item.type.name()));
        }
        return json.put("items", array);
    }

    /** Whether the app ships its playlist as one that is saved and refreshed through the manager. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Starts a new shuffle sequence before playlists are compared and swapped. */
    public static void normalize() {
        // Called before playlists are compared and swapped, so the shuffle order restarts.
        random = new Random();
    }

    public int size() {
        // Treats a null item list as empty, so the index checks below hold before items are set.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean canPlayAt(int index) {
        AudioItem item = getItem(index);
        return item != null && item.isPlayable();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Two copies of one playlist share its key. */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(key, other.key);
    }

    /** Steps back one track, from the first to the last; false for an empty playlist. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // Wraps backwards: with 4 tracks, index 0 or -1 goes to 3, and index 2 goes to 1.
        currentIndex = currentIndex <= 0 ? size() - 1 : currentIndex - 1;
        return true;
    }

    /**
     * Moves to the track that plays next and returns false when there is none. A completed track
     * repeats with ONE_TRACK and ends the list with OFF; a manual step always wraps. Shuffle picks
     * another track at random.
     */
    public boolean advance(Advance advance) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // ONE_TRACK replays only a track that ended on its own; a manual Next still moves on.
        if (advance == Advance.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // A single track cannot shuffle to another one, so it falls through to the sequential step
        // below.
        if (playMode == PlayMode.SHUFFLE && size > 1) {
            // Draws from size - 1 slots and skips over the current one, so the same track never
            // plays twice in a row: with 4 tracks and current 1, draws 0, 1 and 2 give 0, 2 and 3.
            int next = random.nextInt(size - 1);
            currentIndex = next >= currentIndex ? next + 1 : next;
            return true;
        }
        // From -1 (no current track) the sequential step starts at 0.
        int next = currentIndex + 1;
        if (next >= size) {
            // Only a track that ended on its own stops at the end of the list; ALL_TRACKS and a
            // manual Next wrap to 0.
            if (advance == Advance.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Reads and writes a playlist's JSON file. */
    public static class LoadTask {
        public enum TaskState {PENDING, RUNNING, DONE, ERROR, CANCELLED}

        /**
         * Volatile so a state set from another thread is seen by the read loop in load.
         */
        public volatile TaskState state = TaskState.PENDING;
        /** When the loaded file was written. */
        public long loadedAt;
        private Playlist playlist;
        /**
         * Left for the Playlist constructor to read once load has finished.
         */
        JSONObject json;

        public LoadTask() {
        }

        public LoadTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        /** Reads the named file of the app's files; FileNotFoundException when it is missing. */
        public void load(Context context, String file) throws IOException {
            // RUNNING is set before the file is opened.
            state = TaskState.RUNNING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"));
            try {
                char[] buffer = new char[4096];
                // The state is checked between reads, so a cancel stops a long file partway
                // through.
                for (int n; (n = reader.read(buffer)) != -1 && !isCancelled(); ) {
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            if (isCancelled()) {
                // Partial text is dropped: json stays null and the state stays CANCELLED.
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without savedAt fails like malformed JSON; files from write always carry
                // it.
                loadedAt = json.getLong("savedAt");
                state = TaskState.DONE;
            } catch (JSONException e) {
                state = TaskState.ERROR;
                throw new IOException(e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // Needs the playlist constructor; the UTF-8 bytes match the reader that load
                // opens.
                out.write(playlist.toJson().put("savedAt", System.currentTimeMillis()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist's items from the four track arrays. */
    public static class ExpandTask {
        public enum ExpandState {PENDING, RUNNING, DONE, CANCELLED}

        public volatile ExpandState state = ExpandState.PENDING;
        public String key, ownerName, sourceFile, titles, descriptions, trackTypes;
        private String name;
        public List<AudioItem> items;
        public long timestamp;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayMode defaultPlayMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public ExpandTask(Context context) {
        }

        /**
         * The id becomes the key, which build also uses as playlistId and as the source of the
         * folder.
         */
        public ExpandTask(String playlistId, String name) {
            this.key = playlistId;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** The arrays must have equal lengths; otherwise no items are built. */
        public ExpandTask expandFrom(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A task cancelled before it starts returns unchanged and never reaches DONE.
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            // Cleared first, so mismatched arrays leave null, and build then gives an empty list.
            items = null;
            // Lengths 3, 3, 2 and 3 fail this check, so no item is built at all.
            if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length
                    && files.length == descriptions.length && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        // Returns with the items built so far and the state left at CANCELLED.
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException here; nothing in this
                    // method catches it.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = ExpandState.DONE;
            return this;
        }

        /** Assets of the playlist live in the folder named by the key's first part. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.playlistId = key;
            playlist.name = name;
            playlist.ownerName = ownerName;
            // "music/rock" gives "music"; a key with no slash, or one that starts with a slash,
            // gives null.
            playlist.folder = key != null && key.indexOf('/') > 0 ? key.substring(0, key.indexOf('/')) : null;
            playlist.items = items != null ? items : new ArrayList<AudioItem>();
            playlist.expandMode = expandMode;
            playlist.defaultPlayMode = defaultPlayMode;
            // A built playlist starts in its default play mode.
            playlist.playMode = defaultPlayMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceFile = sourceFile;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }
    }
}
