/*
 * Asks for an email address before clipping a challenge. The challenge is loaded by id in the
 * background. Once it arrives, a terms link is shown if the challenge has a terms URL or terms
 * text, and only then is the confirm button wired. The field is pre-filled from a saved email or
 * the signed-in account name. Confirm checks the input, saves a non-empty email to the default
 * shared preferences and passes it to the listener; both confirm and deny dismiss the dialog.
 */
package co.touchlab.android.onesecondeveryday;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.orm.Challenge;
import co.touchlab.android.onesecondeveryday.data.orm.ChallengeQueryHelper;
import co.touchlab.android.onesecondeveryday.ui.BaseAsyncLoader;

import java.sql.SQLException;

public class EnterEmailDialog
        extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Challenge>, View.OnClickListener
{

    /**
     * Key for the challenge id, used both in the creation arguments and in saved state.
     */
    public static final String CHALLENGE_ID = "CHALLENGE_ID";

    public static final String TAG = EnterEmailDialog.class.getSimpleName();

    private EditText mEditText;
    private Challenge challenge;
    private String email;
    private TextView submit;
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mPrefs;
    private int challengeId;
    /**
     * Set only through the setter and never saved, so after the fragment is recreated it is null
     * and confirm simply dismisses.
     */
    private DialogCompletedListener listener;

    public static EnterEmailDialog newInstance(int id){
        EnterEmailDialog enterEmailDialog = new EnterEmailDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(CHALLENGE_ID, id);
        enterEmailDialog.setArguments(arguments);
        return enterEmailDialog;
    }

    @Override
    public Loader<Challenge> onCreateLoader(int id, Bundle bundle) {
        // Uses the challengeId read from the arguments in onCreate, which runs before
        // onActivityCreated starts this loader.
        return new ChallengeLoader(getActivity(), challengeId);
    }

    @Override
    public void onLoadFinished(Loader<Challenge> challengeLoader, Challenge challenge) {
        this.challenge = challenge;

        if (!TextUtils.isEmpty(challenge.tosUrl) || !TextUtils.isEmpty(challenge.tosText))
        {
            TextView tosText = (TextView) getView().findViewById(R.id.tosText);
            // The generic terms string is shown first and is replaced below when the challenge has
            // its own text.
            tosText.setText(Html.fromHtml(getString(R.string.tosText)));

            if(!TextUtils.isEmpty(challenge.tosText)){
                String text = challenge.tosText;
                // Every occurrence of TERMS and SERVICE is wrapped in <u> so Html.fromHtml
                // underlines it. For example, "TERMS OF SERVICE" becomes "<u>TERMS</u> OF
                // <u>SERVICE</u>".
                if(text.contains("TERMS")){
                    text = text.replace("TERMS", "<u>TERMS</u>");
                }
                if(text.contains("SERVICE")){
                    text = text.replace("SERVICE", "<u>SERVICE</u>");
                }
                    tosText.setText(Html.fromHtml(text));
            }

            tosText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle args = new Bundle();
                    // The URL is read from the field when the link is clicked. If the challenge
                    // only has terms text, this value may be empty.
                    args.putString("ARGS_URL", EnterEmailDialog.this.challenge.tosUrl);

                    WebViewDialogFragment dialogFragment = new WebViewDialogFragment();
                    dialogFragment.setArguments(args);
                    dialogFragment.show(getFragmentManager(), "dialogFragment");
                }
            });
        }

        // Confirm is wired only after the challenge loads, so tapping it earlier does nothing;
        // deny is wired straight away in onActivityCreated.
        submit.setOnClickListener(this);
    }

    @Override
    public void onLoaderReset(Loader<Challenge> challengeLoader)
    {

    }

    public static interface DialogCompletedListener{
        public void commenceClipping(String email);
    }

    public void setDialogCompletedListener(DialogCompletedListener dialogCompletedListener){
        listener = dialogCompletedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME removes the dialog frame, and the custom theme supplies the look.
        super.setStyle(STYLE_NO_FRAME, R.style.Theme_OSE_Dialog);

        challengeId = getArguments().getInt(CHALLENGE_ID);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The editor is kept for the dialog's lifetime and is used by the confirm handler.
        mEditor = mPrefs.edit();
    }

    @Override
    public void onResume() {
        // Clearing focus when the dialog resumes keeps the keyboard hidden until the user taps the
        // field.
        super.onResume();

        // Keep the keyboard from showing as soon as this dialog is launched.
        mEditText.clearFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_enter_email, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View root = getView();


        mEditText = (EditText) root.findViewById(R.id.enter_email);

        // A saved email takes priority over the account name; if both are empty, the field stays
        // blank.
        String emailFromPrefs = mPrefs.getString("notify_crowds_email", null);
        String emailFromAccount = AppPreferences.getInstance(getActivity()).getSignInAccountName();

        if (!TextUtils.isEmpty(emailFromPrefs)){
            mEditText.setText(emailFromPrefs);
        } else if (!TextUtils.isEmpty(emailFromAccount)) {
            mEditText.setText(emailFromAccount);
        }

        root.findViewById(R.id.dialog_deny).setOnClickListener(this);
        submit = (TextView) root.findViewById(R.id.dialog_confirm);

        // Loader id 0 is local to this fragment's LoaderManager. No arguments are needed, because
        // the loader gets challengeId directly.
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CHALLENGE_ID, challengeId);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.dialog_confirm) {
            String editTextInput = mEditText.getText().toString().trim();
            // A blank input is allowed and skips the email. Only non-empty invalid input, such as
            // "abc", shows a toast and keeps the dialog open.
            if (!editTextInput.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(editTextInput).matches()) {
                Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!editTextInput.isEmpty()) {
                email = editTextInput;
                // commit() writes synchronously, so the address is stored for the next pre-fill
                // before clipping begins.
                mEditor.putString("notify_crowds_email", email).commit();
            }

            if (listener != null) {
                // When the input was blank, email is still null here, so the listener receives
                // null.
                listener.commenceClipping(email);
            }
        }

        // Reached by deny and by a valid confirm alike.
        dismiss();
    }

    /**
     * Fetches one challenge by id off the main thread and turns a SQLException into a
     * RuntimeException.
     */
    public static class ChallengeLoader extends BaseAsyncLoader<Challenge>{

        private int challengeId;

        public ChallengeLoader(Context context, int challengeId) {
            super(context);
            this.challengeId = challengeId;
        }

        @Override
        public Challenge loadInBackground() {
            try {
                return ChallengeQueryHelper.findChallengeForId(getContext(), challengeId);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected String getBroadcastString() {
            return "CHALLENGE_TABLE";
        }
    }
}
