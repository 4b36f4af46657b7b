/*
 * First-run screen. Its two buttons both clear the first-time preference, start the next activity
 * and finish this one. After that, later launches go straight to GoogleDriveLoginActivity.
 */
package co.touchlab.android.onesecondeveryday;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;

public class IntroActivity extends BaseTrackerActivity
{
    private AppPreferences mAppPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppPreferences = AppPreferences.getInstance(this);
        // Once a button below has ended the first run, the intro is skipped and the app goes
        // straight to GoogleDriveLoginActivity.
        if (!mAppPreferences.isFirstTime()) {
            Intent intent = new Intent(this, GoogleDriveLoginActivity.class);

            startActivity(intent);
            // finish() takes the intro off the back stack, so Back from the next screen does not
            // return here.
            finish();
        } else {
            setContentView(R.layout.activity_intro);
            initViews();
        }
    }

    private void initViews() {
        View watchOrCreate = findViewById(R.id.enter_timeline_button);
        watchOrCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cleared before leaving, whichever button is pressed.
                mAppPreferences.setNoLongerFirstTime();
                Intent intent = new Intent(IntroActivity.this, GoogleDriveLoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        View launchCrowd = findViewById(R.id.enter_crowds_button);
        launchCrowd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mAppPreferences.setNoLongerFirstTime();
                Intent intent = CrowdsActivity.getLaunchIntent(IntroActivity.this)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
