/*
 * Supplies the data source for a tag lookup of a remote URL. TagInfoTask runs the lookup and
 * reports the tags to the InfoCallback.
 */
package com.mivorio.dev794332.app1024037;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
class RemoteInfoTask extends TagInfoTask<String> {

    RemoteInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // An empty header map is passed, so the request carries no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
