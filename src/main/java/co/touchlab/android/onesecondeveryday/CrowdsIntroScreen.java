/*
 * Full-screen, untitled dialog introducing crowds. Its confirm button turns off the intro flag,
 * asks the hosting MainActivity to launch crowds, and then dismisses itself, so the dialog must be
 * hosted by MainActivity.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;

/**
 * Dialog introducing the crowds concept
 */

public class CrowdsIntroScreen extends DialogFragment
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The style must be set before the dialog is created, which is why it is set in onCreate.
		super.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_OSE_Fullscreen_Animated_Translate);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_dialog_crowds_intro, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Wired in onActivityCreated, when getView already returns the inflated layout.
		getView().findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Stored first, so the intro is not shown again even if launching crowds fails.
				AppPreferences.getInstance(getActivity()).setShowIntroScreen(false);
				((MainActivity) getActivity()).launchCrowds();
				dismiss();

			}
		});

	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}
}
