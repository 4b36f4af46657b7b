/*
 * RecyclerView adapter that shows one row per CalendarConflict, with a local preview panel, a
 * remote preview panel and a button under each to pick KeepLocal or KeepRemote. A tapped button
 * writes the action straight into the caller's conflict object, notifies the activity and rebinds
 * that row. The constructor builds a helper list parallel to the conflicts and queues a Drive task
 * that downloads each remote thumbnail and clip into the temporary folder, fills the helpers, then
 * refreshes the whole list on the UI thread. All panels share one SimpleExoPlayer, and
 * mLastUsedListener makes sure that only one surface plays at a time.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.ConflictResolverActivity;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.tasks.drive.AbstractDriveTask;
import co.touchlab.android.onesecondeveryday.tasks.sync.CalendarSequenceMerger.CalendarConflict;
import co.touchlab.android.onesecondeveryday.tasks.sync.CalendarSequenceMerger.ConflictAction;
import co.touchlab.android.onesecondeveryday.util.StorageUtils;
import co.touchlab.android.threading.tasks.TaskQueue;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Layout for the merge conflict resolver. Each element contains two panels that play the local or remote
 * video of the same day to determine which conflict action should be chosen.
 */

@SuppressWarnings("deprecation")
public class MergeConflictsAdapter extends RecyclerView.Adapter<MergeConflictsAdapter.ViewHolder>
{
    /**
     * Pattern used by reformatDate to print a day name, e.g. "05 Mar 2017".
     */
    private static final String SECOND_DATE_FORMAT = "dd MMM yyyy";

    /**
     * Kept as the activity rather than a plain Context because runOnUiThread and getResources are
     * called on it.
     */
    private ConflictResolverActivity       mContext;
    /**
     * The caller's own list: actions are written into its elements, so the activity sees each
     * choice without a copy being returned.
     */
    private List<CalendarConflict>         mItems;
    private LayoutInflater                 mInflater;
    /**
     * Indexed by the same position as mItems, so both must stay the same length; each entry is
     * filled from the Drive task thread and read on the UI thread.
     */
    private List<ItemHelper>               mHelperItems;
    /**
     * Stays null until ResolveContentID runs; only touched again in destroy().
     */
    private Picasso                        mPicassoDriveInstance = null;
    /**
     * SimpleDateFormat is not thread-safe; here it is used only from onBindViewHolder, on the UI
     * thread.
     */
    private SimpleDateFormat               mDateFormatter        = new SimpleDateFormat(SECOND_DATE_FORMAT);
    /**
     * Panel that most recently received a click; it is stopped before another panel starts, so the
     * shared player feeds only one surface.
     */
    private OnPlayerClickListener          mLastUsedListener;
    private OnSelectionChangedListener     mListener;
    /**
     * One player shared by every row and both panels of each row.
     */
    private SimpleExoPlayer                mPlayerInstance;

    public MergeConflictsAdapter(ConflictResolverActivity context, List<CalendarConflict> items, OnSelectionChangedListener changedListener)
    {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mItems = items;
        mListener = changedListener;
        mHelperItems = new ArrayList<>();
        // One empty helper per conflict, added before the task is queued, so the task's
        // mHelperItems.get(i) finds an entry for every index.
        for(CalendarConflict item : mItems)
        {
            mHelperItems.add(new ItemHelper());
        }
        // Runs off the UI thread, so the constructor returns before any remote content exists and
        // rows bound earlier show their loading state.
        TaskQueue.loadQueueDefault(context).execute(new ResolveContentID());
        createPlayerInstance();
    }

    /*
    *  Returns the internal, live data structure
    * */
    public List<CalendarConflict> getItems()
    {
        return mItems;
    }


