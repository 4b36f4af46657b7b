/*
 * Stand-in for nl.bravobit android-ffmpeg's FFmpegCommandAlreadyRunningException: a small working
 * replacement written from its callers. Thrown by FFmpeg.execute while another command still runs.
 */
package nl.bravobit.ffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception
{
    public FFmpegCommandAlreadyRunningException(String message)
    {
        super(message);
    }
}
