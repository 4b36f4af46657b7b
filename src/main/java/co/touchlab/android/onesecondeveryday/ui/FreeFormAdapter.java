/*
 * Backs a drag-sortable grid of free-form clips that ends with a plus-button entry. Items live in
 * one list. A map from each item's hashCode to the item lets DragSortAdapter turn the ids from
 * getItemId back into positions. Drops that change the order, additions and removals each bump a
 * version counter and queue a task that saves the sequence for the timeline. Thumbnails come from
 * a private Picasso instance whose downloader fetches them from Google Drive, unless the clip is
 * still being processed.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.animation.Animator;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.FreeFormSequence;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.DeleteFreeFormClipTask;
import co.touchlab.android.onesecondeveryday.tasks.SaveFreeFormSequenceTask;
import co.touchlab.android.onesecondeveryday.tasks.data.FreeFormClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.tasks.queries.ProcessingQuery;
import co.touchlab.android.onesecondeveryday.ui.dragandsort.DragSortAdapter;
import co.touchlab.android.onesecondeveryday.ui.recycler.RecyclerItemClickListener;
import co.touchlab.android.threading.tasks.TaskQueue;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FreeFormAdapter extends DragSortAdapter<FreeFormViewHolder>
{
	public static final String TAG = FreeFormAdapter.class.getSimpleName();

    private static final String FORMAT = "%02d";
	private final Picasso picassoInstance;
	private final Context context;
	private final LruCache lruCache;
    int mStartSelection = -1, mEndSelection = -1;
    /**
     * Clips in display order followed by one FreeFormPlusButton. move, onDrop and addItem all
     * treat the last index as the button's slot.
     */
    private java.util.List<java.lang.Object> items;
    public static final int TYPE_CLIP = 0;
    public static final int TYPE_BUTTON = 1;
    private int mColumns;
    private int mColumnWidth;

    public static class FreeFormPlusButton
    {

    }

    private LayoutInflater inflater;
    private Timeline timeline;
    private OnItemsMovedListener itemsMovedListener;
    private RecyclerItemClickListener.OnItemClickListener itemClickedListener;
    private boolean mIsManaging;
    private static final int ANIMATION_DURATION = 500;
    private int mLastAnimatedPosition;
    private SparseIntArray mAnimatedPositions = new SparseIntArray();
    private Set<FreeFormViewHolder> allViewHolders = new HashSet<FreeFormViewHolder>();
    public static SparseArray<Animator> mAnimators;
    /**
     * Raised before each save and replaced by setSequence, so every saved sequence carries the
     * version it was written with.
     */
    private int timelineVersion;
    /**
     * Keyed by each item's hashCode, the same value getItemId returns; filled by setItems, addItem
     * and clear.
     */
    private SparseArray<Object> mObjectIdArray = new SparseArray<Object>();

    public FreeFormAdapter(RecyclerView recyclerView, Context context, Timeline timeline)
	{
		super(recyclerView);
        this.timeline = timeline;

		// This Picasso instance has its own memory cache and a downloader bound to this timeline;
		// cleanup shuts it down.
		lruCache = new LruCache(context);
		picassoInstance = new Picasso.Builder(context.getApplicationContext())
				                        .memoryCache(lruCache)
				                        .downloader(new FreeFormImageDownloader(context, timeline))
				                        .build();
		this.context = context.getApplicationContext();

        inflater = LayoutInflater.from(context.getApplicationContext());
        items = new ArrayList<java.lang.Object>();
        mAnimators = new SparseArray<Animator>();
	}

	public void cleanup()
	{
		picassoInstance.shutdown();
	}

	public void setOnRecyclerItemClickListener(RecyclerItemClickListener.OnItemClickListener itemClickListener)
    {
        this.itemClickedListener = itemClickListener;
    }

    @Override
    public FreeFormViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final FreeFormViewHolder result;
        View view = inflater.inflate(R.layout.item_free_form, viewGroup, false);

        // Both kinds inflate the same layout. Only the holder class differs, and the button holder
        // overrides long click.
        if (viewType == TYPE_CLIP) {
            result = new FreeFormViewHolder(this, view);
        } else {
            result = new FreeFormButtonViewHolder(this, view);
        }

        // The holder is the row's long-click listener, so long presses go to its onLongClick.
        view.setOnLongClickListener(result);
        allViewHolders.add(result);
        return result;
    }

    @Override
    public void onBindViewHolder(final FreeFormViewHolder holder, final int position)
    {
        // A new detector is built on every bind, so the position captured here is the one at bind
        // time.
        final GestureDetector.SimpleOnGestureListener gestureListener =
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (itemClickedListener != null) {
                            itemClickedListener.onItemClick(holder.container, position, 0, 0);
                        }
                        return true;
                    }
                };

        final GestureDetector gestureDetector =
                new GestureDetector(context, gestureListener);

        holder.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches the detector does not consume fall through to the container's own
                // handling.
                return gestureDetector.onTouchEvent(motionEvent) || holder.container.onTouchEvent(motionEvent);
            }
        });

        if (holder instanceof FreeFormButtonViewHolder) {
            holder.thumbnail.setImageResource(R.drawable.freeform_plus);
        } else {
            FreeFormClip clip = (FreeFormClip) getItem(position);
            holder.dayString = clip.getClipId();
            holder.position = position;

            // Asks the clip-maker queue synchronously whether this clip is still being processed;
            // the answer decides between spinner and thumbnail.
            ProcessingQuery processingQuery = new ProcessingQuery(clip.getClipId());
            AbstractClipMakerTask.loadClipperQueue(context).query(processingQuery);

            holder.progressBar.setVisibility(processingQuery.dayProcessing ? View.VISIBLE : View.GONE);

            if(!processingQuery.dayProcessing)
            {
                TouchlabLog.d(getClass(), clip.getClipId() + " is not processing, fetching thumbnail");
                // Only the last path segment, the clip id, matters: FreeFormImageDownloader
                // extracts it to look up the clip's thumbnail on Drive.
                picassoInstance.load(Uri.parse("http://asdf.com/" + clip.getClipId())).into(holder.thumbnail);
            }
            else
            {
                TouchlabLog.d(getClass(), clip.getClipId() + " is processing");
                holder.thumbnail.setImageResource(R.color.black);
            }

            // The item whose id matches the one DragSortAdapter reports as dragging is hidden in
            // the grid.
            holder.container.setVisibility(getDraggingId() == getItemId(position) ? View.INVISIBLE : View.VISIBLE);
            holder.container.postInvalidate();

        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof FreeFormClip ? TYPE_CLIP : TYPE_BUTTON;
    }

    public long getItemId(int position)
    {
        // Ids are hash codes, which setItems, addItem and clear also use as keys for getItemForId.
        return items.get(position).hashCode();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getPositionForId(long id)
    {
        // The long id is narrowed back to int, the form in which hash codes are stored as keys.
        Object o = getItemForId((int) id);
        return items.indexOf(o);
    }

    @Override
    public boolean move(int fromPosition, int toPosition)
    {
        // The plus button always stays last
        if(toPosition == items.size()-1)
            toPosition--;

        boolean result = false;
        if (fromPosition != toPosition) {
            // Removing first shifts later items down, then inserting at toPosition places the item
            // there: moving index 0 to 2 in [a,b,c,+] gives [b,c,a,+].
            items.add(toPosition, items.remove(fromPosition));
            result = true;
        }
        return result;
    }

    @Override public void onDrop(int oldPos, int newPos) {
        super.onDrop(oldPos, newPos);

        // Uses the same clamp as move, keeping the new position off the plus button's slot.
        if(newPos == items.size()-1)
            newPos--;

        if(oldPos != newPos)
        {
            int start = oldPos > newPos ? newPos : oldPos;
            int end = oldPos > newPos ? oldPos : newPos;
            // The range includes both ends, so end is bumped to fit subList's exclusive bound: a
            // drop from 3 to 1 reports items 1 to 3.
            end++;

            if(itemsMovedListener != null)
            {
                // subList is a live view of items, not a copy, so the listener sees any later
                // changes at those positions.
                List<Object> subList = items.subList(start, end);
                itemsMovedListener.onItemsMoved(subList);
            }

            notifyDataSetChanged();

			// Saving happens only when the position really changed.
			saveSequence();
        }
    }

    public Object getItemForId(int id) {
        return mObjectIdArray.get(id);
    }

    public Object getItem(int position)
	{
		return items.get(position);
	}

    public List<Object> getItems() {
        return items;
    }

    public static interface OnItemsMovedListener
	{
		void onItemsMoved(List<java.lang.Object> sublist);
	}

    public void setItems(final List<Object> clips)
    {
        // Appends the plus button to the caller's own list, which then becomes the adapter's list
        // without copying.
        clips.add(new FreeFormPlusButton());
        items = clips;
		mObjectIdArray.clear();

		int size = clips.size();
		for(int i = 0; i < size; i++){
			Object object = clips.get(i);
			mObjectIdArray.put(object.hashCode(), object);
		}

		mLastAnimatedPosition = clips.size() - 1;
        notifyDataSetChanged();
    }

    public void addItem(FreeFormClip clip)
    {
        // Inserts before the plus button, so the clip's new index is size minus 2: [a,b,+] becomes
        // [a,b,c,+] and position 2 is notified.
        items.add(items.size()-1, clip);
		mObjectIdArray.put(clip.hashCode(), clip);
        notifyItemInserted(items.size() - 2);

		saveSequence();
    }

	public void removeItem(int position)
	{
		items.remove(position);
		notifyDataSetChanged();

		saveSequence();
	}

    public void removeItem(FreeFormClip clip)
    {
		// Matches by clip id rather than object identity, so a separately built FreeFormClip with
		// the same id is found.
		int position = getPosition(clip);

		if(position == -1)
			throw new RuntimeException("Could not find clip to remove in " + FreeFormAdapter.class.getSimpleName());
        removeItem(position);


        // The list update and sequence save are queued before the task that deletes the clip for
        // the timeline.
        TaskQueue.loadQueueDefault(context).execute(new DeleteFreeFormClipTask(timeline, clip));
    }

	private int getPosition(FreeFormClip clip)
	{
		for(int i = 0; i < items.size(); i++){
			Object o = items.get(i);
			if(o instanceof FreeFormClip){
				String id = ((FreeFormClip) o).getClipId();
				if(id.equals(clip.getClipId())){
					return i;
				}
			}
		}

		return -1;
	}

	public void clear()
    {
        items.clear();
        // A fresh plus button goes back in, so the list still ends with one.
        FreeFormPlusButton plusButton = new FreeFormPlusButton();
        items.add(plusButton);
        mObjectIdArray.put(plusButton.hashCode(), plusButton);
        notifyDataSetChanged();
    }

    public void setOnItemsMovedListener(OnItemsMovedListener onItemsMovedListener)
    {
        itemsMovedListener = onItemsMovedListener;
    }

	private void saveSequence()
	{
		// The version is raised before the snapshot, so the saved sequence carries the new number.
		timelineVersion++;
		TaskQueue.loadQueueDefault(context).execute(new SaveFreeFormSequenceTask(timeline, generateSequence()));
	}

    public FreeFormSequence generateSequence()
    {
        return new FreeFormSequence(items, timelineVersion);
    }

    public void setSequence(FreeFormSequence sequence)
    {
        List<Object> newSequence = new ArrayList<Object>();
        for(FreeFormClip clip : sequence.getSequence())
        {
            // New FreeFormClip objects are built from the ids, so the adapter holds its own
            // instances rather than the sequence's.
            newSequence.add(new FreeFormClip(clip.getClipId()));
        }
        // Adopting the stored version means the next save continues from it: version 7 followed by
        // one move saves 8.
        timelineVersion = sequence.getVersion();

        setItems(newSequence);
    }

    private static class FreeFormImageDownloader extends GoogleDriveImageDownloader
	{
        private final Timeline timeline;

        public FreeFormImageDownloader(Context context, Timeline timeline)
		{
            super(context);
            this.timeline = timeline;
        }

        /**
         * The path Picasso passes in is the clip id. Its thumbnail is looked up as thumb.jpg for
         * that clip within this timeline.
         */
        @Override protected AbstractDriveTask.MetadataCopy getThumbMetadata(String filePath) {
            return AbstractDriveTask.getFreeFormThumbnailMetadata(getGoogleApiClient(), timeline, new FreeFormClip(filePath), "thumb.jpg");
        }
    }
}
