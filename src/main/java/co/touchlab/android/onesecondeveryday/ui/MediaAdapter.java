/*
 * Binds rows of a MediaStore cursor to grid cells that show a placeholder until a thumbnail loads:
 * newView inflates the item layout and tags the root with a ViewHolder, and bindView reuses that
 * holder to fill the cell. The type given at construction picks, for every row, either the video
 * branch with a formatted duration or the image branch with the duration hidden.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.helper.TimerHelper;
import co.touchlab.android.onesecondeveryday.widget.AspectImageView;

public class MediaAdapter extends CursorAdapter {

    public static final int TYPE_IMAGE = 0;

    public static final int TYPE_VIDEO = 1;

    private int mType;

    private final LayoutInflater mInflater;

    public MediaAdapter(Context context, Cursor c, int type) {

        super(context, c, type);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mType = type;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();
        // Because mType is fixed per adapter, a recycled view always takes the same branch, so the
        // duration hidden in the image branch never needs to be made visible again.
        if(mType == TYPE_VIDEO)
        {
            // The DURATION column holds milliseconds, which TimerHelper turns into clock text.
            long duration = cursor.getLong(cursor.getColumnIndex(
                    MediaStore.Video.VideoColumns.DURATION));
            holder.duration.setText(TimerHelper.formatMillisToClock(duration));

            holder.thumbnail.setImageResource(R.drawable.ic_video_indicator);
        }
        else
        {
            holder.duration.setVisibility(View.GONE);
            holder.thumbnail.setImageResource(R.drawable.ic_image_indicator);
        }

        // The gray background with a centered indicator is the placeholder look;
        // MediaGridLoader.displayItem later swaps in the thumbnail with CENTER_CROP and clears the
        // background.
        holder.thumbnail.setBackgroundColor(
                context.getResources().getColor(R.color.gray));
        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        final View root = mInflater.inflate(R.layout.item_media, null);
        final ViewHolder holder = new ViewHolder(root);
        root.setTag(holder);

        return root;
    }

    public static class ViewHolder {

        AspectImageView thumbnail;
        TextView duration;

        public ViewHolder(View view) {
            this.thumbnail = (AspectImageView) view.findViewById(R.id.vid_thumbnail);
            this.duration = (TextView) view.findViewById(R.id.vid_duration);
        }
    }
}
