/*
 * A RecyclerView that drops its adapter as soon as it leaves the window, so a detached list no
 * longer keeps its adapter and that adapter's views attached.
 */
package com.mivorio.dev794332.app1024037;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Modified {@link RecyclerView} that removes its adapter when detached.
 **/
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching first lets RecyclerView finish its own teardown; the true flag then asks it to
        // remove and recycle the views still on screen.
        swapAdapter(null, true); //Remove the adapter
    }
}
