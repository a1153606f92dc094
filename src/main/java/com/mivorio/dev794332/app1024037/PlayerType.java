/*
 * Maps a track's declared type to one of four kinds; only STREAM counts as live.
 */
package com.mivorio.dev794332.app1024037;

/**
 * The kind of a track, as named in a playlist's track types array: a live stream, a file bundled
 * in the assets, a remote file, or a feed (a remote playlist file that expands into its tracks).
 */
public enum PlayerType {
    STREAM, ASSET, REMOTE, FEED;

    public boolean isLive() {
        return this == STREAM;
    }

    /**
     * Reads a track type, ignoring case. An empty or unknown type is taken from the file: a URL
     * is a remote file, anything else an asset.
     */
    public static PlayerType parse(String type, String file) {
        for (PlayerType t : values()) {
            if (t.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
                return t;
            }
        }
        // Examples: " Remote " gives REMOTE after trimming and case folding. An empty type gives
        // REMOTE for a file containing "://" and ASSET for a bare file name. FEED is never
        // inferred.
        return (file != null && file.contains("://")) ? REMOTE : ASSET;
    }
}
