package com.mivorio.dev794332.app1024037;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    RemoteInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackInfo lookup(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } finally {
            retriever.release();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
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
