/*
 * Holds the state for merging a local and a remote timeline: the chosen strategy and a list of
 * conflicts, each pairing local and remote clips and day shells with an action.
 */
package co.touchlab.android.onesecondeveryday.tasks.data;

import co.touchlab.android.onesecondeveryday.storage.DayShell;

import java.util.List;

public class TimelineMergeOperation {

    public List<MergeConflict> conflicts;
    public Timeline local;
    public Timeline remote;

    public enum MergeStrategy {
        ForceLocal, ForceRemote, Merge
    }
    public MergeStrategy strategy;

    public enum MergeAction {
        KeepLocal, KeepRemote, DeleteLocal
    }
    /**
     * An inner, non-static class, so each conflict needs an enclosing operation instance.
     */
    public class MergeConflict {
        MergeAction action;
        Clip localClip;
        Clip remoteClip;
        DayShell localDay;
        DayShell remoteDay;
        String sample;
    }

}
