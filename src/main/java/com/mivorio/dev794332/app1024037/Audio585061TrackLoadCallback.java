/*
 * Passes a stream info result for one item on to the owner's showTrackInfo. On an error, it may
 * keep the returned text in lastBadHtml.
 */
package com.mivorio.dev794332.app1024037;

final class Audio585061TrackLoadCallback implements StreamInfoTask.TrackLoadListener {
	
	final Audio585061 owner;
	final AudioItem item;
	
	Audio585061TrackLoadCallback(Audio585061 owner, AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(StreamInfo trackresult) {
		// The item captured at construction goes along, so the result is shown for the track it
		// was requested for.
		owner.showTrackInfo(item, trackresult);
	}
	
	@Override
	public final void onTrackError(String summary, int errorcode) {
		// Only error codes -3 and -1 keep the summary; all other errors are ignored.
		if(errorcode == -3 || errorcode == -1){
			owner.lastBadHtml = summary;
		}
	}
}