    /*
    * Check whether everything has been reviewed or merged and return true if all conflicts have been
    * assigned a proper action.
     */
    public boolean areAllActionsSelected()
    {
        // An empty list yields true; with actions [KeepLocal, None] the second element returns
        // false.
        for(CalendarConflict conflict : mItems)
        {
            if(conflict.conflictAction == ConflictAction.None)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View v = mInflater.inflate(R.layout.item_review_conflicts, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /*
    * When the parent view is in the destroy phase, the activity will request a release of the
    * player.
     */
    public void release()
    {
        // The field keeps pointing at the released player afterwards.
        if(mPlayerInstance != null)
        {
            mPlayerInstance.release();
        }
    }

    /*
    * Called when the activity is destroyed: shuts down the Drive thumbnail Picasso and its client.
     */
    public void destroy()
    {
        if(mPicassoDriveInstance != null)
        {
            mPicassoDriveInstance.shutdown();
        }
    }

    /*
    * The player is "detached" from the view whenever the item is scrolled out of the viewable area.
    * We capture this event and stop the eventual playback process.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder)
    {
        // Both panels are stopped because either one may be driving the shared player.
        if(holder.listener1 != null)
        {
            holder.listener1.stopPlayback();
        }
        if(holder.listener2 != null)
        {
            holder.listener2.stopPlayback();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final CalendarConflict current = mItems.get(position);
        String title = null;
        // The local day's title wins when a local timeline exists; otherwise the remote timeline's
        // title is used, and if both are null the recycled view keeps whatever text it had.
        if(current.localTimeline != null)
        {
            title = current.localDay.dayTitle;
        }
        if(title == null && current.remoteTimeline != null)
        {
            title = current.remoteTimeline.getTitle();
        }
        if(title != null)
        {
            holder.title.setText(reformatDate(title));
        }
        ItemHelper currentHelper = mHelperItems.get(position);
        // A non-null contentID means the Drive task has processed this index, even if it found no
        // files, so the loading text is hidden and the remote play toggle shown.
        if(currentHelper.contentID != null)
        {
            holder.mLoadingStatus.setVisibility(View.GONE);
            holder.videoToggle2.setVisibility(View.VISIBLE);
        }
        // The local thumbnail is always read from thumb.jpg inside the local day folder.
        Picasso.with(mContext).load(new File(current.localDay.localFolder, "thumb.jpg")).into(holder.videoThumb1);
        // The remote thumbnail is the file the Drive task downloaded into the temporary folder.
        if(currentHelper.contentID != null && currentHelper.contentID.previewID != null)
        {
            Picasso.with(mContext).load(new File(currentHelper.contentID.previewID)).into(
                    holder.videoThumb2);
        }
        // Only rows of type Conflict are interactive; the else branch clears every handler so a
        // recycled holder does not keep the listeners of an earlier conflict row.
        if(current.conflictType == CalendarConflict.ConflictType.Conflict)
        {
            holder.actionButton1.setOnClickListener(new OnActionButtonClickListener(this, position,
                    current,
                    ConflictAction.KeepLocal));
            holder.actionButton2.setOnClickListener(new OnActionButtonClickListener(this, position,
                    current,
                    ConflictAction.KeepRemote));
            // Panel 1 plays the local day and panel 2 the remote day; both carry the row position
            // so a day without a local folder can fall back to this row's downloaded clip.
            OnPlayerClickListener listener1 = new OnPlayerClickListener(holder.videoToggle1, holder.videoThumb1
                    , holder.videoPlayer1, current.localDay, position);
            holder.videoToggle1.setOnClickListener(listener1);
            holder.videoPlayer1.setOnClickListener(listener1);
            OnPlayerClickListener listener2 = new OnPlayerClickListener(holder.videoToggle2, holder.videoThumb2,
                    holder.videoPlayer2, current.remoteDay, position);
            holder.videoToggle2.setOnClickListener(listener2);
            holder.videoPlayer2.setOnClickListener(listener2);
            // Stored on the holder so onViewDetachedFromWindow can stop them when the row scrolls
            // away.
            holder.listener1 = listener1;
            holder.listener2 = listener2;
        }
        else
        {
            holder.actionButton1.setOnClickListener(null);
            holder.actionButton2.setOnClickListener(null);
            holder.videoToggle1.setOnClickListener(null);
            holder.videoPlayer1.setOnClickListener(null);
            holder.videoToggle2.setOnClickListener(null);
            holder.videoPlayer2.setOnClickListener(null);
            holder.listener1 = null;
            holder.listener2 = null;
        }
        // Colours are set on every bind because holders are recycled; for KeepLocal, KeepRemote
        // and None exactly one of these three branches recolours both buttons.
        if(current.conflictAction == ConflictAction.KeepLocal)
        {
            holder.actionButton1.setBackgroundColor(mContext.getResources().getColor(R.color.main_orange));
            holder.actionButton2.setBackgroundColor(mContext.getResources().getColor(R.color.merge_confirm_unselected));
        }
        if(current.conflictAction == ConflictAction.KeepRemote)
        {
            holder.actionButton2.setBackgroundColor(mContext.getResources().getColor(R.color.main_orange));
            holder.actionButton1.setBackgroundColor(mContext.getResources().getColor(R.color.merge_confirm_unselected));
        }

        if(current.conflictAction == ConflictAction.None)
        {
            holder.actionButton1.setBackgroundColor(mContext.getResources().getColor(R.color.merge_confirm_unselected));
            holder.actionButton2.setBackgroundColor(mContext.getResources().getColor(R.color.merge_confirm_unselected));
        }
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    /**
     * An 8-character name is read as yyyyMMdd, e.g. "20170205" becomes "05 Mar 2017" (the month
     * name depends on the locale). Names of any other length are returned unchanged. Non-digit
     * characters make parseInt throw.
     */
    private String reformatDate(String timelineName)
    {
        // Only the length is checked, so an 8-character title that is not a date is still parsed.
        if (timelineName.length() == 8)
        {
            String year = timelineName.substring(0, 4);
            String month = timelineName.substring(4, 6);
            String day = timelineName.substring(6, 8);
            // getInstance starts from the current moment; only year, month and day are
            // overwritten, and the date-only pattern hides the time of day.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, Integer.parseInt(year));
            // Day folder names already hold Calendar's zero-based month
            c.set(Calendar.MONTH, Integer.parseInt(month));
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
            timelineName = mDateFormatter.format(c.getTime());
        }
        return timelineName;
    }

    /**
     * Called once from the constructor; the same player is reused for every later playback.
     */
    private void createPlayerInstance()
    {
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(mContext, videoTrackSelectionFactory);
        mPlayerInstance = new SimpleExoPlayer.Builder(mContext).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
    }

    /**
     * Retargets the shared player: stops whatever it was playing, moves its output to the given
     * surface, prepares a looping source for the file and starts from the beginning.
     */
    private void startVideoPlayback(Uri filePath, SurfaceView container)
    {
        if(mPlayerInstance == null)
        {
            Log.w(getClass().getCanonicalName(), "No player instance found");
        }
        else
        {
            // playWhenReady still being true means the previous playback was never stopped.
            if(mPlayerInstance.getPlayWhenReady())
            {
                mPlayerInstance.stop();
            }
            // The previous surface is cleared first so the panel that played before stops
            // receiving frames.
            mPlayerInstance.clearVideoSurface();
            mPlayerInstance.setVideoSurfaceView(container);
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, "yourApplicationName"), bandwidthMeter);
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .createMediaSource(MediaItem.fromUri(filePath));
            // With no loop count the clip repeats until stopPlayback is called.
            LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource);
            mPlayerInstance.prepare(loopingSource);
            // Seeking to 0 makes every start begin at the first frame.
            mPlayerInstance.seekTo(0);
            mPlayerInstance.setPlayWhenReady(true);
        }
    }


