/*
 * Runs the second step of a dialog flow, where the user checks preset tags in a grid and types
 * custom hashtags into a text field. newInstance packs the tag list and custom tags into the
 * fragment arguments. onCreate reads them back, preferring saved state, and falls back to one
 * LeapTag per TAGS entry and an empty custom array. getBodyView wires the grid adapter and a text
 * watcher that keep tags and customTags current. Either button hands both values to the host
 * activity through StepTwoListener when the activity implements it.
 */
package co.touchlab.android.onesecondeveryday;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import java.util.ArrayList;
import java.util.List;

public class StepTwoDialogFragment extends StepDialogFragment {

	public static final String ARG_TAGS = "arg_tags";
	public static final String STATE_TAGS = "state_tags";
	public static final String ARG_CUSTOM_TAGS = "arg_custom_tags";
	public static final String STATE_CUSTOM_TAGS = "state_custom_tags";

	public static final String[] TAGS = {"play", "music", "foodie", "selfie", "nature", "YOLO",
			"together", "LOL"};
	public static final String TAG = StepTwoDialogFragment.class.getSimpleName();


	private ArrayList<LeapTag> tags;
	private String[] customTags;
	private EditText addYourOwn;
	private TagAdapter adapter;
	private GridLayoutManager layoutManager;
	private RecyclerView recyclerView;

