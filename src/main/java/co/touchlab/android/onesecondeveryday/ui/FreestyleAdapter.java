/*
 * Feeds a drag-sortable RecyclerView of a timeline's freestyle clips, always ending in one
 * plus-button entry that stays last. Rows for clips load thumb.jpg from the clip's folder through
 * Picasso, or show black while the clipper queue reports the clip as processing. Item ids are
 * object hash codes, and mObjectIdArray maps them back so DragSortAdapter can resolve drag ids to
 * positions. Every add, removal and reorder bumps timelineVersion and queues a
 * SaveFreestyleSequenceTask with the new order; removing a clip also records the folder removal
 * and queues a DeleteFreestyleClipTask.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.storage.DeletedFoldersStorage;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.DeleteFreestyleClipTask;
import co.touchlab.android.onesecondeveryday.tasks.SaveFreestyleSequenceTask;
import co.touchlab.android.onesecondeveryday.tasks.data.FreestyleClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.queries.ProcessingQuery;
import co.touchlab.android.onesecondeveryday.ui.dragandsort.DragSortAdapter;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.threading.tasks.TaskQueue;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Freestyle clips
 * Handles dragging and rearranging content
 */
public class FreestyleAdapter extends DragSortAdapter<FreestyleViewHolder> {

	public static final String TAG = FreestyleAdapter.class.getSimpleName();

	/**
	 * View types: a clip row or the plus button; getItemViewType chooses by whether the entry is a
	 * FreestyleClip.
	 */
	public static final int TYPE_CLIP = 0;
	public static final int TYPE_BUTTON = 1;

	private final Context context;

	private LayoutInflater inflater;
	/**
	 * Invariant kept by setItems and addItem: the last entry is the plus button, and clips sit
	 * before it.
	 */
	private List<Object> items; //Holds FreestyleClip objects and the special + button as an Object

	private OnItemsMovedListener itemsMovedListener;

	//Maps item hash codes to items
	private SparseArray<Object> mObjectIdArray = new SparseArray<>();

	private Timeline timeline;

	/**
	 * Increased before each save and carried into generateSequence; setSequence takes it from a
	 * loaded sequence.
	 */
	private int timelineVersion;

	public FreestyleAdapter(RecyclerView recyclerView, Context context, Timeline timeline, FloatingActionButton fabPlay) {
		super(recyclerView, fabPlay);
		this.timeline = timeline;
		// The application context is stored and used for inflation, Picasso and task queues.
		this.context = context.getApplicationContext();
		inflater = LayoutInflater.from(context.getApplicationContext());
		items = new ArrayList<>();
		items = new ArrayList<>();
	}

	private co.touchlab.android.onesecondeveryday.ui.recycler.RecyclerItemClickListener.OnItemClickListener itemClickedListener;

	public void setOnRecyclerItemClickListener(co.touchlab.android.onesecondeveryday.ui.recycler.RecyclerItemClickListener.OnItemClickListener listener){
		itemClickedListener = listener;
	}

