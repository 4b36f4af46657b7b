package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Spinner for the action bar. It is only as wide as the selected item (a platform dropdown
 * spinner widens to its widest row), and its dropdown is a ListPopupWindow of its own, sized to the
 * rows, so the caller can close it with dismiss() (e.g. when a dropdown row handles its own
 * click).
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
        // Dialog mode: no widening to the widest row and no drag-to-open platform popup.
        super(context, attrs, android.R.attr.spinnerStyle, Spinner.MODE_DIALOG);
    }

    @Override
    public boolean performClick()
    {
        SpinnerAdapter adapter = getAdapter();
        if(adapter == null || adapter.getCount() == 0)
        {
            return false;
        }
        dismiss();
        mPopup = new ListPopupWindow(getContext());
        mPopup.setAnchorView(this);
        mPopup.setModal(true);
        DropDownAdapter dropDownAdapter = new DropDownAdapter(adapter);
        mPopup.setAdapter(dropDownAdapter);
        mPopup.setContentWidth(Math.max(getWidth(), measureRows(dropDownAdapter)));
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

    private int measureRows(DropDownAdapter adapter)
    {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        FrameLayout parent = new FrameLayout(getContext());
        int width = 0;
        for(int i = 0; i < adapter.getCount(); i++)
        {
            View row = adapter.getView(i, null, parent);
            if(row.getLayoutParams() == null)
            {
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.measure(widthSpec, heightSpec);
            width = Math.max(width, row.getMeasuredWidth());
        }
        return width;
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
