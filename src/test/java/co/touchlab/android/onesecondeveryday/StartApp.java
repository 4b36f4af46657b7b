package co.touchlab.android.onesecondeveryday;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the app from its launcher under Robolectric, with the server
 * stand-in running, and shows the screen a user sees (its visible texts, and a PNG under target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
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

    @Test
    public void start() throws Exception
    {
        Activity screen = AppRunner.launch();
        File png = new File("target/start-screen.png");
        AppRunner.screenshot(screen, png);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : AppRunner.visibleTexts(screen))
        {
            System.out.println("  " + text);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
