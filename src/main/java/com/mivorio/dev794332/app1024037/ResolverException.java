/*
 * Carries a partial StreamInfo along with the failure message, so StreamInfoTask's listener can
 * still show the fields read before parsing stopped.
 */
package com.mivorio.dev794332.app1024037;

/** A status page that could not be read as one; it carries what was read before the fault. */
class ResolverException extends Exception {
    /**
     * Marked transient, so a serialised copy of the exception carries no stream info.
     */
    private final transient StreamInfo streamInfo;

    ResolverException(String message, StreamInfo streamInfo) {
        super(message);
        this.streamInfo = streamInfo;
    }

    /** The partly read stream info, or StreamInfo.empty() when nothing could be read. */
    StreamInfo getStreamInfo() {
        return streamInfo;
    }
}
