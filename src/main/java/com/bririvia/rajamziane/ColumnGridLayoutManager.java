/*
 * Runs a grid layout manager that keeps the requested column count in portrait and, in landscape,
 * switches to the count whose column width comes closest to the width a column has in portrait.
 * The requested count is stored on each setSpanCount; the adjusted count is worked out from it
 * when the view attaches. If the view has no width yet, the work is put off to a one-shot global
 * layout listener. The view is held weakly and cleared on detach.
 */
package com.bririvia.rajamziane;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Example: portrait width 1080 and 3 columns give a target of 360. With a landscape width of
     * 1920, 3 columns give 640 (diff 280), 4 give 480 (120), 5 give 384 (24) and 6 give 320 (40).
     * Since 40 is worse than 24 the loop stops, and 5 columns are used.
     */
    protected final int computeSpanCount(int columns){
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null){
            return columns;
        }
        // Not measured yet, so the requested count is used for now and the listener recomputes
        // after layout.
        if(recyclerView.getWidth() == 0){
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return columns;
        }
        Context context = recyclerView.getContext();
        if(ScreenUtils.isLandscape(context)){
            int realWidth = recyclerView.getWidth();
            int desiredImageWidth = ScreenUtils.getPortraitWidth(context)/columns;
            int dividerColumns = columns;
            int minDiff = Integer.MAX_VALUE;
            int diff = Integer.MAX_VALUE;
            // Try up to 9 column counts, keeping the one whose column width is closest to the desired width
            for (int i = 0; i < 9; i++) {
                int currentDividerColumns = columns + i;
                int realImageWidth = realWidth/currentDividerColumns;
                diff = Math.abs(realImageWidth - desiredImageWidth);
                // On a tie the smaller count is kept, since only a strictly smaller diff replaces
                // it.
                if(diff < minDiff){
                    minDiff = diff;
                    dividerColumns = currentDividerColumns;
                } else if(diff > minDiff){
                    break;
                }
            }
            return dividerColumns;
        } else {
            return columns;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Set through super so the requested count in spanCount is not overwritten by the adjusted
        // one.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The count asked for, which the attach and layout callbacks adjust from. They set the
        // adjusted count through super, so it never takes the place of this one.
        this.spanCount = spanCount;
    }

    /**
     * Removes itself on its first callback, then applies the count for the now-measured width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Ensure we don't keep getting called back for ever...
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the view still uses this layout manager.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }
}
