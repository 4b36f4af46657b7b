/*
 * Binds an ordered list of Timeline entries to rows inflated from item_swipe_to_delete, each
 * showing its display title. Items change by index through addData and removeData, which send
 * per-item notifications so RecyclerView can animate them. setItems swaps in a whole list and
 * redraws every row.
 */
package co.touchlab.android.onesecondeveryday.ui.swipetodelete;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

import java.util.ArrayList;
import java.util.List;

public class SwipeToDeleteAdapter extends RecyclerView.Adapter<SwipeToDeleteViewHolder>
{

  private List<Timeline> items = new ArrayList<Timeline>();
  private LayoutInflater inflater;

  public SwipeToDeleteAdapter(Context context)
  {
    // The inflater is built from the application context, not from the context passed in.
    inflater = LayoutInflater.from(context.getApplicationContext());

  }

  @Override
  public SwipeToDeleteViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
  {
    // Passing the parent with attachToRoot false gives the row layout params from the RecyclerView
    // without adding it to the parent yet.
    View itemView = inflater.inflate(R.layout.item_swipe_to_delete, viewGroup, false);
    return new SwipeToDeleteViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(SwipeToDeleteViewHolder viewHolder, int position)
  {
    Timeline timeline = getItem(position);
    viewHolder.label.setText(timeline.getDisplayTitle());
    // Ensure we reset the delete layout to the normal item
    viewHolder.swipeableFrameLayout.setDeleteShowing(false);
  }

  @Override
  public int getItemCount()
  {
    return items.size();
  }

  public Timeline getItem(int position)
  {
    return items.get(position);
  }

  public void addData(Timeline timeline, int position)
  {
    // position must lie between 0 and the current size, or List.add throws
    // IndexOutOfBoundsException.
    items.add(position, timeline);
    // Animations for adding items
    notifyItemInserted(position);
  }

  public void removeData(int position)
  {
    items.remove(position);
    // Animations for removing items
    notifyItemRemoved(position);
  }

  public void setItems(List<Timeline> list)
  {
    // The list is kept by reference, so later changes the caller makes to it show up here without
    // any notification.
    this.items = list;
    notifyDataSetChanged();
  }
}
