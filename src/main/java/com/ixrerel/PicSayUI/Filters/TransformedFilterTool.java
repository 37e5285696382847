/*
 * Filter panel that previews and applies a filter through a second renderer, host2, which also
 * serves as this panel's options renderer, task list and zoom controller. When the filter is a
 * MatrixMapper, getTransform and prepare fold the filter's geometric mapping into the page
 * transform, so previews line up with the mapped output. canAccept commits the filter as history
 * actions that replace the source image, and possibly its alpha mask, with new proxies. Unless a
 * finished live preview can be reused, it also starts an SCImageFilter task to fill them. done
 * waits for any pending render task before finishing.
 */
package com.ixrerel.PicSayUI.Filters;

import android.graphics.Matrix;
import android.view.View;

import com.ixrerel.PicSay.Action.ClearImageAction;
import com.ixrerel.PicSay.Action.SetImageAction;
import com.ixrerel.PicSay.Action.TransformDocumentAction;
import com.ixrerel.PicSay.Filters.ColorFilter2;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.MatrixMapper;
import com.ixrerel.PicSay.Filters.ResetFilterAction;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.Tasks.SCImageFilter;
import com.ixrerel.PicSayUI.PanelTouchView;
import com.ixrerel.PicSayUI.ResetButton;
import com.ixrerel.Shared.ArrayAccumulator;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.IndexedItem;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.Shared.SCKeyIntAction;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.PageTransition;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.AboutPanel;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.widget.TaskList;
import com.ixrerel.widget.TaskOwner;

import IxraRio.AffineMatrix;
import IxraRio.CGSize;
import app.view.Graphics;
import app.view.Insets;
import app.view.ProgressActivity;
import app.view.AbsoluteLayout;
import app.view.ViewController;

public class TransformedFilterTool extends FilterPanel implements PanelTouchView.PanelOpener, TaskOwner, PageTransition.PageLoader {
   /**
    * Renderer supplied to the constructor. It holds preview state, zoom, page insets, page slots
    * and the render task.
    */
   protected final FilterImageRenderer host2;

   public TransformedFilterTool(ProgressActivity activity, FilterImageRenderer renderer) {
      super(activity);
      host2 = renderer;
   }

   @Override
   public AffineMatrix getTransform() {
      AffineMatrix transform = super.getTransform();
      FilterBase filter = getFilter();
      if (filter instanceof MatrixMapper) {
         MatrixMapper mapper = (MatrixMapper) filter;
         if (canApply(getContent())) {
            LayoutItem image = getSourceProxy();
            float width = image.width;
            float height = image.height;
            // The return value is not read here; the call is made before transformMatrix.
            mapper.transformPoint(Graphics.tempSize, width, height);
            Matrix matrix = mapper.transformMatrix(Graphics.transform);
            float halfWidth = width / 2.0F;
            float halfHeight = height / 2.0F;
            // The image center and a point one width to its right are both mapped, which measures
            // the mapping's uniform scale and its shift.
            float[] points = {halfWidth, halfHeight, halfWidth + width, halfHeight};
            matrix.mapPoints(points);
            float dx = points[2] - points[0];
            float dy = points[3] - points[1];
            // For example, with width 100, if the center (50,50) maps to (60,40) and (150,50) maps
            // to (260,40), then dx is 200, scale is 2 and the offset is (10,-10).
            float scale = (float) Math.sqrt(dx * dx + dy * dy) / width;
            float offsetX = points[0] - halfWidth;
            float offsetY = points[1] - halfHeight;
            // Graphics.tempTransform is a shared static matrix, reused rather than allocated. Its
            // contents only hold until its next user.
            AffineMatrix scratch = Graphics.tempTransform;
            scratch.setScale(scale, scale);
            scratch.shift(offsetX, offsetY);
            // The scale-and-shift is combined with the base transform. The returned value is the
            // shared scratch matrix, not a new object.
            transform = scratch.setConcat(scratch, transform);
         }
      }
      return transform;
   }

   public void _done() {
      // This is reached through the render task target registered in done. It calls done with a
      // null sender through invoke.
      invoke(this, findMethod("done", new Class[]{Object.class}), false, new Object[]{null});
   }

