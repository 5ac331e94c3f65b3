/*
 * A RecyclerView that, once detached from its window, drops its adapter, so the list no longer
 * holds the adapter after it leaves the screen.
 */
package com.Belrario.dirchihaja;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
        // Passing true makes the existing child views be removed and recycled before the adapter
        // is set to null.
        this.swapAdapter(null, true);
    }
}
