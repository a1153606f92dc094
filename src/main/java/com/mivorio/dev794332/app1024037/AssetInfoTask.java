package com.mivorio.dev794332.app1024037;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track from its descriptor, which it closes. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackInfo lookup(AssetFileDescriptor afd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } finally {
            retriever.release();
            afd.close();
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
