/*
 * Stream-load listener for one AudioItem: on success it passes the item and stream info to the
 * owner's showTrackInfo.
 */
package com.mivorio.dev794332.app1024037;

final class TrackLoadCallback implements StreamInfoTask.TrackLoadListener {

	private final Audio585052				owner;
	private final AudioItem		item;

	TrackLoadCallback(Audio585052 owner, AudioItem item) {
		this.owner = owner;
		this.item		= item;
	}

	@Override
	public final void onTrackLoaded(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onTrackError(String lastBadHtml, int responseCode) {
		// keep the returned text for these error codes
		switch(responseCode) {
		case -3:
		case -1:
			owner.lastBadHtml = lastBadHtml;	
			break;
		}
	}
}
