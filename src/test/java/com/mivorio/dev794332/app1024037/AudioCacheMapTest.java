/*
 * Tests AudioCacheMap on its own, with no service running. Each test uses a fresh map of the
 * default size and checks one rule: which calls notify the status listener, what merge keeps, a
 * round trip through save and load, and how item paths resolve.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the cache map that the cache service and the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);

    @Test
    public void onlyStateChangesNotify() {
        final List<String> changes = new ArrayList<>();
        // Records each notification as key=state, in call order.
        map.statusListener = (key, state) -> changes.add(key + "=" + state);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setFlag("a", true);
        map.setValueState("a", 5, CacheItem.CacheState.PAUSED);
        // Only the first QUEUED and the move to PAUSED notify; a repeated state and a flag change
        // do not.
        assertEquals("[a=QUEUED, a=PAUSED]", changes.toString());
    }

    @Test
    public void mergeKeepsEntriesAndFiles() {
        map.setPath("a", "/cache/a.mp3");
        map.setFlag("a", true);
        map.setState("b", CacheItem.CacheState.DOWNLOADED);
        AudioCacheMap live = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        live.setState("a", CacheItem.CacheState.PLAYING);
        live.setState("c", CacheItem.CacheState.QUEUED);

        // For "a", the live state wins while the stored path and flag stay; "b" is kept and "c" is
        // added.
        map.merge(live);
        CacheItem a = map.getItem("a");
        assertEquals(CacheItem.CacheState.PLAYING, a.state);
        assertEquals("/cache/a.mp3", a.path);
        assertTrue(a.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("b"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("c"));
    }

    @Test
    public void savedMapLoadsBack() throws Exception {
        map.setPath("a", "/cache/a.mp3");
        map.setFlag("a", true);
        map.setValueState("a", 42, CacheItem.CacheState.STOPPED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "map.dat");
        // Saves to the app cache directory and loads back, keeping the flag, path, value 42 and
        // state.
        map.save(file);

        CacheItem a = AudioCacheMap.load(file, AudioCacheService.getDefaultSize()).getItem("a");
        assertTrue(a.cached);
        assertEquals("/cache/a.mp3", a.path);
        assertEquals(42, a.value);
        assertEquals(CacheItem.CacheState.STOPPED, a.state);
    }

    @Test
    public void itemPathsResolveInTheCacheDirectory() {
        // An absolute path is returned unchanged, a bare name is placed in the map's directory,
        // and an empty path stays empty.
        assertEquals("/cache/a.mp3", map.getPath("/cache/a.mp3"));
        assertEquals(new File(map.getDirectory(), "a.mp3").getPath(), map.getPath("a.mp3"));
        assertEquals("", map.getPath(""));
    }
}
