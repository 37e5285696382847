package com.ixrerel.PicSayUI.editor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.core.ErrorInfo;
import app.core.ReflectBase;
import app.view.AbsoluteLayout;
import app.view.ProgressActivity;
import app.view.ViewController;
import com.ixrerel.PicSay.FontManager;
import com.ixrerel.PicSay.FrameSet;
import com.ixrerel.PicSayUI.Legacy.IntentTargetAdapter;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.picsayfree.R;

import java.lang.reflect.Method;

import IxraRio.CGSize;

/**
 * A font picker is a simple control that presents the user a list of fonts
 * and provides corresponding selection events to its associated listener.
 * <p>
 * This variant lists extra font sources, including apps that can pick
 * font files through an intent.</p>
 */
public class FontExtraPicker extends OptionPicker {

    /**
     * Instantiates a new FontExtraPicker.
     *
     * @param activity the activity
     */
    public FontExtraPicker(ProgressActivity activity) {
        super(activity);

        getTransition().text = activity.getString(R.string.font_extra_picker_title);
    }

    /**
     * An utility method that creates a new font list loader task or finds the
     * current loader task in the {@link TaskManager} by the class
     * {@link FontListLoader}.
     * <p>
     * If the search was successful, the caller will just have its method
     * added to the task's internal call-list.<br/>
     * If the specified loader was not found, a new instance of it will be
     * created and added to the task pool.
     *
     * @param target     the default owner that receives the call-back on
     *                   font list loaded
     * @param allowThis  allow creating a new instance if no loader was found
     * @param currentSet optional set instance
     */
    public static void requestFontList(Object target, boolean allowThis,
                                       FrameSet currentSet) {
        // The callback is found by name, so the target must keep a didLoadFontList method taking
        // exactly FrameSet and ErrorInfo.
        Method onLoaded = ReflectBase.findMethod(target.getClass(), "didLoadFontList",
                new Class[]{FrameSet.class, ErrorInfo.class});

        TaskManager tm = TaskManager.getInstance();
        // At most one loader runs; a caller arriving while it is active is just added as another
        // target.
        ObjectTask fontTask = tm.findByClass(FontListLoader.class);

        if (fontTask != null) {
            fontTask.addTarget(target, onLoaded);
        } else {
            // With allowThis false and no loader running, nothing is requested and the target
            // receives no callback.
            if (allowThis && fontTask == null) {
                fontTask = new FontListLoader();
                if (currentSet != null)
                    fontTask.attach(currentSet);

                // The target is registered before the task is queued and started, so a quick
                // finish cannot miss it.
                fontTask.addTarget(target, onLoaded);
                tm.addTask(fontTask);
                fontTask.go();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see app.view.ViewController#canTransition(boolean,
     *  app.view.ViewController, boolean)
     */
    @Override
    public boolean canTransition(boolean pushing, ViewController next, boolean anim) {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see app.view.ViewController#onParentChanged(app.view.ViewController)
     */
    @Override
    public void onParentChanged(ViewController parent) {
        // The primary font source is marked locked for as long as this picker has a parent.
        FontManager.getInstance().primaryLocked = (parent != null);

        // Once detached, the running loader must not call back into this picker, and any progress
        // it showed is dismissed.
        if (parent == null) {
            // check if there is a task running, and 
            // remove us as target if found
            getHostContext().clearProgress();

            TaskManager tm = TaskManager.getInstance();
            ObjectTask fontTask = tm.findByClass(FontListLoader.class);

            if (fontTask != null)
                fontTask.removeTarget(this, null);
        }
    }

    /*
     * (non-Javadoc)
     * @see app.view.ViewController#onContainerAttached()
     */
    @Override
    public void onContainerAttached() {
        AbsoluteLayout root = (AbsoluteLayout) getDocuments();
        CGSize size = root.getLayoutSize();
        float viewWidth = size.width;
        float viewHeight = size.height;

        LayoutInflater inflater = (LayoutInflater) root.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ListView listView;

        // now attach base-list
        listView = (ListView) inflater.inflate(R.layout.font_picker_extra_list, root, false);
        listView.setId(android.R.id.list);

        AbsoluteLayout.setFrameDp(listView, 0, 0, viewWidth, viewHeight).setGravity(18);

        root.addView(listView);

        FontListAdapter adapter = new FontListAdapter(listView);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                Object target = av.getAdapter().getItem(pos);
                if (target instanceof IntentTargetAdapter.TargetEntry) {
                    IntentTargetAdapter.TargetEntry entry = (IntentTargetAdapter.TargetEntry) target;
                    // The low byte of the entry flags selects the launch mode: 1 starts the font
                    // picker for a result with request code 2, any other value starts it without
                    // one.
                    int dlgMode = entry.flags & 0xff;

                    ActivityInfo ai = entry.info.activityInfo;

                    Intent pickIntent = new Intent();
                    pickIntent.setType("application/x-font");
                    pickIntent.setAction(Intent.ACTION_PICK);
                    pickIntent.setComponent(
                            new ComponentName(ai.applicationInfo.packageName, ai.name));

                    // Any failure to launch is ignored and the list stays as it was.
                    try {
                        Activity host = getHostContext();
                        if (dlgMode == 1)
                            host.startActivityForResult(pickIntent, 2);
                        else
                            host.startActivity(pickIntent);
                    } catch (Throwable ignored) {
                    }
                } else {
                    OptionSelectionListener listener = getListener();

                    if (listener != null) {
                        // The list position is translated to a font id by the adapter before being
                        // reported.
                        int resolved = ((FontListAdapter) av.getAdapter()).resolveFontId(pos);
                        listener.onItemSelected(FontExtraPicker.this, resolved);
                    }
                }
            }
        });

        // A cached primary source is shown at once and reloaded only when dirty; without one, a
        // new loader is allowed and progress is shown.
        boolean updated = true;
        FrameSet fm = FontManager.getInstance().primarySource;

        if (fm != null) {
            // This synchronous call relies on the list and its adapter having been added above.
            didLoadFontList(fm, null);
            updated = fm.isDirty();
        } else {
            ProgressActivity context = getHostContext();
            context.showProgressAfter(R.string.progress_loading, .5f);
        }

        requestFontList(this, updated, fm);
    }

    /**
     * A call back method used by the {@link FontListLoader} to produce results.
     *
     * @param set the font set instance containing the entries, or null
     * @param err the error if there was no font set
     */
    public void didLoadFontList(FrameSet set, ErrorInfo err) {
        // Progress is cleared even on error; a null set leaves the list contents unchanged.
        ProgressActivity context = getHostContext();
        context.clearProgress();

        if (set != null) {
            ListView listView = (ListView) getDocuments().findViewById(android.R.id.list);
            FontListAdapter adapter = (FontListAdapter) listView.getAdapter();
            adapter.setFontSet(set);
        }
    }
}
