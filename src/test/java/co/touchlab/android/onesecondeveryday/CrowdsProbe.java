package co.touchlab.android.onesecondeveryday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import co.touchlab.android.onesecondeveryday.data.orm.ChallengeQueryHelper;
import co.touchlab.android.onesecondeveryday.data.orm.CrowdQueryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrowdsProbe
{
    @Test
    public void probe() throws Exception
    {
        AppRunner.startServer();
        try
        {
            AppRunner.waitFor(() -> ChallengeQueryHelper.findChallengeForId(AppRunner.app(), 12) != null);
            System.out.println("crowds: " + CrowdQueryHelper.getAllCrowds(AppRunner.app()).size());
            Activity challenges = AppRunner.start(ChallengesActivity.getLaunchIntent(AppRunner.app(), "City Parks", null, 1));
            AppRunner.waitFor(() -> challenges.findViewById(R.id.challenge_active) != null && challenges.findViewById(R.id.challenge_active).isShown());
            System.out.println("texts " + AppRunner.visibleTexts(challenges));
            AppRunner.screenshot(challenges, new File("target-crowds/challenges.png"));
            challenges.findViewById(R.id.challenge_active).performClick();
            Intent next = shadowOf(challenges).getNextStartedActivityForResult().intent;
            System.out.println("next " + next);
            Activity picker = AppRunner.start(next);
            System.out.println("picker texts " + AppRunner.visibleTexts(picker));
            File dir = Files.createTempDirectory("crowds").toFile();
            File video = new File(dir, "capture.mp4");
            Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=d=3:s=640x360:r=30",
                    "-f", "lavfi", "-i", "sine=d=3", "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                    video.getPath()).inheritIO().start();
            p.waitFor();
            picker.findViewById(R.id.capture).performClick();
            AppRunner.idle();
            Intent capture = shadowOf(picker).getNextStartedActivityForResult() == null ? null : null;
            System.out.println("after capture click started: " + shadowOf(picker).peekNextStartedActivityForResult());
        }
        finally
        {
            AppRunner.stopServer();
        }
    }
}
