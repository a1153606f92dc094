/*
 * Receives loaded track info and shows it in the owner's dialog 2, using the item's title and
 * description and taking artist, album and year from the TrackInfo.
 */
package com.mivorio.dev794332.app1024037;

final class TrackInfoCallback implements InfoCallback {

	private final Audio585052               owner;
	private final AudioItem		item;

	TrackInfoCallback(Audio585052 owner, AudioItem item) {
		this.owner = owner;
		this.item		= item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with those three fields left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo  = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
