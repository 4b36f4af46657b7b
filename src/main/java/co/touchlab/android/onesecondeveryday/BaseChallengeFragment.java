/*
 * Abstract fragment that loads one challenge row by id in the background, then fills a shared
 * layout with its background image, optional brand logo, texts and a click handler.
 * onActivityCreated starts the loader with the fragment arguments, and onCreateLoader reads the id
 * from them. onLoadFinished stores the result, then runs initViews and after it the subclass's
 * initButton. onAttach requires the host activity to implement both callback interfaces, and
 * launch and play requests are forwarded to it. The measured image size is kept in static fields,
 * so once one fragment has measured it, later instances reuse it.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.data.orm.Challenge;
import co.touchlab.android.onesecondeveryday.data.orm.ChallengeQueryHelper;
import co.touchlab.android.onesecondeveryday.ui.BaseAsyncLoader;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.sql.SQLException;

public abstract class BaseChallengeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Challenge>
{
	/**
	 * Bundle keys read from getArguments(): the id drives the loader, the position is compared
	 * with the activity's selected page, and the brand URL is optional.
	 */
	public static final String ARG_CHALLENGE_ID = "challenge_id";
	public static final String ARG_CHALLENGE_POS = "challenge_pos";
	public static final String ARG_CHALLENGE_BRAND_URL = "challenge_brand_url";

	private static final int LOADER_ID = 0;

	private Challenge challenge;
	private Handler handler = new Handler();

	/**
	 * Shared by all instances; -1 means not yet measured. Once a measuring pass stores a size (at
	 * least 1 in each dimension), later fragments load the image at once with that size.
	 */
	private static int mImageViewWidth = -1;
	private static int mImageViewHeight = -1;

	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		// Fails on attach if the host can't receive launch requests, so the click handler in
		// initViews can call mListener directly.
		try {
			mListener = (ChallengeListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ChallengeListener");
		}

		// Same requirement for playback; handlePlayClick calls mCallback without a check.
		if (activity instanceof VideoPlaybackCallback)
			mCallback = (VideoPlaybackCallback) activity;
		else
			throw new RuntimeException("Activity must implement VideoPlaybackCallback");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_challenge, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The arguments bundle becomes the loader args that onCreateLoader reads the id from; by
		// this point the view exists, which initViews needs.
		getLoaderManager().initLoader(LOADER_ID, getArguments(), this);
	}

	public Challenge getChallenge()
	{
		return challenge;
	}

	@Override
	public Loader<Challenge> onCreateLoader(int id, Bundle bundle)
	{
		// A missing id key yields 0 from getInt.
		return new ChallengeLoader(getActivity(), bundle.getInt(ARG_CHALLENGE_ID));
	}

	@Override
	public void onLoadFinished(Loader<Challenge> challengeLoader, Challenge challenge)
	{
		// Stored before initViews, which reads it; initButton runs last so subclasses see both the
		// challenge and the filled views.
		this.challenge = challenge;
		initViews();
		initButton();
	}

	private void initViews()
	{
		int pos = getArguments().getInt(ARG_CHALLENGE_POS);
		View root = getView();

		final ImageView imageView = (ImageView) root.findViewById(R.id.challenge_image);
		// Both sizes cached: centre-crop and resize straight to them.
		if (mImageViewWidth != -1 && mImageViewHeight != -1) {
			Picasso.with(getActivity())
					.load(getChallenge().background)
					.centerCrop()
					.resize(mImageViewWidth, mImageViewHeight)
					.into(imageView);
		}
		else {
			// Wait for layout so the image view has been measured
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// Skips the work if the fragment was detached before the posted task ran. A
					// measured 0 is stored as 1 so the cache leaves the -1 state and resize gets a
					// positive size.
					if (getActivity() != null) {
						mImageViewHeight = imageView.getMeasuredHeight() > 0 ? imageView.getMeasuredHeight() : 1;
						mImageViewWidth = imageView.getMeasuredWidth() > 0 ? imageView.getMeasuredWidth() : 1;
						Picasso.with(getActivity())
								.load(getChallenge().background)
								.centerCrop()
								.resize(mImageViewWidth, mImageViewHeight)
								.into(imageView);
					}
				}
			});
		}

		final ImageView brandIcon = (ImageView) root.findViewById(R.id.brand_logo);
		if (brandIcon != null) {
			final String brandUrl = getArguments().getString(ARG_CHALLENGE_BRAND_URL);

			if (!TextUtils.isEmpty(brandUrl)) {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				final float density = displaymetrics.density;
				// Logo width is 96 dp in pixels, rounded up; density 1.5 gives 144 px, density
				// 2.625 gives 252 px.
				final int logoWidth = (int) (Math.ceil(96f * density));
				Picasso.with(getActivity())
						.load(brandUrl)
						.transform(new Transformation() {
							@Override
							public Bitmap transform(Bitmap bitmap)
							{
								int width = logoWidth;
								// Height keeps the source aspect ratio: a 400x100 bitmap with
								// logoWidth 144 gives 144*100/400 = 36.
								int height = (int) (width * bitmap.getHeight() / ((float) bitmap.getWidth()));
								Bitmap result = null;
								try {
									result = Bitmap.createScaledBitmap(bitmap, width, height, true);
									// The source is recycled only when scaling produced a
									// different bitmap; if scaling throws, null is returned.
									if (bitmap != result) {
										bitmap.recycle();
									}
								}
								catch (Exception e) {
									e.printStackTrace();
								}
								return result;
							}

							@Override
							public String key()
							{
								// The transformed result is cached under the URL alone.
								return brandUrl;
							}
						})
						.into(brandIcon);
			}
			else {
				// No brand URL: the logo view is removed from layout.
				brandIcon.setVisibility(View.GONE);
			}
		}

		// Only the fragment whose position equals the activity's selected page gets full content
		// opacity and a 0.4 logo alpha here; others keep the layout's values.
		if (pos == ChallengesActivity.selectedPage) {
			root.findViewById(R.id.challenge_content).setAlpha(1);
			if (brandIcon != null)
				brandIcon.setAlpha(.4f);
		}

		// Name and header views may be absent from the layout, unlike description and
		// challenge_active, which are used without a null check.
		TextView title = (TextView) root.findViewById(R.id.name);
		if (title != null)
			title.setText(challenge.name);

		TextView topText = (TextView) root.findViewById(R.id.challenge_header);
		if (topText != null) {
			topText.setText(challenge.topText);
		}

		TextView description = (TextView) root.findViewById(R.id.description);
		description.setText(challenge.description);

		root.findViewById(R.id.challenge_active).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Reads the challenge field at click time, so it passes whatever the last load or
				// reset left there.
				mListener.launchMediaActivity(challenge);
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Challenge> challengeLoader)
	{
		// Drops the reference when the loader's data is invalidated; the views keep their content.
		challenge = null;
	}

	private static class ChallengeLoader extends BaseAsyncLoader<Challenge>
	{
		private final int challengeId;

		public ChallengeLoader(Context context, int challengeId)
		{
			super(context);
			this.challengeId = challengeId;
		}

		@Override
		protected String getBroadcastString()
		{
			return "CHALLENGE_TABLE";
		}

		@Override
		public Challenge loadInBackground()
		{
			try {
				return ChallengeQueryHelper.findChallengeForId(getContext(), challengeId);
			}
			catch (SQLException e) {
				// SQL failures are rethrown unchecked, so the background load ends with an
				// exception instead of a result.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Called after initViews each time a load finishes, for subclasses to set up their own button.
	 */
	protected abstract void initButton();

	ChallengeListener mListener;

	public interface ChallengeListener
	{
		public void launchMediaActivity(Challenge challenge);
	}

	public interface VideoPlaybackCallback
	{
		public abstract void playVideo(String videoUri);
	}

	public VideoPlaybackCallback mCallback;

	/**
	 * Passes the path unchanged to the host activity.
	 */
	public void handlePlayClick(String videoPath)
	{
		mCallback.playVideo(videoPath);
	}
}
