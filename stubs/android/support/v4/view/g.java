// Stand-in for the obfuscated name of the support library's MenuItemCompat, which no registry serves:
// the two calls the screens make to show and hide the refresh item's progress view.
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev794332.app1024037.R;

public final class g {
    private g() {
    }

    /** Takes the progress view off the item again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Puts an indeterminate progress view on the item. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
