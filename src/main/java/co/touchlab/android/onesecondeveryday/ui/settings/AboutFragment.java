/*
 * Inflates the about layout and fills its version text with the package's versionName from the
 * package manager.
 */
package co.touchlab.android.onesecondeveryday.ui.settings;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.R;

/**
 * The about screen: the app's name and its version.
 */
public class AboutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // If the package info lookup fails, the version text keeps the layout's default and the
        // exception is only printed.
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.about_version)).setText(getString(R.string.settings_version, versionName));
        }
        catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }
}
