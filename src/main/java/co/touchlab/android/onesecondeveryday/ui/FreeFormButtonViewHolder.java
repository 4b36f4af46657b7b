/*
 * View holder for the trailing plus button. Its long-click handler consumes the event without
 * running FreeFormViewHolder's own handler.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.support.annotation.NonNull;
import android.view.View;

public class FreeFormButtonViewHolder extends FreeFormViewHolder {
    public FreeFormButtonViewHolder(FreeFormAdapter adapter, View row) {
        super(adapter, row);
    }

    @Override
    public boolean onLongClick(@NonNull View view) { // Disable drag & drop on the view holder.
        return true;
    }
}
