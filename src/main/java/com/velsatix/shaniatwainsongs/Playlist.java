/*
 * Holds a list of tracks, a play order of indexes into items, and a position in that order. Lists
 * come from PlaylistBuilder (screen settings plus track arrays), from Expander (resource arrays
 * added and then built once), or from a Store holding JSON text. Store also writes a list back out
 * with its save time. Navigation through advance, previous and shuffle changes only position and
 * order; tracks are then looked up through currentIndex.
 */
package com.velsatix.shaniatwainsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order. The current track is a position in order, so shuffling
 * changes what comes next, not what plays now.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC, USER }

    /**
     * Why the list moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id;
    public String title;
    public String ownerClassName;
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistBuilder.ExpanderState expanderState = PlaylistBuilder.ExpanderState.EXPANDABLE;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Indexes into items in play order. resetOrder fills it with 0 to size-1, and shuffle permutes
     * that.
     */
    public List<Integer> order = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public long timestamp;
    public int version;
    public String options;
    /**
     * The current track as a position in order; -1 for none.
     */
    private int position = -1;

    private Playlist() {
    }

    /**
     * The list a store has loaded.
     */
    public Playlist(Store store, Context context) {
        this();
        try {
            // The store must already hold JSON, either from load or from Store(Playlist). read
            // appends to this fresh list's empty order and items.
            store.read(this);
        } catch (JSONException e) {
            // load() has read this same text into a list already.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lists are the same list when their ids agree.
     */
    public boolean matches(Playlist other) {
        // A list with a null id matches no list, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The lists compare their fields directly, so there is nothing shared to prepare.
     */
    public static void prepareComparison() {
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        // Null items counts as empty, so the index checks below return false instead of throwing.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item == null ? null : item.uri;
    }

    /**
     * The index in items of the current track, or -1.
     */
    public int currentIndex() {
        // This also returns -1 when position lies past the end of order, so a stored position that
        // no longer fits gives no current track.
        return position >= 0 && position < order.size() ? order.get(position) : -1;
    }

    public void setCurrentIndex(int index) {
        // An index that is not in order, such as -1, sets position to -1.
        position = order.indexOf(index);
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex());
    }

    public boolean isCurrentItem(int index) {
        return index != -1 && index == currentIndex();
    }

    /**
     * A new random play order of every track; the current track stays current.
     */
    public void shuffle() {
        // The current track is kept by its item index. For example, with items 0 to 3 and index 2
        // current, the order is rebuilt and shuffled, then position is set to wherever 2 landed.
        // With no current track, indexOf(-1) leaves position at -1.
        int current = currentIndex();
        resetOrder();
        Collections.shuffle(order);
        setCurrentIndex(current);
    }

    private void resetOrder() {
        order = new ArrayList<>();
        for (int i = 0; i < size(); i++) order.add(i);
    }

    /**
     * Moves to the next track in the order. A finished track plays again with ONE_TRACK; past the
     * last track the list wraps only with ALL_TRACKS.
     * @return Whether there is a track to play now.
     */
    public boolean advance(AdvanceReason reason) {
        if (order.isEmpty()) return false;
        // Repeating one track needs a current track. With position -1, a completed-track advance
        // moves on normally, and a MANUAL advance always moves.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && position != -1) {
            return true;
        }
        // From position -1 this reaches 0, so the first advance starts the first track. Example:
        // with an order of 3 and position 2, ALL_TRACKS wraps to 0; otherwise the method returns
        // false and position stays 2.
        if (position + 1 < order.size()) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in the order; before the first it wraps only with ALL_TRACKS.
     * @return Whether there is a track to play now.
     */
    public boolean previous() {
        if (order.isEmpty()) return false;
        if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || position == -1) {
            position = order.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * The length of files sets the count. A titles, descriptions or types array shorter than files
     * gives "" for the rest; for example, 3 files and 2 titles leave the third title empty.
     */
    private static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            String title = i < titles.length ? titles[i] : "";
            String description = i < descriptions.length ? descriptions[i] : "";
            String type = i < types.length ? types[i] : "";
            items.add(new AudioItem(files[i], title, description, AudioItem.TrackType.fromWord(type, files[i])));
        }
        return items;
    }

    /**
     * Makes a list from the screen's settings and, for a list that is not expanded later, its
     * tracks.
     */
    public static class PlaylistBuilder {
        public enum ExpanderState { NOT_EXPANDABLE, EXPANDABLE, EXPANDED }

        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public ExpanderState expanderState = ExpanderState.EXPANDABLE;
        private List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = makeItems(files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.expanderState = expanderState;
            // Items are copied, so a later setTracks call on the builder does not change a list
            // already built. With SHUFFLE the fresh order is shuffled, and since position is still
            // -1, no track is current.
            playlist.items = new ArrayList<>(items);
            playlist.resetOrder();
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }
    }

    /**
     * Fills a list with the tracks of the resource arrays; cancel() stops it from another thread.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile, so a cancel() from another thread is seen by addTracks and build.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        public int version;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String options;
        private final String id;
        private final String name;
        private List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Calls can be repeated to append several resource arrays. Once cancelled they add
            // nothing, and state stays CANCELLED.
            if (!isCancelled()) {
                state = State.RUNNING;
                items.addAll(makeItems(files, titles, descriptions, types));
            }
            return this;
        }

        /**
         * The expanded list, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = name;
            playlist.timestamp = timestamp;
            playlist.version = version;
            playlist.source = source;
            playlist.options = options;
            playlist.expanderState = PlaylistBuilder.ExpanderState.EXPANDED;
            playlist.items = new ArrayList<>(items);
            // The built list has the identity order and no current track.
            playlist.resetOrder();
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Writes a list to, and reads it from, a JSON file together with the time it was saved.
     */
    public static class Store {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * load checks this after each chunk, so another thread can set CANCELLED to stop a load.
         */
        public volatile State state = State.PENDING;
        public long savedAt;
        private JSONObject json;

        public Store() {
        }

        public Store(Playlist playlist) {
            try {
                // org.json drops a key whose value is null. A null id, title, folder or options is
                // therefore absent from the text, and read gets it back as null through optString.
                json = new JSONObject()
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("ownerClassName", playlist.ownerClassName).put("folder", playlist.folder)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("expanderState", playlist.expanderState.name())
                        .put("playerState", playlist.playerState.name())
                        .put("timestamp", playlist.timestamp).put("version", playlist.version)
                        .put("options", playlist.options).put("position", playlist.position)
                        .put("order", new JSONArray(playlist.order));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("type", item.trackType.name()));
                }
                json.put("items", items);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file; FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Reading stops once the store is cancelled. The chunk just read is dropped, and
                // the method returns without parsing, leaving state as the canceller set it.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
            }
            if (isCancelled()) return;
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                savedAt = json.getLong("savedAt");
                // This parses into a throwaway list only to check every required key and enum
                // name. A missing key, or an unknown name from valueOf's IllegalArgumentException,
                // sets state to FAILED, so FINISHED means the text reads into a list.
                read(new Playlist());
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // savedAt is stamped into the same JSON on each write, replacing the previous
                // value, and it is a key that load requires.
                savedAt = System.currentTimeMillis();
                out.write(json.put("savedAt", savedAt).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private void read(Playlist playlist) throws JSONException {
            // Items use optString with no default, so a missing artist, album or year reads as an
            // empty string rather than null.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.folder = json.optString("folder", null);
            // getString, getLong and getInt throw JSONException for a missing key, and valueOf
            // throws IllegalArgumentException for an unknown name.
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.expanderState = PlaylistBuilder.ExpanderState.valueOf(json.getString("expanderState"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            playlist.timestamp = json.getLong("timestamp");
            playlist.version = json.getInt("version");
            playlist.options = json.optString("options", null);
            // Position and order are taken as stored and are not checked against items;
            // currentIndex returns -1 if position lies past the end of order.
            playlist.position = json.getInt("position");
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) playlist.order.add(order.getInt(i));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                        o.optString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist");
                item.album = o.optString("album");
                item.year = o.optString("year");
                playlist.items.add(item);
            }
        }
    }
}
