/*
 * Makes a real video with the ffmpeg command-line tool, then uses mp4parser to write a copy whose
 * track header carries a 90-degree matrix. It checks that Ffmpeg.inspectVideo reports width,
 * height and rotation for both files.
 */
package co.touchlab.android.onesecondeveryday.ffmpeg;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import co.touchlab.android.onesecondeveryday.data.VideoProperties;

@RunWith(RobolectricTestRunner.class)
public class FfmpegTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The clipper reads a video's size and the rotation a phone records upright video with. */
    @Test
    public void inspectionReadsSizeAndRotationOfAVideoMadeHere() throws Exception
    {
        File video = new File(tmp.getRoot(), "first video.mp4");
        // One second of the lavfi test pattern at 640x360 and 30 frames a second, encoded as H.264
        // in yuv420p. The ffmpeg binary must be on the PATH.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=d=1:s=640x360:r=30",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
        // A nonzero exit code means the file was not made.
        assertEquals(0, ffmpeg.waitFor());
        File upright = new File(tmp.getRoot(), "upright.mp4");
        IsoFile iso = new IsoFile(video.getPath());
        ((TrackHeaderBox) Path.getPath(iso, "moov[0]/trak[0]/tkhd[0]")).setMatrix(Matrix.ROTATE_90);
        FileOutputStream out = new FileOutputStream(upright);
        iso.writeContainer(out.getChannel());
        out.close();
        iso.close();

        Context context = RuntimeEnvironment.getApplication();
        Ffmpeg ffmpegClass = Ffmpeg.getInstance(context);
        assertEquals(new VideoProperties(640, 360, 0), ffmpegClass.inspectVideo(context, video.getPath()));
        assertEquals(new VideoProperties(640, 360, 90), ffmpegClass.inspectVideo(context, upright.getPath()));
    }
}
