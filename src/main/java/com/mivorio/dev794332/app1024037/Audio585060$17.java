package com.mivorio.dev794332.app1024037;

final class Audio585060$17 implements InfoCallback {
    Audio585060$17(Audio585060 p_context, AudioItem p_item) {
        super();
        this.this$0 = p_context;
        this.val$item = p_item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo p_info) {
        // Dialog 3 is dismissed first, whether or not info came back.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows dialog 2, with artist, album and year blank rather than null.
        if (p_info != null) {
            this.this$0.trackInfoArtist = p_info.artist;
            this.this$0.trackInfoAlbum = p_info.album;
            this.this$0.trackInfoYear = p_info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }

    final Audio585060 this$0;
    final AudioItem val$item;
}
