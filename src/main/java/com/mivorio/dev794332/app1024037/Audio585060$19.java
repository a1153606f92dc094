package com.mivorio.dev794332.app1024037;

import android.widget.Toast;

final class Audio585060$19 implements Runnable {
    Audio585060$19(Audio585060 p_context) {
        super();
        this.this$0 = p_context;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast; the duration 1 equals Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
             .show();
    }

    final Audio585060 this$0;
}
