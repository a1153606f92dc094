/*
 * Tests Playlist with no service involved. It covers play order under shuffle and repeat, sameness
 * by playlist id, and which track arrays count as expandable. It also checks a save and load round
 * trip through PlaylistStorage in the app's files, and AudioItem's round trip through a Parcel.
 * Every playlist is built from Audio585052's four track arrays, which yield three tracks, so
 * indices run 0 to 2.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the id varies, so two builds with the same id share folder and tracks; a null id is
     * allowed.
     */
    private Playlist build(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio585052/playlist_1";
        builder.playlistId = id;
        return builder.withResources(context, R.array.Audio585052_track_files, R.array.Audio585052_track_titles,
                R.array.Audio585052_track_descriptions, R.array.Audio585052_track_types).build();
    }

    @Test
    public void playOrderFollowsShuffleAndStopsOrWrapsAtTheEnds() {
        Playlist playlist = build("A");
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // Two MANUAL advances from a new playlist end at index 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        // At index 0, previous returns false and leaves the index unchanged.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // -1 puts the position before the first track, so the next advance yields the first track
        // of the shuffled order.
        playlist.setCurrentIndex(-1);
        Set<Integer> visited = new HashSet<Integer>();
        // With repeat off, advance returns false after the last track, so each of the 3 indices
        // must come up exactly once.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, visited.size());
        int last = playlist.getCurrentIndex();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps the end to another track, and previous then wraps back to the last one.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertNotEquals(last, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void playlistsWithTheSameIdAreTheSame() {
        Playlist playlist = build("A");
        Playlist copy = build("A");
        assertTrue(playlist.isSameAs(copy));
        // The cast picks the Object overload at compile time, and that overload does not count an
        // equal playlist as the same.
        assertFalse(playlist.isSameAs((Object) copy));
        assertFalse(playlist.isSameAs(build("B")));
        assertFalse(playlist.isSameAs((Playlist) null));
        // Two playlists with null ids are never the same.
        assertFalse(build(null).isSameAs(build(null)));
    }

    @Test
    public void onlyPlaylistsWithAFeedAreExpandable() {
        // Audio585050's arrays hold a feed entry, Audio585052's do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio585050_track_types, R.array.Audio585050_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio585052_track_types, R.array.Audio585052_track_files));
    }

    @Test
    public void storageKeepsThePlaylistInJson() throws Exception {
        Playlist playlist = build("A");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        // Taken before saving, so the timestamp the save stores must be at least this.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStorage(playlist).save(context, "p.json");

        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(context, "p.json");
        Playlist loaded = storage.toPlaylist(context);
        assertTrue(storage.timestamp >= before);
        assertTrue(loaded.isSameAs(playlist) && loaded.hasSameOrder(playlist));
        assertEquals("Audio585052/playlist_1", loaded.folder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        // Both a live source and an asset item must come back as the same kinds.
        assertTrue(loaded.getItem(2).source.isLive() && loaded.getItem(0).isAsset());
        assertEquals(playlist.getItem(1).title, loaded.getItem(1).title);

        Playlist.PlaylistStorage cancelled = new Playlist.PlaylistStorage();
        cancelled.state = Playlist.PlaylistStorage.State.CANCELLED;
        // The state is set before load and load does not clear it, so the storage still reports
        // cancelled.
        cancelled.load(context, "p.json");
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1:8000/", "T", "D", PlayerType.STREAM);
        item.artist = "A";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameTrack(item) && copy.source.isLive());
        assertEquals("T", copy.title);
        assertEquals("D", copy.description);
        assertEquals("A", copy.artist);
        // Two empty items are never the same track.
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
    }
}
