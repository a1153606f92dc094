/*
 * Gives the player screens a shared onCreate and a set of hooks they override. Each screen
 * supplies its layout, its parent screen names and its names for analytics, and may switch off the
 * toolbar. ActivityHelper reads the parent names to check whether any of them is installed as an
 * activity. Toolbar colors, titles, ad reloads and the menu are left to subclasses through empty
 * or pass-through methods.
 */
package com.mivorio.dev794332.app1024037;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the player screens. onCreate sets the screen's content view through the
 * setContentView() hook and, when the screen enables it, makes the layout's toolbar the action bar.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether any of an activity's parent screens, named in getParentClassNamesArray, is an
     * activity of this app that can be started.
     */
    public static class ActivityHelper {
        /**
         * Only screens built on this class are checked. Any other activity, or one whose names
         * resolve to no installed activity, gives false. The names are looked up in the activity's
         * own package.
         */
        public boolean isReachable(Activity activity, String uiStyle) {
            if (activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity)activity).getParentClassNamesArray()) {
                    final Intent intent = new Intent().setClassName(activity, name);
                    // resolveActivity with flags 0 returns null when no activity is registered
                    // under that class name.
                    if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's content view; called by onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call must come after super.onCreate and before findViewById, because the toolbar is
        // looked up in the layout it sets.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            // A layout without a view of id toolbar leaves the action bar as the theme provides
            // it.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /** The title shows in the toolbar once it is the action bar, and in the window otherwise. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called with the toolbar's colors once they are known: the background, and the color of its
     * title. -1 means none for either.
     */
    protected void onToolbarSwatchReady(int background, int titleColor) {
    }

    /** Called when ads may be loaded again; the screens reload their banner here. */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens inflate their own menu and then call this. The base adds no items of its own,
     * whatever withBaseItems says, and the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
