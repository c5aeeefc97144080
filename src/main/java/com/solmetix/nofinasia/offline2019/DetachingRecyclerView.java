/*
 * A RecyclerView that drops its adapter whenever it is detached from its window and otherwise
 * behaves as the platform class does.
 */
package com.solmetix.nofinasia.offline2019;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) { super(context); }
    public DetachingRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle the current item views as it sets the
        // adapter to null.
        swapAdapter(null, true);
    }
}