    /*
    * Holds the downloaded Drive content for each one of the list's elements
     */
    private class ItemHelper
    {
        /**
         * Null until ResolveContentID reaches this index; written on the task thread and read
         * during binding and playback.
         */
        public DriveContentID contentID;

    }

    private class DriveContentID
    {
        /**
         * Absolute path of the downloaded thumbnail in the temporary folder, named after the
         * encoded DriveId; null when thumb.jpg was not found in the remote folder.
         */
        public String previewID;
        /**
         * Absolute path of the downloaded clip, built the same way; null when clip.mp4 was not
         * found.
         */
        public String videoID;
    }

    /*
    * Layout elements that are populated either synchronously or asynchronously
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public ImageView videoThumb1;
        public ImageView videoThumb2;
        public ImageView videoToggle1;
        public ImageView videoToggle2;
        public SurfaceView videoPlayer1;
        public SurfaceView videoPlayer2;
        public TextView mLoadingStatus;
        public ImageView actionButton1;
        public ImageView actionButton2;
        public OnPlayerClickListener listener1;
        public OnPlayerClickListener listener2;

        public ViewHolder(View v)
        {
            super(v);
            title = (TextView) v.findViewById(R.id.rconflict_title);
            videoThumb1 = (ImageView) v.findViewById(R.id.rconflict_preview_1_thumb);
            videoThumb2 = (ImageView) v.findViewById(R.id.rconflict_preview_2_thumb);
            videoToggle1 = (ImageView) v.findViewById(R.id.rconflict_preview_1_toggle);
            videoToggle2 = (ImageView) v.findViewById(R.id.rconflict_preview_2_toggle);
            videoPlayer1 = (SurfaceView) v.findViewById(R.id.rconflict_preview_1_player);
            videoPlayer2 = (SurfaceView) v.findViewById(R.id.rconflict_preview_2_player);
            mLoadingStatus = (TextView) v.findViewById(R.id.rconflict_preview_2_loading);
            actionButton1 = (ImageView) v.findViewById(R.id.rconflict_action_1);
            actionButton2 = (ImageView) v.findViewById(R.id.rconflict_action_2);
        }

    }

    /*
    * When the user presses this button, we change the data structure accordingly and refresh the item,
    * which changes the background color to indicate the choice.
     */
    public class OnActionButtonClickListener implements View.OnClickListener
    {
        private ConflictAction             mAction;
        private CalendarConflict           mConflict;
        private MergeConflictsAdapter      mParent;
        /**
         * Position captured at bind time; it selects the row that notifyItemChanged redraws.
         */
        private int                        mPosition;

