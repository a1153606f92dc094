// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad, so the banner
// container of a screen stays empty.
package com.mivorio.dev794332.app1024037;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void resume() {
    }
}
