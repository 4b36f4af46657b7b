package co.touchlab.android.onesecondeveryday.ui.recycler;

import android.view.View;

/**
 * Holds the item callbacks of the clip grid adapters.
 */
public final class RecyclerItemClickListener {
    private RecyclerItemClickListener() {
    }

    public interface OnItemClickListener {
        /**
         * @param x touch x inside the item, 0 when unknown
         * @param y touch y inside the item, 0 when unknown
         */
        void onItemClick(View view, int position, float x, float y);

        void onItemDelete(View view, int position);

        void onItemLongClick(float x, float y);
    }
}
