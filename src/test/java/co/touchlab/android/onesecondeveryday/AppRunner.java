package co.touchlab.android.onesecondeveryday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import stubserver.StubServer;

/**
 * Test helper: runs the app as Android would under Robolectric: the launcher from the manifest, then
 * every activity the app starts, with the local server stand-in (stubs/stubserver) running.
 */
public final class AppRunner
{
    private static StubServer server;
    public static File received;

    private AppRunner()
    {
    }

    public static synchronized StubServer startServer() throws IOException
    {
        if (server == null)
        {
            received = new File("target/received-" + System.nanoTime());
            server = new StubServer();
            // The app's server addresses name this port: wait while another run holds it.
            for (int tries = 0; ; tries++)
            {
                try
                {
                    server.start(StubServer.DEFAULT_PORT, new File("stubs/server-data"), received);
                    break;
                }
                catch (java.net.BindException e)
                {
                    if (tries > 600)
                    {
                        throw e;
                    }
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException stop)
                    {
                        throw e;
                    }
                }
            }
        }
        return server;
    }

    public static synchronized void stopServer()
    {
        if (server != null)
        {
            server.stop();
            server = null;
        }
    }

    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity of the manifest and follows the activities it starts. */
    public static Activity launch()
    {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return follow(start(intent));
    }

    /** Every activity started through start(), in order. */
    public static final List<Class<?>> seen = new ArrayList<Class<?>>();

    public static Activity start(Intent intent)
    {
        try
        {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            seen.add(type);
            return Robolectric.buildActivity(type, intent).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Follows started activities until one stays on screen; returns the one the user sees. */
    public static Activity follow(Activity current)
    {
        for (int i = 0; i < 20; i++)
        {
            idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next == null)
            {
                return current;
            }
            current = start(next);
        }
        return current;
    }

    /**
     * Gives the test a new default event bus, dropping screens earlier tests left registered. A
     * test that ends while an event is on its way to the main thread leaves the old bus's
     * main-thread poster waiting for a message that Robolectric's looper reset dropped, so that
     * bus never delivers to the main thread again.
     */
    public static void freshEventBus()
    {
        try
        {
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Follows started activities, while background work goes on, until the target has been started. */
    public static Activity followUntil(Activity current, Class<?> target) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (!seen.contains(target))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("never reached " + target.getSimpleName() + ", saw " + seen);
            }
            current = follow(current);
            Thread.sleep(20);
        }
        return current;
    }

    /** The launcher's route to the home screen, once its calendar fragment has its view. */
    public static MainActivity calendarHome() throws Exception
    {
        MainActivity main = (MainActivity) launch();
        waitFor(() -> calendar(main) != null && calendar(main).getView() != null);
        return main;
    }

    /** The timeline fragment the home screen shows, as a calendar. */
    public static CalendarFragment calendar(MainActivity main)
    {
        return (CalendarFragment) main.getFragmentManager().findFragmentByTag("MainActivity");
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background tasks run. */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting");
            }
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    public static List<String> visibleTexts(Activity activity)
    {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static void screenshot(Activity activity, File png) throws IOException
    {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        finally
        {
            out.close();
        }
    }
}
