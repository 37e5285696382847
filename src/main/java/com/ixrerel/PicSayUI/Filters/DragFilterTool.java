/*
 * Base for drag handles that edit a filter through a history document. bind supplies the element,
 * the panel and the document, and returns this so it can be chained. Subclasses provide hit
 * testing and the touch start and move handlers. onTouchEnd acts only when the drag changed
 * something: it ends the edit with clearAndStop if the gesture was cancelled and with resetAndStop
 * otherwise, then fades the panel's renderer back in.
 */
package com.ixrerel.PicSayUI.Filters;

import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.widget.Element;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.TaskOwner;
import com.ixrerel.widget.HistoryReader;

import IxraRio.CGPoint;

public abstract class DragFilterTool extends HistoryReader {
   HistoryDocument editor;
   Element listener;
   FilterPanel tool;
   /**
    * Subclass hit tests set this to the grabbed handle position, and their touch handlers later
    * read and adjust it.
    */
   final CGPoint offset = new CGPoint();
   boolean enabled = true;

   public DragFilterTool bind(Element listener, FilterPanel tool, HistoryDocument editor) {
      this.listener = listener;
      this.tool = tool;
      this.editor = editor;
      return this;
   }

   @Override
   public boolean onTouchEnd(PanZoomListener gesture, boolean changed, boolean cancelled) {
      if (changed) {
         HistoryDocument editor = this.editor;
         if (cancelled) {
            editor.clearAndStop();
         } else {
            editor.resetAndStop();
         }
         // This runs only when an element is bound. The casts require tool to be a TaskOwner whose
         // task list is an ImageRenderer; otherwise they throw ClassCastException.
         if (listener != null) {
            ((ImageRenderer) ((TaskOwner) tool).getTaskList()).animateAlpha(1.0F, -3.0F);
         }
      }
      return true;
   }

   @Override
   public boolean isEnabled() {
      return enabled;
   }
}
