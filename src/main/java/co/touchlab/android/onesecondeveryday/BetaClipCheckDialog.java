/*
 * Shows a frameless dialog that lists the dates of the given clips, one per line, and removes them
 * when its button is pressed. Each clip's file is deleted from disk, its database record is
 * deleted, and a trash command is queued for it. The clip list and timeline arrive through the
 * two-argument constructor and are read in onActivityCreated and onClick. After removal, the
 * hosting MainActivity clears and restarts its loader, then the dialog closes.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.orm.Clip;
import co.touchlab.android.onesecondeveryday.data.orm.Day;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.helper.DirectoryStructure;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.superbus.BusHelper;
import co.touchlab.android.onesecondeveryday.superbus.sync.TrashClipCommand;

import com.google.common.base.Joiner;
import com.j256.ormlite.dao.Dao;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Presents a dialog listing the days of clips that failed the check
 * and lets the user remove them.
 */
public class BetaClipCheckDialog extends DialogFragment implements
        View.OnClickListener {

    /**
     * Each clip's day id is a DmyDate representation, turned back into a date both for display and
     * for deletion.
     */
    List<Clip> failedClipDays;
    Timeline timeline;

    /**
     * The no-argument constructor leaves both fields null, in which case onActivityCreated
     * dismisses the dialog at once.
     */
    public BetaClipCheckDialog() {
    }

    /**
     * Creates the dialog
     *
     * @param failedClips List of failed clips
     * @param to          The active timeline
     */
    public BetaClipCheckDialog(List<Clip> failedClips,
                               Timeline to) {
        failedClipDays = failedClips;
        timeline = to;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the default dialog frame, so the custom theme and layout supply all
        // the chrome.
        setStyle(STYLE_NO_FRAME,
                R.style.Theme_OSE_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_clip_cleanup, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView failedClips = (TextView) getView()
                .findViewById(R.id.remove_failed_files);
        List<String> failedClipNames = new ArrayList<String>();
        TouchlabLog
                .d(BetaClipCheckDialog.class,
                        "Looping through the clips to add to textview");

        // Without a clip list there is nothing to show, so the dialog closes and the remove button
        // never gets a listener.
        if (failedClipDays == null) {
            dismiss();
        } else {
            for (Clip failedClipFile : failedClipDays) {
                // The day id decodes to a date whose toString gives text such as "MAR 15 2013".
                String dayTitle = DmyDate
                        .dmyDateFromRepresentation(
                                failedClipFile.day.id)
                        .toString();
                failedClipNames.add(dayTitle);
            }

            // The separator goes only between entries, so each date sits on its own line with
            // nothing after the last.
            failedClips.setText(Joiner.on(",\n\r").join(
                    failedClipNames));

            Button btn = (Button) getView().findViewById(
                    R.id.remove_btn);
            btn.setOnClickListener(BetaClipCheckDialog.this);
        }
    }

    @Override
    public void onClick(View v) {
        TouchlabLog.d(MainActivity.class,
                "Delete files and close");

        // An empty list skips deletion but still restarts the loader and closes the dialog.
        if (failedClipDays != null
                && failedClipDays.size() > 0) {
            for (Clip failedClipDay : failedClipDays) {
                deleteClip(failedClipDay);
            }
        }

        // The cast requires the dialog to be hosted by MainActivity, which reloads its data
        // through the restarted loader after the deletions.
        MainActivity activity = (MainActivity) getActivity();
        activity.clearAndRestartLoader();
        dismiss();
    }

    /**
     * Deletes the clip's file for its day from the timeline's directory first, then updates the
     * database records.
     */
    private void deleteClip(Clip clip) {
        DirectoryStructure struct = DirectoryStructure
                .getInstance(getActivity(),
                        timeline);
        struct.deleteClip(DmyDate
                .dmyDateFromRepresentation(clip.day.id));
        updateRecord(clip);
    }

    private void updateRecord(Clip clip) {
        DatabaseHelper mDbHelper = DatabaseHelper
                .getInstance(getActivity());
        try {
            Dao<Clip, Integer> clipDao = mDbHelper
                    .getDao(Clip.class);
            // The statement receives two arguments in this order: the timeline id as text, then
            // the clip name.
            clipDao.executeRaw(
                    Clip.DELETE_CLIP_BY_TIMELINE_AND_CLIP,
                    String.valueOf(timeline.id),
                    clip.clipName);

            Dao<Day, Integer> dayDao = mDbHelper
                    .getDao(Day.class);
            // removeClip changes the day entity only in memory, so the update call is what writes
            // the change to the database.
            clip.day.removeClip();
            dayDao.update(clip.day);
        } catch (SQLException e) {
            // On a database failure only an alert is shown; the trash command below is still
            // submitted.
            Crouton.makeText(getActivity(),
                    R.string.unable_to_delete_clip,
                    Style.ALERT).show();
        }

        DmyDate dmyDate = DmyDate
                .dmyDateFromRepresentation(clip.day.id);
        // The command carries the timeline and the decoded date and is submitted with the
        // application context rather than the activity.
        TrashClipCommand trashClipCommand = new TrashClipCommand(
                timeline, dmyDate);
        BusHelper.submitCommandAsync(getActivity()
                .getApplicationContext(), trashClipCommand);
    }
}
