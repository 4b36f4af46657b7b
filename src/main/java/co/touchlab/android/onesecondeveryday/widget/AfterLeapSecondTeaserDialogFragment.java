/*
 * Shows an untitled, non-cancelable dialog with one body text set and the second body hidden. It
 * logs an analytics event when created and another when either button is pressed. Both buttons go
 * through the overridden dismiss, which stores a seen flag in AppPreferences before closing. The
 * watch button then opens a web address with an ACTION_VIEW intent. Because the dialog cannot be
 * cancelled, back presses and outside taps do not close it.
 */
package co.touchlab.android.onesecondeveryday.widget;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

public class AfterLeapSecondTeaserDialogFragment extends DialogFragment
{
  public static final String TAG = AfterLeapSecondTeaserDialogFragment.class.getSimpleName();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Removes the title area and applies the dialog_slide theme.
    super.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_slide);
    // Back presses and outside taps do not close the dialog, so the dismiss paths are the two
    // buttons or an explicit dismiss call.
    super.setCancelable(false);

    TouchlabLog.sendAnalytics(getActivity(), "leap_second", "saw_teaser_banner", String.valueOf(OseApplication.version), null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_leap_second_dialog, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // Also asks the dialog window itself for no title, on top of the style set in onCreate.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    ((TextView) view.findViewById(R.id.banner_body_a)).setText(R.string.ls_challenge_desc_past);

    // INVISIBLE keeps the view's space in the layout, unlike GONE.
    view.findViewById(R.id.banner_body_b).setVisibility(View.INVISIBLE);

    View close = view.findViewById(R.id.close);
    close.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        TouchlabLog.sendAnalytics(getActivity(), "Leap_Second", "Close_CTA_Timeline_Overlay_Post", String.valueOf(OseApplication.version), null);
        // This goes through the dismiss override below, so the seen flag is stored.
        dismiss();
      }
    });

    Button watch = (Button) view.findViewById(R.id.watch);
    watch.setText(R.string.go_to_gallery);
    watch.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        TouchlabLog.sendAnalytics(getActivity(), "Leap_Second", "Learn_More_CTA_Timeline_Overlay_Post", String.valueOf(OseApplication.version), null);
        // Dismissing first stores the seen flag before another activity takes over.
        dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.campaign.example/"));
        startActivity(intent);
      }
    });
  }

  @Override
  public void dismiss()
  {
    // Writes the flag on every dismiss that passes through this override, before the dialog
    // closes.
    AppPreferences.getInstance(getActivity()).applyPreference("has_seen_after_leap_second_dialog", true);
    super.dismiss();
  }
}
