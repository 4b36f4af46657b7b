package co.touchlab.android.onesecondeveryday;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One page of TutorialActivity: the Tutorial in the "tutorial" argument gives its header, its
 * text and its background.
 */
public class TutorialFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TutorialActivity.Tutorial tutorial = getArguments().getParcelable("tutorial");
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ((TextView) view.findViewById(R.id.tutorial_header)).setText(tutorial.header);
        ((TextView) view.findViewById(R.id.tutorial_text)).setText(tutorial.bottomText);
        // The background is not parcelled, so a page restored from saved state has none.
        if(tutorial.background != 0)
        {
            view.setBackgroundResource(tutorial.background);
        }
        return view;
    }
}
