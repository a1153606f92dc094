package com.mivorio.dev794332.app1024037;

final class Audio585061$17 implements InfoCallback {
	
	final Audio585061 this$0;
	final AudioItem val$item;
	
	Audio585061$17(Audio585061 me, AudioItem item) {
		this.this$0 = me;
		val$item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// Null info blanks artist, album and year; the title and description always come from the
		// item.
		if(trackinfo == null){
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		else {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		// Shoutcast text is always cleared for a track.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		// Set before prepareTrackInfoDialog so the refresh treats track info as showing.
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
