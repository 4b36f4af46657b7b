/*
 * Shows a grid of the device's photos or videos whose capture time falls within a chosen day
 * range, and reports clicks and empty results back to the host activity. newInstance packs the
 * range and media type into arguments, and onCreate unpacks them. onActivityCreated wires an
 * AsyncGridView to a MediaAdapter and starts loader 0. That loader queries MediaStore through
 * onCreateLoader and getSelectionArgs, and its cursor reaches the adapter in onLoadFinished. Item
 * clicks are passed to whichever known host activity is attached, but only after a storage check.
 */
package co.touchlab.android.onesecondeveryday;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.ui.MediaAdapter;
import co.touchlab.android.onesecondeveryday.ui.MediaGridLoader;
import co.touchlab.android.onesecondeveryday.util.StorageUtils;

import java.util.Locale;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.ItemManager;

/**
 * Fragment that lists the available images/videos for a chosen range
 */
public class MediaGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                           AdapterView.OnItemClickListener {

    private static final String ARG_START = "arg_start";
    private static final String ARG_END = "arg_end";
    private static final String ARG_TYPE = "arg_type";

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;

    public static final String TAG = "MediaGridFragment";

    /**
     * Set when onCreate receives saved state, so a fragment rebuilt after recreation skips its
     * enter animation in onCreateAnimator.
     */
    boolean mRestored;
    private CursorAdapter mAdapter;
    private AsyncGridView mGridView;

    private int mType;
    private Day start;
    private Day end;

    private static final String DESC = " desc";

    private static final String[] PROJECTION_IMAGE = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATA
    };

    /**
     * The two bind arguments are the lower and upper DATE_TAKEN bounds, in that order, as produced
     * by getSelectionArgs.
     */
    private static final String  SELECTION_IMAGE = String.format(Locale.US,
            "%1$s >= ? and %1$s <= ?",
            MediaStore.Images.Media.DATE_TAKEN);

    private static final String[] PROJECTION_VIDEO = new String[] {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.ARTIST
    };

    /**
     * The four placeholders take the start millis, end millis, minimum duration and an excluded
     * artist value, in that order; rows with a null artist still match.
     */
    private static final String  SELECTION_VIDEO = String.format(Locale.US,
            "%1$s >= ? and %1$s <= ? and %2$s >= ? and (%3$s != ? or %3$s is null)",
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.ARTIST);

    public MediaGridFragment() {
    }

    /**
     * The Day values are stored as Serializable, so Day must be serializable for the fragment to
     * be restored from its arguments.
     */
    public static MediaGridFragment newInstance(Day start, Day end, int type) {
        final MediaGridFragment fragment = new MediaGridFragment();

        final Bundle args = new Bundle();
        args.putSerializable(ARG_START,start);
        args.putSerializable(ARG_END,end);
        args.putInt(ARG_TYPE,type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        start = (Day)getArguments().getSerializable(ARG_START);
        end = (Day)getArguments().getSerializable(ARG_END);
        mType = getArguments().getInt(ARG_TYPE);

        // A non-null bundle here means the system is recreating this fragment rather than showing
        // it fresh.
        if(savedInstanceState != null){
            mRestored = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_grid, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only the video adapter gets FLAG_AUTO_REQUERY; the image adapter is created with no
        // flags.
        int flags = (isImage() ? 0 : CursorAdapter.FLAG_AUTO_REQUERY);

        // The adapter starts with a null cursor and is filled later by onLoadFinished.
        mAdapter = new MediaAdapter(getActivity().getApplicationContext(), null, flags);

        // Use AsyncGridView rather than GridView
        mGridView = (AsyncGridView) getView().findViewById(android.R.id.list);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        MediaGridLoader loader = new MediaGridLoader(getActivity().getApplicationContext(),
                                                     isImage());
        // The ItemManager hands item loading to MediaGridLoader, which is told whether it is
        // loading image or video items.
        ItemManager.Builder builder = new ItemManager.Builder(loader);
        mGridView.setItemManager(builder.build());
        // initLoader reuses an existing loader with id 0 after recreation, so the query is not
        // rerun needlessly.
        getLoaderManager().initLoader(0, null, this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing any value into outState gives the saved-state bundle an entry on recreation, and
        // onCreate keys mRestored off that bundle.
        outState.putBoolean("test",true);
    }

    @Override
    public android.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] selArgs = getSelectionArgs();

        // Both queries sort newest first by DATE_TAKEN, and each uses the projection and selection
        // that match its media type.
        return isImage()
                ? new CursorLoader(getActivity(),
                                   MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                   PROJECTION_IMAGE,
                                   SELECTION_IMAGE,
                                   selArgs,
                                   MediaStore.Images.Media.DATE_TAKEN + DESC)
                : new CursorLoader(getActivity(),
                                   MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                   PROJECTION_VIDEO,
                                   SELECTION_VIDEO,
                                   selArgs,
                                   MediaStore.Video.Media.DATE_TAKEN + DESC);
    }

    @Override
    public void onLoadFinished(android.content.Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor is not swapped into the adapter; instead DayActivity or
        // VideoPickerActivity is told there is no media, and any other host gets no notice.
        if(data != null && data.getCount() > 0){
            mAdapter.swapCursor(data);
        }
        else{
            if(getActivity() instanceof DayActivity){
                ((DayActivity)getActivity()).onMediaEmpty();
            }
            else if(getActivity() instanceof VideoPickerActivity){
                ((VideoPickerActivity)getActivity()).onMediaEmpty();
            }
        }
    }

    @Override
    public void onLoaderReset(android.content.Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TouchlabLog.ua(MediaGridFragment.class,"onItemClick - " + position);

        // Clicks are ignored entirely when StorageUtils reports too little space for cut media.
        if(StorageUtils.checkHasEnoughStorageForCutMedia()){
            Activity activity = getActivity();
            // DayActivity gets an image or a video callback depending on the fragment type, while
            // VideoPickerActivity always gets onVideoClick; the id is the MediaStore row id from
            // the cursor.
            if(activity instanceof DayActivity){
                if(isImage()){
                    ((DayActivity)activity).onImageClick(id);
                }
                else{
                    ((DayActivity)activity).onVideoClick(id);
                }
            }
            else if(activity instanceof VideoPickerActivity){
                ((VideoPickerActivity)activity).onVideoClick(id);
            }
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        final Animator animator;
        // Returning null when entering after a restore lets the fragment reappear without sliding
        // in again; every other transition slides from the bottom.
        if(mRestored && enter){
            animator = null;
        }
        else {
            final int animRes = (enter ? R.animator.slide_bottom_in : R.animator.slide_bottom_out);
            animator = AnimatorInflater.loadAnimator(getActivity(), animRes);
        }

        return animator;
    }

    private String[] getSelectionArgs(){
        // Both bounds start at the beginning of their day. For example, if the end day begins at T
        // ms, the upper bound becomes T + 86,400,000 + 18,000,000 = T + 104,400,000.
        long startMillis = DayHelper.dmyDateToMillisAtDaysBeginning(start);
        long endMillis = DayHelper.dmyDateToMillisAtDaysBeginning(end);
        // One day plus five hours past the beginning of the end day
        endMillis = 86400000L + endMillis + 18000000L;

        // Images bind two arguments; videos bind four, including a 1000 ms minimum duration, so
        // only clips of at least one second match.
        return (isImage() ? new String[]{String.valueOf(startMillis),String.valueOf(endMillis)} : new String[]{String.valueOf(startMillis),String.valueOf(endMillis),String.valueOf(1000L),"1SE"});
    }

    private boolean isImage() {
        return mType == TYPE_IMAGE;
    }
}
