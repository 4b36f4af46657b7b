/*
 * Holds one freestyle clip cell in a drag-and-sort list: a click posts a FreestyleClipClickedEvent
 * carrying this holder on the default event bus, and a long click starts a drag unless a sync is
 * running. The constructor stores the root view as container, calls the overridable setListeners,
 * then looks up the thumbnail and progress bar, so a subclass such as the plus-button holder can
 * change which listeners are attached.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.ui.dragandsort.DragSortAdapter;
import co.touchlab.android.onesecondeveryday.ui.dragandsort.NoForegroundShadowBuilder;
import co.touchlab.android.onesecondeveryday.util.UIUtils;
import co.touchlab.android.onesecondeveryday.widget.AspectImageView;
import co.touchlab.android.threading.eventbus.EventBusExt;

public class FreestyleViewHolder extends DragSortAdapter.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener
{

    public ViewGroup container;
    AspectImageView thumbnail;
    ProgressBar progressBar;
    String dayString;

    public FreestyleViewHolder(FreestyleAdapter adapter, View view)
    {
        super(adapter, view);
        // container must be set before setListeners runs, since that method and its overrides
        // attach listeners to it; thumbnail and progressBar are still null at that point.
        this.container = (ViewGroup) view;

        setListeners();

        this.thumbnail = (AspectImageView) view.findViewById(R.id.cal_thumbnail);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
    }

    protected void setListeners()
    {
        container.setOnClickListener(this);
        container.setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(@NonNull final View view)
    {
        if(SyncService.isSyncRunning())
        {
            UIUtils.showImpossibleDueSync(view.getContext());
            // Returning false leaves the long click unconsumed and no drag starts.
            return false;
        }
        else
        {
            startDrag();
            return true;
        }
    }

    @Override
    public View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint)
    {
        return new NoForegroundShadowBuilder(itemView, touchPoint);
    }

    @Override
    public void onClick(View v)
    {
        EventBusExt.getDefault().post(new FreestyleAdapter.FreestyleClipClickedEvent(this));
    }
}
