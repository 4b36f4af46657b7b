/*
 * Shows every crowd in a list that a loader fills in the background, and gives each crowd its
 * challenge count before the list sees it. onActivityCreated restores the saved scroll row,
 * attaches the adapter and starts the loader. onLoadFinished replaces the adapter contents and
 * scrolls back to that row. A row click is passed on to the hosting activity only when the crowd
 * has at least one challenge. The host activity must be a CrowdsActivity, because onAttach casts
 * it.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import co.touchlab.android.onesecondeveryday.data.orm.ChallengeQueryHelper;
import co.touchlab.android.onesecondeveryday.data.orm.Crowd;
import co.touchlab.android.onesecondeveryday.data.orm.CrowdQueryHelper;
import co.touchlab.android.onesecondeveryday.ui.BaseAsyncLoader;
import co.touchlab.android.onesecondeveryday.ui.CrowdItemAdapter;

import java.sql.SQLException;
import java.util.List;

public class CrowdsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Crowd>> {

    private static final int      LOADER_ID    = 0;
    public static final  String   KEY_LIST_POSITION = "list_position";
    /**
     * First visible row to scroll to after each load. It starts at 0, meaning the top, is written
     * in onSaveInstanceState and is read back in onActivityCreated.
     */
    private              int      position     = 0;

    CrowdItemAdapter mAdapter;
    CrowdListener mListener;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the topmost visible row, not a selected item, so the list comes back at the same
        // scroll place.
        outState.putInt(KEY_LIST_POSITION,  getListView().getFirstVisiblePosition());
    }

    public static CrowdsListFragment newInstance()
    {
        return new CrowdsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_base_listview, container, false);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is to CrowdsActivity, so any other activity fails here, and the error is
            // rethrown with the activity's description in its message.
            mListener = (CrowdsActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                                                         + " must implement CrowdListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            position =  savedInstanceState.getInt(KEY_LIST_POSITION);
        }
        // The adapter is created and set before initLoader, so onLoadFinished always has an
        // adapter to fill.
        mAdapter = new CrowdItemAdapter(getActivity(), 0);
        setListAdapter(mAdapter);

        // The arguments are passed along, but onCreateLoader ignores them and builds a plain
        // CrowdLoader.
        getLoaderManager().initLoader(LOADER_ID, getArguments(), this);
        View view = getView();
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        // The progress bar is hidden at once, not when loading finishes.
        progress.setVisibility(View.GONE);
        // A selector with alpha 0 is fully transparent, so pressed rows show no highlight.
        getListView().setSelector(new ColorDrawable(0x00000000));
        getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Crowd crowd = mAdapter.getItem(position);
        // Crowds with a challenge count of 0 ignore clicks, and the listener is never called for
        // them.
        if(crowd.challengeCount > 0) {
            mListener.onCrowdClicked(crowd.brand, crowd.brandIcon, crowd.localId);
        }
    }

    @Override
    public Loader<List<Crowd>> onCreateLoader(int id, Bundle args) {
        return new CrowdLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Crowd>> loader, List<Crowd> data) {
        // A null result leaves the current rows in place.
        if(data != null){
            mAdapter.clear();
            mAdapter.addAll(data);

            // The saved position is applied after every load, so a reload also jumps back to the
            // restored row.
            getListView().setSelection(position);
        }

    }

    @Override
    public void onLoaderReset(Loader<List<Crowd>> loader) {
        // Empties the adapter so it holds no rows from a loader that is gone.
        mAdapter.clear();
    }

    public interface CrowdListener {
        public void onCrowdClicked(String brand, String brandIcon, int crowdId);
    }

    /**
     * Loads all crowds, then runs one challenge-count query per crowd to set challengeCount. Ten
     * crowds therefore cost eleven queries. A SQLException becomes an unchecked RuntimeException.
     */
    public static class CrowdLoader extends BaseAsyncLoader<List<Crowd>> {

        public CrowdLoader(Context context) {
            super(context);
        }

        @Override
        public List<Crowd> loadInBackground() {
            try {
                List<Crowd> crowds = CrowdQueryHelper.getAllCrowds(getContext());
                for(Crowd crowd: crowds) {
                    crowd.challengeCount = ChallengeQueryHelper.getChallengeCountForCrowd(getContext(), crowd.localId);
                }
                return crowds;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected String getBroadcastString() {
            return "CROWD_TABLE";
        }
    }
}
