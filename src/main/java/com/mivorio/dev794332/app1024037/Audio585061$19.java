package com.mivorio.dev794332.app1024037;

import android.widget.Toast;

final class Audio585061$19 implements Runnable {
	
	final Audio585061 this$0;
	
	Audio585061$19(Audio585061 me) {
		this.this$0 = me;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