        public OnActionButtonClickListener(MergeConflictsAdapter parent, int position, CalendarConflict conflict, ConflictAction action)
        {
            mAction = action;
            mConflict = conflict;
            mParent = parent;
            mPosition = position;
        }

        @Override
        public void onClick(View v)
        {
            // Writing into the shared conflict makes areAllActionsSelected see the choice; the
            // listener is called next, then the rebind recolours the buttons.
            mConflict.conflictAction = mAction;
            if(mListener != null)
            {
                mListener.onSelectionChanged();
            }
            mParent.notifyItemChanged(mPosition);
        }
    }

    /*
    * When the toggle button is clicked playback starts, and when the player surface is clicked it stops;
    * the rendering surface visibilities change accordingly.
    * The last used listener is stored into mLastUsedListener and stopped when another one starts playback.
     */
    public class OnPlayerClickListener implements View.OnClickListener
    {
        private View        mToggleView;
        private View        mThumbView;
        private SurfaceView mPlayerView;
        private int         mPosition;
        /**
         * Day whose clip this panel plays; its localFolder decides whether the local file or the
         * downloaded remote clip is used.
         */
        private DayShell mDay;

        public OnPlayerClickListener(ImageView toggle, ImageView thumb, SurfaceView player, DayShell day, int position)
        {
            mToggleView = toggle;
            mThumbView = thumb;
            mPlayerView = player;
            mPosition = position;
            mDay = day;
        }

        @Override
        public void onClick(View v)
        {
            // A tap on the toggle stops the previous panel and starts this one; a tap on the
            // surface stops this one; in both cases this listener becomes the last used.
            if(v == mToggleView)
            {
                if(mLastUsedListener != null)
                {
                    mLastUsedListener.stopPlayback();
                }
                startPlayback();
            }
            if(v == mPlayerView)
            {
                stopPlayback();
            }
            mLastUsedListener = this;
        }

        private void startPlayback()
        {
            // A day with a local folder plays its clip.mp4; otherwise the clip downloaded for this
            // row position is used.
            if(mDay.localFolder != null)
            {
                startVideoPlayback(Uri.fromFile(new File(mDay.localFolder, "clip.mp4")), mPlayerView);
            }
            else
            {
                DriveContentID driveContent = mHelperItems.get(mPosition).contentID;
                if(driveContent == null || driveContent.videoID == null)
                {
                    // Returning here leaves the toggle and thumbnail visible, because nothing was
                    // started.
                    Log.e("MergeAdapter", "null contentID");
                    return;
                }
                startVideoPlayback(Uri.fromFile(new File(driveContent.videoID)), mPlayerView);
            }
            mToggleView.setVisibility(View.GONE);
            // The thumbnail becomes INVISIBLE rather than GONE, so it keeps its space, while the
            // toggle is removed from the layout.
            mThumbView.setVisibility(View.INVISIBLE);
            mPlayerView.setVisibility(View.VISIBLE);
        }

        public void stopPlayback()
        {
            // Toggle visibility serves as the playing flag, since only startPlayback hides it;
            // calling this on an idle panel does nothing and leaves the shared player alone.
            if(mToggleView.getVisibility() != View.VISIBLE)
            {
                mToggleView.setVisibility(View.VISIBLE);
                mThumbView.setVisibility(View.VISIBLE);
                mPlayerView.setVisibility(View.GONE);
                if(mPlayerInstance != null)
                {
                    mPlayerInstance.stop();
                }
            }
        }
    }

