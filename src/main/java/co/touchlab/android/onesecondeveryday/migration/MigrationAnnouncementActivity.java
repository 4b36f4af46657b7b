/*
 * Full-screen announcement that shows the title, body and button text of a MigrationMessage passed
 * in through the launching intent. Both buttons store the message id in AppPreferences as the last
 * migration message before leaving. The action button then opens a confirmation dialog when the
 * message has a confirmation notice, and otherwise finishes. Back presses are ignored, so the
 * screen can only be left through one of the two buttons.
 */
package co.touchlab.android.onesecondeveryday.migration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;

public class MigrationAnnouncementActivity extends AppCompatActivity
{
    private static final String MIGRATION_MESSAGE_ARG = "MIGRATION_MESSAGE_ARG";

    private MigrationMessage mMigrationMessage;

    /**
     * Use this to launch the screen: onCreate reads the message from this extra and dereferences
     * it with no null check.
     */
    public static void startActivity(Context context, MigrationMessage migrationMessage)
    {
        Intent intent = new Intent(context, MigrationAnnouncementActivity.class);
        intent.putExtra(MIGRATION_MESSAGE_ARG, migrationMessage);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migration_announcement_activity);
        // The cast means the extra must have been stored as a Serializable MigrationMessage, as
        // startActivity does.
        mMigrationMessage = (MigrationMessage) getIntent().getSerializableExtra(MIGRATION_MESSAGE_ARG);

        ((TextView) findViewById(R.id.title_text)).setText(mMigrationMessage.getTitle());
        ((TextView) findViewById(R.id.body_text)).setText(mMigrationMessage.getBody());

        Button actionButton = (Button) findViewById(R.id.action_button);
        actionButton.setText(mMigrationMessage.getButtonTitle());
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The id is saved before branching, so the message counts as seen whether the
                // dialog or finish follows; while the dialog is shown, the activity stays open
                // behind it.
                saveMigrationIdFlag();
                if (mMigrationMessage.getConfirmationNotice() != null)
                {
                    MigrationAnnouncementDialogFragment fragment = MigrationAnnouncementDialogFragment.newInstance(mMigrationMessage);
                    fragment.show(getSupportFragmentManager(), null);
                }
                else
                {
                    finish();
                }

            }
        });

        findViewById(R.id.cross_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveMigrationIdFlag();
                finish();
            }
        });
    }

    /**
     * Only the id is stored, taken from the message this screen was started with.
     */
    private void saveMigrationIdFlag()
    {
        AppPreferences appPreferences = AppPreferences.getInstance(MigrationAnnouncementActivity.this);
        appPreferences.setLastMigrationMessageId(mMigrationMessage.getId());
    }

    /**
     * Empty on purpose so the back key does nothing; leaving always goes through a button, which
     * records the id.
     */
    @Override
    public void onBackPressed()
    {}
}
