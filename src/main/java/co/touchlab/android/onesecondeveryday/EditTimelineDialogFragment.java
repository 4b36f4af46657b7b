/*
 * Lets the user edit a timeline's title and its type, Calendar or Freestyle, or create a new
 * timeline when the argument is null. onCreateView reads the timeline, fills the fields, wires
 * both buttons and registers for event-bus delivery; onDismiss unregisters. Save checks the
 * trimmed title for illegal characters, updates the timeline and queues a
 * CreateUpdateTimelineTask. The finished task arrives in onEventMainThread, which either dismisses
 * the dialog or shows a toast matched to the error. The save button stays disabled while the
 * default queue holds any CreateUpdateTimelineTask.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.drive.CreateUpdateTimelineTask;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;
import co.touchlab.android.threading.tasks.utils.TaskQueueHelper;

import com.crashlytics.android.Crashlytics;

/**
 * Dialog which allows editing and creating a limited amount of properties on a Timeline. For creating a
 * Timeline, use {@link #newInstance(Timeline)} with null
 */
public class EditTimelineDialogFragment extends DialogFragment {

    public static final String TAG = EditTimelineDialogFragment.class.getSimpleName();
    public static final String ARG_TIMELINE = "timeline";

    /**
     * A title is rejected if any character matches this set. It includes path separators,
     * wildcards, quotes and control characters, so "a/b" and "x?y" both fail.
     */
    private static final char[] ILLEGAL_CHARACTERS = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};

    private EditText title;
    private RadioGroup radioGroup;
    private RadioButton calendar;
    private RadioButton freestyle;
    private Button positiveButton;
    private Button negativeButton;
    private Timeline timeline;


    /**
     * The timeline is stored as a Serializable argument. A null value means the dialog creates a
     * new timeline.
     */
    public static EditTimelineDialogFragment newInstance(Timeline timeline) {
        EditTimelineDialogFragment fragment = new EditTimelineDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_TIMELINE, timeline);
        fragment.setArguments(args);

        return fragment;
    }


    public EditTimelineDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_edit_timeline, container, false);

        //Find the elements
        title = (EditText) view.findViewById(R.id.timeline_title);
        radioGroup = (RadioGroup) view.findViewById(R.id.timeline_radio_group);
        calendar = (RadioButton)view.findViewById(R.id.timeline_radio_calendar);
        freestyle = (RadioButton)view.findViewById(R.id.timeline_radio_freestyle);
        positiveButton = (Button) view.findViewById(R.id.positive_button);
        negativeButton = (Button) view.findViewById(R.id.negative_button);

        //Find our intended timeline. Create a new one if we don't have one to edit.
        timeline = (Timeline)getArguments().getSerializable(ARG_TIMELINE);
        // The radio buttons are enabled only for a new timeline; when editing, they keep the
        // enabled state the layout gives them.
        if(this.timeline == null) {
            calendar.setEnabled(true);
            freestyle.setEnabled(true);
            // A fresh timeline has no first value, an empty title, 0 and the Calendar type, so
            // Calendar is pre-checked below.
            timeline = new Timeline((String) null, "", 0, Timeline.Type.Calendar);
        }

        title.setText(timeline.getDisplayTitle());
        title.post(new Runnable() {
            @Override
            public void run() {
                // Position cursor at end of editText so user can append more text
                title.setSelection(timeline.getDisplayTitle().length());
            }
        });

        if(timeline.getType() == Timeline.Type.Calendar){
            calendar.setChecked(true);
        } else {
            freestyle.setChecked(true);
        }

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs on the trimmed title. On failure it shows a toast, queues nothing
                // and keeps the dialog open.
                if(timeLineNameContainsIllegalCharacter()){
                    Toast.makeText(getActivity(), getString(R.string.timeline_name_warning), Toast.LENGTH_SHORT).show();
                }else {
                    saveTimeline();
                    // Refreshed right after queueing, so the button is disabled while the task is
                    // pending and a second tap cannot queue another save.
                    refreshButtonStates();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //Attach to receive events
        EventBusExt.getDefault().register(this);
        return view;
    }

    private boolean timeLineNameContainsIllegalCharacter(){
        String timeline = getTimelineTitle();

        // Checks every title character against all fifteen illegal characters and returns at the
        // first match. An empty title passes.
        for(int index = 0; index < timeline.length(); index++){
            char currentChar = timeline.charAt(index);
            for (char illegal : ILLEGAL_CHARACTERS) {
                if (currentChar == illegal) return true;
            }
        }
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Pairs with the register call in onCreateView, so a dismissed dialog no longer receives
        // task results.
        EventBusExt.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Get rid of default dialog title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on each resume, so a save still in the queue keeps the button disabled.
        refreshButtonStates();

        title.requestFocus();
        // Focuses the title and forces the soft keyboard to show.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void saveTimeline(){
        String timelineName = getTimelineTitle();
        Timeline.Type timelineType;
        //Get the type of timeline from the checked radio button
        if(radioGroup.getCheckedRadioButtonId() == R.id.timeline_radio_calendar){
            // Calendar is chosen only when its radio button is checked; any other checked state,
            // including none, saves as Freestyle.
            timelineType = Timeline.Type.Calendar;
        }else {
            timelineType = Timeline.Type.Freestyle;
        }

        timeline.setType(timelineType);
        timeline.setTitle(timelineName);
        // lastAccessed is set to the current time in milliseconds before the task is queued.
        timeline.lastAccessed = System.currentTimeMillis();

        //The result is delivered through the event bus to onEventMainThread
        TaskQueue.loadQueueDefault(getActivity()).execute(new CreateUpdateTimelineTask(timeline));
    }

    @NonNull
    private String getTimelineTitle() {
        // Trimmed, so leading and trailing spaces are never saved. An all-blank title passes the
        // character check and becomes "", which the task reports through
        // EmptyTimelineNameException.
        return title.getText().toString().trim();
    }

    private void refreshButtonStates() {
        positiveButton.setEnabled(!isSavingTimeline());
    }

    private boolean isSavingTimeline() {
        TaskQueue taskQueueForAllTimelines = TaskQueue.loadQueueDefault(getActivity());
        // True if the default queue holds any CreateUpdateTimelineTask, not only one queued by
        // this dialog.
        return TaskQueueHelper.hasTasksOfType(taskQueueForAllTimelines, CreateUpdateTimelineTask.class);
    }

    interface EditTimelineCallbacks{
        void onTimelineEdited();
    }

    /**
     * Runs on the main thread once the event bus delivers a finished CreateUpdateTimelineTask. It
     * depends on the registration made in onCreateView.
     */
    public void onEventMainThread(CreateUpdateTimelineTask task) {
        if (task.success) {
            dismiss();
            //Call if the Activity implements this to do more with the saved Timeline
            if (getActivity() instanceof EditTimelineCallbacks) {
                ((EditTimelineCallbacks) getActivity()).onTimelineEdited();
            }
        } else {
            // Recomputes the button state, so it is enabled again once the queue holds no more
            // such tasks.
            refreshButtonStates();

            int errorMessageResId = R.string.timeline_error; //Default in case unknown exception type
            // Known errors map to specific messages; for example, a DuplicateTimelineNameException
            // shows timeline_name_duplicate. Any other error keeps the general timeline_error
            // message and is logged.
            if (task.error instanceof CreateUpdateTimelineTask.EmptyTimelineNameException) {
                errorMessageResId = R.string.timeline_name_empty;
            } else if (task.error instanceof CreateUpdateTimelineTask.DuplicateTimelineNameException) {
                errorMessageResId = R.string.timeline_name_duplicate;
            } else {
                //Only unexpected errors are logged to Crashlytics
                Crashlytics.logException(task.error);
            }
            Toast newToast = Toast.makeText(getActivity(), errorMessageResId, Toast.LENGTH_LONG);
            // Moves the toast to the top of the screen and keeps its default x and y offsets.
            newToast.setGravity(Gravity.TOP, newToast.getXOffset(), newToast.getYOffset());
            newToast.show();
        }
    }

}
