/*
 * Detaches its adapter whenever the view leaves the window; otherwise it behaves as a plain
 * RecyclerView with the usual three constructors.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context) {
        super(context);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes the adapter and recycles the views on screen, so the
        // detached view no longer holds on to the adapter or its items.
        swapAdapter(null, true);
    }
}
