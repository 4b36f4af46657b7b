package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.graphics.Typeface;

import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;

/**
 * The app's fonts, loaded once when the application starts. Font 1 (also asked for as
 * Typeface.BOLD) is the bold italic face shipped in the assets; any other number is the system
 * default.
 */
public class OseTypeface
{
    private static Typeface sBoldFont;

    public OseTypeface(Context context)
    {
        try
        {
            sBoldFont = Typeface.createFromAsset(context.getAssets(), Ffmpeg.ASSET_FONT_PATH);
        }
        catch (RuntimeException e)
        {
            sBoldFont = Typeface.DEFAULT_BOLD;
        }
    }

    public static Typeface getTypefacedFont(int which)
    {
        if (which == 1)
        {
            return sBoldFont != null ? sBoldFont : Typeface.DEFAULT_BOLD;
        }
        return Typeface.DEFAULT;
    }
}
