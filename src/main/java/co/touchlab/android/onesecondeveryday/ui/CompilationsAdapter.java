/*
 * Binds rows of a compilations cursor to list items that show a thumbnail, a readable timeline
 * name, a title and a clock-formatted duration. newView inflates a row and caches its child views
 * in a ViewHolder stored as the row's tag, and bindView reads that tag back, so bindView depends
 * on rows made by newView. A manage flag, toggled by startManaging and stopManaging, decides
 * whether each row shows a trash button wired to the listener passed to the constructor.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.helper.TimerHelper;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.widget.AsyncAspectImageView;

/**
 * Populates the data in the Compilation list
 */
public class CompilationsAdapter extends CursorAdapter
{
    private final LayoutInflater mInflater;
    /**
     * Package-visible and read in bindView; change it through startManaging or stopManaging so the
     * visible rows are rebound.
     */
    boolean mIsManaging;
    /**
     * Shared by every row; it tells rows apart by the Long _id stored in the trash button's tag.
     */
    private View.OnClickListener mDeleteClickListener;

    public CompilationsAdapter(Context context, Cursor cursor, int flags, View.OnClickListener deleteClickListener)
    {
        super(context, cursor, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDeleteClickListener = deleteClickListener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        final CompilationsAdapter.ViewHolder holder = (CompilationsAdapter.ViewHolder) view.getTag();

        // Extract properties from cursor
        String keyedDates = cursor.getString(cursor.getColumnIndex("title"));
        String timeline = cursor.getString(cursor.getColumnIndex("category"));
        holder.timeline.setText(Timeline.getReadableName(timeline));
        TouchlabLog.d(this.getClass(), "Title: |"+keyedDates+"|");
        holder.dates.setText(keyedDates);
        long duration = cursor.getLong(cursor.getColumnIndex("duration"));
        holder.duration.setText(TimerHelper.formatMillisToClock(duration));


        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        holder.thumbnail.loadImage(id,true);

        // Both branches reset visibility and listener because rows are recycled; without the else
        // branch, a reused row could keep a visible, clickable trash button after management ends.
        if (mIsManaging) {
            holder.trash.setVisibility(View.VISIBLE);
            holder.trash.setOnClickListener(mDeleteClickListener);
            holder.trash.setTag(Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
        } else {
            holder.trash.setVisibility(View.GONE);
            holder.trash.setOnClickListener(null);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflated with no parent; the holder tag set next is what bindView casts back.
        View row = mInflater.inflate(R.layout.item_compilation, null);
        CompilationsAdapter.ViewHolder wrapper = new CompilationsAdapter.ViewHolder(row);
        row.setTag(wrapper);
        return row;
    }

    /**
     * Boolean to determine if the app is in delete mode or not
     */
    public boolean isManaging()
    {
        return mIsManaging;
    }

    /**
     * Start management mode
     */
    public void startManaging()
    {
        mIsManaging = true;
        notifyDataSetChanged();
    }

    /**
     * Stop management mode
     */
    public void stopManaging() {
        mIsManaging = false;
        notifyDataSetChanged();
    }

    /**
     * Simple view holder class to extract its references from the Views
     */
    static class ViewHolder
    {

        public AsyncAspectImageView thumbnail;
        public TextView dates;
        public TextView duration;
        public TextView timeline;
        public ImageButton trash;

        public ViewHolder(View row)
        {
            thumbnail = (AsyncAspectImageView) row.findViewById(R.id.comp_thumbnail);
            dates = (TextView) row.findViewById(R.id.comp_dates);
            timeline = (TextView) row.findViewById(R.id.timeline_name);
            duration = (TextView) row.findViewById(R.id.comp_duration);
            trash = (ImageButton) row.findViewById(R.id.comp_trash);
            // Keeps the button from taking focus inside the row, which would otherwise stop the
            // list from delivering clicks on the row itself.
            trash.setFocusable(false);
        }
    }
}
