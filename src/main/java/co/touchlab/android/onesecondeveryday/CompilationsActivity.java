/*
 * Lists device videos whose MediaStore artist is "1SE", newest first, using a CursorLoader that
 * feeds a CompilationsAdapter. When the screen is opened to pick a freestyle compilation, only
 * rows whose category starts with "time_ff_" are loaded, and a tap returns the video Uri as the
 * result. Otherwise a tap plays the video, and a long press switches the adapter into a managing
 * mode. In that mode the adapter's click callbacks open a confirmation dialog that deletes the
 * row. Every change of managing mode is followed by updateDoneDiscardBar so the done bar matches
 * it. The mode survives recreation through saved state, and checkPending shows a banner that stays
 * up while the clip maker queue reports a compilation.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import co.touchlab.android.onesecondeveryday.data.Compilation;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.Constants;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.queries.CompilingQuery;
import co.touchlab.android.onesecondeveryday.ui.CompilationsAdapter;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.lucasr.twowayview.TwoWayView;

/**
 * Lists the compilation videos. Tapping one plays it in {@link VideoPlayerActivity},
 * or returns it as the result when picking a freestyle compilation.
 */
public class CompilationsActivity extends BaseSecondaryActivity implements LoaderManager.LoaderCallbacks<Cursor>,
	View.OnClickListener,
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

	public static final String TAG = "CompilationsActivity";

	/**
	 * Extra key under which onItemClick returns the picked video's content Uri together with
	 * RESULT_OK.
	 */
	public static final String RESULT_COMPILATION    = "compilation_result";

	/**
	 * Packs the timeline as a Serializable extra and the two flags under the same string keys that
	 * onCreate reads back.
	 */
	public static Intent getIntent(Activity launcher, Timeline timeline, boolean justCompiledFreestyle,
	                               boolean pickingFreestyle)
	{
		Intent i = new Intent(launcher, CompilationsActivity.class);
		i.putExtra("ARG_TIMELINE", timeline);
		i.putExtra("ARG_JUST_FREESTYLE", justCompiledFreestyle);
		i.putExtra("ARG_PICKING_FREESTYLE", pickingFreestyle);
		return i;
	}


	/**
	 * Uses startActivity, so no result comes back; a picking caller that needs RESULT_COMPILATION
	 * has to start getIntent's intent for a result instead.
	 */
	public static void callMe(Activity launcher, Timeline timeline, boolean justCompiledFreestyle, boolean pickingFreestyle)
	{
		launcher.startActivity(getIntent(launcher, timeline, justCompiledFreestyle, pickingFreestyle));
	}

	/**
	 * Bundle key that records whether the adapter was in managing mode when state was saved.
	 */
	private static final String STATE_MANAGING = "managing";

	private static final int    LOADER_ID      = 0;

	private static final String SORT_ORDER            = MediaStore.Video.Media.DATE_TAKEN + " desc";
	/**
	 * Raw where clause with the value inlined, so the loader passes null selection args.
	 */
	private static final String SELECTION             = String.format("%1$s = '%2$s'",
		MediaStore.Video.Media.ARTIST, "1SE");
	/**
	 * CursorAdapter needs the _ID column, and launchVideo reads TITLE and CATEGORY from the row it
	 * plays.
	 */
	private static final String[] PROJECTION           = new String[]{
		MediaStore.Video.Media._ID,
		MediaStore.Video.Media.DATE_TAKEN,
		MediaStore.Video.Media.DURATION,
		MediaStore.Video.Media.ARTIST,
		MediaStore.Video.Media.TITLE,
		MediaStore.Video.Media.CATEGORY,
	};
	/**
	 * The same artist filter as SELECTION, plus a LIKE on the category, where % matches any
	 * remainder after the "time_ff_" prefix.
	 */
	private static final String FREESTYLE_SELECTION = String.format("%1$s = '%2$s' AND %3$s LIKE '%4$s'",
		MediaStore.Video.Media.ARTIST,
		"1SE",
		MediaStore.Video.Media.CATEGORY,
		"time_ff_%");

	private CompilationsAdapter mAdapter;

	private View mDoneButton;
	private View mDoneDiscardView;
	private ProgressBar mProgressBar;

	/**
	 * Decides three things: which selection the loader uses, whether a tap returns a result, and
	 * whether a long press is ignored.
	 */
	private boolean mPickingFreestyle;

	/**
	 * Read from the launch intent and forwarded unchanged to the video player.
	 */
	private Timeline mTimeline;

	private View.OnClickListener mDiscardListner = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TouchlabLog.ua(DayActivity.class, "Discard clicked");
			mAdapter.stopManaging();
			updateDoneDiscardBar();
		}
	};

	/**
	 * initViews must run before initLoader, because onCreateLoader touches mProgressBar and
	 * onLoadFinished uses mAdapter. If the restored list turns out to be empty, onLoadFinished
	 * switches managing mode off again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mTimeline = (Timeline) getIntent().getSerializableExtra("ARG_TIMELINE");
		mPickingFreestyle = getIntent().getBooleanExtra("ARG_PICKING_FREESTYLE", false);
		initViews();
		// Reconnects to the existing loader after a configuration change instead of querying
		// again.
		getLoaderManager().initLoader(LOADER_ID, null, this);
		if(savedInstanceState != null)
		{
			boolean managing = savedInstanceState.getBoolean(STATE_MANAGING);
			if(managing)
			{
				mAdapter.startManaging();
				updateDoneDiscardBar();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		checkPending();
	}

	/**
	 * Runs a CompilingQuery against the clip maker queue. A non-null comp shows a crouton with
	 * infinite duration, which stays until cancelAllCroutons is called. Because this runs on every
	 * resume and after every load, the banner clears once the queue no longer reports a
	 * compilation.
	 */
	public void checkPending()
	{
		CompilingQuery queueQuery = new CompilingQuery();
		AbstractClipMakerTask.loadClipperQueue(CompilationsActivity.this).query(queueQuery);

		Compilation comp = queueQuery.comp;
		if (comp != null)
		{
			String msg = getString(R.string.mashing_your_seconds_title, comp.title);
			Crouton crouton = Crouton.makeText(this, msg, Constants.CROUTON_STYLE);
			Configuration config = new Configuration.Builder()
					.setDuration(Configuration.DURATION_INFINITE)
					.build();
			crouton.setConfiguration(config);
			crouton.show();
		}
		else
		{
			Crouton.cancelAllCroutons();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the infinite crouton so it does not outlive the activity.
		Crouton.cancelAllCroutons();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_MANAGING, mAdapter.isManaging());
	}

	/**
	 * The id comes from the adapter's _ID column, so it maps straight to a MediaStore Uri. Picking
	 * takes precedence over managing. While managing, a tap only leaves managing mode and does not
	 * play the video.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final Uri uri = getVideoUri(id);
		TouchlabLog.ua(CompilationsActivity.class, "onItemClick - " + uri.getPath());
		if(mPickingFreestyle)
		{
			Intent result = new Intent();
			result.putExtra(RESULT_COMPILATION, uri);
			setResult(RESULT_OK, result);
			finish();
		}
		else if(mAdapter.isManaging())
		{
			mAdapter.stopManaging();
			updateDoneDiscardBar();
		}
		else
		{
			launchVideo(view, position, uri);
		}
	}

	@Override
	public void finish()
	{
		// overridePendingTransition must follow super.finish() to replace the exit animation. The
		// first argument of 0 means the revealed activity gets no enter animation.
		super.finish();
		boolean inverse = getResources().getBoolean(R.bool.inverse_anim);
		if(inverse)
		{
			overridePendingTransition(0, R.anim.slide_out_to_top);
		}
		else
		{
			overridePendingTransition(0, R.anim.slide_out_to_bot);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Shows every item only when the list is neither being managed nor empty;
		// invalidateOptionsMenu in onLoadFinished runs this again after each load.
		getMenuInflater().inflate(R.menu.activity_compilations, menu);
		final int size = menu.size();
		for(int i = 0; i < size; i++ )
		{
			menu.getItem(i).setVisible(!mAdapter.isManaging() && !mAdapter.isEmpty());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	public void launchVideo(View view, int position, Uri uri)
	{
		// Reads the row at the tapped position from the adapter's cursor. A category starting with
		// "time_ff_" marks the video as a freestyle compilation for the player.
		Cursor c = (Cursor) mAdapter.getItem(position);
		String title = c.getString(c.getColumnIndex(MediaStore.Video.Media.TITLE));
		String timelineTitle = c.getString(c.getColumnIndex(MediaStore.Video.Media.CATEGORY));

		Intent intent = new Intent(CompilationsActivity.this, VideoPlayerActivity.class).
			setData(uri).
			putExtra("title", title).
			putExtra("icon", R.drawable.ic_compilations).
			putExtra("ARG_FREESTYLE_COMPILATION", timelineTitle.startsWith("time_ff_")).
			putExtra("ARG_TIMELINE", mTimeline);
		// The player window scales up from the tapped view's own bounds, which start at its origin
		// and use its width and height.
		ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view
			.getHeight());
		ActivityCompat.startActivity(CompilationsActivity.this, intent, options.toBundle());
	}

	private void initViews()
	{
        setContentView(R.layout.activity_compilations);

		initActionBar();

		mProgressBar = (ProgressBar) findViewById(R.id.progress);

		// Starts with no cursor; rows appear once onLoadFinished swaps in the loaded one.
		mAdapter = new CompilationsAdapter(this, null, 0, this);

		// Cast to the general AdapterView type so the layout can supply a TwoWayView or another
		// list; the TwoWayView-only settings follow below.
		AdapterView<ListAdapter> view = (AdapterView<ListAdapter>) findViewById(R.id.comp_list);
		// The empty view replaces the list whenever the adapter has no rows, including before the
		// first load.
		view.setEmptyView(findViewById(R.id.comp_empty));
		view.setOnItemClickListener(this);
		view.setOnItemLongClickListener(this);
		view.setAdapter(mAdapter);

		// Need to set item margin.
		if(view instanceof TwoWayView)
		{
			// getDimensionPixelSize already returns pixels, so the result is used as the margin
			// without scaling by density.
			((TwoWayView) view).setItemMargin(getResources()
				.getDimensionPixelSize(R.dimen.padding_small));

			// Turns off the edge glow and bounce on the horizontal list.
			ViewCompat.setOverScrollMode(view, View.OVER_SCROLL_NEVER);
		}

		// Done bar is shown only in managing mode; its button leaves that mode.
		mDoneDiscardView = findViewById(R.id.done_bar);
		mDoneButton = findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mAdapter.stopManaging();
				updateDoneDiscardBar();
			}
		});
	}

	public void initActionBar()
	{
		initActionBar(getString(R.string.compilations), R.drawable.ic_action_compilations);
	}

	@Override
	public CursorLoader onCreateLoader(int id, Bundle args)
	{
		// The progress bar stays visible until onLoadFinished hides it.
		mProgressBar.setVisibility(View.VISIBLE);

		if(mTimeline == null)
		{
			TouchlabLog.w(CompilationsActivity.class, "mTimeline is null?! Letting it fail, but still...");
		}

		// Both queries share the projection, URI and date-taken descending sort and differ only in
		// selection.
		return mPickingFreestyle ?
			new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, FREESTYLE_SELECTION, null,
				SORT_ORDER) :
			new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, SELECTION, null,
				SORT_ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// swapCursor hands the old cursor back without closing it, because the loader owns and
		// closes its cursors.
		mProgressBar.setVisibility(View.INVISIBLE);
		mAdapter.swapCursor(cursor);
		// An empty result forces managing mode off, which also covers a managing state restored in
		// onCreate.
		if (mAdapter.isEmpty())
		{
			mAdapter.stopManaging();
			updateDoneDiscardBar();
		}
		else
		{
			invalidateOptionsMenu();
		}
		checkPending();
	}

	/**
	 * Drops the adapter's reference before the loader closes the cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mAdapter.swapCursor(null);
	}

	/**
	 * When picking, the long press is left unconsumed and managing mode is never entered.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		boolean handled;
		if(mPickingFreestyle)
		{
			handled = false;
		}
		else
		{
			TouchlabLog.ua(CompilationsActivity.class, "onItemLongClick - " + position);
			mAdapter.startManaging();
			updateDoneDiscardBar();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onClick(View v)
	{
		// The adapter must tag each delete view with its row id as a Long; any other tag makes
		// this cast fail.
		final long id = (Long) v.getTag();
		final Uri uri = getVideoUri(id);

		TouchlabLog.ua(CompilationsActivity.class, "onClick (delete) - " + uri.getPath());
		// The Uri travels in fragment arguments, so the dialog still has it after the activity is
		// recreated.
		DeleteDialogFragment fragment = DeleteDialogFragment.newInstance(uri);
		fragment.show(getFragmentManager(), "dialog");
	}

	@Override
	public void onBackPressed()
	{
		// Back first leaves managing mode, and only a second press leaves the screen.
		if(mAdapter.isManaging())
		{
			mAdapter.stopManaging();
			updateDoneDiscardBar();
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * For example, id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
	 */
	public Uri getVideoUri(long id){
		return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
	}

	private void updateDoneDiscardBar()
	{
		if (mAdapter.isManaging())
		{
			mDoneDiscardView.setVisibility(View.VISIBLE);
		}
		else
		{
			mDoneDiscardView.setVisibility(View.GONE);
		}
	}

	/**
	 * Public, static and built only through newInstance with arguments, so the framework can
	 * recreate it with its no-argument constructor.
	 */
	public static class DeleteDialogFragment extends DialogFragment
	{
		private static final String ARG_URI = "uri";

		static DeleteDialogFragment newInstance(Uri uri)
		{
			DeleteDialogFragment f = new DeleteDialogFragment();
			Bundle args = new Bundle();
			args.putParcelable(ARG_URI, uri);
			f.setArguments(args);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final Uri uri = getArguments().getParcelable(ARG_URI);
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.appcompat_dialog);
			dialog.setTitle(R.string.are_you_sure);
			dialog.setMessage(R.string.delete_compilation_confirm);
			dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog1, int which)
				{
					TouchlabLog.ua(TimelinesActivity.class, "dialog on positive");
					// Deletes the MediaStore row; the CursorLoader watches that Uri and reloads,
					// which removes the item from the list.
					getActivity().getContentResolver().delete(uri, null, null);
				}
			});
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog1, int which)
				{
					TouchlabLog.ua(TimelinesActivity.class, "dialog on negative");
					dialog1.dismiss();
				}
			});
			return dialog.create();
		}
	}

}
