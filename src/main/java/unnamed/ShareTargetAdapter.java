/*
 * List adapter of resolved activities grouped under section headers. Headers are synthetic
 * ResolveInfo entries that carry only a label; addHeader adds one directly, and addQueryResults
 * adds one ahead of each non-empty query result. getItemViewType, isEnabled and getView all branch
 * on the header marker, so headers use the separator layout and cannot be clicked. Activity rows
 * use the icon layout and get their label and icon from the package manager.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;

import java.util.ArrayList;
import java.util.List;

public class ShareTargetAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final PackageManager packageManager;
	private ArrayList items;

	public ShareTargetAdapter(Context context) {
	    this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
	    this.packageManager = context.getPackageManager();
	    this.items = new ArrayList();
	}

	/**
	 * Picks the label in this order: an explicit label, then the package manager's label, then the
	 * activity class name. The icon is set only if the layout has an icon view, which the
	 * separator layout may lack.
	 */
	private final void bindItem(View rowView, ResolveInfo activity) {
	    CharSequence label;
	    PackageManager pm;
	    
	    TextView label1 = (TextView) rowView.findViewById(R.id.text1);
	    pm = packageManager;
	    if (activity.nonLocalizedLabel != null) {
	        label = activity.nonLocalizedLabel;
	    } else {
	        label = activity.loadLabel(pm);
	        if (label == null) {
	            label = activity.activityInfo.name;
	        }
	    }
	    label1.setText(label);
	    ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
	    if (icon != null) {
	        icon.setImageDrawable(activity.loadIcon(pm));
	    }
	}

	/**
	 * Returns null for out-of-range positions instead of throwing.
	 */
	public ResolveInfo getItem(int position) {
		ResolveInfo result = null;
		if (position >= 0 && position < getCount()) {
		    result = (ResolveInfo) items.get(position);
		}
		return result;
	}
	
	public void add(ResolveInfo ri) {
	    items.add(ri);
	}
	
	/**
	 * Adds nothing, not even a header, when the query finds no activities. Otherwise each result's
	 * specificIndex is overwritten with specifcType, and the results are appended after their
	 * header.
	 */
	public void addQueryResults(String pattern, Intent queryIntent, int specifcType, int labelRes) {
		Context context = inflater.getContext();
		List activities = AppHelpers.queryActivities(context, queryIntent, pattern);
		int nAct;
		if (activities != null && (nAct = activities.size()) > 0) {
			// a specificIndex of -2 marks a section header
			ResolveInfo header = new ResolveInfo();
			header.specificIndex = -2;
			header.nonLocalizedLabel = context.getText(labelRes);
			items.add(header);
			
			for (int i = 0; i < nAct; i++) {
				((ResolveInfo)activities.get(i)).specificIndex = specifcType;
			}
			items.addAll(activities);
		}
	}
	
	/**
	 * False because header rows are disabled.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	public void addHeader(int labelRes) {
		Context context = inflater.getContext();
		ResolveInfo header = new ResolveInfo();
		header.specificIndex = -2;
		header.nonLocalizedLabel = context.getText(labelRes);
		items.add(header);
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}
	
	public long getItemId(int position) {
		return (long) position;
	}
	
	/**
	 * Returns -1 outside the list, in which case getView inflates nothing and returns null.
	 */
	public int getItemViewType(int position) {
		int type = -1;
		if (position >= 0 && position < getCount()) {
		    if (getItem(position).specificIndex != -2) {
		        type = 0;
		    } else {
		        type = 1;
		    }
		}
		return type;
	}

	/**
	 * A recycled view is reused as it is, which relies on the list passing back a view of the same
	 * type; getViewTypeCount reports the two types.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
	    View newView;
	    int viewType;
		if (convertView == null) {
		    newView = null;
			viewType = getItemViewType(position);
			if (viewType == 0) {
			    newView = inflater.inflate(R.layout.icon_list_item, parent, false);
			} else if (viewType == 1) {
			    newView = inflater.inflate(R.layout.list_separator, parent, false);
			}
			convertView = newView;
		}
		if (convertView != null) {
			ResolveInfo activity = getItem(position);
			bindItem(convertView, activity);
		}
		return convertView;
	}
	
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Ids are the positions themselves.
	 */
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Positions outside the list report as enabled.
	 */
	public boolean isEnabled(int position) {
	    boolean result = true;
		if (position >= 0 && position < getCount()) {
		    result = getItem(position).specificIndex != -2;
		}
		return result;
	}
}
