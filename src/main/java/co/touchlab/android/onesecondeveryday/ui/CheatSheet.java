/*
 * Shows a view's label as a short toast on long press. The toast goes just above the view, or just
 * below it when the view's top is closer to the screen top than an estimated toast height. The
 * setup overloads differ only in where the label comes from, and remove detaches the listener.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class CheatSheet
{
	/**
	 * The content description is read at press time, so later changes to it are picked up.
	 */
	public static void setup(final View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				CharSequence contentDescription = v.getContentDescription();
				return showCheatSheet(v, contentDescription);
			}
		});
	}

	public static void setup(final View view, final int charSequence) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The string resource is resolved on every long press, through the pressed view's
				// context.
				CharSequence contentDescription = v.getContext().getString(charSequence);
				return showCheatSheet(v, contentDescription);
			}
		});
	}

	public static void setup(final View view, final CharSequence charSequence) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				CharSequence contentDescription = charSequence;
				return showCheatSheet(v, contentDescription);
			}
		});
	}

	public static void remove(View view) {
		view.setOnLongClickListener(null);
	}


	private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

	private static boolean showCheatSheet(View view, CharSequence contentDescription) {
		// Returning false leaves the long click unconsumed when there is no text to show.
		if (TextUtils.isEmpty(contentDescription)) {
			return false;
		}

		final int[] screenPos = new int[2];
		final Rect displayFrame = new Rect();
		view.getLocationOnScreen(screenPos);
		view.getWindowVisibleDisplayFrame(displayFrame);

		final Context context = view.getContext();
		final int viewWidth = view.getWidth();
		final int viewHeight = view.getHeight();
		// The horizontal offset is measured from the screen centre because of CENTER_HORIZONTAL
		// gravity. A 100 px wide view at x 900 on a 1080 px screen centres at 950, giving an
		// offset of 410.
		final int viewCenterX = screenPos[0] + viewWidth / 2;
		final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Converts the dip estimate to pixels; at density 2.0 this is 96 px.
		final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS
				* context.getResources().getDisplayMetrics().density);
		Toast cheatSheet = Toast.makeText(context, contentDescription, Toast.LENGTH_SHORT);
		// Below is chosen when the view's top on screen is less than one toast height, e.g. a top
		// of 50 px against a 96 px estimate.
		boolean showBelow = screenPos[1] < estimatedToastHeight;
		if (showBelow) {
			// Show below
			// Offsets are after decorations (e.g. status bar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2,
					screenPos[1] - displayFrame.top + viewHeight);
		} else {
			// Show above
			// Offsets are after decorations (e.g. status bar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2,
					screenPos[1] - displayFrame.top - estimatedToastHeight);
		}
		cheatSheet.show();
		return true;
	}
}
