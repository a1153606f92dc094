/*
 * Both checks come down to whether external storage reports MEDIA_MOUNTED. Storage that is mounted
 * read-only, removed or shared counts as not allowed, and auto download follows the same rule.
 */
package com.mivorio.dev794332.app1024037;

import android.os.Environment;

/**
 * When the audio cache may be used. Static and free of Context, so the sync tasks can read it on
 * their worker threads.
 */
final class CachePolicy {
    private CachePolicy() {
    }

    /** Downloads and deletes need the external storage that holds the cache directory. */
    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Leftover queued downloads are resubmitted whenever the cache can be used. */
    static boolean isAutoDownloadEnabled() {
        return isAllowed();
    }
}
