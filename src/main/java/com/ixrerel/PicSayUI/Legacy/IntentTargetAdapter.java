/*
 * Lists the activities that can handle given intents, grouped under optional header rows, for a
 * ListView. addIntentTargets calls loadTargets, which queries the package manager through
 * queryActivities, keeps the top priority tier, sorts the entries by display name and groups them
 * by label. addGroup adds them to the temporary pendingItems list, and addIntentTargets then
 * stamps their flags and moves them into items. Header rows are entries whose flags low byte is
 * 0xfe; they use view type 1 and cannot be clicked.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.view.Graphics;
import com.ixrerel.picsayfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class IntentTargetAdapter extends BaseAdapter {
    protected final LayoutInflater inflater;
    protected final PackageManager packageManager;
    protected final ArrayList<TargetEntry> items;
    /**
     * Holds the results of one loadTargets call until addIntentTargets moves them into items; it
     * is null outside that call and when nothing matched.
     */
    protected ArrayList<TargetEntry> pendingItems;
    final int itemLayoutId;

    public IntentTargetAdapter(Context context) {
        this(context, R.layout.export_list_item);
    }

    public IntentTargetAdapter(Context context, int itemLayoutId) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.packageManager = context.getPackageManager();
        this.items = new ArrayList<TargetEntry>();
        this.itemLayoutId = itemLayoutId;
    }

    public int addIntentTargets(String headerTitle, String excludePrefix, Intent src, int intentFlags,
            int headerTitleId) {
        final int startIndex;

        // Both strings are passed on to loadTargets as its filter prefixes; pendingItems is reset
        // first, so an empty query is seen as null.
        pendingItems = null;
        loadTargets(src, headerTitle, excludePrefix);

        ArrayList<TargetEntry> pendingItems = this.pendingItems;
        if (pendingItems != null && pendingItems.size() > 0) {
            // When a header is added, its return value is the index of the first target after it;
            // otherwise the targets start at the current end of the list.
            if (headerTitleId > 0) {
                startIndex = addHeader(headerTitleId);
            } else {
                startIndex = items.size();
            }

            for (int i = 0, n = pendingItems.size(); i < n; i++) {
                TargetEntry entry = pendingItems.get(i);
                // The caller's flags are stored on every new entry, overwriting the zero they were
                // created with.
                entry.flags = intentFlags;
            }

            items.addAll(pendingItems);
        } else {
            // -1 tells the caller that nothing was added, not even a header.
            startIndex = -1;
        }

        this.pendingItems = null;
        return startIndex;
    }

    /**
     * Instantiate and wire a view for a given view type.
     *
     * @param viewType type to be instantiated
     * @param parent ViewGroup that the view will be attached to. Used for
     *            inflating the view layout, but will not be attached.
     * @return Newly created view of the template type.
     */
    protected View createViewForType(int viewType, ViewGroup parent) {
        View view = null;
        // Type 0 is a target row and type 1 is a header separator; any other type, such as the -1
        // returned for out-of-range positions, gives a null view.
        if (viewType == 0) {
            // Create a new list item view
            view = inflater.inflate(itemLayoutId, parent, false);

            TextView textView;
            textView = (TextView) view.findViewById(R.id.text1);
            // Target titles reuse the shared subtitle paint's typeface and its pixel size, so the
            // rows match text drawn elsewhere with that paint.
            textView.setTypeface(Graphics.subtitlePaint.getTypeface());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Graphics.subtitlePaint.getTextSize());

        } else if (viewType == 1) {
            // Create a new separator view
            view = inflater.inflate(R.layout.list_separator, parent, false);
        }
        return view;
    }

    protected List<ResolveInfo> queryActivities(Intent src, String filterText, String packagePrefix) {
        List<ResolveInfo> activities = null;

        // Query failures are ignored and treated as no results
        try {
            // MATCH_DEFAULT_ONLY limits the results to activities that accept the default
            // category, which is what implicit ACTION-style launches resolve to.
            activities = packageManager.queryIntentActivities(src, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            activities = null;
        }

        if (activities != null) {
            int count = activities.size();
            if (count > 0) {
                if (filterText != null || packagePrefix != null) {
                    // Drop activities outside the required prefix or inside the excluded one
                    for (int i = count - 1; i >= 0; i--) {
                        ResolveInfo activity = activities.get(i);
                        if (activity.activityInfo == null) {
                            continue;
                        }

                        if ((packagePrefix != null && !activity.activityInfo.name.startsWith(packagePrefix))
                                || (filterText != null && activity.activityInfo.name.startsWith(filterText))) {
                            activities.remove(i);
                        }
                    }
                    count = activities.size();
                }

                if (count > 0) {
                    // Keep only the entries matching the first one's priority and default flag
                    final ResolveInfo first = activities.get(0);
                    for (int i = 1; i < count; i++) {
                        final ResolveInfo compare = activities.get(i);
                        if (first.priority != compare.priority || first.isDefault != compare.isDefault) {
                            int remaining = count - i;
                            while (remaining > 0) {
                                activities.remove(i);
                                remaining--;
                            }
                            count = i;
                            break;
                        }
                    }
                }
            }
        }
        return activities;
    }

    protected void bindView(View view, int position) {
        TargetEntry item = items.get(position);

        TextView textView;
        textView = (TextView) view.findViewById(R.id.text1);
        textView.setText(item.title);

        textView = (TextView) view.findViewById(R.id.text2);
        if (textView != null) {
            if (item.subtitle != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(item.subtitle);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        // The icon is loaded lazily on first bind and cached on the entry; header entries have no
        // ResolveInfo and so never get one.
        if (item.icon == null && item.info != null) {
            item.icon = item.info.loadIcon(packageManager);
        }

        ImageView icon;
        icon = (ImageView) view.findViewById(R.id.icon);
        if (icon != null) {
            if (item.icon != null) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(item.icon);
            }
        }
    }

    public void addItem(TargetEntry item) {
        items.add(item);
    }

    protected void addGroup(List<ResolveInfo> activities, int start, int end, ResolveInfo resolveInfo, CharSequence label) {
        // A group of one activity gets no subtitle; larger groups share one title and are told
        // apart by their subtitles.
        if (end - start + 1 == 1) {
            // This is really simpler case
            pendingItems.add(new TargetEntry(resolveInfo, label, null, null));
        } else {
            final PackageManager packageManager = this.packageManager;
            boolean usePackageName = false;

            final CharSequence appLabel = resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager);

            // A null application label forces package names as subtitles, because there would be
            // nothing else to tell the entries apart.
            if (appLabel == null) {
                usePackageName = true;
            }

            // Need to check for a duplicate application label in case a
            // package defines more than one
            // activity with the same label

            if (!usePackageName) {
                final HashSet<CharSequence> labels = new HashSet<CharSequence>();
                labels.add(appLabel);
                // If two activities in the group come from apps with the same label, label
                // subtitles would be ambiguous, so package names are used for the whole group
                // instead.
                for (int i = start + 1; i <= end; i++) {
                    ResolveInfo v = activities.get(i);
                    final CharSequence l = v.activityInfo.applicationInfo.loadLabel(packageManager);
                    if (l == null || labels.contains(l)) {
                        usePackageName = true;
                        break;
                    }
                    labels.add(l);
                }
                labels.clear();
            }

            ResolveInfo lastItem = null;
            for (int i = start; i <= end; i++) {
                lastItem = activities.get(i);

                if (usePackageName) {
                    // Use the package name instead of the label to prevent
                    // conflicts
                    pendingItems
                            .add(new TargetEntry(lastItem, label, lastItem.activityInfo.packageName, null));
                } else {
                    // Normal case, we can just use the label
                    pendingItems.add(new TargetEntry(lastItem, label, lastItem.activityInfo.applicationInfo
                            .loadLabel(packageManager), null));
                }
            }
        }

    }

    protected boolean isHeader(int position) {
        // Only the low byte is compared, so other bits in flags do not affect header detection.
        return (items.get(position).flags & 0xff) == 0xfe;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public int addHeader(int titleResource) {
        final Context context = inflater.getContext();
        // Headers carry no ResolveInfo, so bindView shows their title only and loads no icon.
        final TargetEntry header = new TargetEntry(null, context.getText(titleResource), null, null);
        header.flags = 0xfe;
        items.add(header);
        // The size after adding is the index where the next entry will be placed, that is, the
        // first row under this header.
        return items.size();
    }

    public void loadTargets(Intent src, String filterText, String packagePrefix) {
        List<ResolveInfo> activities = queryActivities(src, filterText, packagePrefix);

        int count = activities != null ? activities.size() : 0;

        if (count > 0) {
            // Keep only the entries matching the first one's priority and default flag
            ResolveInfo first = activities.get(0);
            for (int i = 1; i < count; i++) {
                ResolveInfo compare = activities.get(i);
                if (first.priority != compare.priority || first.isDefault != compare.isDefault) {
                    int remaining = count - i;
                    while (remaining > 0) {
                        activities.remove(i);
                        remaining--;
                    }
                    count = i;
                    break;
                }
            }

            if (count > 1) {
                final PackageManager packageManager = this.packageManager;
                // Sorting by display name puts activities with the same label next to each other,
                // which the grouping loop below depends on.
                Collections.sort(activities, new ResolveInfo.DisplayNameComparator(packageManager));
            }

            // addGroup appends to this list, so it must exist before the first addGroup call.
            this.pendingItems = new ArrayList<TargetEntry>();

            ResolveInfo resolveInfo = activities.get(0);
            CharSequence label = resolveInfo.loadLabel(packageManager);
            int start = 0;
            // start marks the first index of the current run of equal labels. For example, labels
            // [Mail, Mail, Notes] produce addGroup(0, 1, "Mail") inside the loop and addGroup(2,
            // 2, "Notes") after it.
            for (int i = 1; i < count; i++) {
                if (label == null) {
                    label = resolveInfo.activityInfo.packageName;
                }

                final ResolveInfo nextInfo = activities.get(i);
                CharSequence nextLabel = nextInfo.loadLabel(packageManager);
                if (nextLabel == null) {
                    nextLabel = nextInfo.activityInfo.packageName;
                }

                if (nextLabel.equals(label)) {
                    continue;
                }
                addGroup(activities, start, i - 1, resolveInfo, label);
                start = i;
                resolveInfo = nextInfo;
                label = nextLabel;
            }

            // Flushes the last run, which the loop never closes itself.
            addGroup(activities, start, count - 1, resolveInfo, label);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < this.items.size() ? this.items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions map to -1, so no view is created for them.
        return position >= 0 && position < getCount() ? isHeader(position) ? 1 : 0 : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createViewForType(getItemViewType(position), parent);
        }
        if (convertView != null) {
            // Recycled views are bound without checking their type, so this relies on the list
            // passing views of the matching type.
            bindView(convertView, position);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and entries are only ever appended, so an existing row keeps its id.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Out-of-range positions report enabled; only in-range header rows are disabled.
        return position < 0 || position >= getCount() || !isHeader(position);
    }

    public static final class TargetEntry {
        public ResolveInfo info;
        public Drawable icon;
        public CharSequence title;
        public CharSequence subtitle;
        public Intent intent;
        /**
         * The low byte 0xfe marks a header; target entries hold the flags passed to
         * addIntentTargets.
         */
        public int flags;

        public TargetEntry(ResolveInfo info, CharSequence title, CharSequence subtitle, Intent intent) {
            this.info = info;
            this.title = title;
            this.subtitle = subtitle;
            this.intent = intent;
        }
    }
}