   @Override
   public int dispatchAction(int i, View view) {
      // Action 2 with a ColorFilter2 tries to reapply the amount recorded by the last reset that
      // preceded a run of color changes. If none is found, it falls back to the base dispatch.
      if (i == 2) {
         float amount = 0.0F;
         search: {
            try {
               if (getFilter() instanceof ColorFilter2) {
                  ArrayAccumulator stack = getContent().history;
                  if (stack != null) {
                     // actionIndex starts at the end of the flat sub-action list. It is moved back
                     // by each entry's count from shortValues, so it tracks positions in
                     // pixelBuffer.
                     int actionIndex = stack.count2;
                     int index = stack.size();
                     boolean colorChanged = false;
                     // Walk back over color changes to the reset that preceded them and pick up its amount
                     while (index > 0) {
                        index--;
                        short subCount = stack.shortValues[index];
                        BaseAction action = stack.actions.get(index);
                        if (action instanceof SCKeyIntAction && ((SCKeyIntAction) action).getKey().equals("color")) {
                           actionIndex -= subCount;
                           colorChanged = true;
                           continue;
                        }
                        if (action instanceof ResetFilterAction && colorChanged) {
                           for (int j = 0; j < subCount; j++) {
                              actionIndex--;
                              BaseAction subAction = stack.pixelBuffer.get(actionIndex);
                              if (subAction instanceof SCKeyFloatAction) {
                                 SCKeyFloatAction floatAction = (SCKeyFloatAction) subAction;
                                 if (floatAction.getKey().equals("amount")) {
                                    amount = floatAction.value;
                                    break search;
                                 }
                              }
                           }
                        }
                        // Any other entry, or a reset with no color change after it, ends the walk
                        // with no amount.
                        break;
                     }
                  }
               }
               // This is reached only when nothing was found, because break search jumps past it.
               amount = 0.0F;
            } catch (Exception e) {}
         }
         if (amount != 0.0F) {
            getContent().applyAndRestart(SCKeyFloatAction.createWithValue("amount", amount));
            // A nonzero amount is reapplied as a fresh action, and the base dispatch is skipped.
            return i;
         }
      }
      i = super.dispatchAction(i, view);
      return i;
   }

   @Override
   public void onAttached(HistoryDocument history) {
      super.onAttached(history);
      // Its result is unused; the call comes before host2 is given the auxiliary tile and source.
      getDocuments();
      host2.setAuxTile(activeProxy);
      host2.bindSource(history, imageSource);
      // The parent must be a ScreenStack here; the transition resumes once the source is bound.
      ScreenStack stack = (ScreenStack) getParent();
      stack.continueTransition();
   }

   @Override
   public void updateButtonStates(HistoryDocument history, boolean enabled) {
      // Panning is disabled while the history is busy.
      host2.getZoomController().setPanningEnabled(!history.isBusy());
      host2.animateAlpha(1.0F, -3.0F);
      host.onEnabledChanged(enabled);
      super.updateButtonStates(history, enabled);
   }

   @Override
   public void prepare(PageTransition.PageSlot slot, ViewController controller, boolean force) {
      LayoutItem image = getSourceProxy();
      float width = image.width;
      float height = image.height;
      AffineMatrix transform = host2.getPageMatrix();
      FilterBase filter = getFilter();
      if (filter instanceof MatrixMapper) {
         MatrixMapper mapper = (MatrixMapper) filter;
         // The mapping applies only when forced or when the image source is in scope, and only if
         // the filter can be applied.
         if ((force || imageSource.isInScope()) && canApply(getContent())) {
            mapper.transformPoint(Graphics.tempSize, width, height);
            Matrix matrix = mapper.transformMatrix(Graphics.transform);
            // The slot receives the inverse mapping, while the forward mapping is folded into the
            // transform. If the matrix cannot be inverted, Matrix.invert leaves the new matrix as
            // identity.
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            slot.matrix = inverse;
            matrix.getValues(Graphics.matrixValues);
            AffineMatrix mapped = Graphics.tempTransform.setFromArray(Graphics.matrixValues);
            transform = mapped.setConcat(mapped, transform);
         }
      }
      slot.setTransform(transform);
      // The primary bitmap comes from host2's current state, and the secondary bitmap from its
      // result layer.
      slot.setPrimaryBitmap(host2.current().getPrimaryLayer());
      slot.setSecondaryBitmap(host2.getResultLayer());
   }

   @Override
   public void onDismissed(boolean animated, ViewController controller) {
      if (controller instanceof PageTransition.PageLoader) {
         // Slots are detached only when the controller being dismissed to is itself a PageLoader.
         host2.detachSlots();
      }
   }

