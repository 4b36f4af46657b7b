/*
 * A queue query that reports whether a clip-making task for a given file id and timeline is in the
 * queue. Once a match is found, dayProcessing stays true and later calls return immediately.
 */
package co.touchlab.android.onesecondeveryday.tasks.queries;

import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.threading.tasks.BaseTaskQueue;
import co.touchlab.android.threading.tasks.Task;

import org.apache.commons.lang3.StringUtils;

public class ProcessingQuery implements BaseTaskQueue.QueueQuery
{
	private Timeline timeline;
	private final String filePath;
	public boolean dayProcessing = false;
    /**
     * Used in place of a directory path when a timeline is null, so tasks without a timeline match
     * only queries made without a timeline.
     */
    public static final String CHALLENGE_SUBMISSION = "challengeSubmission";

	public ProcessingQuery(String filePath, Timeline t)
	{
		this.filePath = filePath;
		this.timeline = t;
	}

	@Override
	public void query(BaseTaskQueue queue, Task task)
	{
		if(dayProcessing)
			return;

		if (task instanceof AbstractClipMakerTask)
		{
			AbstractClipMakerTask amt = (AbstractClipMakerTask) task;

            String pathBase = (timeline == null) ? CHALLENGE_SUBMISSION : timeline.getDirectoryPath();
            String madeOn = (amt.getTimeline() == null) ? CHALLENGE_SUBMISSION : amt.getTimeline().getDirectoryPath();

			// A match needs the task id to equal filePath and the directory paths to agree.
			// StringUtils.equals is null-safe, so two null ids count as equal. For example, a
			// query with no timeline matches only a task whose timeline is also null.
			dayProcessing = StringUtils.equals(amt.getId(), filePath) && pathBase.equals(madeOn);
		}
	}
}
