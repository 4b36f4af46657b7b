/*
 * Keeps a bounded in-memory buffer of log entries and hands it off for upload. log appends an
 * entry and trims the oldest ones once their combined length passes MAX_LOG; sendLog copies the
 * buffer into a PrepAndSendLogTask, empties it and runs that task on the "logqueue" queue. Both
 * methods are synchronized on the class, so no entry can slip in between the copy and the clear.
 */
package co.touchlab.android.onesecondeveryday.log;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.threading.tasks.TaskQueue;

import java.util.ArrayList;
import java.util.LinkedList;

public class RemoteLog
{
    /**
     * Cap counted in String.length() characters, not bytes: 1048576 is 1024 × 1024.
     */
    public static final int MAX_LOG = 1048576;

    private static int totalSize;
    private static LinkedList<String> logList = new LinkedList<String>();

    public static synchronized void log(String entry)
    {
        if(entry != null)
        {
            logList.add(entry);
            totalSize += entry.length();
            // The oldest entries are dropped until the total is within the cap.
            while(totalSize > MAX_LOG)
            {
                String s = logList.removeFirst();
                totalSize -= s.length();
            }
        }
    }

    public static synchronized String sendLog(Context context, String message)
    {
        // Returns null when the buffer holds no characters; otherwise returns the user app id that
        // is also sent as the upload key.
        if(totalSize == 0)
        {
            return null;
        }
        else
        {
            AppPreferences instance = AppPreferences.getInstance(context);
            String key = instance.getUserAppId();
            // The task gets its own copy of the list, so clearing the buffer below does not empty
            // what it will write.
            PrepAndSendLogTask prepAndSendLogTask = new PrepAndSendLogTask(new ArrayList<String>(logList), key);
            logList.clear();
            totalSize = 0;
            TaskQueue taskQueue = TaskQueue.loadQueue(context, "logqueue");
            taskQueue.execute(prepAndSendLogTask);
            return key;
        }
    }

}
