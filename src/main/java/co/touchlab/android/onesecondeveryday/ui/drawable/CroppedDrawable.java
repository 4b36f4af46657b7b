/*
 * Paints a rectangle in one color with a strip of a second color along its bottom edge. The
 * constructor fixes both colors and converts the strip height from dp to pixels once. draw then
 * lays both areas out against the current bounds, and alpha and color filter changes go to the
 * single shared Paint. When tiltRect is true, draw paints nothing.
 */
package co.touchlab.android.onesecondeveryday.ui.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class CroppedDrawable extends Drawable
{

  int fillColor = 0xffffffff;
  int shadowColor = 0xffeeeeee;
  /**
   * Holds 3 dp until the constructor replaces it with the pixel value.
   */
  int shadowHeight = 3;

  Paint paint;
  boolean tiltRect;

  public CroppedDrawable(Resources res, int fillColor, int shadowColor, boolean tiltRect)
  {
    paint = new Paint();
    paint.setAntiAlias(true);
    this.tiltRect = tiltRect;
    this.fillColor = fillColor;
    this.shadowColor = shadowColor;
    final float scale = res.getDisplayMetrics().density;
    // Rounds to the nearest pixel: at density 1.5, 3 * 1.5 + 0.5 = 5.0 gives 5 px, and at density
    // 2.0, 6.5 truncates to 6 px.
    this.shadowHeight = (int) (this.shadowHeight * scale + 0.5f);
  }

  @Override
  public void draw(Canvas canvas)
  {
    if (!tiltRect)
    {
      paint.setColor(fillColor);
      // The fill stops shadowHeight pixels above the bottom, where the strip starts, so the two
      // rectangles meet without overlapping.
      canvas.drawRect(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom - shadowHeight, paint);
      paint.setColor(shadowColor);
      canvas.drawRect(getBounds().left, getBounds().bottom - shadowHeight, getBounds().right, getBounds().bottom, paint);
    }

  }

  @Override
  public void setAlpha(int alpha)
  {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf)
  {
    paint.setColorFilter(cf);
  }

  @Override
  public int getOpacity()
  {
    return 0;
  }
}
