/*
 * Holds the plus cell of the freestyle list; it attaches only a click listener, so it cannot be
 * long-pressed or dragged, and a click posts a FreestylePlusClickedEvent.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.view.View;

import co.touchlab.android.threading.eventbus.EventBusExt;

public class FreestyleButtonViewHolder extends FreestyleViewHolder
{
    public FreestyleButtonViewHolder(FreestyleAdapter adapter, View view)
    {
        super(adapter, view);
    }

    @Override
    protected void setListeners()
    {
        container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        EventBusExt.getDefault().post(new FreestyleAdapter.FreestylePlusClickedEvent());
    }
}
