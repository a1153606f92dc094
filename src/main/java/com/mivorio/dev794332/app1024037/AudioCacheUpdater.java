/*
 * Runs on the IntentService's worker thread, in the foreground, and marks one key as downloaded in
 * a cache file that is not the current one. It builds a fresh listener-free map from the parked
 * copy, or from disk, sets the key's path, flag and state, saves it, then parks it again. It
 * always answers with one broadcast.
 */
package com.mivorio.dev794332.app1024037;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file it was queued for
 * (AUDIO_CACHE_FILENAME) while another file is current, then broadcasts SAVED or ERROR with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The name passed to the base class names its worker thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.KEY");
        String result = "ERROR";
        // A missing file name or key answers ERROR without touching any map or file.
        if (filename != null && filename.length() > 0 && key != null) {
            try {
                // A copy without listeners is updated, so the parked map of another file never
                // calls back into the service.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
                // A map parked under the file name is newer than the file, so it wins over the
                // file.
                AudioCacheMap parked = AudioCacheService.getCacheMap(filename);
                File file = getFileStreamPath(filename);
                // Without a parked map or a file, the update starts from an empty map, and the
                // file is created with only this key.
                if (parked != null)
                    map.merge(parked);
                else if (file.exists())
                    map = AudioCacheMap.load(file, AudioCacheService.getDefaultSize());
                // A missing PATH extra is stored as an empty path.
                map.setPath(key, intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.PATH"));
                map.setFlag(key, true);
                // The map has no status listener, so this state change sends no callback.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // The map is parked only after the save succeeds, so a failed write leaves the
                // parked map and the file as they were.
                map.save(file);
                AudioCacheService.putCacheMap(filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.answer(this, "com.mivorio.dev794332.app1024037.AudioCacheUpdater.broadcast." + result, intent);
    }
}
