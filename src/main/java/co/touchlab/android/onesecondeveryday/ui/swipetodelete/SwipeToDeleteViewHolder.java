/*
 * Caches the row root, which must itself be a SwipeableFrameLayout, and the TextView with id
 * android.R.id.text1 inside it.
 */
package co.touchlab.android.onesecondeveryday.ui.swipetodelete;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class SwipeToDeleteViewHolder extends RecyclerView.ViewHolder
{

  public SwipeableFrameLayout swipeableFrameLayout;
  public TextView label;

  public SwipeToDeleteViewHolder(View itemView)
  {
    super(itemView);
    // A row layout whose root is another type makes this cast throw ClassCastException.
    swipeableFrameLayout = (SwipeableFrameLayout) itemView;
    label = (TextView) itemView.findViewById(android.R.id.text1);
  }
}
