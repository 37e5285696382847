/*
 * Rotate and flip tool that uses a choice dialog instead of a panel. setHostView lists five
 * operations and maps the choice to an orientation code. A converter task then writes the oriented
 * image, and the rotated mask when the document has source alpha, into new proxies. The document
 * records the matching actions between resetAndStart and resetAndStop. The controller's screen is
 * removed afterward, whatever was chosen.
 */
package com.ixrerel.PicSayUI.Filters;

import com.ixrerel.PicSay.Action.ClearImageAction;
import com.ixrerel.PicSay.Action.OrientDocumentAction;
import com.ixrerel.PicSay.Action.SetImageAction;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.Tasks.SCImageConverter;
import com.ixrerel.PicSayUI.PhotoEditController;
import com.ixrerel.PicSayUI.Legacy.ChoiceDialogs;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.ImageTransforms;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;
import app.view.ProgressActivity;
import app.view.ViewController;
import com.ixrerel.widget.Controller;
import com.ixrerel.widget.ScreenStack;

public class RotateFlipFilter extends FilterToolBase {

    @Override public int getTitleResId () {
        return R.string.filter_rotateandflip;
    }

    @Override public ViewController createPanel (ProgressActivity context,
            PicDocument editor)
    {
        // There is no panel; the work happens in setHostView instead.
        return null;
    }

    @Override public Object createProxyEffect (BitmapSprite engine, TimImageProxy proxy) {
        return super.createIconDrawable(R.raw.rotate);
    }

    @Override public void setHostView (final Controller controller) {
        final ProgressActivity activity = controller.getHostContext();
        // No dialog is shown without an activity or while another dialog is open.
        if (activity == null || activity.isDialogShowing())
            return;

        int[] operations = new int[] {
                R.string.rotate_left, R.string.rotate_right, R.string.rotate_180,
                R.string.flip_horz, R.string.flip_vert };

        activity.showDialog(ChoiceDialogs.create(
                activity, activity.getString(R.string.transform_rotateandflip),
                null, operations, new ChoiceDialogs.ItemListener() {
                    @Override public void onItemSelected (int index) {

                        // The code treats index as the string resource id of the chosen row, so it
                        // also serves as the action label below. An unrecognized id leaves the
                        // code at 0, and the screen is just removed.
                        int transform = 0;

                        // map the chosen item to an orientation code
                        switch (index) {
                            case R.string.rotate_left: transform = 8; break;
                            case R.string.rotate_right: transform = 6; break;
                            case R.string.rotate_180: transform = 3; break;
                            case R.string.flip_horz: transform = 2; break;
                            case R.string.flip_vert: transform = 4; break;
                        }

                        if (transform != 0) {
                            activity.showProgressAfter(
                                    R.string.progress_working, 1f);

                            final boolean transpose = ImageTransforms.Orientations.isTransposed(transform);
                            float maxWidth, maxHeight;

                            ObjectSelectionController document = (ObjectSelectionController) controller.getContent();
                            PicDocument editor = (PicDocument) document.getOwner();
                            TimImageProxy sourceImage = editor.sourceImageProxy();

                            maxWidth = sourceImage.width;
                            maxHeight = sourceImage.height;

                            // When the code swaps axes, the target size is transposed; for
                            // example, 4000 × 3000 becomes 3000 × 4000.
                            if (transpose) {
                                maxWidth = maxHeight;
                                maxHeight = sourceImage.width;
                            }

                            TimImageProxy sourceAlpha =
                                    editor.sourceAlphaProxy();
                            TimImageProxy rotatedProxy = null;
                            boolean hasAlpha = false;

                            // The mask proxy and its conversion are set up only when the document
                            // has a source alpha proxy.
                            if (sourceAlpha != null) {
                                rotatedProxy = TimImageProxy.createWithMode1(maxWidth, maxHeight);
                                rotatedProxy.setDependable(
                                        Dependable.createTargetDummy(
                                                "msk", rotatedProxy));
                                hasAlpha = true;
                            }

                            TimImageProxy rotateProxy = TimImageProxy.createWithMode3(maxWidth, maxHeight);
                            rotateProxy.setDependable(
                                    Dependable.createTargetDummy(
                                            "", rotateProxy));

                            // The converter reads the image from slot 0 and, when there is alpha,
                            // the mask from slot 1, and writes the rotated mask through slot 3.
                            // The main result goes to rotateProxy.
                            SCImageConverter rotateLoad =
                                    (SCImageConverter)new SCImageConverter()
                                    .attach(rotateProxy);
                            rotateLoad.addSlotValue(sourceImage, 0);

                            if (hasAlpha) {
                                rotateLoad.addSlotValue(sourceAlpha, 1);
                                rotateLoad.ensureSlot(rotatedProxy, 3, true);
                            }
                            rotateLoad.orientation = transform;
                            TaskManager.getInstance().addTask(rotateLoad);

                            rotateLoad.go();

                            // All changes are grouped between resetAndStart and resetAndStop: the
                            // old alpha is cleared first, then the orientation action labeled with
                            // the chosen string is added, then the rotated mask is set.
                            document.resetAndStart();

                            if (hasAlpha) {
                                document.addChange(
                                        new ClearImageAction()
                                        .setProxyName(PicDocument.sourceAlphaKey));
                            }

                            SetImageAction act =
                                    new OrientDocumentAction()
                                    .setOrientation(rotateProxy, transform);
                            act.label = activity.getString(index);
                            document.addChange(act);

                            if (hasAlpha) {
                                document.addChange(
                                        new SetImageAction()
                                        .setImage(PicDocument.sourceAlphaKey, rotatedProxy));
                            }

                            document.resetAndStop();

                            ((PhotoEditController) controller).setSelectedIndex(0);
                        }

                        // The parent must be a ScreenStack; the screen is removed for every
                        // choice, including unrecognized ones.
                        ScreenStack stack = (ScreenStack)
                                controller.getParent();
                        stack.removeScreen (controller, true);
                    }
                }));
    }
}
