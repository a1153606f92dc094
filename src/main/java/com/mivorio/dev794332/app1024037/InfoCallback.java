/*
 * The timeout and error paths default to onInfoLoaded(null), so an implementer who overrides only
 * onInfoLoaded still hears of every failure; a cancel stays silent.
 */
package com.mivorio.dev794332.app1024037;

/** Hears the outcome of a tag lookup (AssetInfoTask, RemoteInfoTask) on the main thread. */
interface InfoCallback {
    /** Terminal; info is null when the tags could not be read. */
    void onInfoLoaded(TrackInfo info);

    default void timedOut(String url) {
        onInfoLoaded(null);
    }

    default void error(PendingResolutionError e) {
        onInfoLoaded(null);
    }

    /** The lookup was cancelled; no result follows. */
    default void onCancel() {
    }
}
