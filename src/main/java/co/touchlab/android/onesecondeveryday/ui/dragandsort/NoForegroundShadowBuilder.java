/*
 * Builds a drag shadow the size of the view, drawn without the view's foreground, whose anchor is
 * the given touch point clamped into the view.
 */
package co.touchlab.android.onesecondeveryday.ui.dragandsort;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Drag shadow drawn from the view without its foreground (ripple or selector), held at the point
 * where the finger touched the view.
 */
public class NoForegroundShadowBuilder extends View.DragShadowBuilder
{
    private final Point mTouchPoint;

    public NoForegroundShadowBuilder(View view, Point touchPoint)
    {
        super(view);
        mTouchPoint = touchPoint;
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint)
    {
        View view = getView();
        // The platform rejects a drag shadow with a non-positive size, so a view not yet laid out
        // still gets a 1 by 1 shadow.
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        shadowSize.set(width, height);
        // Clamped into the shadow: with width 200, a touch x of 250 becomes 199 and -5 becomes 0.
        shadowTouchPoint.set(Math.max(0, Math.min(mTouchPoint.x, width - 1)),
                Math.max(0, Math.min(mTouchPoint.y, height - 1)));
    }

    @Override
    public void onDrawShadow(Canvas canvas)
    {
        View view = getView();
        // View.getForeground and setForeground exist only from API 23; older versions draw the
        // view as it is.
        if(Build.VERSION.SDK_INT >= 23)
        {
            Drawable foreground = view.getForeground();
            view.setForeground(null);
            view.draw(canvas);
            // Restored right after drawing, so the view on screen keeps its foreground.
            view.setForeground(foreground);
        }
        else
        {
            view.draw(canvas);
        }
    }
}
