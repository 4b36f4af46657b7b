/*
 * Stand-in for nl.bravobit android-ffmpeg's ExecuteBinaryResponseHandler: a small working
 * replacement written from its callers. Every callback is a no-op that callers override.
 */
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler
{
    /** Called once before the process starts. */
    public void onStart()
    {
    }

    /** Called with each line ffmpeg prints (stats lines end in '\r' and count as lines). */
    public void onProgress(String message)
    {
    }

    /** Called with the whole console output when ffmpeg exits with 0. */
    public void onSuccess(String message)
    {
    }

    /** Called with the whole console output when ffmpeg exits with any other code or cannot start. */
    public void onFailure(String message)
    {
    }

    /** Called last, also after killRunningProcesses. */
    public void onFinish()
    {
    }
}
