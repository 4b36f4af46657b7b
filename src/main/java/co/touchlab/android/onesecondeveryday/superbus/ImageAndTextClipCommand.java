/*
 * Builds an ffmpeg command that turns a still image with text into a clip for one day. callFfmpeg
 * has Imager render the text and image into a temporary JPEG in the timeline's ffmpeg directory.
 * It then scales that image to the preferred video size and overlays the date stamp. cleanUp
 * deletes the temporary file and relies on the path set by callFfmpeg, so it must run after
 * callFfmpeg.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.ffmpeg.Imager;
import co.touchlab.android.onesecondeveryday.helper.DirectoryStructure;

import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAndTextClipCommand extends AbstractClipMakerCommand
{

	/**
	 * Transient, so the path is not serialized and lives only in this instance between callFfmpeg
	 * and cleanUp.
	 */
	transient private String tempImagePath;

	String text;
	String imageAbsPath;
	

	public ImageAndTextClipCommand() {
		super();
	}

	public ImageAndTextClipCommand(DmyDate dday,
			Timeline timeline,
			String text,
			String imageAbsPath) {
		super(dday, timeline);
		this.text = text;
		this.imageAbsPath = imageAbsPath;
	}

	@Override
	public String logSummary() {
		return "Clipping image/text";  //TODO Get text version even if no day?
	}

	String generateTempImageName()
	{
		// The name is unique only per millisecond; two calls within the same millisecond give the
		// same name.
		return "temp_" + System.currentTimeMillis() + ".jpg";
	}

	@Override
	public String callFfmpeg(Context context) throws Exception 
	{

		DirectoryStructure directoryStructure = DirectoryStructure.getInstance(context, getTimeline());
		String tempImageName = generateTempImageName();
		tempImagePath = directoryStructure.getFileAbsPathInFfmpegDir(tempImageName);

		Imager.getInstance(context).prepareTextAndImageForClip(text, imageAbsPath, tempImagePath);
		String filter;
		List<String> filterOperations = new ArrayList<String>();

		AppPreferences prefs = AppPreferences.getInstance(context);
		Ffmpeg ffmpeg = Ffmpeg.getInstance(context);
		// Scales straight to the preferred width and height, with no rotation or padding steps as
		// in ClipVideoCommand.
		filterOperations.add(ffmpeg.commands.scaleFilter(prefs.getVideoWidth(), prefs.getVideoHeight()));

		//part to overlay the date
		filterOperations.add(getVideoFilterForAddingDateStamp(ffmpeg, getDmyDate().toString(), prefs));

		filter = Joiner.on(",").join(filterOperations);

		String command = ffmpeg.commands.imageToClip(tempImagePath, filter);
		return command;
	}

    @Override
    protected void cleanUp()
    {
        File deleteMe = new File(tempImagePath);

        if(deleteMe.exists())
            deleteMe.delete();
    }

    private String getVideoFilterForAddingDateStamp(Ffmpeg ffmpeg, String date, AppPreferences prefs)
    {
        String filter;

        // Uses the same drawtext arguments as ClipVideoCommand, so image clips and video clips get
        // the same date stamp.
        filter = ffmpeg.commands.drawTextFilter(ffmpeg.getFontFile(),
                date, prefs.isHighRes() ? 60 : 40, "0xAAAAAAFF", prefs.isHighRes() ? 95 : 59,
                prefs.isHighRes() ? 945 : 630);

        return filter;
    }

}
