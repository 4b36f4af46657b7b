/*
 * Shows one timeline's free-form clips in a grid and lets the user add, play, delete and compile
 * them. LoadFreeFormSequenceTask loads the sequence in the background; until its result arrives on
 * the event bus, a clip to add or delete is parked in a pending field and later applied by
 * handlePendingItems. New clips come from a chain of activity results: a gallery pick or camera
 * capture, then the clipper activity, then a queued FreeformClipMakerTask. Compiling turns the
 * adapter's current order into a FreeFormSequence and queues a FreeFormCompilationTask.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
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
import co.touchlab.android.onesecondeveryday.data.FreeFormSequence;
import co.touchlab.android.onesecondeveryday.events.CaptureVideoEvent;
import co.touchlab.android.onesecondeveryday.events.FreeFormCompileEvent;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.ClipVideoTask;
import co.touchlab.android.onesecondeveryday.tasks.Constants;
import co.touchlab.android.onesecondeveryday.tasks.FreeformClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.LoadFreeFormSequenceTask;
import co.touchlab.android.onesecondeveryday.tasks.compile.FreeFormCompilationTask;
import co.touchlab.android.onesecondeveryday.tasks.data.FreeFormClip;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.ui.FreeFormAdapter;
import co.touchlab.android.onesecondeveryday.ui.recycler.RecyclerItemClickListener;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;

import com.crashlytics.android.Crashlytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class FreeFormFragment extends Fragment implements MainActivity.TimelineFragment
{
    /**
     * Request codes for startActivityForResult; onActivityResult routes on these values, so each
     * must stay distinct.
     */
    public static final int ACTION_RETRIEVE_VIDEO = 0;
    private static final int ACTION_TAKE_VIDEO = 1;
    private static final int ACTION_CLIP_VIDEO = 2;
    public static final int ACTION_REQUEST_PLAYER = 3;

    public static final String EXTRA_CLIP = "clipId";
    public static final String EXTRA_CLIP_NUMBER = "clip_number";

    public static final String ARG_TIMELINE = "timeline";

    /**
     * Bundle keys under which the pending add and delete clips survive recreation.
     */
    private static final String STATE_CLIP_TO_ADD = "clip_to_add";
    private static final String STATE_CLIP_TO_DELETE = "clip_to_delete";

    /**
     * Read from the arguments in onCreate, then passed to the adapter, to each task and to each
     * launched activity.
     */
    private Timeline timeline;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private FreeFormAdapter adapter;
    private ProgressBar progressBar;

    /**
     * Counts failed sequence loads and is only ever incremented, so over this fragment's life at
     * most three retries follow the first attempt.
     */
    private int retryCount = 0;
    /**
     * Non-null while a queued load has not answered; onEventMainThread matches results against it
     * by identity and then clears it.
     */
    private LoadFreeFormSequenceTask loadTask;

    /**
     * False until a successful load has handed the sequence to the adapter; decides whether adds
     * and deletes act at once or wait.
     */
    private boolean timelineLoaded;
    /**
     * Each field holds at most one pending clip, so a second add or delete before loading finishes
     * replaces the first.
     */
    private FreeFormClip clipToAddAfterLoad;
    private FreeFormClip clipToDeleteAfterLoad;

    private int decorationHeight;
    private int recyclerViewPadding;

    /**
     * The timeline goes into the arguments as a Serializable, so it survives fragment recreation
     * and is read back in onCreate.
     */
    public static FreeFormFragment newInstance(final Timeline timeline)
    {
        FreeFormFragment fragment = new FreeFormFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_TIMELINE, timeline);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, from here to onDestroy, which spans view
        // destruction and re-creation.
        EventBusExt.getDefault().register(this);

        timeline = (Timeline) getArguments().getSerializable(ARG_TIMELINE);

        // Reset on every creation, so after recreation the restored pending clips wait for a fresh
        // load.
        timelineLoaded = false;
        if (savedInstanceState != null)
            restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_free_form, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // initViews calls getView(), so it must run here, after onCreateView has returned the
        // layout; it also starts the sequence load.
        initViews();

        decorationHeight = getResources().getDimensionPixelSize(R.dimen.one);
        recyclerViewPadding = getResources().getDimensionPixelSize(R.dimen.padding_xxxlarge);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Only the pending clips are saved; the sequence itself is loaded again after recreation.
        outState.putSerializable(STATE_CLIP_TO_ADD, clipToAddAfterLoad);
        outState.putSerializable(STATE_CLIP_TO_DELETE, clipToDeleteAfterLoad);

        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle state)
    {
        clipToAddAfterLoad = (FreeFormClip) state.getSerializable(STATE_CLIP_TO_ADD);
        clipToDeleteAfterLoad = (FreeFormClip) state.getSerializable(STATE_CLIP_TO_DELETE);

        TouchlabLog.d(getClass(), "Restoring state, add: " + clipToAddAfterLoad + " delete: " + clipToDeleteAfterLoad);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Results other than RESULT_OK, such as a cancelled pick or capture, are dropped without
        // reaching super.
        if (resultCode == Activity.RESULT_OK)
        {
            // A camera capture and a gallery pick both return a video URI, which is forwarded to
            // the clipper activity.
            if (requestCode == ACTION_TAKE_VIDEO || requestCode == ACTION_RETRIEVE_VIDEO)
            {
                launchClipperForVideo(resultCode, data);
            }
            else if (requestCode == ACTION_CLIP_VIDEO)
            {
                if (data != null)
                {
                    // The clipper reports the source path and a position; a missing position
                    // defaults to 0.
                    String srcVideoPath = data.getStringExtra("extra_source_video_path");
                    int videoPosition = data.getIntExtra("extra_source_video_position", 0);
                    startClippingTask(srcVideoPath, videoPosition);
                }
            }
            else if (requestCode == ACTION_REQUEST_PLAYER && data != null)
            {
                // A player result without this extra leaves the grid unchanged.
                FreeFormClip clipToDelete = (FreeFormClip) data.getSerializableExtra("extra_delete_clip");
                if(clipToDelete != null)
                {
                    TouchlabLog.d(getClass(), "Delete clip result");
                    deleteClip(clipToDelete);
                }
            }
            else
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Queues clip creation on the clipper queue and puts the freshly constructed FreeFormClip into
     * the grid at once, or parks it until the sequence is loaded. The task and the adapter share
     * this same clip object.
     */
    public void startClippingTask(String srcVideoPath, int videoPosition)
    {
        FreeFormClip clip = new FreeFormClip();

        AbstractClipMakerTask.loadClipperQueue(getActivity())
                .execute(new FreeformClipMakerTask(
                        timeline,
                        clip,
                        new ClipVideoTask(srcVideoPath, videoPosition, 1000,
                                "Freeform Subtitle")));

        if (timelineLoaded)
        {
            addClip(clip);
        }
        else
        {
            clipToAddAfterLoad = clip;
        }
    }

    public void addClip(FreeFormClip clip)
    {
        adapter.addItem(clip);
    }

    /**
     * Adds before it deletes, so a clip parked in both fields is added and then removed; called
     * only after a successful load.
     */
    private void handlePendingItems()
    {
        if (clipToAddAfterLoad != null)
        {
            addClip(clipToAddAfterLoad);
            clipToAddAfterLoad = null;
        }
        if (clipToDeleteAfterLoad != null)
        {
            deleteClip(clipToDeleteAfterLoad);
            clipToDeleteAfterLoad = null;
        }
    }

    public void startGallery()
    {
        // The chosen item's URI comes back in onActivityResult under ACTION_RETRIEVE_VIDEO.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, ACTION_RETRIEVE_VIDEO);
    }

    private void initViews()
    {
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler);
        // The grid stays hidden and the spinner visible until onEventMainThread receives a
        // successful load.
        recyclerView.setVisibility(View.GONE);

        progressBar = (ProgressBar) getView().findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.calendar_grid_columns));
        adapter = new FreeFormAdapter(recyclerView, getActivity(), timeline);
        // Set before setAdapter, because RecyclerView refuses to change stable ids once the
        // adapter has observers.
        adapter.setHasStableIds(true);
        adapter.setOnRecyclerItemClickListener(new RecyclerItemClickListener.OnItemClickListener()
        {
            @Override
            public void onItemClick(final View view, int position, float x, float y)
            {
                Object item = adapter.getItem(position);
                // Any adapter item that is not a FreeFormClip opens the gallery picker instead of
                // the player.
                if (!(item instanceof FreeFormClip))
                {
                    startGallery();
                }
                else
                {
                    // The scale-up animation starts from the tapped cell's own bounds: offset 0,0
                    // with its full width and height.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                            view, 0, 0, view.getWidth(), view.getHeight());

                    FreeFormClip clip = (FreeFormClip) item;

                    // The title receives position + 1, so the cell at position 0 is shown as
                    // number 1.
                    Intent intent = VideoPlayerActivity.getStartIntent(getActivity(), clip, timeline,
                            getString(R.string.title_freeform_viewer, timeline.getDisplayTitle(), position + 1), R.drawable.ic_action_day, null);
                    // The player's result returns under ACTION_REQUEST_PLAYER, where it may carry
                    // a clip to delete.
                    intent.putExtra("extra_from_freeform", true);
                    startActivityForResult(intent, ACTION_REQUEST_PLAYER, options.toBundle());
                }
            }

            @Override
            public void onItemDelete(final View view, int position)
            {
                FreeFormClip clip = (FreeFormClip) adapter.getItem(position);
                // Only reports the clip id in a short toast; removal from the grid goes through
                // deleteClip.
                Toast.makeText(getActivity(), "Delete Item: " + clip.getClipId(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onItemLongClick(float x, float y)
            {

            }
        });

        adapter.setOnItemsMovedListener(new FreeFormAdapter.OnItemsMovedListener()
        {
            @Override
            public void onItemsMoved(List<Object> list)
            {
                // Reports how many items changed and the first and last entries of the moved list.
                Toast.makeText(getActivity(), "Changes to " + list.size() + " items. Start id: " + list.get(0) + " End id: " + list.get(list.size() - 1), Toast.LENGTH_SHORT).show();
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new co.touchlab.android.onesecondeveryday.ui.recycler.GridDividerDecoration(getActivity(), layoutManager));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener()
        {
            @Override
            public void onViewRecycled(final RecyclerView.ViewHolder viewHolder)
            {
            }
        });

        loadSequence();
    }

    private void loadSequence()
    {
        TaskQueue taskQueue = TaskQueue.loadQueueDefault(getActivity());
        // Skips queuing when this fragment's own load is already pending, so it does not start a
        // second one.
        if (loadTask == null)
        {
            loadTask = new LoadFreeFormSequenceTask(timeline);
            taskQueue.execute(loadTask);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Each view gets a new adapter, so its Picasso goes with the view.
        adapter.cleanup();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBusExt.getDefault().unregister(this);
    }

    public void onEventMainThread(final LoadFreeFormSequenceTask freeFormSequenceTask)
    {
        // Results from other LoadFreeFormSequenceTask instances also arrive on the bus; only the
        // one this fragment queued is handled. Clearing loadTask lets loadSequence queue a retry.
        if (freeFormSequenceTask != loadTask)
            return;
        loadTask = null;
        if (freeFormSequenceTask.success)
        {
            // handlePendingItems runs after timelineLoaded is set, so its addClip and deleteClip
            // calls act on the adapter instead of parking the clips again.
            adapter.setSequence(freeFormSequenceTask.sequence);
            timelineLoaded = true;
            handlePendingItems();
            recyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        else
        {
            // Allows three retries: failures with retryCount 0, 1 and 2 raise it to 1, 2 and 3 and
            // reload; the fourth failure, with retryCount 3, gives up with a toast and a logged
            // exception.
            if (retryCount < 3)
            {
                retryCount++;
                TouchlabLog.d(getClass(), "Error loading sequence, retry #" + retryCount);
                loadSequence();
            }
            else
            {
                Toast.makeText(getActivity(), "Could not load freeform sequence", Toast.LENGTH_SHORT).show();
                Crashlytics.logException(new Throwable("Error loading sequence after 3 retries"));
            }
        }
    }

    public void onEventMainThread(final FreeformClipMakerTask task)
    {
        TouchlabLog.d(getClass(), "Finished creating clip");
        // The clip given to the task is the same object already in the adapter, so a full refresh
        // redraws its cell with whatever the task set. Every FreeformClipMakerTask posted on the
        // bus lands here.
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(final FreeFormCompilationTask task)
    {
        // Shown for any FreeFormCompilationTask event, with no check that this fragment queued it.
        Crouton.makeText(getActivity(),
                "Finished compiling video.",
                Constants.CROUTON_STYLE).show();
    }

    /**
     * Part of MainActivity.TimelineFragment; this screen reports that it is never managing, so
     * stopManaging has nothing to undo.
     */
    @Override
    public boolean isManaging()
    {
        return false;
    }

    @Override
    public void stopManaging()
    {

    }

    @Override
    public Timeline getTimeline()
    {
        return timeline;
    }

    /**
     * Built from the adapter's items in their current grid order.
     */
    public FreeFormSequence getSequence()
    {
        return adapter.generateSequence();
    }

    /**
     * Like startClippingTask, waits for the sequence: before loading finishes, the clip is parked
     * in clipToDeleteAfterLoad.
     */
    public void deleteClip(FreeFormClip clip)
    {
        if(timelineLoaded)
        {
            adapter.removeItem(clip);
        }
        else
        {
            clipToDeleteAfterLoad = clip;
        }
    }

    public void compile()
    {
        // Uses the same clipper queue as clip creation.
        AbstractClipMakerTask.loadClipperQueue(getActivity())
                .execute(new FreeFormCompilationTask(getActivity(), timeline, getSequence()));
    }

    private void launchClipperForVideo(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            Uri uri = data.getData();
            if (uri != null)
            {
                Intent intent = VideoClipperActivity.getIntent(getActivity(), uri, timeline, null);
                startActivityForResult(intent, ACTION_CLIP_VIDEO);
            }
        }
    }

    private void dispatchTakeVideoIntent()
    {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        try
        {
            // In portrait the camera is not started and RotatePhoneDialogFragment is shown
            // instead, so recording starts only from landscape.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                FragmentTransaction ft = getFragmentManager().beginTransaction();

                RotatePhoneDialogFragment dialog = new RotatePhoneDialogFragment();
                dialog.show(ft, "rotate");
            }
            else
            {
                startActivityForResult(intent, ACTION_TAKE_VIDEO);
            }
        }
        catch (ActivityNotFoundException anfe)
        {
            // Reached when no installed activity handles ACTION_VIDEO_CAPTURE.
            Crouton.makeText(getActivity(), R.string.no_video_activity, Style.ALERT).show();
        }
    }

    /**
     * Camera capture is started by a bus event; the portrait check and error reporting happen in
     * dispatchTakeVideoIntent.
     */
    public void onEventMainThread(final CaptureVideoEvent event)
    {
        TouchlabLog.d(getClass(), "Got CaptureVideoEvent");
        dispatchTakeVideoIntent();
    }

    public void onEventMainThread(final FreeFormCompileEvent event)
    {
        TouchlabLog.d(getClass(), "Got FreeFormCompileEvent");
        compile();
    }
}
