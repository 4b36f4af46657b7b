/*
 * Shows a challenge that can no longer be joined, offering playback when a compiled video exists
 * and a "too late" label otherwise. newInstance stores the challenge id, position and brand URL as
 * arguments, and initButton adjusts the buttons on the inherited challenge view.
 */
package co.touchlab.android.onesecondeveryday;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import co.touchlab.android.onesecondeveryday.data.orm.Challenge;

/**
* Fragment that shows an expired challenge
*/
public class PastChallengeFragment extends BaseChallengeFragment {
	public static PastChallengeFragment newInstance(final int challengeId, final String brandUrl, final int pos) {
		final PastChallengeFragment fragment = new PastChallengeFragment();

		// The bundle is sized for exactly the three arguments put into it.
		Bundle args = new Bundle(3);
		args.putInt("challenge_id", challengeId);
		args.putInt("challenge_pos", pos);
		args.putString("challenge_brand_url", brandUrl);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void initButton() {
		final Challenge challenge = getChallenge();
		// getView is dereferenced without a check, so initButton must run only after the view has
		// been created.
		final View root = getView();
		final Button inactive = (Button) root.findViewById(R.id.challenge_inactive);
		// A non-empty compiledVideoPath swaps the inactive button for the play button, and a click
		// passes that path to handlePlayClick.
		if(!TextUtils.isEmpty(challenge.compiledVideoPath)){
			//then the challenge has a compiled video that can be played
			inactive.setVisibility(View.INVISIBLE);
			final View play = root.findViewById(R.id.play);
			play.setVisibility(View.VISIBLE);
			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handlePlayClick(challenge.compiledVideoPath);
				}
			});
		} else {
			// With no compiled video, the inactive button stays visible and shows the "too late"
			// text instead.
			inactive.setText(getString(R.string.challenge_too_late));
		}
	}
}
