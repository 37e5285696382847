/*
 * Routes messages posted to the editor's handler to the editor and its canvas, chosen by msg.what.
 * The cases cover tap-up, the multi-touch overlay, a group of sub-commands under code 4 keyed on
 * arg1, load-result polling, orientation requests, toasts, and refreshing curve layers from a
 * filter-state entry. Code 6 re-posts itself every 100 ms until ImageSession is idle, so a single
 * send leads to one onLoadResult call. Unknown codes go to Handler's default handling.
 */
package unnamed;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.FilterTopBar;

import java.util.ArrayList;

public class EditorHandler extends Handler {
    final Editor editor;

    public EditorHandler(Editor editor) {
        this.editor = editor;
    }

    @Override
    public void handleMessage(Message msg) {
        EditorCanvas canvas = editor.canvas;
        switch (msg.what) {
        case 1:
            canvas.onTapUp();
            break;
        case 2:
            canvas.multiTouch = true;
            canvas.showOverlay();
            break;
        case 4: {
            // Only the low 12 bits of arg1 pick the sub-command, so arg1 0x1006 acts as 6. Values
            // other than 6, 7 and 8 do nothing.
            switch (msg.arg1 & 0xfff) {
            case 6:
                canvas.clearCaption();

                // When the current load task is a RunOnEditorTask, get() blocks this thread until
                // the task completes. Any exception it throws is dropped, so the tool is still
                // activated after a failed load.
                BackgroundTask task = Editor.getLoadTask();
                if (task instanceof RunOnEditorTask) {
                    try {
                        task.get();
                    }
                    catch (Exception ex) {}
                }

                canvas.activeObject = null;
                PicElement.borderPaint.setAlpha(255);
                canvas.bitmapPaint.setAlpha(255);

                canvas.activateTool();
                Filter tool = canvas.tool;
                // Only a tool holding a saved value updates the reset button and is marked dirty.
                // In that case the cast requires the top bar to be a FilterTopBar.
                if (tool.hasSavedValue()) {
                    ((FilterTopBar)canvas.topBar).setResetButton(tool.isChanged());
                    tool.setDirty(true);
                }
                break;
            case 7:
                canvas.activeObject = null;
                break;
            case 8:
                editor.pendingFlags = 262152;
                EditorPanel editMode = editor.editMode;
                float midx = editor.container.getWidth() * 0.5f;
                float midy = editor.container.getHeight() * 0.5f;
                float angle = editMode.panelView == editMode.editorView ? 90 : -90;

                final float rotateDirection = -angle;
                FlipAnimation flip = new FlipAnimation(rotateDirection, 0, midx, midy, 210f, false);
                flip.setDuration(500);
                flip.setInterpolator(new DecelerateInterpolator());
                flip.setAnimationListener(editor);

                // Focus is swapped here. The view stored earlier in overlayView gets focus back,
                // and the focused child of the outgoing view is stored only when that view is the
                // editorView.
                View focusedView = editMode.overlayView;
                editMode.overlayView = editMode.activeView == editMode.editorView ?
                        editMode.activeView.findFocus() : null;

                editMode.activeView.setVisibility(View.INVISIBLE);

                editMode.panelView.setVisibility(View.VISIBLE);
                if (focusedView != null) focusedView.requestFocus();
                else editMode.panelView.requestFocus();
                editMode.activeView = editMode.panelView;
                // panelView is cleared once it becomes the active view, so sub-command 8 needs it
                // set again before the next send.
                editMode.panelView = null;
                editor.startAnimation(flip);
                break;
            }
        } break;
        case 6:
            if (ImageSession.isIdle()) {
                // Status is 1 when the first layer bitmap exists, and onLoadResult then receives
                // 0; otherwise it receives -1. The launch is recorded only when the bitmap is
                // missing and the session is not dirty.
                int status = ImageSession.layerBitmaps[0] != null ? 1 : 0;
                if (status == 0 && !ImageSession.isDirty()) {
                    editor.recordLaunch();
                }

                editor.onLoadResult(status != 0 ? 0 : -1);
            }
            else {
                // poll until the session has finished loading
                editor.handler.sendEmptyMessageDelayed(6, 100);
            }
            break;
        case 7:
            canvas.dismissOverlay();
            break;
        case 8:
            // arg1 1 asks for landscape unless arg2 already reports landscape. Any other arg1
            // hands orientation back to the sensor.
            if (msg.arg1 == 1) {
                if (msg.arg2 != Configuration.ORIENTATION_LANDSCAPE)
                    editor.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else {
                editor.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            break;
        case 9:
            canvas.showToast((String) msg.obj, msg.arg1, msg.arg2, 0);
            break;
        case 57843:
            final FilterState entry = (FilterState) msg.obj;
            // top stays at Integer.MAX_VALUE until a layer is updated, so updateLayer runs only
            // after at least one match. Matches at indices 2 and 5 give updateLayer(2, 5), which
            // also covers 3 and 4.
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            if (entry != null) {
                // Same-label entries give way to this one while layers update; it is recycled afterward.
                msg.obj = null;
                editor.recentObjects.removeDuplicates(entry);

                ArrayList<PicElement> objs = editor.objects;
                final int size = objs != null ? objs.size() : 0;
                for (int i = 0; i < size; i++) {
                    PicElement obj = objs.get(i);
                    if (!(obj instanceof CurveLayer)) continue;

                    CurveLayer layer = (CurveLayer)obj;
                    if ((!layer.isBitmapBacked() && !layer.isPictureBacked())
                            || !entry.label.equalsIgnoreCase(layer.name)) continue;

                    boolean changed;
                    // A picture entry applies only where the layer's colour matrix equals the
                    // entry's. A bitmap entry applies regardless, and an entry with neither gives
                    // the layer a placeholder.
                    if (entry.picture != null) {
                        if (!AppHelpers.colorMatrixEquals(layer.colorMatrix, entry.colorMatrix))
                            continue;

                        layer.setPicture(entry.picture);
                        changed = true;
                    }
                    else if (entry.bitmap != null) {
                        layer.setBitmap(entry.bitmap);
                        changed = true;
                    }
                    else {
                        layer.ensurePlaceholder();
                        changed = true;
                    }
                    if (changed) {
                        top = top < Integer.MAX_VALUE ? top : i;
                        bottom = i;
                    }
                }
                editor.recentObjects.recycle(entry);
            }

            if (top < Integer.MAX_VALUE) {
                editor.canvas.updateLayer(top, bottom);
            }
            break;
        default:
            super.handleMessage(msg);
        }
    }
}
