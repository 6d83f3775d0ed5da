/*
 * Makes a RecyclerView give up its adapter whenever the view leaves the window. The constructors
 * only pass through to the superclass, and the detach override does the work.
 */
package com.nordeto.akonmusiclife;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with true also removes and recycles the current child views,
        // so the detached view no longer refers to the old adapter.
        swapAdapter(null, true);
    }
    
}
