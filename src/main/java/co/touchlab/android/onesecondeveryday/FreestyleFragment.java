/*
 * Shows a freestyle timeline's clips in a grid and drives adding, deleting, playing and compiling
 * them through event-bus handlers and task queues. The sequence loads asynchronously through
 * LoadFreestyleSequenceTask. Until that load succeeds, one pending add and one pending delete are
 * parked in fields that survive recreation and are applied in handlePendingItems. Adding starts at
 * the plus cell, which opens a gallery picker. A ClipVideoEvent carrying a video Uri then opens
 * the clipper activity, whose result reaches startClippingTask, which queues trimming and inserts
 * the new clip at once. FreestyleClipMakerTask completion refreshes the grid and stamps the source
 * file's date. Compile progress and results arrive as events filtered by timeline.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import android.support.v4.app.ActivityOptionsCompat;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.FreestyleSequence;
import co.touchlab.android.onesecondeveryday.events.ClipVideoEvent;
import co.touchlab.android.onesecondeveryday.events.HighResFailureEvent;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.storage.FileCustomPropertiesManager;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.Constants;
import co.touchlab.android.onesecondeveryday.tasks.DebugFreestyleSequenceTask;
import co.touchlab.android.onesecondeveryday.tasks.FreestyleClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.LoadFreestyleSequenceTask;
import co.touchlab.android.onesecondeveryday.tasks.SaveFreestyleSequenceTask;
import co.touchlab.android.onesecondeveryday.tasks.compile.CompileProgressEvent;
import co.touchlab.android.onesecondeveryday.tasks.compile.FreestyleCompilationTask;
import co.touchlab.android.onesecondeveryday.tasks.data.FreestyleClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.ui.FreestyleAdapter;
import co.touchlab.android.onesecondeveryday.ui.FreestyleViewHolder;
import co.touchlab.android.onesecondeveryday.ui.recycler.GridDividerDecoration;
import co.touchlab.android.onesecondeveryday.util.StorageUtils;
import co.touchlab.android.onesecondeveryday.util.UIUtils;
import co.touchlab.android.onesecondeveryday.video.PlayerActivity;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.crashlytics.android.Crashlytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.Map;

public class FreestyleFragment extends Fragment implements MainActivity.TimelineFragment
{
    public static final String EXTRA_CLIP = "clipId";
    public static final String EXTRA_CLIP_NUMBER = "clip_number";
    /**
     * Bundle keys for the pending add and delete, which are the only state saved across
     * recreation.
     */
    private static final String STATE_CLIP_TO_ADD = "clip_to_add";
    private static final String STATE_CLIP_TO_DELETE = "clip_to_delete";

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private FreestyleAdapter adapter;
    public static final String ARG_TIMELINE = "timeline";
    /**
     * Read from the arguments in onCreate; setTimeline can replace it later.
     */
    private Timeline timeline;

    private int decorationHeight;
    private int recyclerViewPadding;
    private ProgressBar compileProgress;
    private View compileSection;

    /**
     * Pending operations recorded while the sequence is not yet loaded; each holds at most one
     * clip, so a second request before loading replaces the first.
     */
    private FreestyleClip clipToAddAfterLoad;
    private FreestyleClip clipToDeleteAfterLoad;
    private boolean timelineLoaded;

    /**
     * Keyed by object identity, so setFileCreationDate finds a source path only for the exact
     * instance stored in startClippingTask, whatever FreestyleClip's equals does.
     */
    private final Map<FreestyleClip, String> mClipSrcPaths = new IdentityHashMap<FreestyleClip, String>();
    private GridDividerDecoration dividerDecoration;
    /**
     * Counts failed sequence loads. Failures 1 to 3 each trigger a new load, and a 4th shows a
     * toast and queues a debug task; nothing here resets it.
     */
    private int retryCount = 0;

    /**
     * The clip most recently passed to the trimming task; removed from the grid if a
     * HighResFailureEvent arrives.
     */
    private FreestyleClip processingClip = null;
    /**
     * Time of the last accepted gallery open, used to drop repeated taps in startGallery.
     */
    private long mLastGalleryOpenTime = 0;

    /**
     * The timeline travels as a Serializable argument so that a recreated fragment reads it back
     * in onCreate.
     */
    public static FreestyleFragment newInstance(final Timeline timeline)
    {
        final FreestyleFragment fragment = new FreestyleFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_TIMELINE, timeline);

        fragment.setArguments(args);
        return fragment;
    }

    public FreestyleFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered from onCreate to onDestroy, so events can arrive while no view exists;
        // several handlers therefore check adapter for null.
        EventBusExt.getDefault().register(this);
        timeline = (Timeline) getArguments().getSerializable(ARG_TIMELINE);
        timelineLoaded = false;
        // Banners are considered only on a fresh start, not when restoring after recreation.
        if (savedInstanceState != null)
            restoreState(savedInstanceState);
        else
            showBannersIfNecessary();
    }

    /**
     * Queues a banner load only when banners are enabled and the daily banner index is at most 2.
     */
    public void showBannersIfNecessary() {
        AppPreferences prefs = AppPreferences.getInstance(getActivity());
        if (prefs.getIsShowBanner()) {
            int index = prefs.getDailyBannerIndex();
            if (index <= 2) {
                TouchlabLog.d(getClass(), "Fetching banner");
                TaskQueue.loadQueueDefault(getActivity()).execute(new LoadBannerTask(index, prefs.getLastBannerSeenId()));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(
                R.layout.fragment_freestyle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        decorationHeight = getResources().getDimensionPixelSize(R.dimen.one);
        recyclerViewPadding = getResources().getDimensionPixelSize(R.dimen.padding_xxxlarge);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Makes the activity rebuild its options menu now that this fragment is attached.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The loaded sequence itself is not saved; a recreated fragment reloads it when its view
        // is built.
        outState.putSerializable(STATE_CLIP_TO_ADD, clipToAddAfterLoad);
        outState.putSerializable(STATE_CLIP_TO_DELETE, clipToDeleteAfterLoad);
        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle state)
    {
        clipToAddAfterLoad = (FreestyleClip) state.getSerializable(STATE_CLIP_TO_ADD);
        clipToDeleteAfterLoad = (FreestyleClip) state.getSerializable(STATE_CLIP_TO_DELETE);
        TouchlabLog.d(getClass(), "Restoring state, add: " + clipToAddAfterLoad + " delete: " + clipToDeleteAfterLoad);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        TouchlabLog.d(getClass(), "Got request code: " + requestCode + " and result: " + resultCode);
        // Any non-OK result goes to super untouched. ACTION_RETRIEVE_VIDEO is started on the
        // activity in startGallery, so its result reaches the activity, not this method.
        if (resultCode != Activity.RESULT_OK)
            super.onActivityResult(requestCode, resultCode, data);
        // result of the clipper activity
        else if (requestCode == MainActivity.ACTION_CLIP_VIDEO)
        {
            // Missing extras fall back to position 0, Constants.ONE_SECOND for the length and
            // rotation 0.
            if (data != null)
            {
                TouchlabLog.sendAnalytics(getActivity(), "freestyle", "trim_finished", null, null);
                String srcVideoPath = data.getStringExtra("extra_source_video_path");
                int videoPosition = data.getIntExtra("extra_source_video_position", 0);
                int clipLength = data.getIntExtra("extra_clip_length", Constants.ONE_SECOND);
                int rotation = data.getIntExtra("extra_rotation", 0);

                startClippingTask(srcVideoPath, videoPosition, clipLength, rotation);
            }

        } else if (requestCode == MainActivity.ACTION_REQUEST_PLAYER) {
            if (data != null) {
                final FreestyleClip clip = (FreestyleClip) data.getSerializableExtra("extra_delete_clip");
                if (clip != null) {
                    TouchlabLog.d(getClass(), "Delete clip result");
                    deleteClip(clip);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setTimeline(Timeline timeline) {
        this.timeline = timeline;
    }

    /**
     * Creates an empty clip, remembers its source path for the later date stamp and queues the
     * trim. The clip is shown at once if the sequence is loaded, otherwise it is held until
     * loading finishes.
     */
    public void startClippingTask(final String srcVideoPath, final int videoPosition, final int clipLength, final int rotation) {
        processingClip = new FreestyleClip();
        mClipSrcPaths.put(processingClip, srcVideoPath);

        AbstractClipMakerTask.runFreestyleVideoClippingTask(getActivity(), srcVideoPath, videoPosition, clipLength, timeline, processingClip, rotation);

        if (timelineLoaded) {
            addClip(processingClip);
        }
        else
            clipToAddAfterLoad = processingClip;
    }

    public void addClip(FreestyleClip clip) {
        adapter.addItem(clip);
    }

    /**
     * The pending add is applied before the pending delete, and each field is cleared once used.
     */
    private void handlePendingItems() {
        if (clipToAddAfterLoad != null) {
            addClip(clipToAddAfterLoad);
            clipToAddAfterLoad = null;
        }
        if (clipToDeleteAfterLoad != null) {
            deleteClip(clipToDeleteAfterLoad);
            clipToDeleteAfterLoad = null;
        }
    }

    public void startGallery()
    {
        // ignore repeated taps within a short interval
        if (System.currentTimeMillis() - mLastGalleryOpenTime < 1500) {
            return;
        }

        mLastGalleryOpenTime = System.currentTimeMillis();

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        Intent chooser = Intent.createChooser(intent, "");
        // Started on the activity, not on this fragment, so the picked video's result goes to the
        // activity.
        getActivity().startActivityForResult(chooser, MainActivity.ACTION_RETRIEVE_VIDEO);
    }

    /**
     * Rebuilds the layout manager, adapter and divider each time it runs; the old divider is
     * removed first so reloadSequence does not stack decorations. The grid stays hidden until a
     * load succeeds.
     */
    private void initViews() {
        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler);
        recyclerView.setVisibility(View.GONE);
        layoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.freestyle_grid_columns));

        adapter = new FreestyleAdapter(recyclerView, getActivity(), timeline, ((MainActivity)getActivity()).getFab());
        adapter.setHasStableIds(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (dividerDecoration != null)
            recyclerView.removeItemDecoration(dividerDecoration);
        dividerDecoration = new GridDividerDecoration(getActivity(), layoutManager);
        recyclerView.addItemDecoration(dividerDecoration);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {

            }
        });

        compileSection = getView().findViewById(R.id.compile_section);
        compileProgress = (ProgressBar) getView().findViewById(R.id.compile_progress);

        loadSequence();
    }

    /**
     * NO_POSITION means the holder no longer maps to an item; any item that is not a clip, or that
     * position, is logged instead of played. The viewer title uses a 1-based number, so position 0
     * shows as 1.
     */
    public void onClipClicked(final FreestyleViewHolder freestyleViewHolder) {
        int adapterPos = freestyleViewHolder.getAdapterPosition();
        final View view = freestyleViewHolder.container;

        if (adapterPos != RecyclerView.NO_POSITION && adapter.getItem(adapterPos) instanceof FreestyleClip) {

            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            FreestyleClip clip = (FreestyleClip)adapter.getItem(adapterPos);
            Intent intent = VideoPlayerActivity.getStartIntent(getActivity(), clip,
                    timeline,
                    getString(R.string.title_freestyle_viewer,timeline.getDisplayTitle(), adapterPos + 1),
                    R.drawable.ic_action_day, null);

            intent.putExtra("extra_from_freestyle", true);
            // Started from the fragment so the player's result, which may ask for a deletion,
            // comes back to onActivityResult here.
            startActivityForResult(intent, MainActivity.ACTION_REQUEST_PLAYER, options.toBundle());
        } else {
            Crashlytics.logException(new Exception("Somehow sent FreestyleClipClicked event for non-clip item"));
        }
    }

    /**
     * Marks the sequence unloaded so that adds and deletes are deferred until the fresh load
     * completes.
     */
    private void reloadSequence() {
        timelineLoaded = false;
        initViews();
    }

    private void loadSequence() {
        TaskQueue queue = TaskQueue.loadQueueDefault(getActivity());

        // only load sequence if no LoadFreestyleSequenceTask is already queued
        if (!TaskQueueHelper.hasTasksOfType(queue, LoadFreestyleSequenceTask.class))
            queue.execute(new LoadFreestyleSequenceTask(timeline));
    }

    private void setFileCreationDate(FreestyleClip clip) {
        File file = null;
        // The date comes from the source video that this clip was cut from. If there is
        // no path or the file is gone, no property is written.
        String srcPath = mClipSrcPaths.remove(clip);
        if (srcPath != null) {
            file = new File(srcPath);
        }

        if (file != null && file.exists()) {
            // Stores the source file's last-modified time in milliseconds as text, on the file
            // named by the clip id in the timeline's directory.
            FileCustomPropertiesManager.setProperty(new File(timeline.directoryPath, clip.getClipId()), "freestyle_clip_date", "" + file.lastModified());
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBusExt.getDefault().unregister(this);
    }

    /**
     * The clip being trimmed is dropped from the grid because its trimming failed; the whole grid
     * is then refreshed.
     */
    public void onEventMainThread(HighResFailureEvent ev) {
        if (adapter == null)
            return;
        if (processingClip != null) {
            adapter.removeItem(processingClip);
            processingClip = null;
        }

        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(LoadFreestyleSequenceTask event)
    {
        if (adapter != null) {
            // A load finished for another timeline, and loadSequence skips queuing while any load
            // task is queued, so a load for this timeline is requested now.
            if (event.timeline != timeline) {
                loadSequence();
            }
            else if (event.success && event.sequence != null) {
                adapter.setSequence(event.sequence);
                timelineLoaded = true;
                handlePendingItems();
                recyclerView.setVisibility(View.VISIBLE);
            }
            else {
                if (retryCount < 3) {
                    retryCount++;
                    TouchlabLog.d(getClass(), "Error loading sequence, retry #" + retryCount);
                    loadSequence();
                } else {
                    Toast.makeText(getActivity(), "Could not load freestyle sequence", Toast.LENGTH_SHORT).show();
                    TaskQueue.loadQueueDefault(getActivity()).execute(new DebugFreestyleSequenceTask(timeline, event.exception));
                }
            }
        }
    }

    public void onEventMainThread(FreestyleClipMakerTask event)
    {
        TouchlabLog.d(getClass(), "Finished creating clip");
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Runs even when the adapter is gone, and consumes the clip's stored source path.
        setFileCreationDate(event.getFreestyleClip());
    }

    public void onEventMainThread(FreestyleCompilationTask event)
    {
        // Every finished compilation for this timeline hides the progress section, resets it to 0,
        // shows the FAB again and opens the compilations screen.
        if (event.timeline.equals(timeline))
        {
            switch (event.status)
            {
                // Only EMPTY and FAILED show a toast. In every case the progress section is hidden
                // and the compilations screen opens.
                case FreestyleCompilationTask.EMPTY: Toast.makeText(getActivity(), R.string.no_clips_compilations, Toast.LENGTH_SHORT).show();
                break;
                case FreestyleCompilationTask.FAILED: Toast.makeText(getActivity(), R.string.compilation_failed, Toast.LENGTH_SHORT).show();
                break;
            }
            compileSection.setVisibility(View.GONE);
            compileProgress.setProgress(0);
            ((MainActivity)getActivity()).getFab().setVisibility(View.VISIBLE);
            CompilationsActivity.callMe(getActivity(), timeline, true, false);
        }
    }

    @Override
    public Timeline getTimeline() {
        return timeline;
    }

    /**
     * Builds the sequence from the adapter's current items; needs the view to have been created.
     */
    public FreestyleSequence getSequence() {
        return adapter.generateSequence();
    }

    /**
     * Before loading, only one delete is remembered, and a later call replaces it.
     */
    public void deleteClip(FreestyleClip clip) {
        if (timelineLoaded) {
            adapter.removeItem(clip);
        } else {
            clipToDeleteAfterLoad = clip;
        }
    }

    public void launchClipperActivity(Intent intent, boolean fromApp) {
        Uri videoUri = intent.getData();
        // A null Uri starts nothing and sends no analytics.
        if (videoUri != null)
        {
            TouchlabLog.sendAnalytics(getActivity(),
                    "freestyle",
                    "trim_started",
                    null,
                    null);

            Intent clipperIntent = PlayerActivity.makeClipperActivityIntent(getActivity(), videoUri, timeline,
                    null, fromApp);
            startActivityForResult(clipperIntent, MainActivity.ACTION_CLIP_VIDEO);
        }
    }

    public void compile() {
        // An empty grid (only the "+" cell) only shows a message. When storage is short, nothing
        // here starts the compilation.
        if (adapter.getItemCount() <= 1) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(getActivity(), R.string.add_some_clips, Constants.ERROR_CROUTON_STYLE).show();
        } else if (StorageUtils.checkHasEnoughStorageForMashing(timeline,
                getSequence().getSequence())) {
            // Shows the progress section before queuing, so the bar appears at its minimum at
            // once.
            showAndUpdateCompileProgress(0);
            AbstractClipMakerTask.loadClipperQueue(getActivity()).execute(new FreestyleCompilationTask(getActivity(), timeline, getSequence()));
        }
    }

    private void showFail() {
        Crouton.makeText(getActivity(), R.string.freestyle_save_failed, Constants.ERROR_CROUTON_STYLE).show();
    }

    public void onEventMainThread(ClipVideoEvent event) {
        TouchlabLog.d(getClass(), "Got ClipVideoEvent");
        launchClipperActivity(event.data, event.fromApp);
    }

    public void onEventMainThread(FreestyleAdapter.FreestyleClipClickedEvent event) {
        TouchlabLog.d(getClass(), "Got FreestyleClipClickedEvent");
        onClipClicked(event.freestyleViewHolder);
    }

    public void onEventMainThread(FreestyleAdapter.FreestylePlusClickedEvent event) {
        // Adding is refused while a sync runs, and the gallery opens only when storage check for
        // cut media passes.
        if (SyncService.isSyncRunning()) {
            UIUtils.showImpossibleDueSync(getActivity());
        } else {
            if (StorageUtils.checkHasEnoughStorageForCutMedia()) {
                TouchlabLog.d(getClass(), "Got FreestylePlusClickedEvent");
                TouchlabLog.sendAnalytics(getActivity(),
                        "freestyle",
                        "plus",
                        null,
                        null);

                startGallery();
            }
        }
    }

    public void onEventMainThread(SaveFreestyleSequenceTask event) {
        TouchlabLog.d(getClass(), "Saved freestyle, success: " + event.success);

        // After a failed save the grid is rebuilt from storage and stays hidden until that load
        // succeeds.
        if (!event.success) {
            showFail();
            reloadSequence();
        }
    }

    public void onEventMainThread(CompileProgressEvent event) {
        if (event.timeline.equals(timeline)) {
            TouchlabLog.d(getClass(), "Got compile progress event: " + event.progress);
            showAndUpdateCompileProgress(event.progress);
        }
    }

    /**
     * Also hides the FAB while compiling. Values up to 5 are shown as 5, so 0 and 3 both display 5
     * while 40 displays 40.
     */
    public void showAndUpdateCompileProgress(int progress) {
        compileSection.setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).getFab().setVisibility(View.GONE);
        compileProgress.setProgress(progress <= 5 ? 5 : progress);
    }

    @Override
    public boolean isManaging() {
        return false;
    }

    @Override
    public void stopManaging() {
        return;
    }

}
