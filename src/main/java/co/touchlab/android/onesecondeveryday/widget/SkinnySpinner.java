package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Spinner for the action bar whose dropdown is a ListPopupWindow of its own, so the caller can
 * close it with dismiss() (e.g. when a dropdown row handles its own click).
 */
public class SkinnySpinner extends Spinner
{
    private ListPopupWindow mPopup;

    public SkinnySpinner(Context context)
    {
        this(context, null);
    }

    public SkinnySpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean performClick()
    {
        final SpinnerAdapter adapter = getAdapter();
        if(adapter == null || adapter.getCount() == 0)
        {
            return false;
        }
        dismiss();
        mPopup = new ListPopupWindow(getContext());
        mPopup.setAnchorView(this);
        mPopup.setModal(true);
        mPopup.setAdapter(new DropDownAdapter(adapter));
        mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                setSelection(position);
                dismiss();
            }
        });
        mPopup.show();
        return true;
    }

    /**
     * Closes the dropdown if it is open.
     */
    public void dismiss()
    {
        if(mPopup != null)
        {
            mPopup.dismiss();
            mPopup = null;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Shows the spinner adapter's dropdown views in the popup list.
     */
    private static class DropDownAdapter extends BaseAdapter
    {
        private final SpinnerAdapter mAdapter;

        DropDownAdapter(SpinnerAdapter adapter)
        {
            mAdapter = adapter;
        }

        @Override
        public int getCount()
        {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            return mAdapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return mAdapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return !(mAdapter instanceof BaseAdapter) || ((BaseAdapter) mAdapter).areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position)
        {
            return !(mAdapter instanceof BaseAdapter) || ((BaseAdapter) mAdapter).isEnabled(position);
        }
    }
}