   @Override
   public void onCancel(Object sender) {
      if (sender instanceof ResetButton) {
         // If the renderer is fully faded out, the base cancel runs inside an advance/endUpdate
         // pair and the renderer is animated back to alpha 0 afterwards.
         boolean faded = false;
         ImageRenderer<? extends ImageRenderer.RenderState> renderer = getOptions();
         if (renderer.getTargetAlpha() == 0.0F) {
            renderer.advance();
            faded = true;
         }
         super.onCancel(sender);
         if (faded) {
            renderer.animateAlpha(0.0F, -3.0F);
            renderer.endUpdate();
         }
      } else {
         super.onCancel(sender);
      }
   }

   @Override
   public boolean canAccept(HistoryDocument history) {
      boolean accepted;
      if (!canApply(getContent())) {
         accepted = false;
      } else {
         boolean hasProxy;
         if (activeProxy != null) {
            hasProxy = true;
         } else {
            hasProxy = false;
         }
         // An active proxy that is an IndexedItem with state 0 makes the panel refuse.
         if (hasProxy && activeProxy instanceof IndexedItem && ((IndexedItem) activeProxy).state == 0) {
            accepted = false;
         } else {
            // Order: stop any open group, begin the image source, record the actions in a new
            // group, start the filter, stop the group and end the image source. Every accepting
            // path runs the full begin/end bracket.
            history.resetAndStop();
            FilterBase filter = getFilter();
            imageSource.begin();
            PicDocument document = (PicDocument) history.getOwner();
            TimImageProxy source = document.sourceImageProxy();
            TimImageProxy sourceAlpha = document.sourceAlphaProxy();
            boolean hasAlpha;
            if (sourceAlpha != null) {
               hasAlpha = true;
            } else {
               hasAlpha = false;
            }
            boolean needsMask;
            // needsMask holds only for interactive filters, and only when the source has alpha or
            // the filter supports scaling. For example, an interactive filter with no source alpha
            // and no scale support gets no mask.
            if (!hasAlpha && !filter.supportsScale() || !filter.isInteractive()) {
               needsMask = false;
            } else {
               needsMask = true;
            }
            boolean createMask;
            // A new mask proxy is created only when a mask is needed and the filter does not
            // support rotation.
            if (needsMask && !filter.supportsRotation()) {
               createMask = true;
            } else {
               createMask = false;
            }
            // The source alpha is fed to the filter only when it exists and the filter reports
            // needsRefresh.
            boolean useAlpha = hasAlpha && filter.needsRefresh();
            float width = source.width;
            float height = source.height;
            MatrixMapper mapper;
            if (filter instanceof MatrixMapper) {
               mapper = (MatrixMapper) filter;
               // For MatrixMapper filters, the output takes the mapped size instead of the source
               // size.
               CGSize size = mapper.transformPoint(Graphics.tempSize, width, height);
               width = size.width;
               height = size.height;
            } else {
               mapper = null;
            }
            LayoutItem alphaPreview = null;
            FilterToolBase controller = host;
            boolean runFilter;
            LayoutItem imagePreview;
            TimImageProxy output;
            TimImageProxy mask;
            // Preview tiles 5 and 6 are used only when the controller animates and host2 has no
            // render task running.
            if (controller.shouldAnimate() && host2.getRenderTask() == null) {
               LayoutItem[] images = host2.stageTiles;
               imagePreview = images[5];
               alphaPreview = images[6];
               // With an animated controller and no active proxy, the preview tiles become the
               // output and mask, and no filter task is started.
               if (controller.isAnimated() && !hasProxy) {
                  // The live preview already holds the result, so reuse it instead of filtering again
                  output = (TimImageProxy) imagePreview;
                  mask = (TimImageProxy) alphaPreview;
                  runFilter = false;
               } else {
                  output = null;
                  runFilter = true;
                  mask = null;
               }
            } else {
               output = null;
               runFilter = true;
               mask = null;
               imagePreview = null;
            }
            // Whether it came from the preview or was created at output size, the mask gets its
            // own dependable target.
            if (createMask) {
               if (mask == null) {
                  mask = TimImageProxy.createWithMode1(width, height);
               }
               mask.setDependable(Dependable.createTargetDummy("msk", mask));
            }
            if (output == null) {
               output = TimImageProxy.createWithMode3(width, height);
            }
            // The output always gets its own dependable target, whether it was reused or newly
            // created.
            output.setDependable(Dependable.createTargetDummy("", output));
            history.resetAndStart();
            if (needsMask && hasAlpha) {
               // The existing source alpha is cleared only when a mask is needed and the source
               // has alpha.
               history.addChange(new ClearImageAction().setProxyName(PicDocument.sourceAlphaKey));
            }
            SetImageAction action;
            if (mapper != null) {
               Matrix matrix = Graphics.transform;
               // getScale reads Graphics.transform, the shared matrix, which is also passed to the
               // transform action.
               float scale = mapper.getScale(matrix);
               action = new TransformDocumentAction().configure(output, matrix, scale);
            } else {
               action = new SetImageAction().setImage(PicDocument.sourceImageKey, output);
            }
            // The action is labelled with the controller's name.
            action.label = controller.getName();
            history.addChange(action);
            if (createMask) {
               history.addChange(new SetImageAction().setImage(PicDocument.sourceAlphaKey, mask));
            }
            if (runFilter) {
               // Slot 0 is the source, 1 the source alpha when used, 3 the mask, 8 the active
               // proxy, and 6 and 7 the preview tiles. The task is registered with TaskManager
               // before it starts.
               SCImageFilter imageFilter = (SCImageFilter) new SCImageFilter().attach(output);
               imageFilter.addSlot(source, 0);
               if (useAlpha) {
                  imageFilter.addSlot(sourceAlpha, 1);
               }
               if (createMask) {
                  imageFilter.ensureSlot(mask, 3, true);
               }
               if (hasProxy) {
                  imageFilter.addSlot(activeProxy, 8);
               }
               if (imagePreview != null) {
                  imageFilter.addSlot(imagePreview, 6);
                  if (alphaPreview != null) {
                     imageFilter.addSlot(alphaPreview, 7);
                  }
               }
               imageFilter.filter = filter;
               TaskManager.getInstance().addTask(imageFilter);
               imageFilter.go();
            }
            // This runs for every accepted filter. It is passed the new mask when needsMask holds,
            // and otherwise the original source alpha, which may be null.
            TimImageProxy.scaleToFit(48.0F, output, needsMask ? mask : sourceAlpha);
            history.resetAndStop();
            imageSource.end();
            accepted = true;
         }
      }
      return accepted;
   }

