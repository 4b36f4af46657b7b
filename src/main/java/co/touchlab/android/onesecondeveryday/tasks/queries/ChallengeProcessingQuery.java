/*
 * Checks whether a task queue holds a ClipChallengeVideoTask for one challenge id. The queue calls
 * query for its tasks, and the caller reads challengeProcessing afterwards.
 */
package co.touchlab.android.onesecondeveryday.tasks.queries;

import co.touchlab.android.onesecondeveryday.tasks.ClipChallengeVideoTask;
import co.touchlab.android.threading.tasks.BaseTaskQueue;
import co.touchlab.android.threading.tasks.Task;

public class ChallengeProcessingQuery implements BaseTaskQueue.QueueQuery
{
    /**
     * This is the query result. It stays false when the queue is empty or has no matching task,
     * and it is only ever set to true.
     */
    public boolean challengeProcessing = false;
    private final int challengeId;

    public ChallengeProcessingQuery(int challengeId)
    {
        this.challengeId = challengeId;
    }

    @Override
    public void query(BaseTaskQueue queue, Task task)
    {
        if (task instanceof ClipChallengeVideoTask)
        {
            ClipChallengeVideoTask clipMakerTask = (ClipChallengeVideoTask) task;

            // A later task for another challenge must not clear an earlier match
            if (clipMakerTask.getChallengeId() == challengeId)
            {
                challengeProcessing = true;
            }
        }
    }
}
