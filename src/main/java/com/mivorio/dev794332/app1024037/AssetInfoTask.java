/*
 * Points a MediaMetadataRetriever at an asset track for TagInfoTask, passing the callback through
 * unchanged and closing the descriptor as soon as the source is set.
 */
package com.mivorio.dev794332.app1024037;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track from its descriptor, which it closes. */
class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

    AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            // The offset and length select the asset's own bytes, because an asset descriptor can
            // refer to part of a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // The retriever needs the descriptor only while setDataSource runs.
            afd.close();
        }
    }
}
