/*
 * Stand-in for nl.bravobit android-ffmpeg's FFmpeg: a small working replacement written from its
 * callers. It runs the host's ffmpeg binary (/usr/bin/ffmpeg) with the caller's arguments on a
 * worker thread of its own and reports through the handler on that thread (not the main looper),
 * because the app's FFMPEGWrapper blocks a thread while polling for the result.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.bravobit.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

public class FFmpeg
{
    public static final String BINARY = "/usr/bin/ffmpeg";
    private static final Pattern DISPLAY_MATRIX = Pattern.compile("displaymatrix: rotation of (-?[0-9.]+) degrees");

    private static FFmpeg instance;

    private Process process;
    private boolean running;
    private boolean killed;

    private FFmpeg()
    {
    }

    public static synchronized FFmpeg getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FFmpeg();
        }
        return instance;
    }

    public boolean isSupported()
    {
        return new File(BINARY).canExecute();
    }

    /**
     * Starts ffmpeg with cmd as its arguments (cmd holds no binary name) and returns at once.
     * Only one command runs at a time, as in the library.
     */
    public synchronized void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException
    {
        if (running)
        {
            throw new FFmpegCommandAlreadyRunningException(
                    "FFmpeg command is already running, you are only allowed to run single command at a time");
        }
        running = true;
        killed = false;
        Thread worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                runProcess(cmd, handler);
            }
        }, "ffmpeg");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void killRunningProcesses()
    {
        killed = true;
        if (process != null)
        {
            process.destroyForcibly();
        }
    }

    private void runProcess(String[] cmd, ExecuteBinaryResponseHandler handler)
    {
        handler.onStart();
        StringBuilder output = new StringBuilder();
        boolean success = false;
        try
        {
            List<String> argv = new ArrayList<String>();
            argv.add(BINARY);
            argv.addAll(Arrays.asList(cmd));
            ProcessBuilder builder = new ProcessBuilder(argv).redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
            Process p = builder.start();
            synchronized (this)
            {
                process = p;
                if (killed)
                {
                    p.destroyForcibly();
                }
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), Charset.forName("UTF-8")));
            String line;
            while ((line = reader.readLine()) != null)
            {
                output.append(line).append('\n');
                handler.onProgress(line);
                Matcher rotation = DISPLAY_MATRIX.matcher(line);
                if (rotation.find())
                {
                    // The library's older ffmpeg also lists a rotated stream's "rotate" tag, which
                    // callers read; Debian's ffmpeg 5 prints only the display matrix.
                    int degrees = Math.round(-Float.parseFloat(rotation.group(1)));
                    output.append("      rotate          : ").append((degrees % 360 + 360) % 360).append('\n');
                }
            }
            reader.close();
            success = p.waitFor() == 0;
        }
        catch (Exception e)
        {
            // A binary that fails to start, or a read cut short by a kill, ends up here.
            output.append(e.toString()).append('\n');
        }

        boolean wasKilled;
        synchronized (this)
        {
            wasKilled = killed;
            process = null;
            running = false;
        }
        // Like the library, a killed command reports no result, only onFinish.
        if (!wasKilled)
        {
            if (success)
            {
                handler.onSuccess(output.toString());
            }
            else
            {
                handler.onFailure(output.toString());
            }
        }
        handler.onFinish();
    }
}
