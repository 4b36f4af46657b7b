/*
 * Loads and caches thumbnails for the media grid by MediaStore row id. getItemParams reads each
 * row's _ID from the adapter's cursor; loadItemFromMemory checks only the memory cache, while
 * loadItem falls back to the full cache and then to MediaStore, shrinking large thumbnails before
 * storing them. displayItem then replaces the placeholder that MediaAdapter set in the cell's
 * ViewHolder. Image and video thumbnails share the application's cache, so keys carry a type
 * suffix.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.helper.ThumbnailHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.lucasr.smoothie.SimpleItemLoader;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class MediaGridLoader extends SimpleItemLoader<Long, CacheableBitmapDrawable> {

    private static final String TAG = "MediaGridLoader";

    private final Context mContext;

    final BitmapLruCache mCache;

    private boolean mImages;

    public MediaGridLoader(Context context, boolean images) {
        mContext = context;
        mImages = images;

        mCache = OseApplication.getApplication(mContext).getBitmapCache();
    }

    @Override
    public CacheableBitmapDrawable loadItemFromMemory(Long id) {

        return mCache.getFromMemoryCache(getKey(id));
    }

    @Override
    public Long getItemParams(Adapter adapter, int position) {
        long param;

        // The cast assumes a cursor-backed adapter such as MediaAdapter, whose getItem returns its
        // cursor moved to this position.
        final Cursor c = (Cursor) adapter.getItem(position);
        param = c.getLong(c.getColumnIndex(BaseColumns._ID));

        return param;
    }

    @Override
    public CacheableBitmapDrawable loadItem(Long id)
    {
        CacheableBitmapDrawable wrapper = mCache.get(this.getKey(id));
        // On a miss the thumbnail is loaded and cached; if MediaStore has none, null is returned
        // and nothing is stored, so the next call tries again.
        if (wrapper == null) {
            Bitmap bitmap = loadImage(id);
            if (bitmap != null) {
                wrapper = mCache.put(this.getKey(id), bitmap);
            }
        }

        return wrapper;
    }

    public String getKey(Long id) {

        // Appends 1 for images or 0 for videos, so id 42 maps to "421" or "420" and the two kinds
        // never share an entry for the same id.
        String key = String.valueOf(id) + String.valueOf(mImages ? 1 : 0);
        return key;
    }

    private Bitmap loadImage(Long id) {
        ContentResolver cr = mContext.getContentResolver();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        Bitmap bm;
        if (mImages) {
            bm = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } else {
            bm = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }

        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bm == null) {
            return null;
        }

        int width = bm.getWidth();
        int height = bm.getHeight();

        // dimens holds the target width at index 0 and the target height at index 1.
        int[] dimens = ThumbnailHelper.getDimensions(mContext);
        int heightRatio = Math.round((float) height / (float) dimens[1]);
        // For example, a 512x384 bitmap with dimens[0] = dimens[1] = 128 gives heightRatio 3 and widthRatio 4.
        // The smaller factor, 3, scales it to 170x128. Because the ratios are rounded to whole
        // numbers, a bitmap less than 1.5 times too large gets ratio 1 and is returned unscaled.
        int widthRatio = Math.round((float) width / (float) dimens[0]);

        if (height > dimens[1] || width > dimens[0]) {

            // scale factor
            float ratio = Math.min(heightRatio, widthRatio);

            // prevent upscaling
            if (ratio > 1) {

                // The false argument skips bilinear filtering.
                final Bitmap resized = Bitmap.createScaledBitmap(bm,
                        (int) (width / ratio),
                        (int) (height / ratio),
                        false);

                // The original is recycled because only the resized copy is returned and cached.
                bm.recycle();

                return resized;
            }

        }

        return bm;
    }

    @Override
    public void displayItem(View view, CacheableBitmapDrawable result, boolean fromMemoryCache) {

        // A null or recycled drawable leaves the placeholder from MediaAdapter.bindView in place.
        if (result != null && result.isBitmapValid()) {
            final MediaAdapter.ViewHolder viewHolder = (MediaAdapter.ViewHolder) view.getTag();
            // Undoes the placeholder styling from bindView: a transparent background and a
            // CENTER_CROP fill instead of the gray centered indicator.
            viewHolder.thumbnail.setBackgroundColor(0);
            viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.thumbnail.setImageDrawable(result);

        }
    }
}
