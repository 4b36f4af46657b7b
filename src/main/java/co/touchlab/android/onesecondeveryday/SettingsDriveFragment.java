/*
 * Lets the user choose one of the device's Google accounts for backup and passes the chosen email
 * address to the hosting activity. onAttach stores the activity as the listener. onActivityCreated
 * fills a single-choice list with the account names and preselects the first one. A click on the
 * connect button reads the checked row and either forwards it to the listener or shows an alert.
 */
package co.touchlab.android.onesecondeveryday;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class SettingsDriveFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Account type passed to AccountManager; accounts of this type are the device's Google
     * accounts.
     */
    private static final String GOOGLE_PREFIX = "com.google";

    /**
     * Hosting activity, set in onAttach; onClick calls it without a null check, so clicks are
     * expected only while the fragment is attached.
     */
    private ConnectListener mListener;
    private Button mConnectBtn;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_drive, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getActivity().setTitle(R.string.backup);
        View v = getView();
        mConnectBtn = (Button) v.findViewById(R.id.drive_btn);
        mConnectBtn.setOnClickListener(this);
        TextView mDriveView = (TextView) v.findViewById(R.id.drive_msg);
        mDriveView.setMovementMethod(LinkMovementMethod.getInstance());
        mListView = (ListView) v.findViewById(R.id.drive_list);
        // With no Google accounts the adapter is empty, and the list shows the drive_empty view in
        // its place.
        mListView.setEmptyView(v.findViewById(R.id.drive_empty));
        AccountManager manager = AccountManager.get(getActivity());
        Account[] accounts = manager.getAccountsByType(GOOGLE_PREFIX);
        List<String> emails = new ArrayList<String>(accounts.length);
        for (Account account : accounts) {
            emails.add(account.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, emails);
        mListView.setAdapter(adapter);
        // The connect button is made visible only when there is at least one account, and row 0 is
        // checked so that a click has a selection to read; for example, with two accounts the
        // first email starts selected.
        if (!adapter.isEmpty()) {
            mConnectBtn.setVisibility(View.VISIBLE);
            mListView.setItemChecked(0, true);
        }
        super.onActivityCreated(savedInstanceState);
    }

    public interface ConnectListener {
        void onDriveAccountSelected(String email);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for any activity that does not implement ConnectListener, and the
            // rethrown exception names that activity.
            mListener = (ConnectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConnectListener");
        }
    }

    @Override public void onClick(View v) {
        // getCheckedItemPosition returns INVALID_POSITION (-1) when no row is checked, and
        // getItemAtPosition gives null for a negative position, which sends the click to the alert
        // branch.
        String account = (String) mListView.getItemAtPosition(
                mListView.getCheckedItemPosition());
        if (account != null) {
            mListener.onDriveAccountSelected(account);
        } else {
            Crouton.makeText(getActivity(), R.string.please_select_an_account,
                    Style.ALERT).show();
        }
    }
}
