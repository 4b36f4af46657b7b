package co.touchlab.android.onesecondeveryday.ui.dragandsort;

import android.graphics.Point;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * RecyclerView adapter whose rows can be reordered by platform drag and drop. A view holder starts
 * the drag (startDrag(), usually on long click); while the shadow moves over other rows the
 * dragged item is moved there live through move(). Dropping ends the drag with onDrop(); when a
 * drop target button was given, a drop on it is reported with isTouchEnd set (the caller deletes
 * the item). Items need stable ids (setHasStableIds(true)); the dragged row can hide itself by
 * comparing getItemId with getDraggingId().
 * <p/>
 * While attached, the adapter also listens to the RecyclerView's touches, only to remember where
 * the finger went down, so the drag shadow is held at that point.
 */
public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH>
        implements RecyclerView.OnItemTouchListener
{
    private final RecyclerView mRecyclerView;
    private final View mDropTarget;

    private long mDraggingId = RecyclerView.NO_ID;
    private int mDragStartPosition = RecyclerView.NO_POSITION;
    private final Point mLastTouch = new Point();

    public DragSortAdapter(RecyclerView recyclerView)
    {
        this(recyclerView, null);
    }

    /**
     * @param dropTarget button that deletes the item dropped on it, or null
     */
    public DragSortAdapter(RecyclerView recyclerView, FloatingActionButton dropTarget)
    {
        mRecyclerView = recyclerView;
        mDropTarget = dropTarget;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnItemTouchListener(this);
        recyclerView.setOnDragListener(new RecyclerDragListener());
        if(mDropTarget != null)
        {
            mDropTarget.setOnDragListener(new DropTargetDragListener());
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnItemTouchListener(this);
        recyclerView.setOnDragListener(null);
        if(mDropTarget != null)
        {
            mDropTarget.setOnDragListener(null);
        }
    }

    /**
     * @return adapter position of the item with this id, -1 when unknown
     */
    public abstract int getPositionForId(long id);

    /**
     * Moves the item in the data set. The adapter notifies the move itself.
     *
     * @return true when the item moved
     */
    public abstract boolean move(int fromPosition, int toPosition);

    /**
     * @return id of the item being dragged, RecyclerView.NO_ID when there is no drag
     */
    public long getDraggingId()
    {
        return mDraggingId;
    }

    /**
     * Called when a drag ends.
     *
     * @param draggingPos position of the item when the drag started
     * @param hoverPos    position of the item now
     * @param isTouchEnd  true when it was dropped on the drop target
     */
    public void onDrop(int draggingPos, int hoverPos, boolean isTouchEnd)
    {
        onDrop(draggingPos, hoverPos);
    }

    /**
     * Called by onDrop(int, int, boolean) with the start and end positions of the dragged item.
     */
    public void onDrop(int oldPos, int newPos)
    {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e)
    {
        if(e.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            mLastTouch.set((int) e.getX(), (int) e.getY());
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e)
    {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
    }

    void startDrag(ViewHolder holder)
    {
        int position = holder.getAdapterPosition();
        if(position == RecyclerView.NO_POSITION || mDraggingId != RecyclerView.NO_ID)
        {
            return;
        }
        View itemView = holder.itemView;
        Point touchPoint = new Point(mLastTouch.x - itemView.getLeft(), mLastTouch.y - itemView.getTop());
        View.DragShadowBuilder shadow = holder.getShadowBuilder(itemView, touchPoint);

        mDraggingId = holder.getItemId();
        mDragStartPosition = position;
        boolean started;
        if(Build.VERSION.SDK_INT >= 24)
        {
            started = itemView.startDragAndDrop(null, shadow, mDraggingId, 0);
        }
        else
        {
            started = itemView.startDrag(null, shadow, mDraggingId, 0);
        }
        if(started)
        {
            notifyItemChanged(position);
        }
        else
        {
            mDraggingId = RecyclerView.NO_ID;
            mDragStartPosition = RecyclerView.NO_POSITION;
        }
    }

    private void hoverAt(float x, float y)
    {
        // Scroll when the shadow is near the top or bottom edge.
        int edge = mRecyclerView.getHeight() / 8;
        if(y < edge)
        {
            mRecyclerView.scrollBy(0, -edge / 4);
        }
        else if(y > mRecyclerView.getHeight() - edge)
        {
            mRecyclerView.scrollBy(0, edge / 4);
        }

        View child = mRecyclerView.findChildViewUnder(x, y);
        if(child == null)
        {
            return;
        }
        int target = mRecyclerView.getChildAdapterPosition(child);
        int current = getPositionForId(mDraggingId);
        if(target == RecyclerView.NO_POSITION || current == -1 || target == current)
        {
            return;
        }
        if(move(current, target))
        {
            int moved = getPositionForId(mDraggingId);
            if(moved != -1 && moved != current)
            {
                notifyItemMoved(current, moved);
            }
        }
    }

    private void endDrag(boolean onDropTarget)
    {
        if(mDraggingId == RecyclerView.NO_ID)
        {
            return;
        }
        int start = mDragStartPosition;
        int end = getPositionForId(mDraggingId);
        mDraggingId = RecyclerView.NO_ID;
        mDragStartPosition = RecyclerView.NO_POSITION;
        if(end != -1)
        {
            notifyItemChanged(end);
            onDrop(start, end, onDropTarget);
        }
    }

    private class RecyclerDragListener implements View.OnDragListener
    {
        @Override
        public boolean onDrag(View v, DragEvent event)
        {
            if(mDraggingId == RecyclerView.NO_ID)
            {
                return false;
            }
            switch(event.getAction())
            {
                case DragEvent.ACTION_DRAG_LOCATION:
                    hoverAt(event.getX(), event.getY());
                    break;
                case DragEvent.ACTION_DROP:
                    endDrag(false);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Dropped outside every target: the item stays where it was moved to.
                    endDrag(false);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    private class DropTargetDragListener implements View.OnDragListener
    {
        @Override
        public boolean onDrag(View v, DragEvent event)
        {
            if(mDraggingId == RecyclerView.NO_ID)
            {
                return false;
            }
            switch(event.getAction())
            {
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setScaleX(1.2f);
                    v.setScaleY(1.2f);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    break;
                case DragEvent.ACTION_DROP:
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    endDrag(true);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder
    {
        private final DragSortAdapter<?> mAdapter;

        public ViewHolder(DragSortAdapter<?> adapter, View itemView)
        {
            super(itemView);
            mAdapter = adapter;
        }

        /**
         * Starts dragging this row.
         */
        public final void startDrag()
        {
            mAdapter.startDrag(this);
        }

        /**
         * Shadow shown under the finger while dragging; touchPoint is where the finger is, relative
         * to itemView.
         */
        public View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint)
        {
            return new View.DragShadowBuilder(itemView);
        }
    }
}
