/*
 * Loads and shows calendar-grid thumbnails for Day items. getItemParams turns an adapter position
 * into a thumbnail file path, which serves as the cache key. loadItemFromMemory checks only the
 * memory cache, while loadItem falls back to decoding the file and caching it. displayItem puts
 * the drawable into the cell's ViewHolder and plays a one-time scale-in per grid position.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.data.orm.Day;
import co.touchlab.android.onesecondeveryday.util.StringUtils;

import org.lucasr.smoothie.SimpleItemLoader;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class CalendarGridLoader extends SimpleItemLoader<String, CacheableBitmapDrawable>  {

	/**
	 * Key and value are both the holder position.
	 * This is to track what has been animated so it doesn't happen again
	 */
	private SparseIntArray mAnimatedPositions = new SparseIntArray();
	private static final int ANIM_DURATION = 500;

	final BitmapLruCache mCache;

		  public CalendarGridLoader(Context context) {
			  mCache = OseApplication.getApplication(context).getBitmapCache();
		  }

				  @Override
	public CacheableBitmapDrawable loadItemFromMemory(String item) {
					  return mCache.getFromMemoryCache(item);
				  }

				  @Override
	public String getItemParams(Adapter adapter, int position) {
					  // The adapter item must be a Day; its absolute thumbnail path is both the
					  // cache key and the file that gets decoded.
					  return ((Day) adapter.getItem(position)).absThumbnailPath;
				  }

				  @Override
	public CacheableBitmapDrawable loadItem(String item) {

		// On a cache miss the file is decoded and stored; if decoding yields null, nothing is
		// cached and null is returned.
		CacheableBitmapDrawable wrapper = mCache.get(item);

		if (wrapper == null) {
			Bitmap bitmap = loadImage(item);
			if (bitmap != null) {
				wrapper = mCache.put(item, bitmap);
			}
		}

					  return wrapper;
				  }

				  private Bitmap loadImage(String item) {
					  return BitmapFactory.decodeFile(item);
				  }

				  @Override
	public void displayItem(View convertView, CacheableBitmapDrawable result, boolean fromMemory) {
					  CalendarAdapter.ViewHolder holder = (CalendarAdapter.ViewHolder) convertView.getTag();

		if (result != null) {
						  holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

						  //Only show the image if the holder still expects this thumbnail
			if (StringUtils.equals(result.getUrl(), holder.thumbnailPathUrl)) {
								  holder.thumbnail.setImageDrawable(result);

								  // A negative index means this position has not animated yet;
								  // recording it first makes later rebinds of the same position
								  // skip the animation.
								  if (mAnimatedPositions.indexOfKey(holder.position) < 0) {
									  mAnimatedPositions.put(holder.position, holder.position);
									  // Pivot at half the measured width makes the scale grow from
									  // the centre, e.g. width 200 gives pivot 100.
									  holder.thumbContainer.setPivotX(holder.thumbContainer.getMeasuredWidth() / 2);
									  ObjectAnimator animator = ObjectAnimator.ofFloat(holder.thumbContainer, "scaleX", 0f, 1f)
																  .setDuration(ANIM_DURATION);
									  animator.start();
									  // The animator is kept in the adapter's shared map, keyed by
									  // the container's hashCode.
									  CalendarAdapter.mAnimators.put(holder.thumbContainer.hashCode(), animator);
								  }
							  }
						  }
					  }
	}