   @Override
   public void onContainerAttached() {
      // host2 is sized to the container's layout and given host as its render strategy before the
      // base attach runs.
      CGSize size = ((AbsoluteLayout) getDocuments()).getLayoutSize();
      float width = size.width;
      float height = size.height;
      host2.setSize(width, height);
      host2.setRenderStrategy(host);
      super.onContainerAttached();
      Insets insets = host2.getPageInsets();
      // Default insets are set only when all four are zero: 16 on each side on large screens, 8
      // otherwise.
      if (insets.top == 0.0F && insets.left == 0.0F && insets.bottom == 0.0F && insets.right == 0.0F) {
         float padding;
         if (Graphics.isLargeScreen) {
            padding = 16.0F;
         } else {
            padding = 8.0F;
         }
         host2.setPageInsets(Insets.of(padding, padding, padding, padding));
      }
   }

   @Override
   public void done(Object sender) {
      // Nothing happens while the panel has no host.
      if (getHost() != null) {
         if (canApply(getContent()) && host.shouldAnimate()) {
            ObjectTask task = host2.getRenderTask();
            if (task != null) {
               // Finish once the pending render task completes
               task.addTarget(this, findMethod("_done", new Class[0]));
               return;
            }
         }
         super.done(sender);
      }
   }

   @Override
   public void setUndoState(boolean commit) {
      HistoryDocument history = getContent();
      // Acts only while a group is pending. Otherwise the pending changes are applied and host2
      // refreshed so the preview shows them.
      if (history.getPendingList() != null) {
         // A true commit closes the pending group with resetAndStop.
         if (commit) {
            history.resetAndStop();
         } else {
            history.snapshotPending();
            host2.refresh();
         }
      }
   }

   @Override
   public ImageRenderer<? extends ImageRenderer.RenderState> getOptions() {
      // host2 serves as this panel's options renderer, its task list and the source of its zoom
      // controller.
      return host2;
   }

   @Override
   public PanZoomListener getScroller() {
      return host2.getZoomController();
   }

   @Override
   public TaskList<? extends AboutPanel> getTaskList() {
      return host2;
   }
}
