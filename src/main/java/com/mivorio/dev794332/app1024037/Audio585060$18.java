package com.mivorio.dev794332.app1024037;

final class Audio585060$18 implements Runnable {
    Audio585060$18(Audio585060 p_context, AudioItem p_item) {
        super();
        this.this$0 = p_context;
        this.val$item = p_item;
    }

    @Override
    public final void run() {
        // Used when no track info can be fetched. The same dialog 2 is shown with only the item's
        // title and description, and every other field blank.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final Audio585060 this$0;
    final AudioItem val$item;
}
