/*
 * Checks four of the app's view and configuration pieces inside a bare Robolectric Activity:
 * DetachingRecyclerView dropping its adapter on detach, ColumnGridLayoutManager's span choice,
 * CustomCheckboxPreference lifting the title's single-line limit, and the manifest-registered
 * Glide module's decode format. Each test builds its own views on the activity and depends on no
 * other.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Zero items, so attaching and detaching exercise only the adapter link and never bind a row.
     */
    private static class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setAdapter(new EmptyAdapter());
        root.addView(view);
        assertNotNull(view.getAdapter());
        // The activity is already visible after setup(), so adding the view attached it to a
        // window and removing it detaches it.
        root.removeView(view);
        assertNull(view.getAdapter());
    }

    @Test
    public void columnGridPicksTheSpanCountNearestTheTargetWidth() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // Measured and laid out by hand at 1080 x 500 so the manager has a width before the span
        // count is asked for.
        root.addView(view, new FrameLayout.LayoutParams(1080, 500));
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 500);
        // Target 600 over a minimum of 2 gives cells of 300: counts 2..5 miss by 240, 60, 30, 84.
        assertEquals(4, manager.calculateSpanCount(2));
    }

    @Test
    public void customCheckboxPreferenceLetsALongTitleWrap() {
        // Set before construction, so the preference is built under the preference theme overlay.
        activity.setTheme(android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        // The title's id was set to android.R.id.title above, the id the holder is searched for.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.getMaxLines() == 1);
    }

    @Test
    public void glideConfigurationPrefersArgb8888() {
        final DecodeFormat[] format = new DecodeFormat[1];
        // The override records the requested format instead of configuring Glide.
        GlideBuilder builder = new GlideBuilder(activity) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return this;
            }
        };
        // Glide finds the module through the manifest, as it does when it starts.
        for (GlideModule module : new ManifestParser(activity).parse())
            module.applyOptions(activity, builder);
        // A null here means no manifest module set a format.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
