/*
 * Gives every grid cell the same inset, the size of R.dimen.one, on all four sides and draws
 * nothing over the items.
 */
package co.touchlab.android.onesecondeveryday;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class GridDividerDecoration extends RecyclerView.ItemDecoration
{
    private static final int CELL_LEFT = 1, CELL_MIDDLE = 2, CELL_RIGHT = 0;
    private int spanCount;
    private int insets;

    public GridDividerDecoration(Context context, GridLayoutManager layoutManager)
    {
        // The span count is read once, here.
        this(context, layoutManager.getSpanCount());
    }

    public GridDividerDecoration(Context context, int spanCount)
    {
        this.spanCount = spanCount;
        insets = context.getResources().getDimensionPixelSize(R.dimen.one);
    }

    @Override
    public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state)
    {
    }

    @Override
    public void getItemOffsets(final Rect outRect, final int itemPosition, final RecyclerView parent)
    {
        // Each neighbour adds its own inset, so adjacent cells sit two insets apart while the
        // grid's outer edge gets one.
        outRect.set(insets, insets, insets, insets);
    }
}
