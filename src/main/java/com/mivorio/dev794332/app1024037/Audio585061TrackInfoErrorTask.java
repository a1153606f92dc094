/*
 * Dismisses dialog 3, then shows a long toast saying no track info could be got.
 */
package com.mivorio.dev794332.app1024037;

import android.widget.Toast;

final class Audio585061TrackInfoErrorTask implements Runnable {
	
	final Audio585061 owner;
	
	Audio585061TrackInfoErrorTask(Audio585061 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
