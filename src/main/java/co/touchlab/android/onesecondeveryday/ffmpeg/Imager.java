/*
 * Produces the still image used to make a clip. It starts from either a blank bitmap of the
 * requested size or a source image that is decoded, rotated and fitted into that size. It can then
 * draw one line of text centered on it, writes the result as a JPEG to the destination path and
 * returns that same bitmap. One lazily created shared instance holds a base Paint built from a
 * font asset, and each text draw works on a copy of it. The text size follows the high-res video
 * preference.
 */
package co.touchlab.android.onesecondeveryday.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.helper.ThumbnailHelper;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import org.apache.commons.io.IOUtils;
import co.touchlab.android.onesecondeveryday.widget.OseTypeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Imager {

    public static final int TIME_PRINT_X_OFFSET = 95;
    public static final int TIME_PRINT_X_OFFSET_LOWRES = 59;
    public static final int TIME_PRINT_Y_OFFSET = 945;
    public static final int TIME_PRINT_Y_OFFSET_LOWRES = 630;
    public static final int TIME_PRINT_TEXTSIZE = 54;
    public static final String TIME_PRINT_FONT_COLOR = "0xFFFFFFCC";


    private static final float TEXT_SIZE_ORIGINAL = 128f;
    private static final float TEXT_SIZE_1080 = 256f;
    /**
     * 1080 divided by 720 is 1.5, so the 720p text size is 256 / 1.5, about 170.7, keeping text
     * the same share of frame height as at 1080p.
     */
    private static final float TEXT_SIZE_720 = TEXT_SIZE_1080 / 1.5f;
    private static final int SHADOW_COLOR = 0xff111111;
    private static final float SHADOW_VALUE = 2f;
    private static final int SHADOW_RADIUS = 8;

    public static final int WIDTH_1080P = 1920;
    public static final int HEIGHT_1080P = 1080;
    public static final int WIDTH_720P = 1280;
    public static final int HEIGHT_720P = 720;
    public static final int WIDTH_540P = 960;
    public static final int HEIGHT_540P = 540;

    /**
     * Base paint (white, antialiased, asset typeface); it is copied before any change so it stays
     * the same across calls.
     */
    private final Paint mPaint;


    private static Imager instance;

    /**
     * Synchronized so concurrent first calls build only one instance; the context is used only on
     * the first call, to load the font asset, and is ignored afterwards.
     */
    public static synchronized Imager getInstance(Context context) {
        if (instance == null) {
            instance = new Imager(
                Typeface.createFromAsset(
                        context.getAssets(),
                        "fonts/AgilitaBoldItalic.ttf"
                )
            );
        }
        return instance;
    }

    private Imager(Typeface typeface) {
        mPaint = getPaint(typeface);
    }

    /**
     * Width and height give the output size in pixels; rotation is in degrees and applies only to
     * a source file. A null text skips drawing. The bitmap is saved before it is returned, so a
     * failed save throws instead of returning it.
     */
    public Bitmap prepareTextAndImageForClip(Context context, String text,
                                             String sourceFileAbsPath, String dstFileAbsPath,
                                             int width, int height, int rotation)
            throws IOException {
        AppPreferences appPreferences = AppPreferences.getInstance(context);

        TouchlabLog.d(Imager.class, "Scaling Image/Text down before clipping it");

        Bitmap preview;
        if (sourceFileAbsPath == null) { // to create a black image
            preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            preview = scale(sourceFileAbsPath, width, height, rotation);
        }
        final Canvas previewCanvas = new Canvas(preview);

        if (text != null) {
            // Works on a copy because paintTextCenter sets typeface, shadow and size, which would
            // otherwise stick to the shared paint for later calls.
            final Paint paint = new Paint(mPaint);
            paintTextCenter(
                    previewCanvas,
                    paint,
                    text,
                    appPreferences.isVideoHighRes() ? TEXT_SIZE_1080 : TEXT_SIZE_720
            );
        }

        TouchlabLog.d(Imager.class, "Saving image/text to file so we can turn it into a clip");
        saveBitmapToFile(preview, dstFileAbsPath);

        return preview;
    }

    /**
     * The typeface from the base paint is replaced here by the bold one from OseTypeface. x
     * centers the measured text width; y is the baseline, placed half the text height below the
     * canvas middle. For a 1920x1080 canvas and bounds 800x180, x = (1920-800)/2 = 560 and y =
     * (1080+180)/2 = 630.
     */
    private void paintTextCenter(Canvas canvas, Paint paint, String text, float textSize)
            throws IOException {
        paint.setTypeface(OseTypeface.getTypefacedFont(Typeface.BOLD));
        paint.setShadowLayer(SHADOW_RADIUS, SHADOW_VALUE, SHADOW_VALUE, SHADOW_COLOR);
        paint.setTextSize(textSize);
        // TODO: break into lines
        paint.breakText(text, true, canvas.getWidth(), null);
        final Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        final int x = (canvas.getWidth() - textBounds.width()) / 2;
        final int y = (canvas.getHeight() + textBounds.height()) / 2;
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Decodes in two passes: the first reads only the image bounds so ThumbnailHelper can pick a
     * sample size, the second decodes the subsampled pixels. The result is rotated and then passed
     * to scaleCenterCrop, whose parameters take height before width.
     */
    private static synchronized Bitmap getScaledBitmapFromFile(
            String absPath, int destWidth, int destHeight, int rotation) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absPath, options);
        options.inSampleSize = ThumbnailHelper.calculateInSampleSize(options, destWidth, destHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(absPath, options);
        Matrix matrix = new Matrix();
        // createBitmap with a rotating matrix sizes the result to the rotated bounds, so a
        // 1080x1920 decode turned by 90 becomes 1920x1080; the true flag asks for filtering.
        matrix.postRotate(rotation);
        bitmap = Bitmap.createBitmap(
                bitmap,
                0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, true
        );
        return scaleCenterCrop(bitmap, destHeight, destWidth);
    }

    /**
     * Always returns a newWidth x newHeight bitmap with the source's config, with the whole source
     * drawn inside it at one uniform scale; area it doesn't cover is left untouched by the draw.
     * Example: a 1920x1440 source into 1280x720 gives xScale 0.667, yScale 0.5, scale 0.5, a
     * 960x720 image, and offsets (1280-960)*0.5+0.5 = 160.5, truncated to 160, and 0.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // A source bigger than the new size is scaled down to fit inside it,
        // using the smaller of the two scaling factors; a smaller source keeps its size.
        float xScale = 1f;
        float yScale = 1f;

        if (sourceWidth > newWidth || sourceHeight > newHeight) {
            xScale = (float) newWidth / sourceWidth;
            yScale = (float) newHeight / sourceHeight;
        }

        float scale = Math.min(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Upper left coordinates, rounded to whole pixels, that center the scaled bitmap
        // in the new size given by the parameters
        float widthOffsetFactor = (int) ((newWidth - scaledWidth) * 0.5f + 0.5f);
        float heightOffsetFactor = (int) ((newHeight - scaledHeight) * 0.5f + 0.5f);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(widthOffsetFactor, heightOffsetFactor);
        canvas.drawBitmap(source, matrix, null);

        return dest;
    }

    private static Bitmap scale(String absPath, int destWidth, int destHeight, int rotation) {
        return getScaledBitmapFromFile(absPath, destWidth, destHeight, rotation);
    }

    /**
     * Writes JPEG at quality 90. If opening, compressing or flushing fails, the partial file is
     * deleted and an IOException wrapping the cause is thrown; the stream is closed in every case.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String absPath) throws IOException {
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(absPath);
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                    throw new IOException("Unable to save bitmap to file");
                }
                fos.flush();
            } catch (IOException e) {
                new File(absPath).delete();
                throw new IOException(e);
            }
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    private static Paint getPaint(Typeface typeface) {
        Paint p = new Paint();
        p.setTypeface(typeface);
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        return p;
    }
}
