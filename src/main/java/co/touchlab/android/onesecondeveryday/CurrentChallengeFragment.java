/*
 * Builds a challenge page from arguments holding a challenge id, a list position and a brand URL.
 * It decides which action area to show: a processing message while a clip is being made for this
 * challenge, the layout's default state once a single-submission challenge already has a clip or a
 * video, and otherwise the active controls in place of the inactive text.
 */
package co.touchlab.android.onesecondeveryday;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.data.orm.Challenge;
import co.touchlab.android.onesecondeveryday.tasks.CrowdClipMakerTask;

public class CurrentChallengeFragment extends BaseChallengeFragment {

    public static CurrentChallengeFragment newInstance(int id, String brandUrl, int pos) {
        CurrentChallengeFragment fragment = new CurrentChallengeFragment();
        Bundle arguments = new Bundle(4);
        arguments.putInt("challenge_id", id);
        arguments.putInt("challenge_pos", pos);
        arguments.putString("challenge_brand_url", brandUrl);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void initButton() {
        Challenge challenge = getChallenge();
        View root = getView();
        TextView inactive = (TextView) root.findViewById(R.id.challenge_inactive);

        // The clipping check comes first, so a challenge that is still processing shows the
        // processing text even if it already has a clip path.
        boolean processing = CrowdClipMakerTask.isClipping(getActivity(), challenge.localId);
        if (processing) {
            inactive.setText(R.string.processing_clip);
        } else if ((challenge.localClipPath != null || challenge.hasVideoSubmitted) && !challenge.multiSubmission) {
            return;
        } else {
            inactive.setVisibility(View.GONE);
            root.findViewById(R.id.challenge_active).setVisibility(View.VISIBLE);
        }
    }
}
