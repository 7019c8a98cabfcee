/*
 * Provides a RecyclerView that drops its adapter whenever the view leaves the window; the
 * constructors only pass their arguments through to RecyclerView.
 */
package com.mivorio.dev137436.app223581;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView which replaces its adapter with none when it's detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The true flag makes RecyclerView remove and recycle the item views currently attached.
        swapAdapter(null, true);
    }
}
