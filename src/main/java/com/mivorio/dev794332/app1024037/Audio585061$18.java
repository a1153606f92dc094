package com.mivorio.dev794332.app1024037;

final class Audio585061$18 implements Runnable {

	final Audio585061 this$0;
	final AudioItem val$item;
	
	Audio585061$18(Audio585061 me, AudioItem item) {
		this.this$0 = me;
		val$item = item;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with artist, album, year and shoutcast left
		// empty.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
