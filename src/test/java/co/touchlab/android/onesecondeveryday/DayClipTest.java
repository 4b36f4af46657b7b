package co.touchlab.android.onesecondeveryday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

import co.touchlab.android.onesecondeveryday.widget.CustomVideoView;
import co.touchlab.android.onesecondeveryday.widget.TimeBar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class DayClipTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void explore() throws Exception
    {
        File src = tmp.newFile("rec.mp4");
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=d=5:s=640x360:r=30", "-f", "lavfi", "-i", "sine=f=440:d=5",
                "-vf", "drawbox=y=270:w=640:h=90:color=black:t=fill,drawbox=w=640:h=40:color=red:t=fill:enable='between(t,2,2.999)'",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", src.getPath());
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit().putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        Activity main = AppRunner.launch();
        System.out.println("SCREEN " + main.getClass() + " " + AppRunner.visibleTexts(main));
        AppRunner.waitFor(() -> main.getFragmentManager().findFragmentByTag("MainActivity") instanceof CalendarFragment);
        System.out.println("capture vis " + main.findViewById(R.id.capture).isShown());
        main.findViewById(R.id.capture).performClick();
        AppRunner.idle();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("CAPTURE " + capture);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        AppRunner.idle();
        Intent clip = shadowOf(AppRunner.app()).getNextStartedActivity();
        System.out.println("CLIPPER " + clip);
        Activity clipper = Robolectric.buildActivity(VideoClipperActivity.class, clip).setup().get();
        CustomVideoView video = clipper.findViewById(R.id.clip_video_view);
        for (int i = 0; i < 100 && video.getDuration() <= 0; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        System.out.println("DURATION " + video.getDuration() + " texts " + AppRunner.visibleTexts(clipper));
        AppRunner.screenshot(clipper, new File("target/clipper-explore.png"));
    }

    static void run(String... cmd) throws Exception
    {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }
}
