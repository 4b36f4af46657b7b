package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.CreateUpdateTimelineTask;
import co.touchlab.android.threading.tasks.TaskQueue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreestyleTest
{
    @BeforeClass
    public static void server() throws Exception
    {
        AppRunner.startServer();
    }

    @AfterClass
    public static void stop()
    {
        AppRunner.stopServer();
    }

    @Before
    public void returningUserWithTravel() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
                .putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        Timeline timeline = new Timeline((String) null, "", 0, Timeline.Type.Calendar);
        timeline.setType(Timeline.Type.Freestyle);
        timeline.setTitle("Travel");
        final CreateUpdateTimelineTask task = new CreateUpdateTimelineTask(timeline);
        TaskQueue.loadQueueDefault(AppRunner.app()).execute(task);
        AppRunner.waitFor(() -> task.success);
    }

    @Test
    public void explore() throws Exception
    {
        Activity screen = AppRunner.launch();
        System.out.println("Screen: " + screen.getClass().getName());
        AppRunner.waitFor(() -> screen.findViewById(R.id.recycler) != null && screen.findViewById(R.id.recycler).getVisibility() == View.VISIBLE);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        System.out.println("items " + recycler.getAdapter().getItemCount() + " children " + recycler.getChildCount());
        for (String t : AppRunner.visibleTexts(screen))
        {
            System.out.println("  " + t);
        }
        AppRunner.screenshot(screen, new File("target-freestyle/fs1.png"));
        recycler.getChildAt(0).performClick();
        AppRunner.idle();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        System.out.println("pick " + pick + " " + pick.getExtras());
    }
}
