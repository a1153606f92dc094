/*
 * Holds an unchangeable track list with a changeable current index, repeat and shuffle settings,
 * and steps through it in sequential or shuffled play order. PlaylistBuilder assembles a playlist
 * from a screen's resource arrays, or on a worker thread from file lists whose feed entries it
 * downloads and expands. PlaylistStorage saves and restores the whole state as JSON, including
 * play order and current index. Its lock-free state field lets another thread cancel it. Both
 * helpers use the private constructor and fields directly.
 */
package com.mivorio.dev794332.app1024037;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of tracks with a current index and a play order. The id tells the screens' playlists
 * apart; the folder is the assets folder the asset tracks live in.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    public String folder;
    public String artist, album, artwork, genre;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The shuffled play order: item indices. Used while shuffleMode is SHUFFLE. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current item. The field is volatile, so an index set on one thread is seen by
     * readers on another.
     */
    private volatile int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        // The list is copied before it is wrapped, so later changes to the caller's list, such as
        // the builder's, cannot reach the playlist, and no method here can change it.
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        for (int i = 0; i < items.size(); i++) {
            // The shuffle order starts as the identity, so SHUFFLE before any shuffle() call plays
            // sequentially.
            order.add(i);
        }
    }

    public static void ensureInitialized() {
    }

    /** True when a track type in the types array is a feed, which must be expanded first. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesArrayId);
        final String[] files = resources.getStringArray(filesArrayId);
        // A type with no matching file gets null, which does not matter here: FEED comes only from
        // the type string itself, never from the file fallback.
        for (int i = 0; i < types.length; i++) {
            if (PlayerType.parse(types[i], i < files.length ? files[i] : null) == PlayerType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null for a bad index. */
    public AudioItem getItem(int index) {
        // -1, the no-selection value, also gives null, so getCurrentItem is null when nothing is
        // selected.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects an item; -1 selects none and a bad index is ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public String getUrl(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order; the current item stays current. */
    public synchronized void shuffle() {
        // This works because currentIndex holds an item index, not a position in order.
        Collections.shuffle(order);
    }

    /** The item indices in the order they play. */
    private synchronized List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A copy taken under the same lock as shuffle(), so a caller iterating it never sees a
            // half-shuffled list.
            return new ArrayList<Integer>(order);
        }
        final List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /** Steps back in play order; before the first item it wraps only when repeating all tracks. */
    public boolean previous() {
        return step(-1);
    }

    /** Steps on in play order; after the last item it wraps only when repeating all tracks. */
    public boolean advance(AdvanceReason reason) {
        return step(1);
    }

    private boolean step(int by) {
        final List<Integer> playOrder = playOrder();
        if (playOrder.isEmpty()) {
            return false;
        }
        // An index that is not in the order, such as -1 when nothing is selected, starts at the
        // first item going forward or the last going back.
        int position = playOrder.indexOf(currentIndex);
        if (position == -1) {
            position = by > 0 ? 0 : playOrder.size() - 1;
        } else {
            position += by;
            if (position < 0 || position >= playOrder.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // Example with three items: forward from position 2 gives 3, wrapped to (3 + 3) %
                // 3 = 0; back from position 0 gives -1, wrapped to (-1 + 3) % 3 = 2. Every other
                // mode, ONE_TRACK included, stops at the ends and returns false.
                position = (position + playOrder.size()) % playOrder.size();
            }
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Same playlist id; false whenever either side is missing. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isSameAs(Object other) {
        // Overloads are resolved at compile time. An argument typed Playlist compares ids; one
        // typed Object compares identity, even when it is a Playlist at run time.
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        final List<String> mine = new ArrayList<String>();
        // Each side is mapped to URLs in its own play order. The same tracks in different shuffle
        // orders compare unequal, and a shuffled playlist can equal a sequential one whose order
        // happens to match.
        for (int i : playOrder()) {
            mine.add(items.get(i).url);
        }
        final List<String> theirs = new ArrayList<String>();
        for (int i : other.playOrder()) {
            theirs.add(other.items.get(i).url);
        }
        return mine.equals(theirs);
    }

    /**
     * Builds a playlist. With a Context it builds a screen's playlist from its four resource
     * arrays at once. With an id and title it is the expander: on a worker thread, addTracks
     * fetches each feed entry and puts its tracks in its place; cancel may come from another
     * thread.
     *
     * A feed is a remote playlist file in plain M3U form: one track URL a line; a line
     * "#EXTINF:<seconds>,<title>" names the next track, and seconds of -1 mark a live stream;
     * blank lines and other lines starting with '#' are skipped.
     */
    public static class PlaylistBuilder {
        /** The playlist's folder, "<Activity>/playlist_N"; also its title. */
        public String name;
        /** The owner class name, which becomes the playlist id. */
        public String playlistId;
        public Playlist.LoadMode loadMode = LoadMode.AUTOMATIC;
        public Playlist.ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public Playlist.RepeatMode repeatMode = RepeatMode.OFF;
        public String artist, album, artwork, genre;

        /**
         * Holds the tracks in the order added; a feed's tracks take the feed's place.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile so that progress and cancel can be read and set from threads
         * other than the one running addTracks.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * Keeps nothing from the context; name and playlistId stay null until the caller sets
         * them.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.name = title;
        }

        public PlaylistBuilder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesId);
            final String[] titles = resources.getStringArray(titlesId);
            final String[] descriptions = resources.getStringArray(descriptionsId);
            final String[] types = resources.getStringArray(typesId);
            // Loops over files only. A shorter title, description or type array gives "" through
            // at(), and surplus entries are ignored. Feed entries are added as they are, not
            // expanded.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), PlayerType.parse(at(types, i), files[i])));
            }
            return this;
        }

        /** Adds the tracks, expanding each feed. A feed that cannot be read makes build() return null. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started never goes back, so isPending is false from here on; withResources never
            // sets it.
            started = true;
            running = true;
            try {
                // Cancel is checked between entries, and inside expand between lines. Tracks
                // already added stay in the builder.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final PlayerType type = PlayerType.parse(at(types, i), files[i]);
                    if (type == PlayerType.FEED) {
                        expand(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // An exception ends the loop at the failing feed, so later entries are not added.
                // failed stays set, so every later build() returns null.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private void expand(String feedUrl) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        // "#EXTINF:" is eight characters long, so the seconds run from index 8 to
                        // the comma, or to the end of the line when there is no comma.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        // Example: "#EXTINF:-1,Radio One" followed by a URL line adds a STREAM
                        // titled "Radio One", and "#EXTINF:215,Song" yields a REMOTE. A URL line
                        // with no tag before it becomes a REMOTE titled by its own URL.
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(line, title != null ? title : line, "", live ? PlayerType.STREAM : PlayerType.REMOTE));
                        // Reset so that a tag applies only to the track right after it.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist; null when a feed could not be expanded. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The constructor copies items, so adding to this builder later does not change a
            // playlist already built.
            final Playlist playlist = new Playlist(items);
            playlist.id = playlistId;
            playlist.title = name;
            playlist.folder = name;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            return playlist;
        }

        public void cancel() {
            // Only raises the flag. A running addTracks notices it at its next check and returns
            // early without setting failed, so build() still gives the partial playlist.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // isPending and isRunning each read one flag; after addTracks returns, both are false.
            return !started;
        }

        private static String at(String[] values, int index) {
            // Never throws for a short array; returns "" past the end.
            return index < values.length ? values[index] : "";
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage, with the time it
     * was saved. A new instance serves each load or save; another thread may cancel it by setting
     * state to CANCELLED, which stays set after the call returns.
     */
    public static class PlaylistStorage {
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * AtomicReferenceFieldUpdater requires this field to be volatile and finds it by the name
         * "state". Renaming it or dropping volatile makes class initialisation fail.
         */
        public volatile PlaylistStorage.State state = State.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistStorage, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistStorage.class, State.class, "state");
        /** When the playlist was saved, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file; unreadable JSON sets FAILED. */
        public void load(Context context, String filename) throws IOException {
            // A storage that is already cancelled does nothing and keeps its playlist and
            // timestamp.
            if (!begin(State.LOADING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Cancel is checked once per 8 KB read, so reading a long file stops soon after
                // the flag is set.
                for (int n; state != State.CANCELLED && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // When cancelled mid-read, the bytes are dropped and the JSON is never parsed;
                // end(DONE) below then leaves CANCELLED in place.
                if (state != State.CANCELLED) {
                    final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                }
                end(State.DONE);
            } catch (JSONException | RuntimeException e) {
                end(State.FAILED);
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin(State.SAVING)) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp is taken before writing, so it keeps its new value even when the
                // write fails.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
                end(State.DONE);
            } catch (JSONException e) {
                end(State.FAILED);
                // JSON problems reach the caller as an IOException, so save has a single checked
                // failure type.
                throw new IOException(e);
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
        }

        public Playlist toPlaylist(Context context) {
            // Ignores the context. Returns the playlist given to the constructor or read by the
            // last load, or null when neither happened.
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.LOADING || state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * The canceller writes the field without a lock, so the state only moves on from the
         * value just read: a cancel that comes in between is never overwritten.
         */
        private boolean begin(State next) {
            State current;
            do {
                current = state;
                if (current == State.CANCELLED) {
                    return false;
                }
            } while (!STATE.compareAndSet(this, current, next));
            return true;
        }

        private void end(State next) {
            // The result is dropped: the final state is written unless the storage was cancelled.
            begin(next);
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            final JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // org.json drops a key whose value is null, so null fields are absent from the
                // file, and optString(..., null) reads them back as null.
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("source", item.source != null ? item.source.name() : null));
            }
            return new JSONObject().put("timestamp", timestamp).put("id", p.id).put("title", p.title)
                    .put("folder", p.folder).put("artist", p.artist).put("album", p.album)
                    .put("artwork", p.artwork).put("genre", p.genre)
                    .put("loadMode", p.loadMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
                    .put("order", new JSONArray(p.order)).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                        o.optString("description", null), PlayerType.parse(o.optString("source"), o.optString("url")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            final Playlist p = new Playlist(items);
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.artist = json.optString("artist", null);
            p.album = json.optString("album", null);
            p.artwork = json.optString("artwork", null);
            p.genre = json.optString("genre", null);
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // An index outside the loaded items is ignored, which leaves no current item.
            p.setCurrentIndex(json.getInt("currentIndex"));
            final JSONArray order = json.getJSONArray("order");
            // A stored order whose length differs from the item count is ignored, and the identity
            // order is kept.
            if (order.length() == items.size()) {
                p.order.clear();
                for (int i = 0; i < order.length(); i++) {
                    p.order.add(order.getInt(i));
                }
            }
            return p;
        }
    }
}
