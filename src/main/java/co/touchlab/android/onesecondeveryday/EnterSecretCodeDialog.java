/*
 * Shows a dialog where the user types a code, hands it to the hosting activity and then shows the
 * outcome the activity reports back. Submitting greys out the buttons, shows a progress view,
 * passes the text to CodeEnteredListener.codeEntered and hides the keyboard. The host then calls
 * updateViews: success swaps the input for a congratulation and a close button, and failure
 * re-enables the buttons and shows a sorry message. The enabled state of the cancel button doubles
 * as a "no check pending" flag, read by both the text watcher and the keyboard Done action.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class EnterSecretCodeDialog extends DialogFragment {

    public static String TAG = "EnterSecretCodeDialog";

    private EditText code;
    private View progressBar;
    private View buttons;
    private View congrats;
    private View close;
    private View cancel;
    private TextView submit;
    private View sorry;
    /**
     * The hosting activity, set in onAttach; it receives every submitted code.
     */
    private CodeEnteredListener listener;

    public static EnterSecretCodeDialog newInstance() {
        return new EnterSecretCodeDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(
            R.layout.fragment_enter_secret,
            container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement CodeEnteredListener, otherwise attaching fails at once with
            // a RuntimeException naming the activity class.
            listener = (CodeEnteredListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(activity.getLocalClassName() + " must implement CodeEnteredListener boo.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style and theme must be set in onCreate, before the dialog is built; STYLE_NO_TITLE
        // drops the title area.
        super.setStyle(STYLE_NO_TITLE, R.style.Theme_OSE_Dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up only here, so performDone and updateViews work only after
        // onActivityCreated has run.
        View root = getView();

        code = (EditText) root.findViewById(R.id.enter_code);
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled only when at least one character is entered and no code is
                // being checked (cancel is disabled meanwhile). The submit field is assigned further
                // down in this method, before any user edit can reach this watcher.
                submit.setEnabled(s.length() > 0 && cancel.isEnabled());
            }
        });
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done is reported as handled even when nothing is submitted, so the keyboard's
                // default Done behaviour is not applied; it submits only with non-empty text and
                // no check pending.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (code.length() > 0 && cancel.isEnabled())
                        performDone();
                    handled = true;
                }
                return handled;
            }
        });

        progressBar = root.findViewById(R.id.progress);
        buttons = root.findViewById(R.id.dialog_buttons);
        congrats = root.findViewById(R.id.congrats);
        sorry = root.findViewById(R.id.sorry);
        close = root.findViewById(R.id.dialog_close);
        cancel = root.findViewById(R.id.dialog_deny);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submit = (TextView) root.findViewById(R.id.dialog_confirm);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performDone();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Disables both buttons before notifying the listener, so a second submit cannot start until
     * updateViews re-enables them on failure.
     */
    private void performDone() {
        sorry.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        buttons.setAlpha(0.5f);
        cancel.setEnabled(false);
        submit.setEnabled(false);
        listener.codeEntered(code.getText().toString());

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(code.getWindowToken(), 0);
    }

    /**
     * Called by the host with the check result; both branches hide the progress view and restore
     * full button opacity.
     */
    public void updateViews(boolean success) {
        progressBar.setVisibility(View.GONE);
        if (success) {
            code.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            submit.setVisibility(View.GONE);
            congrats.setVisibility(View.VISIBLE);
            close.setVisibility(View.VISIBLE);
            sorry.setVisibility(View.GONE);
        } else {
            cancel.setEnabled(true);
            submit.setEnabled(true);
            congrats.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
            sorry.setVisibility(View.VISIBLE);
        }
        buttons.setAlpha(1);

    }

    /**
     * Must be implemented by any activity that hosts this dialog; codeEntered receives the raw
     * text of the field.
     */
    public interface CodeEnteredListener {
        public void codeEntered(String code);
    }
}
