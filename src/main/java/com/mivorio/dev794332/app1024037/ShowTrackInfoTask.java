/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, blanking artist,
 * album, year and shoutcast. It then refreshes the views and shows dialog 2 after removing dialog
 * 3.
 */
package com.mivorio.dev794332.app1024037;

final class ShowTrackInfoTask implements Runnable {

	private final Audio585052 owner;
	private final AudioItem item;

	ShowTrackInfoTask(Audio585052 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo  = true;
		owner.showDialog(2);
	}
}
