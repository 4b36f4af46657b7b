/*
 * Checks the ffmpeg argument text CommandFfmpeg builds for padding, rotating and cutting a short
 * clip from a video.
 */
package co.touchlab.android.onesecondeveryday.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandFfmpegTest
{
    private final CommandFfmpeg command = new CommandFfmpeg("");

    @Test
    public void clipsAreCenteredOnTheOutputAndRotatedByTransposeOrFlips()
    {
        // The offsets center the clip: (1920-1280)/2 = 320 and (1080-720)/2 = 180.
        assertEquals("pad=1920:1080:320:180", command.padFilter(1280, 720, 1920, 1080));
        // A clip larger than the output gets offsets 0:0.
        assertEquals("pad=1280:720:0:0", command.padFilter(1920, 1080, 1280, 720));
        assertEquals("transpose=1", command.transposeFilter(90));
        assertEquals("vflip,hflip", command.transposeFilter(180));
        assertEquals("transpose=2", command.transposeFilter(270));
    }

    @Test
    public void oneSecondClipSeeksBeforeTheInputOnlyWhenAsked()
    {
        // The first seek goes before -i and the second after it, and the quote in the path comes
        // out escaped with a backslash.
        String withSeek = command.clipOneSecond("/v/a\"b.mp4", "3", "0.5", CommandFfmpeg.ONE_SECOND, "scale=1280:720", "", false);
        assertTrue(withSeek, withSeek.startsWith("-y -ss 3 -i \"/v/a\\\"b.mp4\" -ss 0.5 -t 1 "));
        assertTrue(withSeek, withSeek.contains("-vf \"scale=1280:720\""));
        // A null first seek leaves its slot empty, hence the two spaces after -y.
        String noSeek = command.clipOneSecond("/v/a.mp4", null, "2.0", CommandFfmpeg.ONE_ANDHALF_SECOND, "x", "-an", true);
        assertTrue(noSeek, noSeek.startsWith("-y  -i \"/v/a.mp4\" -ss 2.0 -t 1.5 "));
        assertTrue(noSeek, noSeek.contains("-b:v 40M"));
    }
}
