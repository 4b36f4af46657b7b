/*
 * Shows a non-cancelable dialog that plays a bundled teaser video and offers two buttons. Both
 * send an analytics event and dismiss; "get started" then asks the host activity to begin the
 * leap-second flow. Every dismissal through dismiss() stores "has_seen_leap_second_day_dialog" in
 * the app preferences.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.VideoView;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

public class LeapSecondDayDialogFragment extends DialogFragment
{
    public static final String TAG = LeapSecondDayDialogFragment.class.getSimpleName();
    private VideoView videoView;

    public interface LeapSecondInterface{
        public void startLeapSecondFlow();
    }

    private LeapSecondInterface leapSecondInterface;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The host activity must implement LeapSecondInterface; otherwise this cast throws
        // ClassCastException when the dialog attaches.
        leapSecondInterface = (LeapSecondInterface)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        super.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_slide);
        // Back presses and outside touches do not close the dialog; the buttons below do.
        super.setCancelable(false);
    }
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState){
        return layoutInflater.inflate(R.layout.fragment_leap_second_day_dialog, container, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Nothing happens if the video has already finished; a stopped view stays hidden, since
        // nothing restarts it on resume.
        if (videoView.isPlaying())
        {
            // Stop the video from playing and hide the video view.
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
        }
    }
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Remove the dialog's title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        int id = R.raw.ls_teaser;
        // Landscape plays ls_teaser and portrait switches to ls_teaser_v; the choice is made once,
        // when the view is created.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            id = R.raw.ls_teaser_v;
        }

        // Set up the video
        String uriPath = "android.resource://" + getActivity().getPackageName() + "/" + id;
        // Builds an android.resource URI from the package name and the raw resource id, the form
        // VideoView accepts for bundled media.
        Uri uri = Uri.parse(uriPath);

        videoView = (VideoView) view.findViewById(R.id.background);

        videoView.setVideoURI(uri);
        // Playback starts at once; the completion listener below hides the view when the clip
        // ends.
        videoView.start();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(final MediaPlayer mp)
            {
                videoView.setVisibility(View.GONE);
            }
        });

        View cancel = view.findViewById(R.id.close);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                TouchlabLog.sendAnalytics(getActivity(), "Leap_Second", "No_Thanks_Timeline", String.valueOf(OseApplication.version), null);
                LeapSecondDayDialogFragment.this.dismiss();
            }
        });

        View watch_video = view.findViewById(R.id.get_started);
        watch_video.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                TouchlabLog.sendAnalytics(getActivity(), "Leap_Second", "Get_Started_Timeline", String.valueOf(OseApplication.version), null);
                // dismiss runs first, so the "seen" preference is stored before the host starts
                // the leap-second flow.
                LeapSecondDayDialogFragment.this.dismiss();
                leapSecondInterface.startLeapSecondFlow();
            }
        });
    }

    @Override
    public void dismiss()
    {
        // Uses getActivity(), so this needs the fragment to still be attached to its activity.
        AppPreferences.getInstance(getActivity()).applyPreference("has_seen_leap_second_day_dialog", true);
        super.dismiss();
    }
}
