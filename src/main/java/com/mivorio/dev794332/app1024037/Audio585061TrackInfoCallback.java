/*
 * Receives a tag lookup result for one item and shows it in the owner's dialog 2, after dismissing
 * dialog 3. A null result leaves the tag fields as empty strings.
 */
package com.mivorio.dev794332.app1024037;

final class Audio585061TrackInfoCallback implements InfoCallback {
	
	final Audio585061 owner;
	final AudioItem item;
	
	Audio585061TrackInfoCallback(Audio585061 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo) {
		// Dialog 3 is dismissed first, whether or not info came back.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The item's title is used even when the loaded info has its own.
		owner.trackInfoTitle = item.title;
		// Null info blanks artist, album and year; the title and description always come from the
		// item.
		if(trackinfo == null){
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		else {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		// Shoutcast text is always cleared for a track.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// Set before prepareTrackInfoDialog so the refresh treats track info as showing.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
