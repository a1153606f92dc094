/*
 * Relays the outcome of a stream info load for one item to its owner. A result goes to
 * showTrackInfo, and an error may keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev794332.app1024037;

final class Audio585060TrackLoadCallback implements StreamInfoTask.TrackLoadListener {
    Audio585060TrackLoadCallback(Audio585060 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamInfo p_result) {
        // The item captured at construction is passed along, so the result is shown for the track
        // it was requested for.
        owner.showTrackInfo(item, p_result);
    }

    @Override
    public final void onTrackError (String p_html, int p_errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; any other code leaves lastBadHtml
        // unchanged.
        if (p_errorCode == -3 || p_errorCode == -1) {
            owner.lastBadHtml = p_html;
        }
    }

    final Audio585060 owner;
    final AudioItem item;
}
