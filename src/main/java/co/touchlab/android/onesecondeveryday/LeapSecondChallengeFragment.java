/*
 * Creates challenge fragments whose arguments carry the challenge id, list position and brand URL;
 * initButton is overridden to do nothing.
 */
package co.touchlab.android.onesecondeveryday;

import android.os.Bundle;

public class LeapSecondChallengeFragment extends BaseChallengeFragment {

    public static LeapSecondChallengeFragment newInstance(int challengeId, String brandUrl, int pos) {

        LeapSecondChallengeFragment fragment = new LeapSecondChallengeFragment();
        // Bundle sized for the three entries below.
        Bundle b = new Bundle(3);
        b.putInt("challenge_id", challengeId);
        b.putInt("challenge_pos", pos);
        b.putString("challenge_brand_url", brandUrl);

        fragment.setArguments(b);

        return fragment;
    }

    @Override
    protected void initButton() {
    }
}
