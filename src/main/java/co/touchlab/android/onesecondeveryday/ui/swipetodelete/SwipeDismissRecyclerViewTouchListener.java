/*
 * A down event records the row under the finger and its current translation; later moves slide
 * that row relative to that start. A swipe starts only once the horizontal move passes the touch
 * slop and exceeds the vertical move; from then on the list is kept from intercepting and the
 * moves are consumed. Pausing relies on the scroll listener from makeScrollListener being added to
 * the same list.
 */
package co.touchlab.android.onesecondeveryday.ui.swipetodelete;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for a RecyclerView of SwipeableFrameLayout rows: a horizontal drag slides the row
 * under the finger, and on release the row opens on its delete view when dragged past half of it,
 * otherwise it closes. Swiping pauses while the list is being scrolled.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener
{
    private final RecyclerView mRecyclerView;
    private final int mSlop;
    private boolean mPaused;
    private boolean mSwiping;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;
    private SwipeableFrameLayout mDownView;

    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView)
    {
        mRecyclerView = recyclerView;
        mSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
    }

    public RecyclerView.OnScrollListener makeScrollListener()
    {
        return new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // Paused only while the user drags the list; settling or idle lets swipes start
                // again.
                mPaused = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // While paused no row is picked, so the whole gesture is ignored.
                View child = mPaused ? null : mRecyclerView.findChildViewUnder(event.getX(), event.getY());
                mDownView = child instanceof SwipeableFrameLayout ? (SwipeableFrameLayout) child : null;
                mSwiping = false;
                if (mDownView != null)
                {
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    // Starting from the row's current translation lets an already open row be
                    // dragged on from where it is.
                    mStartTranslation = mDownView.getSlideTranslation();
                }
                // Not consumed, so the RecyclerView still gets the down for scrolling and clicks.
                return false;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (mDownView == null || mPaused)
                {
                    return false;
                }
                float deltaX = event.getRawX() - mDownX;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - mDownY))
                {
                    mSwiping = true;
                    // Stops the list and its parents from taking the rest of the gesture as a
                    // scroll.
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping)
                {
                    mDownView.slide(mStartTranslation + deltaX);
                }
                // Moves are consumed only after the swipe has started.
                return mSwiping;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // Cancel settles the row just like a release.
                boolean swiped = mSwiping;
                if (swiped)
                {
                    // Negative translation means slid left: with a delete width of 120, a
                    // translation of -70 gives 70 > 60 and opens, while -50 closes.
                    mDownView.animateSlide(-mDownView.getSlideTranslation() > mDownView.getDeleteWidth() / 2f);
                }
                mDownView = null;
                mSwiping = false;
                return swiped;
            }
            default:
                return false;
        }
    }
}
