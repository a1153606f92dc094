package com.mivorio.dev794332.app1024037;

final class Audio585060$16 implements StreamInfoTask.TrackLoadListener {
    Audio585060$16(Audio585060 p_context, AudioItem p_item) {
        super();
        this.this$0 = p_context;
        this.val$item = p_item;
    }

    @Override
    public final void onTrackLoaded(StreamInfo p_result) {
        this.this$0.showTrackInfo(this.val$item, p_result);
    }

    @Override
    public final void onTrackError (String p_html, int p_errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; any other code leaves lastBadHtml
        // unchanged.
        if (p_errorCode == -3 || p_errorCode == -1) {
            this.this$0.lastBadHtml = p_html;
        }
    }

    final Audio585060 this$0;
    final AudioItem val$item;
}
