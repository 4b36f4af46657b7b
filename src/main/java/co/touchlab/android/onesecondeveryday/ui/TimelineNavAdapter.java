/*
 * Feeds an action-bar spinner of timelines in which the last position is treated as a "manage
 * timelines" entry rather than a timeline. getView draws the collapsed title, and getDropDownView
 * builds the drop-down rows, highlighting the row recorded by onNavigationItemSelected and wiring
 * the last row to MainActivity.manageTimelinesClicked. isEnabled keeps that last row from being
 * chosen as an ordinary selection. The constructor casts the context, so it must be a
 * MainActivity.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.MainActivity;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

import java.util.ArrayList;
import java.util.List;

public class TimelineNavAdapter extends ArrayAdapter<Timeline> {

    public static final int MANAGE_ITEM = -1;
    LayoutInflater mInflater;
    MainActivity mActivity;
    private List<Timeline> mItems;
    /**
     * Position highlighted in the drop-down; it starts at 0 until onNavigationItemSelected is
     * called.
     */
    int mSelected;

    public TimelineNavAdapter(Context context) {
        this(context, new ArrayList<Timeline>());
    }

    public TimelineNavAdapter(Context context, List<Timeline> timelines) {
        super(context, android.R.layout.simple_list_item_1, timelines);

        mItems = timelines;
        mActivity = (MainActivity) context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View row;

        // With 4 items, position 3 becomes the manage row. A fresh view is inflated each time
        // instead of reusing convertView, so a manage row is never recycled into a timeline row or
        // the other way round.
        if (position == getCount() - 1) {

            row = mInflater.inflate(R.layout.item_ab_spinner_manage, parent, false);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.manageTimelinesClicked();
                }
            });

        } else {

            row = mInflater.inflate(R.layout.item_ab_spinner, parent, false);
            if (mSelected == position) {
                row.setBackgroundResource(R.color.spinner_selected_color);
            } else {
                row.setBackgroundResource(android.R.color.transparent);
            }

            ((TextView) row).setText(getItem(position).getDisplayTitle());
        }

        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only one collapsed layout exists, so convertView can be reused safely; its root is
        // assumed to be a TextView.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_ab_title, parent, false);
        }

        ((TextView) convertView).setText(getItem(position).getDisplayTitle());
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false here for the last row, together with areAllItemsEnabled returning false,
        // keeps it from being selected as a normal item.
        return (position != getCount() - 1);
    }

    public void onNavigationItemSelected(int position) {
        mSelected = position;
    }

    public void setItems(List<Timeline> timelines) {
        clear();
        addAll(timelines);
        // mItems now refers to the caller's list, while the adapter's own storage holds copies of
        // its entries made by addAll; getFreestylePosition relies on both holding the same
        // elements.
        mItems = timelines;
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        super.clear();

    }

    public static Timeline getManageTimeline(Context context) {
        // Builds a placeholder Timeline titled with the manage string, with the other fields null
        // or 0, to act as the list's final manage entry.
        return new Timeline((String) null, context.getString(R.string.manage_timelines), 0l, null);
    }

    public int getFreestylePosition() {

        // Returns the adapter position of the first Freestyle timeline, found through getPosition,
        // or -1 when there is none.
        for (Timeline timeline : mItems) {
            if (timeline.getType() == Timeline.Type.Freestyle) {
                return getPosition(timeline);
            }
        }
        return -1;
    }
}
