/*
 * Lets a subclass choose only the retriever's data source. lookup reads four tags on the worker
 * thread, and the main-thread callbacks pass the TrackInfo, the wrapped error or the cancel to the
 * InfoCallback.
 */
package com.mivorio.dev794332.app1024037;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A tag lookup: reads title, artist, album and year with a MediaMetadataRetriever. */
abstract class TagInfoTask<P> extends TrackInfoTask<P, TrackInfo> {
    private final InfoCallback callback;

    TagInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the track. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P track) throws IOException;

    @Override
    TrackInfo lookup(P track) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An exception from setDataSource leaves lookup, and TrackInfoTask records it as the
            // error.
            setDataSource(retriever, track);
            // description is left null, and any tag the file lacks comes back null from
            // extractMetadata.
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            // Released on every path, including a failed setDataSource.
            retriever.release();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // On failure the callback gets only the wrapped error, not errorCode.
        if (error == null) {
            callback.onInfoLoaded(info);
        } else {
            callback.error(new PendingResolutionError(error));
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCancel();
    }
}
