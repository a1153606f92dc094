/*
 * Dismisses dialog 3 and reports, in a long toast, that no track info could be got.
 */
package com.mivorio.dev794332.app1024037;

import android.widget.Toast;

final class Audio585060TrackInfoErrorTask implements Runnable {
    Audio585060TrackInfoErrorTask(Audio585060 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }

    final Audio585060 owner;
}
