/*
 * Holds the six numbers and the song title parsed from a status page. One shared empty instance
 * stands for nothing read, and ResolverException may carry a partly filled instance.
 */
package com.mivorio.dev794332.app1024037;

/** The status of a live stream's server, as its status page reports it. */
final class StreamInfo {

    /** The one "nothing to show" instance; callers compare it by reference. */
    private static final StreamInfo EMPTY = new StreamInfo(new int[6], "");

    /**
     * Filled in the order of the values array; online holds the STREAMSTATUS number exactly as the
     * page gives it.
     */
    final int currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    /** values: current listeners, stream status, peak, max, unique listeners, bitrate. */
    StreamInfo(int[] values, String songTitle) {
        // values must have at least six entries; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        currentListeners = values[0];
        online = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.songTitle = songTitle;
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song title; never null. */
    String getDescription() {
        return songTitle;
    }
}
