/*
 * Shows one crowd's challenges as pages and tracks device location while the screen is visible. On
 * creation it builds a location client and restores the page, video source and current challenge
 * from saved state or the launch intent. It then starts a loader that queries the challenges for
 * the intent's crowd id. When the list arrives, onLoadFinished picks a starting page and feeds the
 * adapter. Page changes update the arrow buttons, the static selectedPage and the current
 * challenge that is saved on recreation, while local broadcasts refresh the adapter only between
 * onResume and onPause.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import co.touchlab.android.onesecondeveryday.data.orm.Challenge;
import co.touchlab.android.onesecondeveryday.data.orm.ChallengeQueryHelper;
import co.touchlab.android.onesecondeveryday.ui.BaseAsyncLoader;
import co.touchlab.android.onesecondeveryday.ui.ChallengesPagerAdapter;
import co.touchlab.android.onesecondeveryday.util.UIUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.sql.SQLException;
import java.util.List;

/**
 * Main Challenges Activity. Displays a ViewPager of the
 * {@link co.touchlab.android.onesecondeveryday.data.orm.Challenge} information for the current crowd.
 */
public class ChallengesActivity extends BaseSecondaryActivity implements
                                                              LoaderManager.LoaderCallbacks<List<Challenge>>,
                                                              BaseChallengeFragment.ChallengeListener,
                                                              BaseChallengeFragment.VideoPlaybackCallback {
    /**
     * Alpha that a disabled arrow fades to. Enabled arrows are animated back to full opacity.
     */
    private float FADE_TO_ALHPA = .5f;
    /**
     * Scale for the brand icon's alpha: the icon gets the content alpha times this value, so it
     * never goes above 0.4.
     */
    public static final float MAX_ALPHA = .4f;
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mPagerChangeListener;
    private ChallengesPagerAdapter mAdapter;

    private View mPastChallengeArrow, mFutureChallengeArrow;

    /**
     * Static, so every instance and other classes share one value; it is written on each page
     * selection and after each load.
     */
    public static int selectedPage = 0;
    public static final String ARG_CURRENT_SELECT = "current_selected";

    private String crowdBrandIcon;

    /**
     * Page index restored from saved state, with -1 meaning none. When set, it wins over
     * challengeId in onLoadFinished.
     */
    private int challengeIndex = -1;
    /**
     * Set from a picker result or saved state, and saved again only when non-null, together with
     * videoPosition.
     */
    private String srcVideoPath;
    private int videoPosition;

    /**
     * Local id of the challenge to open, from the launch intent or a picker result; -1 means none.
     */
    private int challengeId = -1;
    /**
     * Mirror the challenge on the selected page so it can be saved and restored; they are set in
     * onPageSelected.
     */
    private String currentChallengeName;
    private int currentChallengeId;
    /**
     * Request code for the video picker; onActivityResult acts only on results carrying this code.
     */
    public static final int ACTION_SHOW_DIALOG = 2;

    private GoogleApiClient mLocationClient;
    /**
     * Balanced-power fixes with a normal interval of 600000 ms (10 minutes), while accepting them
     * as often as every 20000 ms when they arrive sooner.
     */
    private static final LocationRequest REQUEST = LocationRequest.create().setInterval(
            600000).setFastestInterval(20000).setPriority(
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    @Override protected void onResume() {
        super.onResume();

        // Any of the three actions triggers a full notifyDataSetChanged on the adapter.
        final IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("action_challenge_created");
        localFilter.addAction("clipping_started");
        localFilter.addAction("challenge_failed_action");

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                localFilter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override public void onReceive(final Context context, final Intent intent) {
            notifyAdapter();
        }
    };

    private void notifyAdapter() {
        mAdapter.notifyDataSetChanged();
    }

    @Override protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override protected void onStop() {
        // Pairs with the connect in onStart, so location is only tracked between onStart and
        // onStop.
        mLocationClient.disconnect();
        super.onStop();
    }

    @Override protected void onStart() {
        super.onStart();
        mLocationClient.connect();
    }

    public Location getCurrentLocation() {
        // Returns null until the client has connected, so callers must handle null; onConnected
        // calls this once the connection is up.
        return mLocationClient != null && mLocationClient.isConnected() ?
                LocationServices.FusedLocationApi.getLastLocation(mLocationClient) :
                null;
    }

    private void updateLocation(Location l) {
        // Null fixes are dropped, so the application keeps the last location it was given.
        if (l != null) {
            ((OseApplication) getApplication()).setLocation(l);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("crowd_brand_icon", crowdBrandIcon);
        // onCreate reads this back into challengeIndex, so after recreation the same page is shown
        // rather than the intent's challenge.
        outState.putInt(ARG_CURRENT_SELECT, mPager.getCurrentItem());
        // These keys are written only when a value exists, because onCreate tests for them with
        // containsKey.
        if (srcVideoPath != null) {
            outState.putString("extra_source_video_path", srcVideoPath);
            outState.putInt("extra_source_video_position", videoPosition);
        }
        if (currentChallengeName != null) {
            outState.putString("challenge_name", currentChallengeName);
            outState.putInt("challenge_id", currentChallengeId);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_challenges);

        // Built before onStart, which connects it; onStop and getCurrentLocation rely on it being
        // non-null.
        mLocationClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(
                LocationServices.API).addConnectionCallbacks(
                new ConnectionCallbacksListener()).addOnConnectionFailedListener(
                new ConnectionFailedListener()).build();

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_CURRENT_SELECT)) {
                challengeIndex = savedInstanceState.getInt(ARG_CURRENT_SELECT);
            }

            if (savedInstanceState.containsKey("extra_source_video_path")) {
                videoPosition = savedInstanceState.getInt(
                        "extra_source_video_position");
                srcVideoPath = savedInstanceState.getString(
                        "extra_source_video_path");
            }
            if (savedInstanceState.containsKey("challenge_name")) {
                currentChallengeName = savedInstanceState.getString(
                        "challenge_name");
                currentChallengeId = savedInstanceState.getInt(
                        "challenge_id");
            }
        }

        // A saved value takes precedence, so the intent extra is only read when saved state lacks
        // the key.
        if (savedInstanceState != null && savedInstanceState.containsKey(
                "crowd_brand_icon")) {
            crowdBrandIcon = savedInstanceState.getString("crowd_brand_icon");
        }
        else if (getIntent() != null && getIntent().hasExtra("crowd_brand_icon")) {
            crowdBrandIcon = getIntent().getStringExtra("crowd_brand_icon");
        }

        getIntent().getStringExtra("crowd_brand");

        // Used by onLoadFinished only when no saved page index was restored.
        if (getIntent().hasExtra("challenge_id")) {
            challengeId = getIntent().getIntExtra("challenge_id", -1);
        }

        setContentView(R.layout.activity_challenges);

        initActionBar("", -1);

        // Must run before initLoader, because onLoadFinished uses mAdapter, mPager and
        // mPagerChangeListener.
        initViewPager();

        // With loader id 0, LoaderManager reconnects to an existing loader after recreation
        // instead of creating a new one.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void initViewPager() {
        mFutureChallengeArrow = findViewById(R.id.challenge_future_arrow);
        View.OnClickListener challengesScrollClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves one page forward; onPageSelected also disables this arrow on the last
                // page.
                int currentPos = mPager.getCurrentItem();
                int lastPos = mAdapter.getCount();
                if(currentPos != lastPos) {
                    mPager.setCurrentItem(currentPos + 1);
                }
            }
        };
        mFutureChallengeArrow.setOnClickListener(challengesScrollClickListener);

        mPastChallengeArrow = findViewById(R.id.challenge_past_arrow);
        View.OnClickListener challengesPastScrollClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPos = mPager.getCurrentItem();
                // Stops at page 0, where onPageSelected also disables this arrow.
                if(mPager.getCurrentItem() != 0){
                    mPager.setCurrentItem(currentPos - 1);
                }
            }
        };
        mPastChallengeArrow.setOnClickListener(challengesPastScrollClickListener);

        mPagerChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Also called directly from onLoadFinished, since setting the item the pager already
            // shows fires no selection callback.
            @Override public void onPageSelected(int position) {
                selectedPage = position;
                // With 3 pages: 0 disables back and enables forward; 2 enables back and disables
                // forward; 1 enables both. With 1 page, position 0 takes this branch and both
                // arrows end up disabled.
                if(position == 0){
                    boolean shouldBeEnabled = mAdapter.getCount() > 1;
                    setNavButtonsEnabled(mPastChallengeArrow, false);
                    setNavButtonsEnabled(mFutureChallengeArrow, shouldBeEnabled);

                }
                else if(position == mAdapter.getCount() -1){
                    setNavButtonsEnabled(mPastChallengeArrow, true);
                    setNavButtonsEnabled(mFutureChallengeArrow, false);
                }
                else{
                    setNavButtonsEnabled(mPastChallengeArrow, true);
                    setNavButtonsEnabled(mFutureChallengeArrow, true);
                }

                // The adapter must return a challenge for every valid position, since its name and
                // id are read without a null check.
                Challenge currentChallenge = mAdapter.getChallenge(position);
                currentChallengeName = currentChallenge.name;
                currentChallengeId = currentChallenge.localId;

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            // Enabling animates only when the button is not already fully opaque, which avoids
            // restarting the animation.
            public void setNavButtonsEnabled(View button, boolean isEnabled){
                button.setEnabled(isEnabled);
                if(!isEnabled) {
                    button.animate().alpha(FADE_TO_ALHPA);
                }
                else if(button.getAlpha() != 1.0f) {
                    button.animate().alpha(1.0f);
                }
            }
        };
        // The adapter and pager are created only when the layout contains a pager view.
        if (findViewById(R.id.pager) != null) {
            // Create an adapter that when requested, will return a fragment representing an object in
            // the collection.
            mAdapter = new ChallengesPagerAdapter(getSupportFragmentManager());
            mAdapter.setBrandUrl(crowdBrandIcon);

            // Set up the ViewPager, attaching the adapter.
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(mAdapter);
            // Lets neighbouring pages show inside the pager's padding.
            mPager.setClipToPadding(false);
            mPager.setOnPageChangeListener(mPagerChangeListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_challenges, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Home acts exactly like back, including dialog handling and the exit transition; every
        // item is reported as handled.
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }
    public void queueTransitions(){
        // Resource boolean that can differ by configuration and chooses the slide-in direction.
        boolean inverse = getResources().getBoolean(R.bool.inverse_anim);
        if(inverse){
            overridePendingTransition(R.anim.slide_in_from_top, android.R.anim.fade_out);
        }
        else{
            overridePendingTransition(R.anim.slide_in_from_bot, android.R.anim.fade_out);
        }
    }

    @Override
    public Loader<List<Challenge>> onCreateLoader(int id, Bundle args) {
        // Crowd id from the launch intent, or -1 when absent.
        int crowdId = getIntent().getIntExtra("crowd_id", -1);
        return new ChallengesLoader(this, crowdId);
    }

    @Override
    public void onLoadFinished(Loader<List<Challenge>> loader, List<Challenge> data) {
        // Null data leaves the pager as it was.
        if (data != null) {
            // move pager to the requested or the currently active challenge
            int activePage = 0;

            // Order of precedence: the restored page index, then the challenge matched by localId
            // (page 0 if no match), then the date-based choice.
            if (challengeIndex != -1) {
                activePage = challengeIndex;
            }
            else if (challengeId != -1) {
                for (Challenge challenge : data) {
                    if (challengeId == challenge.localId) {
                        activePage = data.indexOf(challenge);
                        break;
                    }
                }
            }
            else {
                // prefer the last active challenge without a submitted video
                long now = System.currentTimeMillis();
                int lastNonSubmittedPos = -1;
                int lastSubmittedPos = 0;
                for (Challenge challenge : data) {
                    if (now >= challenge.start && now <= challenge.ends) {
                        if (challenge.hasVideoSubmitted) {
                            lastSubmittedPos = data.indexOf(challenge);
                        }
                        else {
                            lastNonSubmittedPos = data.indexOf(challenge);
                        }
                    }
                }
                activePage = lastNonSubmittedPos != -1 ? lastNonSubmittedPos : lastSubmittedPos;
            }
            selectedPage = activePage;

            // The list is set before the jump so the pager has pages to move to; passing false
            // makes the jump without animation.
            mAdapter.setChallengeList(data);
            mPager.setCurrentItem(activePage, false);
            // Sets up the arrows and the current challenge for the starting page, even when that
            // page was already shown.
            mPagerChangeListener.onPageSelected(activePage);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Challenge>> loader) {
    }

    class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        /**
         * Failures are ignored; getCurrentLocation then keeps returning null.
         */
        @Override public void onConnectionFailed(ConnectionResult connectionResult) {
        }
    }

    class ConnectionCallbacksListener implements GoogleApiClient.ConnectionCallbacks {

        /**
         * Stores the last known location right away, then subscribes with REQUEST so each later
         * fix also goes through updateLocation.
         */
        @Override public void onConnected(Bundle bundle) {
            Location l = getCurrentLocation();
            updateLocation(l);
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, REQUEST,
                    new LocationListenerImpl());
        }

        @Override public void onConnectionSuspended(int i) {
        }
    }

    class LocationListenerImpl implements LocationListener {
        @Override public void onLocationChanged(Location location) {
            updateLocation(location);
        }
    }

    /**
     * Static nested class, so it holds no reference to an activity across recreation.
     */
    public static class ChallengesLoader extends BaseAsyncLoader<List<Challenge>> {
        private int crowdId;

        public ChallengesLoader(Context context, int crowdId) {
            super(context);
            this.crowdId = crowdId;
        }

        @Override
        public List<Challenge> loadInBackground() {
            try {
                // SQLException is wrapped, so a query failure surfaces as an unchecked exception
                // on the loader's thread.
                return ChallengeQueryHelper.getAllChallengesForCrowd(getContext(), crowdId);
            }
            catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected String getBroadcastString() {
            return "CHALLENGE_TABLE";
        }
    }

    /**
     * Fades the content of ViewPager items by their distance from the current position,
     * taking the offset between child views into account.
     */
    public class ContentAlphaTransformer implements ViewPager.PageTransformer {
        /**
         * Stays -1 until the first layout has measured the pager, so earlier positions are shifted
         * by +1.
         */
        private float mChildOffsetRatio = -1;
        private int mOffset;
        private boolean mIsLandscape;

        public ContentAlphaTransformer(Activity act, final View pager) {
            mIsLandscape = UIUtils.isLandscape(act);
            mOffset = act.getResources().getDimensionPixelSize(R.dimen.challenge_view_offset);
            // One-shot listener that removes itself on first layout, when measured sizes are
            // known; below API 16 only the older method name exists.
            pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // calculate the ratio of the child offset to the space between the offsets
                    ViewTreeObserver obs = pager.getViewTreeObserver();
                    if (Build.VERSION.SDK_INT < 16) {
                        obs.removeGlobalOnLayoutListener(this);
                    } else {
                        obs.removeOnGlobalLayoutListener(this);
                    }

                    // Example: height 1000 in portrait with mOffset 100 gives container 800 and a
                    // ratio of 0.125.
                    float container = mIsLandscape ? pager.getMeasuredWidth() : pager.getMeasuredHeight();
                    container = container - (mOffset * 2);
                    mChildOffsetRatio = mOffset / container;
                }
            });
        }

        @Override
        public void transformPage(View view, float position) {
            // Position is rounded to 5 decimals, shifted by the ratio, then rounded to 2 decimals.
            // With ratio 0.125: position 0.125 gives rPos 0 and alpha 1; position 0.625 gives rPos
            // 0.5 and alpha 0.5.
            float posRounded = round(position, 100000f);
            float rPos = round(posRounded - mChildOffsetRatio, 100f);

            // Each page view must contain challenge_content, since content is used without a null
            // check; the brand logo may be absent.
            View content = view.findViewById(R.id.challenge_content);
            View brandIcon = view.findViewById(R.id.brand_logo);

            if (rPos < -1f) {
                // Outside [-1, 1] the content is fully transparent; comparing with the current
                // alpha skips redundant sets.
                if (content.getAlpha() != 0) {
                    setAlpha(content, brandIcon, 0f);
                }
            }
            else if (rPos <= 1f) {
                float alpha = 1 - Math.abs(rPos);
                if (content.getAlpha() != alpha) {
                    setAlpha(content, brandIcon, alpha);
                }
            }
            else { // (1,+Infinity)
                if (content.getAlpha() != 0) {
                    setAlpha(content, brandIcon, 0f);
                }
            }
        }

        public float round(float number, float scale) {
            return Math.round(number * scale) / scale;
        }

        /**
         * Views that are GONE are left untouched. Example: alpha 0.5 gives content 0.5 and icon
         * 0.2.
         */
        public void setAlpha(View content, View brandIcon, float alpha) {
            if (content.getVisibility() != View.GONE) {
                content.setAlpha(alpha);
            }
            if (brandIcon != null && brandIcon.getVisibility() != View.GONE) {
                brandIcon.setAlpha(alpha * MAX_ALPHA);
            }
        }
    }

    /**
     * Extra keys match those read in onCreate and onCreateLoader.
     */
    public static Intent getLaunchIntent(Context context, String crowdTitle, String crowdBrandIconUrl, int crowdId) {
        return new Intent(context, ChallengesActivity.class)
                .putExtra("crowd_id", crowdId)
                .putExtra("crowd_brand_icon", crowdBrandIconUrl)
                .putExtra("crowd_brand", crowdTitle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result with data and a valid challenge id updates state;
        // onLoadFinished then uses challengeId unless a restored challengeIndex takes precedence.
        if (resultCode == RESULT_OK && requestCode == ACTION_SHOW_DIALOG && data != null) {
            int id = data.getIntExtra("challenge_id", -1);
            if (id != -1) {
                challengeId = id;

                srcVideoPath = data.getStringExtra("extra_source_video_path");
                videoPosition = data.getIntExtra(
                        "extra_source_video_position", 0);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void playVideo(String path) {
        UIUtils.playVideo(this, path);
    }

    @Override
    public void onBackPressed() {
        // Looks in the framework fragment manager, not the support one. If a playback dialog is
        // attached, back closes it, unlocks orientation and shows the action bar instead of
        // leaving.
        if (this.getFragmentManager().findFragmentByTag("VideoPlayBackDialog") != null) {
                super.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                super.getSupportActionBar().show();
                this.getFragmentManager().beginTransaction()
                        .remove(
                                this.getFragmentManager().findFragmentByTag("VideoPlayBackDialog"))
                        .commit();
        } else {
            super.onBackPressed();
            super.overridePendingTransition(R.anim.nudge_in_from_left,
                    R.anim.slide_out_to_right);
        }
    }
    @Override
    public void launchMediaActivity(Challenge challenge) {
        // Launched for a result under ACTION_SHOW_DIALOG so onActivityResult handles the reply;
        // challenge.crowd must be non-null.
        startActivityForResult(VideoPickerActivity.getLaunchIntent(
                this,
                challenge.localId,
                challenge.contentStart,
                challenge.contentEnd, challenge.name, challenge.crowd.brand, challenge.crowd.localId), ACTION_SHOW_DIALOG);
    }

}
