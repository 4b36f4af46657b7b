/*
 * Gives every item in a RecyclerView grid the same inset of R.dimen.one pixels on all four sides
 * and draws nothing itself. Because each cell pads its own edges, two neighbours end up separated
 * by twice the inset.
 */
package co.touchlab.android.onesecondeveryday.ui.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import co.touchlab.android.onesecondeveryday.R;

public class GridDividerDecoration extends RecyclerView.ItemDecoration {
    private static final int CELL_RIGHT = 0;
    private static final int CELL_LEFT = 1;
    private static final int CELL_MIDDLE = 2;

    private int insets;
    private int spanCount;

    public GridDividerDecoration(Context context, GridLayoutManager manager) {
        // The span count is read once, here, so later changes to the manager's span count are not
        // picked up.
        this(context, manager.getSpanCount());
    }

    public GridDividerDecoration(Context context, int spanCount) {
        this.spanCount = spanCount;
        // getDimensionPixelSize rounds the dimension to whole pixels.
        insets = context.getResources().getDimensionPixelSize(R.dimen.one);
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // With an inset of 2px, two adjacent cells are 4px apart and the outer edges get 2px.
        outRect.set(insets, insets, insets, insets);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
    }
}
