/*
 * An EditText that tracks the TextWatcher set through setTextWatcher and removes the previous one
 * before adding the next. Watchers added directly with addTextChangedListener are not tracked.
 */
package co.touchlab.android.onesecondeveryday.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class TextWatcherEditText extends EditText
{
  private TextWatcher textWatcher;

  public TextWatcherEditText(Context context)
  {
    this(context, null);
  }

  public TextWatcherEditText(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public TextWatcherEditText(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public void setTextWatcher(TextWatcher listener)
  {
    // Removing first keeps repeated calls from stacking watchers.
    removeTextWatcher();
    textWatcher = listener;
    addTextChangedListener(listener);
  }

  public void removeTextWatcher()
  {
    // With no watcher set yet, nothing is removed.
    if (textWatcher != null)
    {
      removeTextChangedListener(textWatcher);
    }
  }
}
