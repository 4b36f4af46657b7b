/*
 * Hosts the settings screen, which adds a SettingsFragment under a fixed tag on first creation and
 * swaps sub-screens in over it with a card-flip transaction pushed onto the back stack. Before
 * each swap, replaceFragment stores the list's scroll offset in mLastScrollPosition. Once the back
 * stack is empty again, onBackStackChanged resets the title and scrolls the list back to that
 * offset. The public click handlers do one of four things: swap a fragment, start another
 * activity, open a link with an ACTION_VIEW intent, or compose a support email. A manual sync
 * shows a Crouton at once, and the DriveSyncTask callback later replaces it with a success or
 * failure message.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import co.touchlab.android.onesecondeveryday.services.SyncService;
import co.touchlab.android.onesecondeveryday.tasks.Constants;
import co.touchlab.android.onesecondeveryday.tasks.sync.DriveSyncTask;
import co.touchlab.android.onesecondeveryday.ui.settings.AboutFragment;
import co.touchlab.android.onesecondeveryday.ui.settings.LegalFragment;
import co.touchlab.android.onesecondeveryday.ui.settings.LibsListFragment;
import co.touchlab.android.onesecondeveryday.ui.settings.SettingsFragment;
import co.touchlab.android.onesecondeveryday.ui.settings.SettingsRemindersFragment;
import co.touchlab.android.onesecondeveryday.util.MarketUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public class SettingsActivity extends BaseSecondaryActivity implements FragmentManager.OnBackStackChangedListener{
    /**
     * Fragment tag of the root SettingsFragment; findSettingsFragment looks the fragment up by
     * this tag, so it must match the tag used when adding it.
     */
    private static final String TAG = "SettingsActivity";
    /**
     * URI scheme used by openEmail, which builds the target as this value, a colon, then the
     * address.
     */
    public static final String EMAIL_MAILTO     = "mailto";
    public static final String EMAIL_TECH_SUPPORT = "support@clipjournal.example";

    /**
     * Scroll offset of the SettingsFragment, captured in replaceFragment and reapplied in
     * onBackStackChanged; it lives only in this field and is not written to the saved instance
     * state.
     */
    private int mLastScrollPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initActionBar(getString(R.string.settings), 0);

        // On recreation the fragment manager restores the existing SettingsFragment itself, so
        // adding one here again would stack a second copy in the container.
        if (savedInstanceState == null) {
            // Create a new SettingsFragment.
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new SettingsFragment(), TAG)
                    .commit();
        }

        // Watch for back stack changes.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any Crouton messages still shown or queued, such as the sync result, so none tries
        // to display once the activity is gone.
        Crouton.cancelAllCroutons();
    }

    /**
     * Called on both push and pop; only the empty-stack case, where the root list is showing
     * again, is handled, so a push keeps the title set by replaceFragment.
     */
    public void onBackStackChanged() {
        // back stack is empty again, so the SettingsFragment is showing
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            getSupportActionBar().setTitle(R.string.settings);
            // restore the scroll position saved before the SettingsFragment was replaced
            SettingsFragment f = findSettingsFragment();
            // The tag lookup can return null, or a fragment that is not attached, and in either
            // case the scroll restore is skipped.
            if (f != null && f.isAdded()) {
                f.scrollTo(mLastScrollPosition);
            }
        }
    }

    @Override
    public void finish() {
        // The incoming window gets no animation (0), and the leaving one slides out to the top or
        // bottom depending on the inverse_anim boolean resource, which can differ by
        // configuration.
        super.finish();

        // The exit animation direction depends on the inverse_anim resource.
        overridePendingTransition(0, getResources().getBoolean(R.bool.inverse_anim) ?  R.anim.slide_out_to_top : R.anim.slide_out_to_bot);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The Up arrow behaves like Back, so it pops an open sub-screen before leaving; true is
        // returned for every item, so no item falls through to default handling.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return true;
    }

    private int debugClicks = 0;

    /**
     * Expects the root SettingsFragment to be present under TAG, because its scroll offset is read
     * first. The first pair of animators plays when the sub-screen enters and the list leaves, and
     * the second pair plays when Back pops the entry. addToBackStack(null) is what lets
     * onBackPressed undo the swap.
     */
    private void replaceFragment(Fragment fragment, int titleResId) {
        // Before we can replace the SettingsFragment, we need to save its scroll position, so we
        // can come back to it later.
        SettingsFragment f = findSettingsFragment();
        mLastScrollPosition = f.getScrollPosition();

        // Replace "SettingsFragment" with this fragment
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.card_flip_right_in,
                        R.animator.card_flip_right_out,
                        R.animator.card_flip_left_in,
                        R.animator.card_flip_left_out)
                .replace(R.id.container, fragment)
                .addToBackStack(null).commit();
        // The title is not stored with the back stack entry; onBackStackChanged sets the settings
        // title again once the stack is empty.
        getSupportActionBar().setTitle(titleResId);
    }

    @Override
    public void onBackPressed() {
        // Each Back press pops one sub-screen; only with an empty back stack does the default
        // handling leave the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // go back in the backstack
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    public SettingsFragment findSettingsFragment() {
        // Returns null when no fragment carries the tag.
        return (SettingsFragment) getFragmentManager().findFragmentByTag(TAG);
    }

    public void onRateClick(View view) {
        MarketUtils.askForReview(this);
    }

    public void onTutorialClick(View view) {
        openURL(getString(R.string.settings_tutorial_videos_url));
    }

    public void onKickstarterClick(View v) {
        replaceFragment(new SettingsKickstarterFragment(), R.string.kickstarters_title);
    }

    public void onSyncClick(View v) {
        // Shows an in-progress message right away; the outcome arrives later through
        // onEventMainThread.
        Crouton.makeText(this, R.string.resyncing_drive, Constants.CROUTON_STYLE).show();
        SyncService.forceSync(this);
    }

    public void onStorageClick(View v) {
        // Storage selection is a separate activity rather than a fragment, so no scroll offset is
        // saved and the back stack is untouched.
        Intent storageActivity = new Intent(this, StorageSelectorActivity.class);
        startActivity(storageActivity);
    }

    public void onRemindersClick(View v) {
        replaceFragment(new SettingsRemindersFragment(), R.string.menu_reminders);
    }

    public void onAboutClick(View v) {
        replaceFragment(new AboutFragment(), R.string.about);
    }

    public void onLegalClick(View v) {
        replaceFragment(new LegalFragment(), R.string.settings_legal_section_title);
    }

    public void onRerunPortClick(View v) {
    }

    ///////////////////////////////////////////////  CALLBACKS  /////////////////////////////////////////////////////

    public void onEventMainThread(DriveSyncTask event) {
        // Clears the in-progress message posted by onSyncClick so the result shows at once instead
        // of queuing behind it.
        Crouton.cancelAllCroutons();
        if (event.success) {
            Crouton.makeText(this, R.string.resync_success_drive, Constants.CROUTON_STYLE).show();
        } else {
            Crouton.makeText(this, R.string.resync_failed_drive, Constants.ERROR_CROUTON_STYLE).show();
        }
    }

    //////////////////////////////////////////////  ACTION LISTENERS  ////////////////////////////////////////////////

    public void onHelpCenterClick(View view) {
        openURL(getString(R.string.settings_help_center_url));
    }

    public void onSupportClick(View view) {
        // The recipient, subject and body all come from string resources, except the body, which
        // is the debug text from SyncDebugActivity.getEmailDebugString.
        openEmail(getString(R.string.settings_contact_support_url),
                getString(R.string.settings_contact_support_subject),
                SyncDebugActivity.getEmailDebugString(this));
    }

    public void onWebsiteClick(View view) {
        openURL(getString(R.string.settings_website_url));
    }

    public void onNewsletterClick(View view) {
        openURL(getString(R.string.settings_newsletter_url));
    }

    public void onFacebookClick(View view) {
        openURL(getString(R.string.settings_follow_facebook_url));
    }

    public void onInstagramClick(View view) {
        openURL(getString(R.string.settings_follow_instagram_url));
    }

    public void onTwitterClick(View view) {
        openURL(getString(R.string.settings_follow_twitter_url));
    }

    public void onTermsClick(View view) {
        openURL(getString(R.string.settings_terms_url));
    }

    public void onPrivacyClick(View view) {
        openURL(getString(R.string.settings_privacy_url));
    }

    public void onCopyrightClick(View view) {
        openURL(getString(R.string.settings_copyright_url));
    }

    ////////////////////////////////////  LIBRARY LIST TAPS  ///////////////////////////////////

    public void onLibsClick(View view) {
        replaceFragment(new LibsListFragment(), R.string.settings_libs_section_title);
    }

    public void onLibraryClicked(View view) {
        String urlToOpen = null;
        // Maps the tapped row's view id to that library's project page; an id not listed leaves
        // urlToOpen null, and the tap does nothing.
        switch (view.getId()) {
            case R.id.libs_ormliteandroid:
                urlToOpen = "https://github.com/j256/ormlite-android";
                break;
            case R.id.libs_eventbus:
                urlToOpen = "https://github.com/greenrobot/EventBus";
                break;
            case R.id.libs_gson:
                urlToOpen = "https://github.com/google/gson";
                break;

            case R.id.libs_mp4parser:
                urlToOpen = "https://github.com/sannies/mp4parser";
                break;
            case R.id.libs_exoplayer:
                urlToOpen = "https://github.com/google/ExoPlayer";
                break;
            case R.id.libs_ytandroidplayer:
                urlToOpen = "https://github.com/youtube/yt-android-player";
                break;
            case R.id.libs_smoothie:
                urlToOpen = "https://github.com/lucasr/smoothie";
                break;
            case R.id.libs_picasso:
                urlToOpen = "http://square.github.io/picasso";
                break;
            case R.id.libs_viewpagerindicator:
                urlToOpen = "https://github.com/JakeWharton/ViewPagerIndicator";
                break;
            case R.id.libs_commonscodecs:
                urlToOpen = "https://commons.apache.org/proper/commons-codec";
                break;
            case R.id.libs_commonlangs:
                urlToOpen = "https://commons.apache.org/proper/commons-lang";
                break;
        }

        if (urlToOpen != null) {
            openURL(urlToOpen);
        }
    }

    //////////////////////////////////////  UTILITIES  ///////////////////////////////////////

    public void openURL(String url) {
        // Any app that handles the URI's scheme can take the intent, normally a browser for http
        // and https links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public void openEmail(String email, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the candidates to email apps; a null subject or
        // body is simply left out of the extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(EMAIL_MAILTO + ":" + email));
        if (body != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // The chooser, titled with send_email, lets the user pick an email app each time.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }
}
