/*
 * Keeps per-track cache entries in a LinkedHashMap whose insertion order decides eviction. put
 * creates missing entries at the end, and trim drops entries from the front, deleting the files of
 * cached entries and reporting each delete through deleteCallback. Getters return neutral values
 * for unknown keys, while every setter creates the entry first. State changes are reported to
 * statusListener outside the lock. save and load use one fixed record order, so a field added to
 * one must be added to the other at the same place.
 */
package com.mivorio.dev794332.app1024037;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries by track URL, with the directory their files are downloaded to. Used
 * from the main thread and from worker threads, so every access is synchronized. At most
 * {@code size} entries are kept: the oldest entry beyond that is dropped and its file deleted.
 */
final class AudioCacheMap {
    /** Reports the outcome of a delete the map performs itself. */
    interface DeleteCallback {
        /**
         * success is the result of File.delete for that path.
         */
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    /** Stands for "no map"; the service replaces it with a map of its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once into a local before use, so a concurrent change to null cannot fall between the
     * check and the call.
     */
    volatile CacheOwner.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    private final int size;
    /**
     * Insertion order, not access order: reading an entry never makes it newer, and only merge
     * moves an existing key to the end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    /** The app's cache folder on external storage; no Context is needed to find it. */
    String getDirectory() {
        // Every call builds the same path from the external storage root and the package name. The
        // folder may not exist yet.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /** A path in the cache directory that does not exist yet; it is recorded as the temp path. */
    synchronized String createTempPath(String key) {
        // For a key ending in song.mp3, the extension is mp3. A key with no extension gets no
        // suffix.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // Files are named by the key's hashCode in hex plus a counter. A key whose hashCode is 255
        // gives ff_0.mp3 first, then ff_1.mp3 if that name is taken.
        String name = Integer.toHexString(key.hashCode()) + "_";
        String suffix = extension == null || extension.isEmpty() ? "" : "." + extension;
        int i = 0;
        File file = new File(getDirectory(), name + i + suffix);
        while (file.exists())
            file = new File(getDirectory(), name + ++i + suffix);
        // Creating the temp path also creates the entry, which can evict the oldest one.
        put(key).tempPath = file.getAbsolutePath();
        return file.getAbsolutePath();
    }

    synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields an empty string, not null.
        return item != null ? item.tempPath : "";
    }

    /**
     * The file of the entry under key. Callers may also pass an item's path: an absolute path comes
     * back as it is, and a bare name is taken inside the cache directory.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null)
            return item.path;
        // Only when the key has no entry does the key itself get treated as a path.
        if (key == null || key.isEmpty())
            return "";
        // Example: a.mp3 becomes the cache directory plus a.mp3, while an absolute path is
        // returned unchanged.
        return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getAbsolutePath();
    }

    synchronized void setPath(String key, String path) {
        // Null is stored as an empty string, because save writes path with writeUTF, which cannot
        // take null.
        put(key).path = path != null ? path : "";
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        // An entry that exists but has not been flagged counts as not cached.
        return item != null && item.cached;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() and are not added to the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setFlag(String key, boolean flag) {
        put(key).cached = flag;
    }

    synchronized void setValue(String key, int value) {
        put(key).value = value;
    }

    /** Tells the status listener when the state changes. */
    void setState(String key, CacheItem.CacheState state) {
        // A null value leaves the entry's value as it is.
        update(key, null, state);
    }

    void setValueState(String key, int value, CacheItem.CacheState state) {
        update(key, value, state);
    }

    private void update(String key, Integer value, CacheItem.CacheState state) {
        // The change is decided and applied under the lock, but the listener is called after the
        // lock is released, so a listener that calls back into this map from another thread cannot
        // deadlock against it.
        boolean changed;
        synchronized (this) {
            CacheItem item = put(key);
            if (value != null)
                item.value = value;
            // A setState with the same state as before stays silent.
            changed = item.state != state;
            item.state = state;
        }
        CacheOwner.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, state);
    }

    /**
     * Copies the entries of other into this map; other's entry wins, but keeps this map's file when
     * other's entry has none.
     */
    void merge(AudioCacheMap other) {
        // Merging a map into itself would change nothing, so it returns at once.
        if (other == this)
            return;
        // The other map is copied under its own lock, and this map is then changed under its lock.
        // The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem old = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                // An incoming entry with no path takes this map's path and cached flag, so a known
                // file is not forgotten. Its state and value still come from other.
                if (old != null && item.path.isEmpty()) {
                    item.path = old.path;
                    item.cached = old.cached;
                }
                // Removing before putting moves the key to the end, making a merged entry the
                // newest for eviction.
                items.remove(entry.getKey());
                items.put(entry.getKey(), item);
            }
            // The merge can grow the map past size, and the extra oldest entries are dropped here.
            trim();
        }
    }

    /** Writes the entries to file; a partial write never replaces an older file. */
    synchronized void save(File file) throws IOException {
        // Everything is written to a sibling .tmp file first, and only a complete write is renamed
        // over the target.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            // Layout: an int count, then for each entry a UTF key, a boolean cached, UTF path, UTF
            // tempPath, UTF state name and an int value. load reads the same order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF throws for a string over 65535 encoded bytes, in which case the old
                // file stays in place.
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.path);
                out.writeUTF(item.tempPath);
                out.writeUTF(item.state.name());
                out.writeInt(item.value);
            }
        } finally {
            out.close();
        }
        // If renameTo fails, the .tmp file is left behind and the target keeps its old contents.
        if (!temp.renameTo(file))
            throw new IOException("Unable to write " + file);
    }

    /** Reads a map written by save; throws for a missing or damaged file. */
    static AudioCacheMap load(File file, int size) throws IOException {
        // The loaded map has no listener and no delete callback, so evictions during the load are
        // not reported.
        AudioCacheMap map = new AudioCacheMap(size, null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A zero or negative count yields an empty map. If the file holds more entries than
            // size, put trims as it goes, so only the last size entries remain and the dropped
            // cached ones have their files deleted.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.put(in.readUTF());
                item.cached = in.readBoolean();
                item.path = in.readUTF();
                item.tempPath = in.readUTF();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // rethrown as IOException so callers handle only one failure type. A truncated
                // file already ends in EOFException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.value = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }

    /** The live entry under key, created when missing. */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new item is already in the map when trim runs. The item returned is always this
            // new one, and it can be the one evicted only when size is 0.
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: with size 2 and keys a, b and c, a is removed first. If a was cached with a
        // path, its file is deleted.
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String path = eldest.getValue().path;
            // An entry that is not cached, or has no path, is dropped without touching any file.
            if (eldest.getValue().cached && !path.isEmpty()) {
                boolean success = new File(path).delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null)
                    callback.onDeleteResult(eldest.getKey(), path, success);
            }
        }
    }
}
