/*
 * Translates the FLAG_ bits once, in the constructor, into two View system UI masks. hide and show
 * apply a mask plus the window's full-screen flag, then report through setVisible, which calls the
 * listener only when the tracked state changes. setup must be called before bars brought back by
 * the user are reported.
 */
package co.touchlab.android.onesecondeveryday.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows and hides the system bars of a full-screen video screen through the anchor view's system
 * UI visibility, and tells a listener when they come and go (the user can bring them back with a
 * touch).
 */
public class SystemUiHider {
    /** Hide the status bar too. */
    public static final int FLAG_FULLSCREEN = 0x2;
    /** Hide the navigation bar too; implies FLAG_FULLSCREEN. */
    public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    /**
     * A do-nothing listener stands in for null, so mListener is never null and setVisible needs no
     * check.
     */
    private static final OnVisibilityChangeListener NO_LISTENER = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChange(boolean visible) {
        }
    };

    private final Activity mActivity;
    private final View mAnchorView;
    private final int mShowFlags;
    private final int mHideFlags;
    private OnVisibilityChangeListener mListener = NO_LISTENER;
    /**
     * Starts true, so the first toggle hides the bars.
     */
    private boolean mVisible = true;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    private SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        // Layout flags go into both masks, since mHideFlags is show | hide, so only visibility
        // bits differ between states; e.g. FLAG_FULLSCREEN alone gives show = LAYOUT_STABLE |
        // LAYOUT_FULLSCREEN, and hide adds LOW_PROFILE and FULLSCREEN.
        int show = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        int hide = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if ((flags & FLAG_FULLSCREEN) != 0) {
            show |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hide |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // Both bits of FLAG_HIDE_NAVIGATION must be set: 0x4 alone gives 0x4 & 0x6 = 0x4, which
        // fails, so the navigation bar hides only together with the status bar.
        if ((flags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
            show |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hide |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        mShowFlags = show;
        mHideFlags = show | hide;
    }

    /**
     * Starts following the system bars; returns this so a listener can be chained.
     */
    public SystemUiHider setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Counts as visible only when neither the status bar nor the navigation bar is
                // hidden.
                setVisible((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                        && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
            }
        });
        return this;
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mListener = listener == null ? NO_LISTENER : listener;
    }

    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVisible(false);
    }

    public void show() {
        mAnchorView.setSystemUiVisibility(mShowFlags);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVisible(true);
    }

    public void toggle() {
        if (mVisible) {
            hide();
        }
        else {
            show();
        }
    }

    private void setVisible(boolean visible) {
        if (visible != mVisible) {
            mVisible = visible;
            mListener.onVisibilityChange(visible);
        }
    }
}
