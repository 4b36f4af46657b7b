package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.preference.PreferenceManager;

import co.touchlab.android.onesecondeveryday.storage.AbstractFSTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeProbe
{
    @Test
    public void probe() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit().putBoolean("tutorial", true).putBoolean("PREF_AGREED_TO_PRIVACY", true).commit();
        Activity screen = AppRunner.launch();
        System.out.println("Screen: " + screen.getClass().getName());
        File app = AbstractFSTask.getAppFolder(screen);
        for (int i = 0; i < 50; i++) { AppRunner.idle(); Thread.sleep(50); }
        System.out.println("folders: " + app + " " + Arrays.toString(app.list()));
        for (String text : AppRunner.visibleTexts(screen)) System.out.println("  " + text);
        AppRunner.screenshot(screen, new File("target-home/probe.png"));
    }
}