	@Override
	public FreestyleViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		FreestyleViewHolder vh;
		if (type == TYPE_CLIP) {
			View freestyleItem = inflater.inflate(R.layout.item_freestyle, parent, false);
			vh = new FreestyleViewHolder(this, freestyleItem);

		} else {
			View freestyleItem = inflater.inflate(R.layout.item_freestyle_plus, parent, false);
			vh = new FreestyleButtonViewHolder(this, freestyleItem);
		}
		return vh;
	}

	@Override
	public void onBindViewHolder(FreestyleViewHolder holder, int position) {
		//Handle the plus button if need be
		if (holder instanceof FreestyleButtonViewHolder) {

			// The plus button needs no binding; its holder's layout is complete as inflated.
			return;
		}
		//If holder isn't the Plus button, handle freestyle clips
		FreestyleClip clip = (FreestyleClip) getItem(position);
		holder.dayString = clip.getClipId();


		ProcessingQuery processingQuery = new ProcessingQuery(clip.getClipId(), timeline);
		// Asks the clipper task queue whether this clip id is still being made; the query fills in
		// dayProcessing.
		AbstractClipMakerTask.loadClipperQueue(context).query(processingQuery);
		holder.progressBar.setVisibility((processingQuery.dayProcessing) ? View.VISIBLE : View.GONE);

		//No clip in progress, load the file
		if (!processingQuery.dayProcessing) {
			TouchlabLog.d(getClass(), clip.getClipId() + " is not processing, fetching thumbnail");
			Picasso.with(context)
					.load(new File(timeline.getDirectoryPath() + File.separator + clip.getClipId() + File.separator + "thumb.jpg"))
					.into(holder.thumbnail);
		}
		//Clip still processing, show loading state
		else {
			TouchlabLog.d(getClass(), clip.getClipId() + " is processing");
			holder.thumbnail.setImageResource(R.color.black);

		}
		// Hides the content of the row being dragged, compared by item id, so it looks empty under
		// the drag.
		holder.container.setVisibility(getDraggingId() == getItemId(position) ? View.INVISIBLE : View.VISIBLE);

		holder.container.postInvalidate();
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof FreestyleClip ? TYPE_CLIP : TYPE_BUTTON;
	}

	@Override
	public long getItemId(int i) {
		// Ids come from hashCode, so they fit in an int; getPositionForId casts back to int to
		// look them up.
		return items.get(i).hashCode();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getPositionForId(long id) {
		Object clip = getItemForId((int) id);

		return items.indexOf(clip);
	}

	/**
	 * DragSortAdapter handles touch dragging and calls this method to move items.
	 */
	@Override
	public boolean move(int fromPosition, int toPosition) {
		// A drop onto the plus button's slot is moved one earlier, so the button stays last; e.g.
		// with 5 items a target of 4 becomes 3.
		if (toPosition == items.size() - 1) {
			toPosition--;
		}
		if (fromPosition == -1 || toPosition == -1 || fromPosition == toPosition) {
			return false;
		}

		// Move the item in the internal list.
		items.add(toPosition, items.remove(fromPosition));

		return true;
	}

	@Override
	public void onDrop(int draggingId, int hoverId, boolean isTouchEnd) {
		super.onDrop(draggingId, hoverId, isTouchEnd);

		int actualHoverId = hoverId;
		// Same clamp as move: hovering over the plus button counts as the last clip.
		if (actualHoverId == items.size() - 1) {
			actualHoverId--;
		}

		if (isTouchEnd) {
			// Delete the item.
			removeItem((FreestyleClip) items.get(actualHoverId));
		} else if (draggingId != actualHoverId) {
			int start = draggingId;
			int end = actualHoverId;

			// Find the starting position and ending position.
			if (draggingId > actualHoverId) {
				start = actualHoverId;
				end = draggingId;
			}
			if (itemsMovedListener != null) {
				// subList is a live view of items covering start to end inclusive; the listener
				// gets every item whose position changed.
				List<Object> movedItems = items.subList(start, end + 1);
				itemsMovedListener.onItemsMoved(movedItems);
			}

			// Notify the adapter of an item getting dragged to a new location.
			// This will force an update of the data in the view holders.
			notifyDataSetChanged();

			saveSequence();
		}
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		// Do nothing.
	}

	public Object getItemForId(int itemId) {
		return mObjectIdArray.get(itemId);
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	public List<Object> getItems() {
		return items;
	}

	public void setItems(List<Object> objects) {
		// Appends the plus button to the caller's list, which the adapter then uses as its own,
		// and re-keys every entry by hash code.
		objects.add(new FreestylePlusButton());
		this.items = objects;
		mObjectIdArray.clear();

		int count = objects.size();
		for (int i = 0; i < count; i++) {
			Object object = objects.get(i);
			mObjectIdArray.put(object.hashCode(), object);
		}

		notifyDataSetChanged();
	}

	public void addItem(FreestyleClip clip) {
		// Place it before the button at the end. That way, the user sees the item
		// appear before they click the add button again.
		items.add(items.size() - 1, clip);
		// Registered by hash code so getPositionForId can resolve the new clip while dragging.
		mObjectIdArray.put(clip.hashCode(), clip);

		// After inserting before the button, the new clip sits at size - 2; e.g. 2 clips plus the
		// button become 4 items, and position 2 is reported.
		notifyItemInserted(items.size() - 2);

		saveSequence();
	}

	public void removeItem(int position) {

		if(items.get(position) instanceof FreestyleClip){
			// Only clips have folders; the folder removal is recorded before the entry leaves the
			// list.
			DeletedFoldersStorage.onLocalFolderRemove(context, timeline.directoryPath, ((FreestyleClip) items.get(position)).getClipId());
		}

		items.remove(position);
		// The plus button is not a clip.
		timeline.setClipCount(getItemCount() - 1);
		notifyDataSetChanged();

		saveSequence();
	}

	public void removeItem(FreestyleClip model) {
		int pos = getPosition(model);
		if(pos == -1){
			// Fails loudly when no entry has a matching clip id.
			throw new RuntimeException("Could not find clip to remove in FreestyleAdapter");
		}
		removeItem(pos);

		// The file delete is queued only after the list and saved sequence no longer hold the
		// clip.
		TaskQueue taskQueue = TaskQueue.loadQueueDefault(context);
		DeleteFreestyleClipTask deleteTask = new DeleteFreestyleClipTask(timeline, model);
		taskQueue.execute(deleteTask);
	}

	/**
	 * Returns index for clip within adapter's list of items. If not found return -1.
	 *
	 * @param model Clip's data.
	 * @return clip's index within the adapter's items
	 */
	private int getPosition(FreestyleClip model) {
		// Matches by clip id, not object identity, so a copy made by setSequence is found too.
		for (int i = 0; i < items.size(); i++) {
			Object o = items.get(i);
			if (o instanceof FreestyleClip) {
				String id = ((FreestyleClip) o).getClipId();
				if (id.equals(model.getClipId())) return i;
			}
		}
		return -1;
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public void setOnItemsMovedListener(OnItemsMovedListener listener) {
		this.itemsMovedListener = listener;
	}

	public interface OnItemsMovedListener {
		void onItemsMoved(List<Object> movedItems);
	}

	private void saveSequence() {
		// Incremented before generateSequence, so each queued save carries a higher version than
		// the one before.
		timelineVersion++;

		SaveFreestyleSequenceTask saveTask = new SaveFreestyleSequenceTask(timeline, generateSequence());
		TaskQueue.loadQueueDefault(context).execute(saveTask);
	}

	/**
	 * Event for a clicked FreestyleViewHolder
	 */
	public static class FreestyleClipClickedEvent {
		public FreestyleViewHolder freestyleViewHolder;

		public FreestyleClipClickedEvent(FreestyleViewHolder freestyleViewHolder) {
			this.freestyleViewHolder = freestyleViewHolder;
		}
	}

	public static class FreestylePlusClickedEvent {
	}

	public FreestyleSequence generateSequence() {
		// Passes the full item list, plus button included, with the version and the user's app id.
		return new FreestyleSequence(items, timelineVersion, AppPreferences.getInstance(context).getUserAppId());
	}

	public void setSequence(FreestyleSequence sequence) {
		List<Object> clips = new ArrayList<>();

		for (FreestyleClip clip : sequence.getSequence()) {
			// Each clip is rebuilt from its id alone, so the adapter never shares objects with the
			// loaded sequence.
			clips.add(new FreestyleClip(clip.getClipId()));
		}

		timelineVersion = sequence.getVersion();
		setItems(clips);
	}

	public static class FreestylePlusButton {
		//No-op, just used for a button type
	}
}
