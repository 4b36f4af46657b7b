/*
 * A list-row container that places an inflated delete button and shadow behind whichever other
 * child is added as the top view. It slides that top view left to uncover the delete button.
 * Callers move it directly with slide() while dragging, or snap it with animateSlide() or
 * setDeleteShowing(); isDeleteShowing and isClickOnDelete read the top view's current translation.
 * Before API 21 the shadow view is scaled horizontally to follow the slide; from API 21 the shadow
 * is hidden and the top view gets an elevation instead. A top view must have been added before any
 * slide or query method runs, because each of them dereferences it.
 */
package co.touchlab.android.onesecondeveryday.ui.swipetodelete;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import co.touchlab.android.onesecondeveryday.R;

public class SwipeableFrameLayout extends FrameLayout {

    private View mDeleteView;
    private View mTopView;
    private View mShadowView;
    private long mAnimationTime;
    private OnSwipeOpenListener mSwipeListener;

    public SwipeableFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The delete view starts non-clickable so it takes no clicks while covered; its clickability
     * is switched together with the open state.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.item_swipeable_delete, this, true);
        mDeleteView = findViewById(R.id.delete);
        mDeleteView.setClickable(false);
        mShadowView = findViewById(R.id.shadow);

        if (Build.VERSION.SDK_INT >= 21) {
            mShadowView.setVisibility(GONE);
        }
        else {
            // Posted so it runs after layout, when the width is known; a pivot at the right edge
            // anchors the scaleX changes made in slide() and animateSlide() at that edge.
            mShadowView.post(new Runnable() {
                @Override
                public void run() {
                    mShadowView.setPivotX(mShadowView.getWidth());
                }
            });
        }
        // Upper bound, in milliseconds, for the duration used by animateSlide.
        mAnimationTime = 150;
    }

    // Picks up the delete, shadow and top views as children are added
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Any child whose id is neither delete nor shadow becomes the top view, so a later such
        // child replaces an earlier one.
        switch (child.getId()) {
            case R.id.delete:
                mDeleteView = child;
                break;
            case R.id.shadow:
                mShadowView = child;
                break;
            default:
                mTopView = child;
                if(Build.VERSION.SDK_INT >= 21){
                    // From API 21 a small elevation on the top view stands in for the shadow view,
                    // which init hid.
                    int elevation = getResources().getDimensionPixelSize(R.dimen.padding_small);
                    mTopView.setElevation(elevation);
                }
                break;
        }
    }


    /**
     * x is compared with the top view's bounds shifted by its translation; e.g. left 0, right 300
     * and translation -80 give a visible span of -80..220, so x = 250 counts as the delete area,
     * but only while the row is open.
     */
    public boolean isClickOnDelete(float x, float y) {
        float translationX = ViewCompat.getTranslationX(mTopView);
        boolean clickedDelete = x < mTopView.getLeft() + translationX || x > mTopView.getRight() + translationX;
        return isDeleteShowing() && clickedDelete;
    }

    public float getTopViewTranslation(){
        return mTopView.getTranslationX();
    }

    public void slide(float translation) {

        // Rightward drags pin to 0 and drags past the delete width pin to minus that width; e.g.
        // width 120 and translation -200 become -120.
        if (translation >= 0) {
            translation = 0;
        } else if (Math.abs(translation) >= mDeleteView.getWidth()) {
            translation = -mDeleteView.getWidth();
        }
        mTopView.setTranslationX(translation);
        // The shadow scale follows the open fraction from 0 to 1; e.g. -60 / -120 = 0.5.
        if (Build.VERSION.SDK_INT < 21) {
            mShadowView.setScaleX(translation / -mDeleteView.getWidth());
        }
    }

    /**
     * Any non-zero translation, including a partial drag, counts as showing.
     */
    public boolean isDeleteShowing() {
        return mTopView.getTranslationX() != 0f;

    }

    public void setDeleteShowing(final boolean show){
        // Posted so the delete width has been measured; the change is applied at once, without
        // animation and without notifying the listener.
        mTopView.post(new Runnable() {
            @Override
            public void run() {
                mTopView.setTranslationX(show ? (-mDeleteView.getWidth()) : 0);
                mShadowView.setScaleX(show ? 1 : 0);
                mDeleteView.setClickable(show);
            }
        });

    }

    public void animateSlide(boolean show, long animationTime) {

        // Caps the duration at mAnimationTime; e.g. a request for 400 becomes 150, while 100 is
        // kept.
        animationTime = animationTime > mAnimationTime ? mAnimationTime : animationTime;
        mTopView.animate()
                .translationX(show ? (-mDeleteView.getWidth()) : 0f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(animationTime);
        mShadowView.animate()
                .scaleX(show ? 1 : 0)
                .setDuration(animationTime);
        // The listener and the clickability change fire when the animation starts, not when it
        // ends.
        if (mSwipeListener != null)
        mSwipeListener.onSwipeOpen(show);
        mDeleteView.setClickable(show);
    }

    public void animateSlide(boolean show) {
        animateSlide(show, mAnimationTime);
    }

    public int getDeleteWidth() {
        return mDeleteView.getMeasuredWidth();
    }

    public float getSlideTranslation() {
        return mTopView.getTranslationX();
    }

    /**
     * Only animateSlide notifies this listener; slide and setDeleteShowing do not.
     */
    public interface OnSwipeOpenListener {
        public void onSwipeOpen(boolean open);
    }

    public void setOnSwipeOpenListener(OnSwipeOpenListener listener){
        this.mSwipeListener = listener;
    }


}
