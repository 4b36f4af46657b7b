/*
 * Feeds a list of day actions, each row showing an icon and a label from a FabAction entry. The
 * constructor fixes the entries as add photo and add video, plus take video when showVideo is
 * true. getView and getCount read that private list rather than the ArrayAdapter's own storage.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.R;

import java.util.ArrayList;
import java.util.List;

public class DayActionAdapter extends ArrayAdapter<String> {

    public static final int ADD_TEXT = 0;
    public static final int ADD_PHOTO = 1;
    public static final int ADD_VIDEO = 2;
    public static final int TAKE_VIDEO = 3;

    public class FabAction {

        /**
         * One of the constants above; getView stores it as the row's tag.
         */
        public int id;
        public int icon;
        public int label;

        public FabAction(int id, int icon, int label) {
            this.id = id;
            this.icon = icon;
            this.label = label;
        }
    }

    private final LayoutInflater inflater;
    private int resource;
    private List<FabAction> buttons;

    /**
     * Accepts a context and the resource from which to derive the view
     * @param context context used to inflate the rows
     * @param resource layout resource of a row
     * @param showVideo whether the take video action is offered
     */
    public DayActionAdapter(Context context, int resource, boolean showVideo) {

        super(context, resource);

        inflater = LayoutInflater.from(context);
        this.resource = resource;

        // The order here sets the row positions: position 0 is ADD_PHOTO, 1 is ADD_VIDEO and 2 is
        // TAKE_VIDEO when present.
        buttons = new ArrayList<>();
        buttons.add(new FabAction(ADD_PHOTO, R.drawable.ic_insert_photo_black_24px, R.string.add_photo));
        buttons.add(new FabAction(ADD_VIDEO, R.drawable.ic_video_library_black_24px, R.string.add_video));

        if(showVideo) {
            buttons.add(new FabAction(TAKE_VIDEO,R.drawable.ic_videocam_black_24px,R.string.take_video_fab));
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row;
        if (convertView == null) {
            row = inflater.inflate(resource, parent, false);
        } else {
            row = convertView;
        }

        FabAction action = buttons.get(position);

        TextView item = (TextView) row.findViewById(R.id.item_action_label);
        item.setText(action.label);

        ImageView icon = (ImageView) row.findViewById(R.id.item_action_icon);
        icon.setImageResource(action.icon);

        // The tag holds the action id as an Integer, which differs from the position: the row at
        // position 0 carries ADD_PHOTO, value 1.
        row.setTag(action.id);
        return row;
    }

    @Override
    public int getCount() {

        // Overridden because the superclass was given no items and would report zero; this returns
        // 2, or 3 with showVideo.
        return buttons.size();
    }
}
