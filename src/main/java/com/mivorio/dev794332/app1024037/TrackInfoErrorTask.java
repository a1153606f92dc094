/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev794332.app1024037;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	private final Audio585052				owner;

	TrackInfoErrorTask(Audio585052 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
