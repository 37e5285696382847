/*
 * No-op base for transitions between two view controllers; subclasses override prepare,
 * startTransition and cleanup.
 */
package com.ixrerel.widget;

import app.core.ReflectBase;
import app.view.ViewController;

public abstract class RecentFiles extends ReflectBase {
   public void cleanup(final boolean b) {
   }

   public RecentFiles prepare(final ViewController viewController, final ViewController viewController2, final boolean b) {
      return this;
   }

   public void startTransition(final Runnable runnable) {
   }
}
