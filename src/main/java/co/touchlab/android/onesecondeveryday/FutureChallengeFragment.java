/*
 * Shows a challenge that cannot be joined yet, on top of the shared challenge page. If the
 * challenge has a teaser video, the inactive button is hidden and a play control plays the teaser.
 * Otherwise the page is dimmed and the button says the challenge is not open yet.
 */
package co.touchlab.android.onesecondeveryday;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import co.touchlab.android.onesecondeveryday.data.orm.Challenge;

public class FutureChallengeFragment extends BaseChallengeFragment
{

    public static FutureChallengeFragment newInstance(int challengeId, String brandImageUrl, int position) {
        FutureChallengeFragment fragment = new FutureChallengeFragment();
        // The Bundle holds the challenge id, its position and the brand image URL under fixed
        // keys.
        Bundle args = new Bundle(3);
        args.putInt("challenge_id", challengeId);
        args.putInt("challenge_pos", position);
        args.putString("challenge_brand_url", brandImageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initButton() {
        final View rootView = getView();

        final Challenge challenge = getChallenge();

        Button button = (Button) rootView.findViewById(R.id.challenge_inactive);

        if(!TextUtils.isEmpty(challenge.teaserVideoPath)) {
            button.setVisibility(View.INVISIBLE);

            View play = rootView.findViewById(R.id.play);
            play.setVisibility(View.VISIBLE);
            play.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    handlePlayClick(challenge.teaserVideoPath);
                }
            });
        } else {
            // The dim view may be absent from the layout; then neither the dimming nor the
            // button's "not yet" label is applied.
            View dim = rootView.findViewById(R.id.dim);
            if(dim != null) {
                dim.setBackgroundColor(getResources().getColor(R.color.black_alpha));
                button.setText(getString(R.string.challenge_not_yet));
            }
        }
    }
}
