/*
 * Runs each request on the IntentService's worker thread: it reads FILENAME, loads that file from
 * the app's private files into an AudioCacheMap sized by the service default, and parks the map.
 * It always ends with one broadcast whose action suffix is the outcome.
 */
package com.mivorio.dev794332.app1024037;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file from the app's private files, parks the map with
 * AudioCacheService.putCacheMap and then broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FILENAME");
        String result = "ERROR";
        // A missing or empty FILENAME skips all file work and answers ERROR.
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // A damaged file throws IOException, so nothing is parked and the answer stays
                    // ERROR. Loading keeps only the newest getDefaultSize() entries.
                    AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file, AudioCacheService.getDefaultSize()));
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // answer copies all of the request's extras, so FILENAME and MERGE_AND_DELETE return
        // unchanged to the receiver.
        AudioCacheSaver.answer(this, "com.mivorio.dev794332.app1024037.AudioCacheLoader.broadcast." + result, intent);
    }
}
