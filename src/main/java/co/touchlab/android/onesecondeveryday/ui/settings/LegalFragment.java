package co.touchlab.android.onesecondeveryday.ui.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.touchlab.android.onesecondeveryday.R;

/**
 * The legal screen: terms, privacy and copyright rows. Their taps go to SettingsActivity's
 * onTermsClick, onPrivacyClick and onCopyrightClick, which open the pages named in the strings.
 */
public class LegalFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_legal, container, false);
    }
}
