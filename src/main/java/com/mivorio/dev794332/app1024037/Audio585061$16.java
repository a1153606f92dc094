package com.mivorio.dev794332.app1024037;

final class Audio585061$16 implements StreamInfoTask.TrackLoadListener {
	
	final Audio585061 this$0;
	final AudioItem item;
	
	Audio585061$16(Audio585061 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(StreamInfo trackresult) {
		this$0.showTrackInfo(item, trackresult);
	}
	
	@Override
	public final void onTrackError(String summary, int errorcode) {
		// Only error codes -3 and -1 keep the summary; all other errors are ignored.
		if(errorcode == -3 || errorcode == -1){
			this$0.lastBadHtml = summary;
		}
	}
}
