/*
 * Lists ResolveInfo entries, each row showing the label and icon loaded through the
 * PackageManager.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.R;

import java.util.List;

public class ResolveInfoAdapter extends ArrayAdapter<ResolveInfo>
{

	private final int resourceId;

	public ResolveInfoAdapter(Context context, int resource, List<ResolveInfo> objects)
	{
		super(context, resource, objects);
		resourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View result;
		// A row is inflated only when no recycled view is offered; a reused view keeps its layout.
		if(convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			result = inflater.inflate(resourceId, parent, false);
		}
		else
		{
			result = convertView;
		}

		ResolveInfo item = getItem(position);
        // The row layout must contain a TextView with id resolve_name and an ImageView with id
        // resolve_icon. The label and icon are loaded anew on each bind.
        TextView textView = (TextView) result.findViewById(R.id.resolve_name);
		PackageManager pm = getContext().getPackageManager();
		textView.setText(item.loadLabel(pm));
		ImageView imageView = (ImageView) result.findViewById(R.id.resolve_icon);
		imageView.setImageDrawable(item.loadIcon(pm));

		return result;
	}
}
