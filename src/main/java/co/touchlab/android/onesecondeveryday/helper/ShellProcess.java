/*
 * Runs a command string through sh in the app's files directory and returns its combined stdout
 * and stderr as text. A reader thread drains the output while the caller waits for exit. An
 * optional watchdog thread destroys the process if it runs past a time limit. With checkOutError
 * set, a nonzero exit raises ProcessAbortedException; the process is destroyed in a finally block
 * on every path.
 */
package co.touchlab.android.onesecondeveryday.helper;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.log.Debug;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ShellProcess {

    /**
     * killTime is in milliseconds, and 0 or less disables the watchdog. Without checkOutError the
     * output is returned whatever the exit code.
     */
    public static String shellExecute(
            Context context, String ffcommand, int killTime, boolean checkOutError
                                     )
            throws IOException, InterruptedException, ProcessAbortedException {
        TouchlabLog.d(
                ShellProcess.class, "Starting process: " + ffcommand + ", killTime: " + killTime
                     );

        String result;
        ProcessKillSwitch processKillSwitch = null;
        StreamReaderThread errorReader;

        Process process = startProcess(ffcommand, context);
        try {
        if (killTime > 0) {
            processKillSwitch = new ProcessKillSwitch(killTime, process);
            processKillSwitch.start();
        }

        // Despite the name it reads stdout, which also carries stderr because of
        // redirectErrorStream. Draining it on its own thread while waitFor blocks keeps the child
        // from stalling on a full pipe.
        errorReader = new StreamReaderThread(process.getInputStream());
        Debug.i(process, ffcommand);

        errorReader.start();
        process.waitFor();
        // Joined after exit so all output up to end of stream is in the buffer before getValue.
        errorReader.join();

        if (processKillSwitch != null) {
            // Interrupting wakes the watchdog's sleep, and its empty catch then ends the thread
            // without killing anything.
            processKillSwitch.interrupt();
        }

        result = errorReader.getValue();
        if (result == null) result = "";

        int exitValue = process.exitValue();

        if (checkOutError && exitValue != 0) {
            TouchlabLog.w(ShellProcess.class, "Exit value: " + exitValue);
            throw new ProcessAbortedException("Process exit value " + exitValue);
        }
        return result;
        }
        finally {
            // Closes the process's stdin, stdout and stderr pipes and kills it if still running.
            process.destroy();
        }
    }

    protected static Process startProcess(String ffcommand, Context context)
            throws IOException {
        // sh -c lets the command use shell syntax such as quoting and pipes; relative paths
        // resolve against the app's files directory.
        ProcessBuilder pb = new ProcessBuilder( "sh", "-c", ffcommand );
        Process process = pb.directory(context.getFilesDir())
                            .redirectErrorStream(true)
                            .start();
        return process;
    }

    /**
     * A null process is ignored, and one that has already exited is left alone.
     */
    private static void destroyProcess(Process process) {
        if (null == process) return;

        try {
            //exitValue throws an exception if it's still running
            process.exitValue();
        }
        catch (IllegalThreadStateException e) {
            process.destroy();
        }
    }


    /**
     * Sleeps for time milliseconds, then destroys the process if it is still running; an interrupt
     * during the sleep ends the thread quietly.
     */
    private static class ProcessKillSwitch extends Thread {
        int time;
        Process process;

        private ProcessKillSwitch(int time, Process process) {
            this.time = time;
            this.process = process;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(time);
                TouchlabLog.e(ShellProcess.class, "Kill shell process running for: " + time);
                destroyProcess(process);
            }
            catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Reads the stream in 200-byte chunks until end of stream, decoding each chunk with the
     * platform default charset. A read error ends the loop after appending "PROCESS CRASHED" and
     * the stack trace to the collected text.
     */
    private static class StreamReaderThread extends Thread {
        private InputStream in;
        private StringBuffer result = new StringBuffer();
        private byte[] buf = new byte[200];

        private StreamReaderThread(InputStream in) {
            this.in = in;
        }

        public void run() {
            int nread;
            while (true) {
                try {
                    nread = in.read(buf);

                    if (nread > -1) {
                        result.append(new String(buf, 0, nread));
                    }
                    else {
                        break;
                    }
                }
                catch (IOException e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    result.append("PROCESS CRASHED").append("\n").append(sw.toString());
                    break;
                }
            }
        }

        public String getValue() {
            return result.toString();
        }
    }

    public static class ProcessAbortedException extends Exception {

        public ProcessAbortedException(String msg) {
            super(msg);
        }

    }
}