	/**
	 * Either argument may be null; onCreate replaces a null tag list with the TAGS defaults and
	 * null custom tags with an empty array.
	 */
	public static StepTwoDialogFragment newInstance(ArrayList<LeapTag> tags,
	                                                String[] customTags) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_TAGS, tags);
		args.putStringArray(ARG_CUSTOM_TAGS, customTags);

		StepTwoDialogFragment fragment = new StepTwoDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments, so checked tags and typed custom tags survive
		// recreation.
		if (savedInstanceState != null) {
			tags = (ArrayList<LeapTag>) savedInstanceState.getSerializable(STATE_TAGS);
			customTags = savedInstanceState.getStringArray(STATE_CUSTOM_TAGS);
		} else {
			Bundle args = getArguments();
			tags = (ArrayList<LeapTag>) args.getSerializable(ARG_TAGS);
			customTags = args.getStringArray(ARG_CUSTOM_TAGS);
		}
		if (tags == null) {
			//No tags
			tags = new ArrayList<>();
			for (String tag : TAGS) {
				tags.add(new LeapTag(tag));
			}
		}
		if (customTags == null) {
			customTags = new String[0];
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(STATE_TAGS, tags);
		outState.putSerializable(STATE_CUSTOM_TAGS, customTags);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		/**
		 * This sets the size of the recycler view to either max height or the height of the wrapped
		 * contents (every row full).
		 */
		recyclerView.post(new Runnable() {
			// Posting defers the measurement until after layout, so getHeight is the wrapped
			// content height; for example, 300px of rows with a tag_height of 200px is capped to
			// 200px.
			public void run() {
				int maxHeight = getResources().getDimensionPixelSize(R.dimen.tag_height);
				int height = recyclerView.getHeight() > maxHeight ?
									 maxHeight :
									 recyclerView.getHeight();
				recyclerView.setLayoutParams(new LinearLayout.LayoutParams(recyclerView.getWidth(),
						height, 0.0f));

			}
		});
	}

	@Override
	protected View getBodyView(Context context, LayoutInflater inflater,
	                           ViewGroup parent) {
		View view = inflater.inflate(R.layout.view_leap_tags, parent, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.tag_list);
		addYourOwn = (EditText) view.findViewById(R.id.add_tag);
		// Custom tags keep their leading '#' when parsed, so joining them with spaces, as in
		// {"#a","#b"} becoming "#a #b", rebuilds text that the watcher parses back into the same
		// array.
		addYourOwn.setText(TextUtils.join(" ", customTags));
		addYourOwn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both gaining and losing focus, putting a '#' back at the start whenever
				// it has been removed.
				if (addYourOwn.getText().toString().indexOf("#") != 0)
					addYourOwn.getText().insert(0, "#");
			}
		});
		addYourOwn.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The setText above runs before the field has focus, so prefilled text is not
				// reshaped here.
				if (addYourOwn.hasFocus()) {
					int cursor = addYourOwn.getSelectionStart();
					String textString = s.toString();
					// before <= count means characters were added, and cursor != 0 keeps cursor -
					// 1 a valid index for reading the character just typed.
					if (before <= count && cursor != 0) {
						String addedText = textString.substring(cursor - 1, cursor);
						// customTags is refreshed here and in the else branch, so it reflects the
						// current text.
						customTags = getTagsFromString(textString);
						// A typed space starts a new tag by inserting '#' after it ("#a " becomes
						// "#a #"), but once five tags are parsed the space is removed instead.
						if (addedText.equals(" ")) {
							if (customTags.length >= 5)
								addYourOwn.getText().delete(cursor - 1, cursor);
							else
								addYourOwn.getText().insert(cursor, "#");
						} else if (addedText.equals("#")) {
							// A typed '#' is removed when five tags are already parsed.
							if (customTags.length >= 5) {
								addYourOwn.getText().delete(cursor - 1, cursor);
							}
						}
					} else {
						// Deletions re-parse the text and restore the leading '#' if it was
						// erased.
						customTags = getTagsFromString(textString);
						if (s.toString().indexOf("#") != 0)
							addYourOwn.getText().insert(0, "#");
					}
				}
			}

			/**
			 * @param s the total string
			 * @return the array of tags
			 */
			private String[] getTagsFromString(String s) {
				// Text before the first '#' is ignored; for "x#a #b", the '#' at index 4 closes
				// "#a " (trimmed to "#a") and the end closes "#b", giving {"#a","#b"}. A trailing
				// lone '#' is never added, because the end branch is skipped when the last
				// character is '#'.
				int index = s.indexOf('#');
				if (index < 0)
					return new String[0];
				List<String> tags = new ArrayList<>();
				for (int i = index + 1; i < s.length(); i++) {
					char currentChar = s.charAt(i);
					boolean end = i == s.length() - 1;
					if (currentChar == '#') {
						String newTag = s.substring(index, i);
						tags.add(newTag.trim());
						index = i;
					} else if (end) {
						String newTag = s.substring(index, s.length());
						tags.add(newTag.trim());
					}
				}
				return tags.toArray(new String[tags.size()]);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// The adapter holds this same list, so checkbox changes update the tags that are saved and
		// passed to the listener.
		adapter = new TagAdapter(getActivity(), tags);
		layoutManager = new GridLayoutManager(getActivity(),
				getResources().getInteger(R.integer.tag_grid_columns));
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Next starts disabled; the checkbox listener enables it once any tag is checked.
		enablePositiveButton(false);
	}

	@Override
	protected int getStepNumber() {
		return 2;
	}

	@Override
	protected int getNegativeButtonTextId() {
		return R.string.back;
	}

	@Override
	protected void onNegativeButtonClick(View v) {
		TouchlabLog.sendAnalytics(getActivity(), "Leap_Second", "Cancel_Tag",
				String.valueOf(OseApplication.version), null);
		// saveTags always runs before onNegativeButtonTags; if the activity is not a
		// StepTwoListener, the dialog only closes.
		if (getActivity() instanceof StepTwoListener) {
			((StepTwoListener) getActivity()).saveTags(tags, customTags);
			((StepTwoListener) getActivity()).onNegativeButtonTags();
		}
		dismiss();
	}

	@Override
	protected void onPositiveButtonClick(View v) {
		TouchlabLog.sendAnalytics(getActivity(), "Leap_Second", "Confirm_Tag",
				String.valueOf(OseApplication.version), null);
		dismiss();
		// Dismissing first means the listener callbacks run after the dismiss request, the reverse
		// of the negative button's order.
		if (getActivity() instanceof StepTwoListener) {
			((StepTwoListener) getActivity()).saveTags(tags, customTags);
			((StepTwoListener) getActivity()).onPositiveButtonTags();
		}
	}

	@Override
	protected int getPositiveButtonTextId() {
		return R.string.next;
	}

	@Override
	protected int getGreenTitleTextId() {
		return R.string.step_two_title;
	}

	@Override
	protected boolean hasShareButton() {
		return false;
	}

	/**
	 * The item layout's root view must itself be the CheckBox, because the cast treats itemView as
	 * one.
	 */
	private static class TagViewHolder extends RecyclerView.ViewHolder {
		public CheckBox tag;
		int position;

		public TagViewHolder(View itemView) {
			super(itemView);
			tag = (CheckBox) itemView;
		}
	}

	/**
	 * Adapts the shared LeapTag list to checkbox rows and keeps the positive button and the custom
	 * field in step with the selection.
	 */
	private class TagAdapter extends RecyclerView.Adapter<TagViewHolder> {

		private final LayoutInflater inflater;
		private ArrayList<LeapTag> tags;

		public TagAdapter(Context context, ArrayList<LeapTag> tags) {
			inflater = LayoutInflater.from(context.getApplicationContext());
			this.tags = tags;
		}

		@Override
		public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.item_leap_tag, parent, false);
			return new TagViewHolder(view);
		}

		@Override
		public void onBindViewHolder(TagViewHolder holder, int position) {
			holder.position = position;
			final LeapTag leapTag = tags.get(position);
			holder.tag.setText(leapTag.tag);
			// Each bind replaces the listener, so a recycled checkbox updates the LeapTag at its
			// current position. Analytics fire only when the checked state actually differs from
			// the stored flag.
			holder.tag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (leapTag.selected != isChecked)
						TouchlabLog.sendAnalytics(getActivity(), "Leap_Second",
								"Tag_" + leapTag.tag + "_" + (isChecked ? "on" : "off"),
								String.valueOf(OseApplication.version), null);
					leapTag.selected = isChecked;
					boolean enable = areAnySelected();
					enablePositiveButton(enable);
					// Custom tags can be typed only while at least one preset tag is checked.
					addYourOwn.setEnabled(enable);
				}

			});
			// The listener is attached first, so a state change caused here also re-evaluates the
			// button and field enabling.
			holder.tag.setChecked(leapTag.selected);
		}

		private boolean areAnySelected() {
			for (LeapTag tag : tags) {
				if (tag.selected)
					return true;
			}
			return false;
		}

		@Override
		public int getItemCount() {
			return tags.size();
		}

		/**
		 * Appends to the shared list and notifies the insert at the new last index.
		 */
		public void addItem(LeapTag leapTag) {
			tags.add(leapTag);
			notifyItemInserted(tags.size() - 1);
		}
	}

	/**
	 * Implemented by the host activity; each button calls saveTags before its own callback.
	 */
	interface StepTwoListener {
		void saveTags(ArrayList<LeapTag> stepTwoTags, String[] stepTwoCustom);

		void onNegativeButtonTags();

		void onPositiveButtonTags();
	}
}
