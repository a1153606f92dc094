/*
 * Shows the owner's dialog 2 from the item alone, with title and description taken from the item
 * and the tag fields blank, after removing dialog 3.
 */
package com.mivorio.dev794332.app1024037;

final class Audio585061ShowTrackInfoTask implements Runnable {

	final Audio585061 owner;
	final AudioItem item;
	
	Audio585061ShowTrackInfoTask(Audio585061 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with artist, album, year and shoutcast left
		// empty.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The dialog is prepared before the fields are filled, and the views are refreshed after.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// The flag is set before showDialog(2) is called.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
