/*
 * Backs a RecyclerView of timelines and switches its rows between a normal mode and a managing
 * mode in which rows can be multi-selected. The ViewHolder's click listeners turn each tap into an
 * adapter position and call back into the adapter. A plain click either toggles selection or posts
 * a TimelineClickedEvent, a long click enters or leaves managing mode, and the edit icon posts a
 * TimelineEditClickedEvent. isManaging and selectedTimelines are shared state: startManaging
 * creates the selection list and stopManaging nulls it, and each change of mode is broadcast as a
 * TimelineManageEvent. deleteSelectedTimelines removes rows, queues a DeleteTimelineTask for each
 * one and then leaves managing mode.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.DeleteTimelineTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline list adapter
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.ViewHolder> {

    /**
     * Backing list, used by reference rather than copied; it stays null if the constructor is
     * given a null list, and getItemCount and getItem assume it is non-null.
     */
    private List<Timeline> items;
    private Context context;

    /**
     * A separate Picasso instance with its own LruCache memory cache instead of the shared
     * singleton; cleanup() shuts it down, so it must not be used after that call.
     */
    private Picasso picassoInstance;

    private LruCache lruCache;
    private LayoutInflater mInflater;
    private boolean isManaging = false;
    /**
     * Rows picked while managing; null whenever stopManaging has run, and onBindViewHolder reads
     * it only when isManaging is true.
     */
    private ArrayList<Timeline> selectedTimelines;

    public TimelineAdapter(Context context) {
        this(context, new ArrayList<Timeline>());
    }

    public TimelineAdapter(Context context, List<Timeline> items){
        // Keeps the application context for resources, analytics and the task queue so the adapter
        // holds no Activity, while the inflater below uses the passed context so rows get its
        // theme.
        this.context = context.getApplicationContext();

        lruCache = new LruCache(context);
        picassoInstance = new Picasso.Builder(context.getApplicationContext()).memoryCache(lruCache).build();

        mInflater = LayoutInflater.from(context);

        if(items != null) {
            setItems(items);
        }
    }

    public void cleanup()
    {
        picassoInstance.shutdown();
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = mInflater.inflate(R.layout.item_timeline, viewGroup, false);
        return new ViewHolder(itemView, this);
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        Timeline timeline = getItem(position);
        holder.title.setText(timeline.getDisplayTitle());
        holder.snippets.setText(timeline.getFormattedClipCount(context.getResources()));
        // Shows the enum constant's name, or clears the text when the timeline has no type.
        holder.timelineType.setText(timeline.getType() == null ? null : timeline.getType().name());

        // Managing mode hides the edit icon and swaps the icon for a check mark on selected rows;
        // normal mode resets every view that managing mode may have changed on a recycled holder.
        if(isManaging) {
            holder.edit.setVisibility(View.INVISIBLE);
            if(selectedTimelines.contains(timeline)) {
                holder.row.setBackgroundResource(R.color.material_teal_selected);
                holder.icon.setVisibility(View.INVISIBLE);
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.row.setBackgroundResource(R.color.material_teal_dark);
                holder.icon.setVisibility(View.VISIBLE);
                holder.check.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.row.setBackgroundResource(R.color.material_teal_dark);
            holder.icon.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.INVISIBLE);
            holder.edit.setVisibility(View.VISIBLE);
        }
    }

    @Override public int getItemCount() {
        return items.size();
    }

    public Timeline getItem(int i){
        return items.get(i);
    }

    public void add(Timeline timeline, int position) {
        // position may run from 0 to the current size, and notifyItemInserted lets the list
        // animate just that row.
        items.add(position, timeline);
        notifyItemInserted(position);
    }

    public void add(Timeline timeline) {
        add(timeline, getItemCount());
    }

    public void remove(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(Timeline timeline) {
        // The timeline must be in the list: indexOf returns -1 otherwise, and List.remove(-1)
        // throws IndexOutOfBoundsException.
        int position = items.indexOf(timeline);
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void setItems(List<Timeline> timelines) {
        // Empties the old list in place without notifying, because the notifyDataSetChanged below
        // covers the swap; any other holder of that old list sees it emptied.
        clear(false);
        items = timelines;
        notifyDataSetChanged();
    }

    public void clear(boolean notify){
        if(items != null)
            items.clear();
        if(notify)
            notifyDataSetChanged();
    }

    public boolean isEmpty(){
        return items == null || items.isEmpty();
    }

    /**
     * Returns the live selection list, not a copy, or null when not managing.
     */
    public ArrayList<Timeline> getSelected() {
        return selectedTimelines;
    }

    public boolean isManaging() {
        return isManaging;
    }

    /**
     * Sets both fields directly and rebinds every row; when isManaging is true the list must be
     * non-null, since binding calls contains on it.
     */
    public void restoreState(boolean isManaging, ArrayList<Timeline> selectedTimelines) {
        this.isManaging = isManaging;
        this.selectedTimelines = selectedTimelines;
        notifyDataSetChanged();
    }

    /**
     * A long press toggles the mode, so a second long press on any row leaves managing mode and
     * drops the whole selection.
     */
    private void onTimelineLongClick(int position) {
        if(isManaging) {
            TouchlabLog.sendAnalytics(context, "timelines_delete", "long_press_cancel", null, null);
            stopManaging();
        } else {
            TouchlabLog.sendAnalytics(context, "timelines_list", "long_press", null, null);
            startManaging(position);
        }
    }

    public void startManaging(int position) {
        isManaging = true;
        // A fresh list is needed before toggleSelected, which then selects the pressed row, so
        // managing always starts with one row selected.
        selectedTimelines = new ArrayList<>();
        toggleSelected(position);
        // Rebinds every row, not just the pressed one, so that all edit icons are hidden at once.
        notifyDataSetChanged();
        EventBusExt.getDefault().post(new TimelineManageEvent(isManaging));
    }

    public void stopManaging() {
        isManaging = false;
        selectedTimelines = null;
        notifyDataSetChanged();
        EventBusExt.getDefault().post(new TimelineManageEvent(isManaging));
    }

    /**
     * Selecting row 2 and then clicking row 2 again removes it from the list, and only that row is
     * rebound; the analytics action records which way the toggle went.
     */
    private void toggleSelected(int position) {
        Timeline timeline = getItem(position);
        if(selectedTimelines.contains(timeline)) {
            TouchlabLog.sendAnalytics(context, "timelines_delete", "unselect", null, null);
            selectedTimelines.remove(timeline);
        } else {
            TouchlabLog.sendAnalytics(context, "timelines_delete", "select", null, null);
            selectedTimelines.add(timeline);
        }
        notifyItemChanged(position);
    }

    /**
     * Walks the given list rather than selectedTimelines, so passing getSelected() is fine:
     * removing rows from items does not change the list being walked. Every timeline must still be
     * present in items or remove throws.
     */
    public void deleteSelectedTimelines(ArrayList<Timeline> timelines) {
        for (Timeline timeline : timelines){
            remove(timeline);
            TaskQueue.loadQueueDefault(context).execute(new DeleteTimelineTask(timeline));
        }
        stopManaging();
    }

    /**
     * In managing mode a click only changes the selection; otherwise listeners receive the
     * Timeline object itself.
     */
    private void onTimelineClick(int position) {
        if(isManaging) {
            toggleSelected(position);
        } else {
            EventBusExt.getDefault().post(new TimelineClickedEvent(getItem(position)));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View row;
        public ImageView icon;
        public ImageView check;
        public TextView title;
        public TextView snippets;
        public TextView timelineType;
        public ImageView edit;

        public ViewHolder(View itemView, final TimelineAdapter adapter) {
            super(itemView);
            this.row = itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION when the row was removed or data changed
                    // before layout, so such taps are dropped.
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION) {
                        adapter.onTimelineClick(position);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION) {
                        adapter.onTimelineLongClick(position);
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
            icon = (ImageView) itemView.findViewById(R.id.timeline_icon);
            check = (ImageView) itemView.findViewById(R.id.timeline_check);
            title = (TextView) itemView.findViewById(R.id.timeline_title);
            snippets = (TextView) itemView.findViewById(R.id.timeline_snippets);
            timelineType = (TextView) itemView.findViewById(R.id.timeline_timelinetype);
            edit = (ImageView)itemView.findViewById(R.id.timeline_edit);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION) {
                        // Sends a position rather than the Timeline, so the receiver must look the
                        // item up before any insert or removal shifts the positions.
                        EventBusExt.getDefault().post(new TimelineEditClickedEvent(position));
                    }
                }
            });
        }
    }

    public static class TimelineClickedEvent {
        public Timeline timeline;

        public TimelineClickedEvent(Timeline timeline) {
            this.timeline = timeline;
        }
    }

    public static class TimelineEditClickedEvent {
        public int position;

        public TimelineEditClickedEvent(int position) {
            this.position = position;
        }
    }

    public static class TimelineManageEvent{
        public boolean isManaging;

        public TimelineManageEvent(boolean isManaging) {
            this.isManaging = isManaging;
        }
    }
}
