/*
 * Shows the fixed fragment_libs_list layout and has no behaviour of its own.
 */
package co.touchlab.android.onesecondeveryday.ui.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.touchlab.android.onesecondeveryday.R;

public class LibsListFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_libs_list, container, false);
    }
}