    /*
    * Downloads the remote thumbnail and clip of every conflict into the temporary folder so that they
    * can be previewed, then refreshes the list.
     */
    private class ResolveContentID extends AbstractDriveTask
    {
        @Override
        protected void runDriveOperation(Context context, GoogleApiClient client) throws Throwable
        {
            // The downloader's constructor connects its own Drive client with blockingConnect, so
            // this line blocks the task thread until that connection returns.
            mPicassoDriveInstance = new Picasso.Builder(context).downloader(new DriveThumbDownloader(mContext)).build();
            mPicassoDriveInstance.setLoggingEnabled(true);
            File tmpDir = StorageUtils.getOrCreateTmpFolder();
            // Any exception thrown by findFile or pullFile ends the loop; later helpers keep a
            // null contentID and notifyDataSetChanged is never called.
            for(int i = 0; i < mItems.size(); i++)
            {
                CalendarConflict currentConflict = mItems.get(i);
                DriveContentID contentID = new DriveContentID();
                // Both files are looked up by their fixed names inside the remote day's Drive
                // folder.
                DriveFile preview = findFile(client, currentConflict.remoteDay.remoteFolderID.asDriveFolder(), "thumb.jpg");
                DriveFile clip = findFile(client, currentConflict.remoteDay.remoteFolderID.asDriveFolder(), "clip.mp4");
                DriveId previewID = null;
                DriveId clipID = null;
                if(preview != null)
                {
                    previewID = preview.getDriveId().asDriveFile().getDriveId();
                }
                if(clip != null)
                {
                    clipID = clip.getDriveId().asDriveFile().getDriveId();
                }
                if(previewID != null)
                {
                    pullFile(client, previewID, tmpDir, previewID.encodeToString());
                    // The stored path assumes pullFile saved the file under the encoded DriveId
                    // inside tmpDir.
                    contentID.previewID = new File(tmpDir, previewID.encodeToString()).getAbsolutePath();
                }
                if(clipID != null)
                {
                    pullFile(client, clipID, tmpDir, clipID.encodeToString());
                    contentID.videoID = new File(tmpDir, clipID.encodeToString()).getAbsolutePath();
                }
                // Assigned even when neither file was found, so a non-null contentID marks the
                // index as processed rather than as having content.
                mHelperItems.get(i).contentID = contentID;
            }
            // The list is refreshed once, after every conflict is done, and on the main thread
            // because RecyclerView changes must happen there.
            mContext.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        protected boolean handleError(Context context, Throwable error)
        {
            return false;
        }
    }

    /*
    *  This is a custom downloader that uses the Drive API client in order to get InputStreams from drive
    * */
    public class DriveThumbDownloader implements Downloader
    {
        /**
         * Shadows the adapter's mContext; this holds whichever Context was passed to the
         * constructor.
         */
        private Context        mContext;
        private GoogleApiClient mClient;

        public DriveThumbDownloader(Context context)
        {
            mContext = context;
            // Connects immediately, so constructing a downloader blocks until the Drive client
            // connects.
            mClient = getGoogleApiClient();
        }

        @Override
        public Downloader.Response load(Uri uri, int memoryPolicy) throws IOException
        {
            // The decoded path has its first and last characters removed, e.g. "/abc/" gives
            // "abc", which is then read as an encoded DriveId.
            String uriText = Uri.decode(uri.getPath());
            String driveId = uriText.substring(1, uriText.length() - 1);
            DriveId id = DriveId.decodeFromString(driveId);
            // await blocks the calling Picasso worker thread until the file has been opened.
            DriveApi.DriveContentsResult result = id.asDriveFile().open(mClient, DriveFile.MODE_READ_ONLY, null).await();
            DriveContents contents = result.getDriveContents();
            InputStream stream = contents.getInputStream();
            // Marks the stream as not served from cache and of unknown length.
            return new Downloader.Response(stream, false, -1);
        }

        @Override
        public void shutdown()
        {
            if(mClient != null)
            {
                mClient.disconnect();
            }
        }

        /**
         * Synchronized, so concurrent callers build and connect at most one client.
         */
        protected synchronized GoogleApiClient getGoogleApiClient()
        {
            if(mClient == null)
            {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext).addApi(Drive.API).addScope(Drive.SCOPE_FILE).addScope(Drive.SCOPE_APPFOLDER);
                mClient = builder.build();
                mClient.blockingConnect();
            }
            return mClient;
        }
    }

    /*
    * Notifies the activity whenever a conflict action has been selected
    * */
    public interface OnSelectionChangedListener
    {
        /**
         * Called after the action has been written into the conflict and before the row is
         * rebound.
         */
        void onSelectionChanged();
    }
}
