/*
 * Builds list rows for Crowd items, showing a brand image loaded with Picasso when a network is
 * available and the brand name as text otherwise. The constructor reads the display's rotation and
 * width once, and getView uses them to choose the portrait or the other image and to scale each
 * image to the display width. Row ids come from each crowd's localId.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.orm.Crowd;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class CrowdItemAdapter extends ArrayAdapter<Crowd> {
	private LayoutInflater mInflater;
    /**
     * Display width in pixels, captured at construction; neither this nor mIsPortrait is updated
     * later.
     */
    private int mTargetWidth;
    private boolean mIsPortrait;

    public CrowdItemAdapter(Activity act, int textViewResourceId) {
		super(act, textViewResourceId);
		mInflater = LayoutInflater.from(act);

        // Set the width of the crowd view to fill the width of the activity
        Display display = act.getWindowManager().getDefaultDisplay();
        int orientation = display.getRotation();
        // Rotations 0 and 180 count as portrait; 90 and 270 select the brandListImage url.
        mIsPortrait = (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180);
        Point size = new Point();
        display.getSize(size);
        mTargetWidth = size.x;
	}

    /**
     * @return true if a network connection is available or being established
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =  (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Crowd item = getItem(position);
		
		View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = mInflater.inflate(R.layout.item_crowd, parent, false);
		}
		final ImageView brandIcon = (ImageView) v.findViewById(R.id.crowd_image);
		final TextView crowdName = (TextView) v.findViewById(R.id.crowd_brand);

        // Checked for each row on every getView call, so rows bound after the connection changes
        // switch between image and text.
        if (isNetworkAvailable()) {
            // Load the image matching the current orientation
            String url = (mIsPortrait) ? item.brandListImagePortrait : item.brandListImage;

            RequestCreator requestCreator = Picasso.with(getContext()).load(url)
                    .placeholder(R.drawable.crowd_placeholder);

            // A null url gets no transformation, but the request is still sent into brandIcon.
            if (url != null) {
                final String inner = url;

                requestCreator.transform(new Transformation() {
                    @Override
                    public Bitmap transform(Bitmap source) {
                        // Scale the image to the custom width and always preserve the aspect ratio
                        int width = mTargetWidth;
                        // Height keeps the source aspect ratio: with a 1080 pixel target, a 540 by
                        // 300 source gives 300 * 1080 / 540 = 600.
                        int height = (int) ((float) (source.getHeight() * width) / source.getWidth());
                        Bitmap result = null;
                        try {
                            result = Bitmap.createScaledBitmap(source, width, height, true);
                            if (source != result) {
                                // Picasso expects a transformation that returns a new bitmap to
                                // recycle the source; when createScaledBitmap returns the same
                                // bitmap, it must not be recycled.
                                source.recycle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return result;
                    }

                    @Override
                    public String key() {
                        // The url identifies this transformation's output for Picasso's caching.
                        return inner;
                    }
                });
            }

            requestCreator.into(brandIcon);

            // Show the image at full width and no text underneath it
            brandIcon.setVisibility(View.VISIBLE);
            crowdName.setVisibility(View.GONE);
        } else {
            // Show only the name of the brand
            crowdName.setText(item.brand);

            // No image to view
            brandIcon.setVisibility(View.GONE);
            crowdName.setVisibility(View.VISIBLE);
        }

        // Set on every bind so recycled rows don't keep an old value; only crowds with a
        // challengeCount of zero get focusable rows.
        v.setFocusable(item.challengeCount==0);

		return v;
	}
	
	@Override
	public long getItemId(int position)
	{
		Crowd item = this.getItem(position);
		
		// Each crowd needs a non-null localId; its int value becomes the row id passed to item
		// listeners.
		return item.localId.intValue();
	}

}
