/*
 * Turns touches on a RecyclerView into item clicks or deletes without taking the gesture away from
 * the list. A GestureDetector decides whether the event ends a single tap. On a tap, the row under
 * the point and its adapter position are found, and a SwipeableFrameLayout row is asked whether
 * the point falls on its delete area.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import co.touchlab.android.onesecondeveryday.ui.swipetodelete.SwipeableFrameLayout;

/**
 * Reports taps on RecyclerView rows: a tap on a row's revealed delete area is a delete, any other
 * tap a click.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemDelete(View view, int position);
    }

    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        // Only onSingleTapUp returns true, so onTouchEvent reports true just for the up event that
        // completes a tap.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        boolean tap = mGestureDetector.onTouchEvent(e);
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if(tap && child != null && mListener != null) {
            int position = recyclerView.getChildAdapterPosition(child);
            // No adapter position, e.g. while the row is being removed, so the tap is ignored.
            if(position == RecyclerView.NO_POSITION) {
                return false;
            }
            // Subtracting the row's left and top turns list coordinates into coordinates inside
            // the row.
            if(child instanceof SwipeableFrameLayout &&
                    ((SwipeableFrameLayout) child).isClickOnDelete(e.getX() - child.getLeft(), e.getY() - child.getTop())) {
                mListener.onItemDelete(child, position);
            }
            else {
                mListener.onItemClick(child, position);
            }
        }
        // Always false: the list keeps scrolling and the rows keep their own touch handling.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
