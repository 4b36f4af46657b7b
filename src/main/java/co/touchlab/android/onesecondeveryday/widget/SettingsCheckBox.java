/*
 * A CheckBox that uses the app's check drawable and restyles its label the first time text is set:
 * it pads the label with spaces and shrinks every line after the first to 14dp. The text turns
 * white when checked and gray when not. Below API 17 it computes its own left compound padding.
 */
package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.CheckBox;

import co.touchlab.android.onesecondeveryday.R;

public class SettingsCheckBox extends CheckBox 
{
	@SuppressWarnings("unused")
	private static final String TAG = "TypedfaceCheckBox";
	/**
	 * Guards the one-time restyle: setText inside onTextChanged calls onTextChanged again, and
	 * without this flag it would recurse. Later text changes are left unstyled.
	 */
	boolean mSet = false;

	public SettingsCheckBox(Context context) 
	{
		this(context, null);
	}

	public SettingsCheckBox(Context context, AttributeSet attrs) 
	{
		this(context, attrs, android.R.attr.checkboxStyle);
	}

	public SettingsCheckBox(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);

		// In the layout editor the default check drawable is kept.
		if(!isInEditMode())
		{
			setButtonDrawable(R.drawable.btn_check);
		}
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) 
	{
		if(!mSet)
		{
			mSet = true;

			// For example, "Wi-Fi\nOnly when charging" becomes " Wi-Fi\nOnly when charging ". The
			// newline is then found at index 6, and the span covers index 7 to the end.
			text = " " + text.toString().trim() + " ";

			Spannable span = new SpannableString(text);

			int space = text.toString().indexOf("\n");
			
			// With no newline, indexOf returns -1, so the span starts at 0 and the whole label
			// becomes 14dp; true makes the size density-independent.
			span.setSpan(new AbsoluteSizeSpan(14, true), space+1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			setText(span);
		}
		
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	public void setChecked(boolean checked)
	{
		int whiteColor = getResources().getColor(R.color.white);
		// Setting the color before super.setChecked means the new color is already in place when
		// the state changes.
		int textColor = checked ? whiteColor : Color.GRAY;
		setTextColor(textColor);
		super.setChecked(checked);
	}

	@Override
	public int getCompoundPaddingLeft()
	{
		int padding;
		if(Build.VERSION.SDK_INT < 17)
		{
			float paddingLeft = getResources().getDimension(R.dimen.padding_medium);
			// Built by hand as left padding, drawable padding and the padding_medium dimension,
			// truncated to whole pixels.
			padding = getPaddingLeft()+getCompoundDrawablePadding()+(int)paddingLeft;
		} else
		{
			padding = super.getCompoundPaddingLeft();
		}

		return padding;
	}
}
