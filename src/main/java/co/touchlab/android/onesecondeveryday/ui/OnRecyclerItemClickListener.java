/*
 * Callback for a clicked list item, giving its position, view and typed itemId.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.view.View;

public interface OnRecyclerItemClickListener<G>
{
	void onItemClick(int position, View view, G itemId);
}
