/*
 * Drives a filter-editing screen. When the container is attached it builds a top bar with done,
 * undo and redo buttons, plus a cancel button on large screens and an option group, and it lays
 * them out again when the canvas size changes. It also slides the bar, buttons and option anchor
 * in and out as the screen appears, presents or disappears. Edits go into the HistoryDocument from
 * getContent(), and button states are recomputed from canUndo, canRedo and canApply. Option rows
 * (ids 4000+i in the bar) and anchors (ids 1000+i in the canvas) are paired by index, and
 * optionsIndex picks which pair is shown. bind or bindFilter must run before onContainerAttached,
 * which calls into host; subclasses supply getScroller and getOptions.
 */
package com.ixrerel.PicSayUI.Filters;

import IxraRio.AffineMatrix;
import IxraRio.CGRect;
import IxraRio.CGSize;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import app.core.StateStore;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Insets;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;

import com.ixrerel.PicSay.Filters.ApplyFilter;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.ResetFilterAction;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSayUI.ColorPickerView;
import com.ixrerel.PicSayUI.ColorSwatch;
import com.ixrerel.PicSayUI.InsetBox;
import com.ixrerel.PicSayUI.PanelOpenerView;
import com.ixrerel.PicSayUI.PanelTouchView;
import com.ixrerel.PicSayUI.ResetButton;
import com.ixrerel.PicSayUI.TouchBlockerView;
import com.ixrerel.Shared.Binding;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.IndexedItem;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.SCKeyIntAction;
import com.ixrerel.Shared.SCKeyValueAction;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.ValueLabel;
import com.ixrerel.widget.Controller;
import com.ixrerel.widget.FramedView;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.LabelView;
import com.ixrerel.widget.LabeledButton;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.Popover;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.widget.SlideTransition;
import com.ixrerel.widget.TintedBitmapDrawable;

/**
 * Implements PanelOpener so that an opener touch reaches getOpenerView, which shows a color
 * popover for swatches and an option list otherwise.
 */
public abstract class FilterPanel extends Controller
implements PanelTouchView.PanelOpener
{
  /**
   * Set by bindFilter, which also points host.host back at this panel, so the two objects refer to
   * each other.
   */
  protected FilterToolBase
    host;
  protected PicDocument
    imageSource;
  
  /**
   * Top bar built in onContainerAttached; it is null before then, and layoutOptions, isCancellable
   * and selectOption dereference it without a check.
   */
  public TouchBlockerView
    panelView;
  private LabeledButton cancelButton;
  private InsetBox undoButton, redoButton;
  /**
   * Only set by addToggleButton, so it may stay null; updateButtonStates checks it before use.
   */
  private ResetButton helpButton;
  protected FramedView doneButton;
  /**
   * The option row and the option anchor that are currently visible; setOptionPanel and
   * setOptionAnchor swap them and hide the previous one.
   */
  protected View optionPanel, optionAnchor;
  /**
   * Number of row/anchor pairs found at attach time, forced to 0 when there is exactly one, so a
   * value above zero means the user has a choice.
   */
  int optionCount;
  /**
   * Selected option; seeded from host.getDefaultValue in bindFilter, overwritten by restoreState
   * and clamped to the found pairs in onContainerAttached.
   */
  protected int optionsIndex;
  /**
   * Preferred width of the option group from onContainerAttached; layoutOptions shrinks it to the
   * room between the buttons but never grows it past this.
   */
  float groupWidth;
  
  /**
   * Target view matrix that setAppearing animates to once and then clears.
   */
  AffineMatrix pendingPosition;
  
  protected LayoutItem activeProxy;
  /**
   * Set when handleClose runs while the host is locked; the next setAppearing performs the
   * deferred commit.
   */
  boolean pendingClose;
  
  protected int iconRes = R.raw.previous;
  /**
   * True when the canvas is at least 720 wide, which decides whether the cancel button shows. The
   * builders take a separate wideLayout flag based on a 533 threshold.
   */
  protected boolean wideLayout;

  public FilterPanel(ProgressActivity host)
  {
    super(host);
    flags |= 1;
  }
  
  /**
   * Builds the done button, stores it in doneButton and frames it: at x 0, centered in height, on
   * large screens; otherwise flush with the right edge, centered in barHeight. A click calls done.
   */
  private FramedView createDoneButton(
    Context ctx, boolean wideLayout, float width, float height,
    float barHeight)
  {
    FramedView button = doneButton = createButton(ctx, wideLayout, barHeight);
    button.setId(1);
    if (Graphics.isLargeScreen)
    {
      CGRect r = AbsoluteLayout.getLayoutRect(button);
      AbsoluteLayout.setFrameDp(button, 0, (height - r.height)/2,
        r.width, r.height).setGravity(36);
    }
    else
    {
      CGSize sz = AbsoluteLayout.getSize(button);
      AbsoluteLayout.setFrameDp(button, width - sz.width, (barHeight - sz.height)/2,
        sz.width, sz.height).setGravity(33);
    }
    
    button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        done(v);
      }
    });
    return button;
  }

  /**
   * Frames the cancel button just right of the done button's right edge while keeping its own y
   * and size, so doneButton must already exist. A click calls onComplete.
   */
  private LabeledButton createCancelButton(Context ctx, boolean wideLayout, float width, float barHeight)
  {
    LabeledButton button = cancelButton = new LabeledButton(ctx, true, 0, R.string.cancel, barHeight);
    button.setId(2);
    float x = CGRect.maxX(AbsoluteLayout.getLayoutRect(doneButton));
    CGRect r = AbsoluteLayout.getLayoutRect(button);
    AbsoluteLayout.setFrameDp(button, x, r.y, r.width, r.height);

    button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onComplete(v);
      }
    });
    
    return button;
  }

  /**
   * In wide layout the constructor gets the negated undo string id, otherwise the undo icon. The
   * button sits at the right edge on large screens and at x 0 otherwise, centered in height. A
   * click calls onCancel.
   */
  private InsetBox createUndoButton(
    final Context ctx, boolean wideLayout,
    float width, float height)
  {
    InsetBox button = undoButton = new InsetBox(ctx, true,
      wideLayout ? -R.string.undo : R.raw.undo, height);

    CGSize sz = AbsoluteLayout.getSize(button);
    if (Graphics.isLargeScreen)
    {
      AbsoluteLayout.setFrameDp(button, width - sz.width, (height - sz.height)/2,
        sz.width, sz.height).setGravity(33);
    }
    else
    {
      AbsoluteLayout.setFrameDp(button, 0, (height - sz.height)/2,
        sz.width, sz.height).setGravity(36);
    }
    button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onCancel(v);
      }
    });
    return button;
  }

  /**
   * Callers pass barHeight as height and frameHeight as bottom, so the redo button is placed at y
   * = barHeight, just under the bar, on the same side as undo. A click calls onRevert.
   */
  private InsetBox createRedoButton(
    final Context ctx, boolean wideLayout,
    float width, float height, float bottom)
  {
    InsetBox button = redoButton = new InsetBox(ctx, true,
      wideLayout ? -R.string.redo : R.raw.redo, bottom);

    CGSize sz = AbsoluteLayout.getSize(button);
    if (Graphics.isLargeScreen)
    {
      AbsoluteLayout.setFrameDp(button, width - sz.width, height,
        sz.width, sz.height).setGravity(33);
    }
    else
    {
      AbsoluteLayout.setFrameDp(button, 0, height,
        sz.width, sz.height).setGravity(36);
    }

    button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onRevert(v);
      }
    });
    return button;
  }

  public AffineMatrix getTransform() { return getScroller().getMatrix(); }
  public PicDocument getImageSource() { return imageSource; }

  public final FilterBase getFilter() { return host.getFilter(); }
  
  public final FilterToolBase getHost()
  { return host; }

  /**
   * Resets every ready, unreferenced sprite in both CanvasSprite lists whose owner has exactly the
   * filter's class (subclasses don't match). Nothing happens when the content's owner is not a
   * FilterBase.
   */
  public final void discardActionsOfFilter()
  {
    Object target = getContent().getOwnerObject();
    if (target instanceof FilterBase)
    {
      FilterBase f = (FilterBase) target;
      for (CanvasSprite cs: CanvasSprite.registry)
        if (cs.isReady() && !cs.hasRefs())
        {
          Object p = cs.getOwner();
          if (p != null && p.getClass() == f.getClass())
            cs.reset();
        }
      for (CanvasSprite cs: CanvasSprite.dirtyList)
        if (cs.isReady() && !cs.hasRefs())
        {
          Object p = cs.getOwner();
          if (p != null && p.getClass() == f.getClass())
            cs.reset();
        }
    }
  }

  /**
   * While the host is applying a filter, the close is only recorded; setAppearing later calls
   * commit.
   */
  public void handleClose()
  {
    // don't save in the middle of filter application.
    if (host.isLocked())
    {
      pendingClose = true;
      return;
    }
      
    commit();
  }
  
  /**
   * Hides the host first, then reloads its settings from the session preferences.
   */
  public void commit()
  {
    host.onHide();
    host.loadPreferences(AppSession.getPreferences());
  }

  /**
   * Creates the reset button at the bar's base height, links it back to this panel, and lets
   * host.placeInRow place it at index -1.
   */
  public void addToggleButton()
  {
    Context ctx = ((AbsoluteLayout) getDocuments()).getContext();
    float barHeight = panelView.getBaseHeight();
    
    ResetButton button = helpButton = new ResetButton(ctx, false, barHeight);
    button.tool = this;

    AbsoluteLayout.AbsoluteLayoutParams pos = host.placeInRow(button, -1);
    pos.setGravity(1);
  }

  /**
   * Free room is the gap between the buttons on either side of the group, minus 4. For example, a
   * left edge of 100 and a right edge of 500 give 396, so a groupWidth of 420 is cut to 396 and
   * centered on the bar.
   */
  void layoutOptions()
  {
    float left, right;
    if (Graphics.isLargeScreen)
    {
      left = CGRect.maxX(AbsoluteLayout.getLayoutRect(
        wideLayout ? cancelButton : doneButton));
      right = CGRect.minX(AbsoluteLayout.getLayoutRect(undoButton));
    }
    else
    {
      left = CGRect.maxX(AbsoluteLayout.getLayoutRect(undoButton));
      right = CGRect.minX(AbsoluteLayout.getLayoutRect(doneButton));
    }
    float width = right - left;
    // left and right should give some room
    width -= 4;

    // Id 6 is the option group and id 7 the opener view laid over it; the opener copies the
    // group's new frame.
    ViewGroup page = (ViewGroup) panelView.findViewById(6);
    CGRect r = AbsoluteLayout.getLayoutRect(page);
    float newWidth = groupWidth > width ? width : groupWidth;
    AbsoluteLayout.setFrameDp(page, (panelView.getLayoutSize().width - newWidth)/2, r.y, newWidth, r.height);
    View view = panelView.findViewById(7);
    if (view != null)
    {
      AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams) page.getLayoutParams();
      AbsoluteLayout.setFrame(view, lp.x, lp.y, lp.width, lp.height);
    }
    
    layoutOptionGroup(page);
  }

  /**
   * Every touch start and end is consumed. Once a pan or zoom ends, the options overlay is brought
   * back to alpha 1, and a single tap flips it between 0 and 1 based on its target alpha.
   */
  public PanZoomListener.TouchHandler createSwipeListener()
  {
    return new PanZoomListener.NoOpTouchHandler()
    {
      @Override
      public boolean onTouchStart(PanZoomListener scroller)
      {
        return true;
      }

      @Override
      public boolean onTouchEnd(PanZoomListener scroller, boolean panned, boolean zoomed)
      {
        if (panned || zoomed)
          getOptions().animateAlpha(1, -3);
        return true;
      }

      @Override
      public boolean onSingleTap(PanZoomListener scroller)
      {
        // toggle the options overlay
        ImageRenderer<? extends ImageRenderer.RenderState> opt = getOptions();
        opt.animateAlpha(!(opt.getTargetAlpha() > 0) ? 1 : 0, -3);
        return true;
      }
    };
  }

  /**
   * Passes -1 as the selection when there is no choice to make.
   */
  public View createOptionView(Object proxy, int id)
  {
    int count = optionCount;
    int sel = count > 0 ? optionsIndex : -1;
    return host.showOptionList(proxy, id, sel, count);
  }

  public FilterPanel bind(FilterToolBase host, PicDocument doc)
  { return bindFilter(null, host, doc); }
  
  /**
   * Returns null when setContent rejects the settings. Without a document, the host's
   * createFilterSettings2 supplies one.
   */
  public FilterPanel bindFilter(HistoryDocument doc, FilterToolBase host, PicDocument image)
  {
    this.host = host;
    this.host.host = this;
    this.imageSource = image;

    optionsIndex = host.getDefaultValue();

    return setContent(doc != null ? doc : host.createFilterSettings2()) != null ? this : null;
  }

  /**
   * When the history has no current item, starts a new one. For an ApplyFilter whose apply is 0,
   * it first records an "apply" = 1 change and shows the first value label, then adds a fresh
   * instance of cls keyed by key. If a current item exists, it is returned cast to
   * SCKeyValueAction.
   */
  public SCKeyValueAction getOrCreateAction(Class<? extends SCKeyValueAction> cls, String key)
  {
    HistoryDocument doc = getContent();
    SCKeyValueAction action = (SCKeyValueAction) doc.getCurrentItem();
    if (action == null)
    {
      doc.resetAndStart();
      FilterBase f = getFilter();
      if (f instanceof ApplyFilter && ((ApplyFilter) f).apply == 0)
      {
        SCKeyIntAction apply = SCKeyIntAction.create("apply");
        apply.setValue(1);
        doc.addChange(apply);
        setFirstOptionVisible(true);
      }
      try
      { action = cls.newInstance(); action.setKey(key); }
      catch (Exception x) {}
      doc.addChange(action);
    }
    return action;
  }

  /**
   * Overridable factory; the done label is added only in wide layout.
   */
  protected FramedView createButton(
    Context ctx, boolean wideLayout, float height)
  {
    return new FramedView(ctx, true, R.raw.close, wideLayout ? R.string.done : 0, R.raw.done, height);
  }

  /**
   * A duration of -3 means 0.15 s. The row is looked up in the bar and the anchor in the canvas
   * layout. A missing row leaves the current row shown, but the anchor is always swapped, even to
   * null.
   */
  public void selectOption(int option, float duration)
  {
    AbsoluteLayout layout = (AbsoluteLayout) getDocuments();

    if (duration == -3)
      duration = 0.15f;
    View p = panelView.findViewById(option+4*1000);
    if (p != null)
      setOptionPanel(p, duration);
    setOptionAnchor(layout.findViewById(option+1*1000), duration);
  }

  /**
   * The cancel button's visibility follows the 720 threshold. On large screens, the done, undo and
   * redo buttons are rebuilt whenever the 533 threshold no longer matches how doneButton was
   * built.
   */
  @Override
  public void onLayoutChanged(int left, int top, int right, int bottom)
  {
    super.onLayoutChanged(left, top, right, bottom);
    AbsoluteLayout layout = (AbsoluteLayout) getDocuments();
    CGSize sz = layout.getLayoutSize();

    float canvasWidth = sz.width,
          canvasHeight = sz.height;

    if (cancelButton != null)
    {
      wideLayout = canvasWidth >= 720;
      cancelButton.setVisibility(wideLayout ? View.VISIBLE : View.GONE);
    }
    if (Graphics.isLargeScreen)
    {
      TouchBlockerView page = panelView;
      
      // rebuild the buttons when the canvas crosses the wide threshold
      boolean wideLayout = canvasWidth >= 533;
      if (doneButton.animated != wideLayout)
      {
        Context ctx = layout.getContext();
        float barHeight = page.getLayoutSize().height,
              frameHeight = panelView.getBaseHeight();
      
        FramedView _df = doneButton;
        FramedView df = createDoneButton(ctx, wideLayout, canvasWidth, barHeight, frameHeight);
        // Each replacement is inserted at its predecessor's index before the old view is removed,
        // so the child order holds, and the enabled, visible, selected or shown state is copied
        // over.
        page.addView(df, page.indexOfChild(_df));
        page.removeView(_df);
        
        df.setEnabled(_df.isEnabled());
        df.setVisibility(_df.getVisibility());
        df.setSelected(_df.selected, 0);
        
        InsetBox _uf = undoButton;
        InsetBox uf = createUndoButton(ctx, wideLayout, canvasWidth, frameHeight);
        page.addView(uf, page.indexOfChild(_uf));
        page.removeView(_uf);
        
        uf.setEnabled(_uf.isEnabled());
        uf.setShown(_uf.shown, 0);
        uf.setVisibility(_uf.getVisibility());

        InsetBox _rf = redoButton;
        InsetBox rf = createRedoButton(ctx, wideLayout, canvasWidth, barHeight, frameHeight);
        // Redo lives in the canvas layout rather than the bar, so it is swapped there.
        layout.addView(rf, layout.indexOfChild(_rf));
        layout.removeView(_rf);
        
        rf.setEnabled(_rf.isEnabled());
        rf.setShown(_rf.shown, 0);
        rf.setVisibility(_rf.getVisibility());
      }
      
      // Anchors are centered, at most 480 wide with 2 on each side, 48 high and 16 above the
      // bottom. On a 1024 by 768 canvas that gives x 272, y 704, width 480. The loop stops at the
      // first index that has neither a row nor an anchor.
      float optionWidth = Math.min(480, canvasWidth - 2 - 2),
            optionHeight = 48;
      for (int i = 0;; ++i)
      {
        View op = page.findViewById(4*1000+i), oa = layout.findViewById(1*1000+i);
        if (op == null && oa == null) break;
        if (oa != null)
        {
          AbsoluteLayout.setFrameDp(oa,
            (canvasWidth-optionWidth)/2, canvasHeight - optionHeight - 16,
            optionWidth, optionHeight);
        }
      }
    }
    layoutOptions();
    
    // After relayout, any popover on top of the stack is dismissed without animation.
    ScreenStack ctlr = (ScreenStack) getParent();
    ViewController topScreen = ctlr.getTopScreen();
    if (topScreen instanceof Popover)
      ((Popover) topScreen).dismissPopoverAnimated(false);
  }
  
  /**
   * States: 0 shows the bar at once, 2 hides it, and 3 hides it only when animated and the stack's
   * transition is not a slide, also cancelling touches and fading any message. Every state is
   * forwarded to host.onToggle.
   */
  public void setPanelState(int index, boolean animated)
  {
    float duration = animated ? 0.25f : 0;
    switch (index)
    {
      case 0: // initial
      {
        setPanelVisible(true, 0);
      }break;
      case 1: // views are appearing
      {
      }break;
      case 2: // views are disappearing
      {
        setPanelVisible(false, duration);
      }break;
      case 3: // active view is presenting
      {
        if (animated)
        {
          boolean hide = true,
                    slide = ((ScreenStack) getParent()).getTransitionClass() == SlideTransition.class;
          if (slide)
            hide = false;
          setPanelVisible(hide, duration);
          if (hide)
          {
            getScroller().cancelTouch();
            
            AppSession.fadeOutMessage(getDocuments(), duration);
          }
        }
      }break;
    }
    host.onToggle(index, animated);
  }

  /**
   * Keeps a new AffineMatrix built from the argument for the next setAppearing.
   */
  public void setPendingPosition(AffineMatrix pendingPosition)
  {
    this.pendingPosition = new AffineMatrix(pendingPosition);
  }
  
  /**
   * Stores the host class name under "filter"; optionsIndex is written only when there is a
   * choice.
   */
  @Override
  public void saveState(StateStore state)
  {
    Class hostType = host.getClass();

    state.setValue(hostType.getName(), "filter");
    if (optionCount > 0)
      state.setInt(optionsIndex, "optionsIndex");
    super.saveState(state);
  }

  /**
   * The old anchor slides down by its own height while the new one rises from below after the same
   * delay. At 0.15 s the new anchor moves from 150 ms to 300 ms. A zero duration just toggles
   * visibility.
   */
  public void setOptionAnchor(View view, float duration)
  {
    if (view != optionAnchor)
    {
      int ms = (int) (1000*duration);
      Animation a;
      if (optionAnchor != null)
      {
        if (ms > 0)
        {
          a = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
          a.setDuration(ms);
          optionAnchor.startAnimation(a);
        }
        optionAnchor.setVisibility(View.GONE);
      }
      optionAnchor = view;
      if (view != null)
      {
        if (ms > 0)
        {
          a = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
          a.setDuration(ms);
          a.setStartOffset(ms);
          view.startAnimation(a);
        }
        view.setVisibility(View.VISIBLE);
      }
    }
  }
  
  /**
   * Opens a color picker seeded with the swatch's value, row and column, reporting to the host. It
   * is wrapped in a popover anchored to the swatch's frame in the bar and replaces the top screen
   * with animation.
   */
  public void showFilterPopup(ColorSwatch tag)
  {
    ScreenStack ctlr = (ScreenStack) getParent();
    
    ProgressActivity host = ctlr.getHostContext();
    ColorPickerView customView = new ColorPickerView(host)
      .setup(tag.getValue(), tag.row, tag.column);
    customView.setListener(this.host);
    Popover popover = new Popover(host).setParentPopover(customView);
    popover.setTag((Object) tag);

    if (tag instanceof View)
    {
      popover.setAnchor(AbsoluteLayout.getLayoutRect(tag), panelView);
      
    }
    else
    {
      
    }
    ctlr.replaceScreen(popover, true);
  }

  public void updateDoneButton(HistoryDocument doc, boolean canApply)
  {
    // The done button is drawn selected when the filter cannot be applied.
    doneButton.setSelected(!canApply, -3);
    updateButtonStates(doc, canApply);
  }

  /**
   * Order matters: a deferred commit runs first, then a pending position animates over 0.5 s, and
   * only then is state 1 reported.
   */
  @Override
  public void setAppearing(boolean appearing)
  {
    super.setAppearing(appearing);

    if (pendingClose)
    {
      pendingClose = false;
      commit();
    }

    AffineMatrix pendingPosition =  this.pendingPosition;
    if (pendingPosition != null)
    {
      this.pendingPosition = null;
      getScroller().animateMatrix(pendingPosition, 0.5f);
    }
    setPanelState(1, appearing);
  }

  /**
   * The argument means hidden: true hides the bar, anchor and buttons together.
   */
  public void setPanelVisible(boolean hidden, float duration)
  {
    animatePanel(hidden, duration, 0, null);
    setAnchorVisible(hidden, duration);
    setButtonsVisible(hidden, duration);
  }
  
  public void onDismissed(boolean disappear, ViewController incoming)
  {
  }

  /**
   * Leaving is refused while advance() reports true. onDismissed is called only when options
   * exist, caching is allowed and the incoming screen is not a popover.
   */
  @Override
  public boolean canTransition(boolean disappear, ViewController incoming, boolean allowCache)
  {
    if (disappear && advance())
      return false;

    ImageRenderer<? extends ImageRenderer.RenderState> opt = getOptions();
    if (opt != null)
    {
      if (disappear || allowCache)
      {
        if (allowCache && !(incoming instanceof Popover))
          onDismissed(disappear, incoming);
      }
    }
    return true;
  }
  
  // from: -1 and 1 slide horizontally, anything else slides vertically
  public void animatePanel(boolean hidden, float duration, int from, Animation.AnimationListener listener)
  {
    int ms = (int) (duration * 1000);
    int w = hidden ? View.GONE : View.VISIBLE;
    if (panelView != null && panelView.getVisibility() != w)
    {
      if (ms > 0)
      {
        Animation a;
        if (from == -1)
        {
          float v = hidden ? -1 : 0;
          a = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, -1 - v,
            Animation.RELATIVE_TO_SELF, v,
            Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0);
        }
        else if (from == 1)
        {
          float v = hidden ? 1 : 0;
          a = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 1 - v,
            Animation.RELATIVE_TO_SELF, v,
            Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0);
        }
        else
        {
          float v = hidden ? -1 : 0;
          a = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, -1 - v,
            Animation.RELATIVE_TO_SELF, v);
        }
        a.setDuration(ms);
        if (listener != null)
          a.setAnimationListener(listener);
        panelView.startAnimation(a);
      }
      panelView.setVisibility(w);
    }
  }
  
  /**
   * The cancel button is only animated in wide layout, where it is meant to show.
   */
  public void setButtonsVisible(boolean hidden, float duration)
  {
    int ms = (int) (duration * 1000);
    int w = hidden ? View.GONE : View.VISIBLE;

    if (undoButton != null)
      undoButton.setVisibilityAnimated(w, ms);

    if (redoButton != null)
      redoButton.setVisibilityAnimated(w, ms);

    if (doneButton != null)
      doneButton.setVisibilityAnimated(w, ms);
    
    if (cancelButton != null && wideLayout)
      cancelButton.setVisibilityAnimated(w, ms);
  }
  
  /**
   * Id 1 starts a new history item holding a ResetFilterAction.
   */
  @Override
  public void onSelect(int id)
  {
    if (id == 1)
    {
      HistoryDocument m = getContent();
      m.resetAndStart();
      m.addChange(new ResetFilterAction());
    }
  }

  @Override
  public void setPresenting(boolean presenting)
  {
    super.setPresenting(presenting);
    
    setPanelState(3, presenting);
  }

  public abstract PanZoomListener getScroller();

  /**
   * Hiding slides the anchor from 0 to 1 of its height, down out of view; showing reverses this.
   * Nothing happens when the visibility already matches.
   */
  public void setAnchorVisible(boolean hidden, float duration)
  {
    int ms = (int) (duration * 1000);
    int w = hidden ? View.GONE : View.VISIBLE;

    if (optionAnchor != null && optionAnchor.getVisibility() != w)
    {
      if (ms > 0)
      {
        float v = hidden ? 1 : 0;
        Animation a = new TranslateAnimation(
          Animation.RELATIVE_TO_SELF, 0,
          Animation.RELATIVE_TO_SELF, 0,
          Animation.RELATIVE_TO_SELF, 1 - v,
          Animation.RELATIVE_TO_SELF, v);
        a.setDuration(ms);
        optionAnchor.startAnimation(a);
      }
      optionAnchor.setVisibility(w);
    }
  }

  public LayoutItem getSourceProxy()
  { return imageSource.sourceImageProxy(); }

  /**
   * The reset button is only added when the history has a pending redo.
   */
  public void maybeAddHelpButton()
  {
    if (getContent().isPendingRedo())
      addToggleButton();
  }

  @Override
  public void onContainerAttached()
  {
    AbsoluteLayout layout = (AbsoluteLayout) getDocuments();
    CGSize sz = layout.getLayoutSize();

    float canvasWidth = sz.width,
          canvasHeight = sz.height;
    // The result of this call is discarded.
    layout.getLayoutParams();

    boolean largeScreen = Graphics.isLargeScreen,
            wideLayout = largeScreen && canvasWidth >= 533;
    Context ctx = layout.getContext();

    // The bar takes its height from its own layout size and spans the full canvas width.
    TouchBlockerView panelView = this.panelView = new TouchBlockerView(ctx);
    float barHeight = panelView.getLayoutSize().height;
    AbsoluteLayout.setFrame(panelView, 0, 0, canvasWidth, barHeight);
    layout.addView(panelView);
    
    float frameHeight = this.panelView.getBaseHeight();

    FramedView
      df = createDoneButton(ctx, wideLayout, canvasWidth, barHeight, frameHeight);
    panelView.addView(df);
    
    if (largeScreen)
    {
      LabeledButton cancelButton = createCancelButton(ctx, wideLayout, canvasWidth, frameHeight);
      panelView.addView(cancelButton);

      this.wideLayout = canvasWidth >= 720;
      cancelButton.setVisibility(this.wideLayout ? View.VISIBLE : View.GONE);
    }
    InsetBox
      uf = createUndoButton(ctx, wideLayout, canvasWidth, frameHeight);
    this.panelView.addView(uf);

    InsetBox
      rf = createRedoButton(ctx, wideLayout, canvasWidth, barHeight, frameHeight);
    // Redo goes into the canvas layout ahead of panelView instead of into the bar.
    layout.addChildBefore(rf, this.panelView);
    
    host.onAttach(ctx);
    maybeAddHelpButton();
    // The id searches below run after host.onAttach and maybeAddHelpButton.
    ViewGroup page = (ViewGroup) panelView.findViewById(6);

    // option rows are 4000+i inside the panel; give them all the widest width
    if (page != null)
    {
      // Two passes: find the widest row, then widen narrower rows to it; rows of 200 and 260 both
      // end up 260. Iteration stops at the first missing id.
      int maxWidth = 0, i;
      for (i = 0;; ++i)
      {
        AbsoluteLayout v = (AbsoluteLayout) page.findViewById(1000*4+i);
        if (v == null)
          break;
        AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams) v.getLayoutParams();
        if (lp.width > maxWidth)
          maxWidth = lp.width;
      }
      
      for (i = 0;; ++i)
      {
        AbsoluteLayout v = (AbsoluteLayout) page.findViewById(1000*4+i);
        if (v == null)
          break;
        AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams) v.getLayoutParams();
        if (lp.width < maxWidth)
        {
          AbsoluteLayout.setFrame(v, lp.x, lp.y, maxWidth, lp.height);
        }
      }
    }
    // option anchors below the canvas are 1000+i
    View p1 = panelView.findViewById(1000*4+0);
    View a1 = layout.findViewById(1000*1+0);
    int optionCount = 0;
    // The first pair becomes current and stays visible; each later pair is hidden. A pair counts
    // when either its row or its anchor exists.
    if (p1 != null || a1 != null)
    {
      optionPanel = p1;
      optionAnchor = a1;
      optionCount = 1;
      for (int i = 1; ; ++i)
      {
        p1 = panelView.findViewById(1000*4+i);
        a1 = layout.findViewById(1000*1+i);
        if (p1 == null && a1 == null)
          break;
        ++optionCount;
        if (p1 != null)
          p1.setVisibility(View.GONE);
        if (a1 != null)
          a1.setVisibility(View.GONE);
      }
    }
    boolean needButton = false;
    // Clamped to the pairs found: an index of 5 with 3 pairs becomes 2, and with no pairs min
    // gives -1, so max lifts it to 0.
    optionsIndex = Math.max(0, Math.min(optionsIndex, optionCount - 1));
    
    // only show choices if there are enough to pick from.
    if (optionCount == 1) optionCount = 0;
    
    this.optionCount = optionCount;

    AbsoluteLayout.AbsoluteLayoutParams lp;
    // A choice exists if there are several pairs or host.collectOptions reports more than
    // optionCount.
    if (optionCount > 1 || host.collectOptions(optionCount, null) > optionCount)
    {
      if (optionPanel != null)
      {
        if ((flags & 0x10000) == 0)
        {
          ViewGroup base = page;
          int _w = ((AbsoluteLayout.AbsoluteLayoutParams) base.getLayoutParams()).width;

          float scale = 1, width, height, pad = 0, _x = 0, _y = 0;
          final int boxSize = 5;

          // three stacked squares as the options icon
          Path p = new Path();
          p.addRect(_x,                _y, _x+scale*boxSize, _y+scale*boxSize, Path.Direction.CW);
          p.addRect(_x,   _y+=2*scale*boxSize, _x+scale*boxSize, _y+scale*boxSize, Path.Direction.CW);
          p.addRect(_x,   _y+=2*scale*boxSize, _x+scale*boxSize, _y+scale*boxSize, Path.Direction.CW);

          width = _x+pad+scale*boxSize;
          height = _y+scale*boxSize;
          TintedBitmapDrawable optionIcon = new TintedBitmapDrawable(p, (int) width, (int) height, 0xFFDDDDDD);

          LabeledButton btn = new LabeledButton(ctx, false, optionIcon, null, width, frameHeight);
        
          // give a bit of space between options
          CGRect r = AbsoluteLayout.getLayoutRect(btn);
          r.x += 8;
          AbsoluteLayout.setFrameDp(btn, r.x, r.y, r.width, r.height);

          lp = host.placeInRow(btn, -1);
          lp.setGravity(4);
          // After host.placeInRow, the button is framed again at x 8 times Scale.scale, keeping
          // the row's y and size.
          AbsoluteLayout.setFrameDp(btn, 8*Scale.scale, lp.y, lp.width, lp.height);

          // If placing the button widened the group, for example from 200 to 240, every other
          // child moves right by that 40.
          int dx = ((AbsoluteLayout.AbsoluteLayoutParams) base.getLayoutParams()).width - _w;
          for (int i = 0, n = base.getChildCount(); i < n; ++i)
          {
            View v = base.getChildAt(i);
            if (v == btn) continue;
            lp = (AbsoluteLayout.AbsoluteLayoutParams) v.getLayoutParams();
            AbsoluteLayout.setFrame(v, lp.x + dx, lp.y, lp.width, lp.height);
          }
        }
        needButton = true;
      }
      // A restored nonzero index is selected again without animation.
      if (this.optionsIndex != 0)
        selectOption(this.optionsIndex, 0);
    }
    if (page != null)
    {
      Drawable bg = ctx.getResources().getDrawable(R.drawable.floating_history_button);
      // The background is inset vertically by 4 scaled units on large screens and by 2 otherwise.
      int vm = Math.round((largeScreen ? 4 : 2) * Scale.scale);
      page.setBackgroundDrawable(new InsetDrawable(bg, 0, vm, 0, vm));
    
      boolean alignRight = false;
    
      // Looks for a child with gravity bit 1, which layoutOptionGroup treats as right-aligned.
      int i = page.getChildCount();
      while (i > 0)
      {
        --i;
        lp = (AbsoluteLayout.AbsoluteLayoutParams) page.getChildAt(i).getLayoutParams();
        if ((lp.getGravity() & 1) != 0)
        {
          alignRight = true;
          break;
        }
      }

      CGRect frame = AbsoluteLayout.getLayoutRect(page);

      float width = frame.width;
      // With a right-aligned child, the group is at least 220 wide when the options button exists
      // and 150 otherwise, and it is centered on the canvas.
      if (alignRight)
        width = Math.max(needButton ? 220 : 150, width);
      groupWidth = width;
      float x = (canvasWidth-width)/2;
      AbsoluteLayout.setFrameDp(page, x, frame.y, width, frame.height)
        .setGravity(5);
      // The opener (id 7) is inserted at index 0 with the group's frame, and its opener requests
      // go to createOptionView.
      if (needButton)
      {
        // opener view covering the option group
        lp = (AbsoluteLayout.AbsoluteLayoutParams) page.getLayoutParams();
        PanelOpenerView scr = new PanelOpenerView(ctx);
        scr.setId(7);
        AbsoluteLayout.setFrame(scr, lp.x, lp.y, lp.width, lp.height);
        panelView.addView(scr, 0);
        scr.setPanelOpenerListener(new PanelTouchView.PanelOpener()
        {
          @Override
          public View getOpenerView(Object v, int id) { return createOptionView(v, id); }
        });
      }
    }
    layoutOptions();
    updateLayoutBounds();
    
    setPanelState(0, false);
  }

  protected void applyOptionIndex(int selectedIndex)
  {
    host.onRangeChanged(selectedIndex, optionCount);
  }
  
  /**
   * A Binding proxy that is ready is replaced by its view. Otherwise the document is registered to
   * resume and this pass reports false. An IndexedItem with state -1 is dropped.
   */
  @Override
  public boolean shouldApply(HistoryDocument doc)
  {
    boolean apply = super.shouldApply(doc);
    if (apply)
    {
      if (activeProxy instanceof Binding)
      {
        Binding p = (Binding) activeProxy;
        if (p.isReady())
          activeProxy = p.view;
        else
        {
          p.addListener(doc, HistoryDocument.resumeStartMethod);
          apply = false;
        }
      }
      if (activeProxy instanceof IndexedItem && ((IndexedItem) activeProxy).state == -1)
        activeProxy = null;
    }
    return apply;
  }
  
  /**
   * Cancellable only when the opener exists; in that case it also opens the option list with id 1.
   */
  @Override
  public boolean isCancellable()
  {
    View v = panelView.findViewById(7);
    if (v != null)
      createOptionView((Object) v, 1);
    else
      return false;
    return true;
  }

  public abstract ImageRenderer<? extends ImageRenderer.RenderState> getOptions();

  public boolean canApply(HistoryDocument doc)
  { return getFilter().isActive(doc); }

  /**
   * Preferences are saved only when the filter is active, and before the superclass finishes.
   */
  @Override
  public void done(Object sender)
  {
    if (canApply(getContent()))
      host.savePreferences(AppSession.getPreferences());
    super.done(sender);
  }

  @Override
  public void onHistoryLoaded(HistoryDocument doc)
  {
    if (doc.isIdle())
      updateButtonStates(doc, canApply(doc));
  }

  @Override
  public void onDetached(HistoryDocument doc)
  {
    if (doc.isIdle())
      updateForFilter(doc);
    super.onDetached(doc);
  }

  /**
   * Does nothing without a current history item; enabling stops the item through resetAndStop,
   * disabling snapshots it.
   */
  public void setUndoState(boolean enabled)
  {
    HistoryDocument doc = getContent();

    if (doc.getCurrentItem() != null)
    {
      if (enabled)
        doc.resetAndStop();
      else
        doc.snapshotPending();
    }
  }
  
  public void updateForFilter(HistoryDocument doc)
  {
    updateDoneButton(doc, canApply(doc));
  }
  
  /**
   * Redo is disabled when the item to redo is a ResetFilterAction. The reset button is enabled and
   * unselected for an active filter, selected when there is only history, and disabled when there
   * is neither.
   */
  public void updateButtonStates(HistoryDocument doc, boolean filterSelected)
  {
    boolean canUndo = doc.canUndo();
    boolean canRedo = doc.canRedo();
    boolean redoEnabled = canRedo;
    
    // if top item is a ResetFilterAction,
    // hide redo option.
    if (canRedo && doc.peekCurrent() instanceof ResetFilterAction)
      redoEnabled = false;
      
    undoButton.setEnabled(canUndo);
    redoButton.setEnabled(redoEnabled);

    // The shown flag gets the inverse of redoEnabled.
    redoButton.setShown(!redoEnabled, -3);
    
    if (helpButton != null)
    {
      if (filterSelected)
      {
        helpButton.setEnabled(true);
        helpButton.setSelected(false);
      }
      else
      {
        if (canRedo || canUndo)
        {
          helpButton.setEnabled(true);
          helpButton.setSelected(true);
        }
        else
        {
          helpButton.setEnabled(false);
          helpButton.setSelected(false);
        }
      }
    }
  }

  @Override
  public void setDisappearing(boolean disappearing)
  {
    super.setDisappearing(disappearing);
    
    setPanelState(2, disappearing);
  }

  /**
   * Removes this screen from the stack if another screen is on top. A color swatch opens the
   * picker and returns null, and anything else gets the option list.
   */
  @Override
  public View getOpenerView(Object sender, int id)
  {
    ScreenStack ctlr = (ScreenStack) getParent();
    if (ctlr.getTopScreen() != this)
      ctlr.removeScreen(this, false);
    
    if (sender instanceof ColorSwatch)
    {
      showFilterPopup((ColorSwatch) sender);
      return null;
    }
    return createOptionView(sender, id);
  }
  
  public void setOptionsIndex(int index, float duration)
  {
    // Ignored when there is no choice, and a repeat of the current index does nothing.
    if (optionCount <= 0) return;

    if (index != optionsIndex)
    {
      optionsIndex = index;
      applyOptionIndex(index);
      selectOption(index, duration);

      // The insets depend on the selected anchor's top, so they are redone and the current matrix
      // is clamped to them. The shared Graphics.tempTransform matrix is overwritten as scratch.
      updateLayoutBounds();
      PanZoomListener scroller = getScroller();
      AffineMatrix m = Graphics.tempTransform;
      m.copyFrom((Object) scroller.getMatrix());
      if (scroller.clampMatrix(m))
        scroller.applyMatrix(m, duration != 0);
    }
  }
  
  @Override
  public void restoreState(StateStore state)
  {
    super.restoreState(state);

    optionsIndex = state.getInt("optionsIndex");
  }

  /**
   * The old row slides up out of view (0 to -1) and the new row slides in from below after the
   * same delay, as with the anchors.
   */
  public void setOptionPanel(View view, float duration)
  {
    if (view != optionPanel)
    {
      int ms = (int) (1000*duration);
      Animation a;
      if (optionPanel != null)
      {
        if (ms > 0)
        {
          a = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
          a.setDuration(ms);
          optionPanel.startAnimation(a);
        }
        optionPanel.setVisibility(View.GONE);
      }
      optionPanel = view;
      if (view != null)
      {
        if (ms > 0)
        {
          a = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
          a.setDuration(ms);
          a.setStartOffset(ms);
          view.startAnimation(a);
        }
        view.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The value label has id 2000 plus the row offset inside the current row, or 2000 in the bar
   * when no row exists. INVISIBLE keeps its space.
   */
  void setFirstOptionVisible(boolean visible)
  {
    boolean panels = optionPanel != null;
    View v = null;
    if (panels)
    {
      int offset = optionPanel.getId() - 4000;
      v = optionPanel.findViewById(offset+2000);
    }
    else
      v = panelView.findViewById(2000);
    if (v != null)
      v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Lays out each row (id 4000+i) up to a limit. The limit is the smallest x of a right-aligned
   * child, or the group width minus 8 scaled units when none exists, as marked by the 0x10000
   * sentinel surviving.
   */
  void layoutOptionGroup(ViewGroup subGroup)
  {
    AbsoluteLayout row;
    // rows must end before the leftmost right-aligned child
    float width = 0x10000;
    for (int i = 0, n = subGroup.getChildCount(); i < n; ++i)
    {
      AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams) subGroup.getChildAt(i).getLayoutParams();
      width = (lp.getGravity() & 1) != 0 && lp.x < width ? lp.x : width;
    }
    if (width == 0x10000)
    {
      width = ((AbsoluteLayout.AbsoluteLayoutParams) subGroup.getLayoutParams()).width -
        Math.round(8*Scale.scale);
    }

    for (int i = 0;; ++i)
    {
      row = (AbsoluteLayout) subGroup.findViewById(4000+i);
      if (row == null) break;
      
      AbsoluteLayout.AbsoluteLayoutParams permanent = (AbsoluteLayout.AbsoluteLayoutParams) row.getLayoutParams();
      float rowWidth = 0;
      LabelView leftText = null, rightText = null;
      View optionView;
      float paddingLeft = 0, paddingRight = 0;
      String title = null;
      int n = row.getChildCount();

      // within a row, id-i is 3000 for the title label and 2000 for the value label
      for (int j = 0; j < n; ++j)
      {
        optionView = row.getChildAt(j);
        AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams) optionView.getLayoutParams();
        
        // Subtracting the row index turns child ids into kinds: 3000 is the title and 2000 the
        // value.
        int type = optionView.getId() - i;
        switch (type)
        {
          case 3000:
          {
            leftText = (LabelView) optionView;
            paddingLeft = lp.x;
            rowWidth += lp.width + paddingLeft;
            paddingRight += leftText.extraWidth+paddingLeft;

            // "long|short|suffix": show long+suffix, keep short+suffix as fallback
            String tx = leftText.label;
            // For example, "Brightness|Bright|:" shows "Brightness:" and keeps "Bright:" as the
            // fallback title. Without two separate bars the label is left as is.
            if (tx != null)
            {
              int i0 = tx.indexOf('|');
              if (i0 >= 0)
              {
                int i1 = tx.lastIndexOf('|');
                if (i1 > i0)
                {
                  String suffix = tx.substring(i1+1);
                  title = tx.substring(i0+1, i1) + suffix;
                  leftText.setText(tx.substring(0, i0) + suffix);
                }
              }
            }
          }break;
          case 2000:
          {
            rightText = (LabelView) optionView;
            rowWidth += lp.width;
            paddingRight = rightText.extraWidth + paddingRight;
          }break;
          default:
          {
            rowWidth += lp.width;
          }
        }
      }
      paddingRight = rowWidth - paddingRight;
      
      // When the row fits, children are packed left to right from the title's x. Right-aligned
      // ones keep their x but still advance the running offset.
      if (permanent.x + rowWidth <= width)
      {
        for (int j = 0; j < n; ++j)
        {
          optionView = row.getChildAt(j);
          AbsoluteLayout.AbsoluteLayoutParams lp =
            (AbsoluteLayout.AbsoluteLayoutParams) optionView.getLayoutParams();

          int type = optionView.getId() - i;
          // calculate positions.
          switch (type)
          {
            case 3000:
            {
              leftText.positionText(Graphics.titlePaint, leftText.extraWidth, Graphics.padding);
              lp = (AbsoluteLayout.AbsoluteLayoutParams) leftText.getLayoutParams();
              AbsoluteLayout.setFrameDp(leftText, paddingLeft, lp.y, lp.width, lp.height);
              paddingLeft += lp.width;
              leftText.invalidate();
            }break;
            case 2000:
            {
              rightText.positionText(Graphics.titlePaint, rightText.extraWidth, Graphics.padding);
              lp = (AbsoluteLayout.AbsoluteLayoutParams) rightText.getLayoutParams();
              AbsoluteLayout.setFrameDp(rightText, paddingLeft, lp.y, lp.width, lp.height);
              paddingLeft += lp.width;
              rightText.invalidate();
            }break;
            default:
            {
              if ((((AbsoluteLayout.AbsoluteLayoutParams) optionView.getLayoutParams()).getGravity() & 1) == 0)
                AbsoluteLayout.setFrameDp(optionView, paddingLeft, lp.y, lp.width, lp.height);
              paddingLeft += lp.width;
            }
          }
        }
      }
      else
      {
        float textHeight;
        Paint.FontMetrics fm;
        float scale = Scale.scale,
                areaWidth = width, areaHeight = panelView.getLayoutSize().height*scale,
                baseY;
        int pass = 0;

        TextPaint pen = new TextPaint(Graphics.titlePaint);
        // The starting size scales the title size by the overflow: a 300 limit against a 400 row
        // and a 24 title size gives ceil(18).
        float textSize = (float) Math.ceil(areaWidth / (permanent.x+rowWidth) * (pen.getTextSize()/scale));
        fm = new Paint.FontMetrics();
  
        // shrink the text until the row fits; when it gets too small,
        // retry once with the shorter title at full size
        for (;;)
        {
          // Each pass shrinks the size by 1. Below 16, the short title is tried once at full size;
          // if that also drops below 16, the loop stops and leaves the layout made at 16.
          if (textSize < 16)
          {
            if (title == null || pass > 0)
              break;
            
            leftText.setText(title);
            
            textSize = Graphics.titlePaint.getTextSize()/scale;
            
            pass = 1;
          }
          pen.setTextSize(textSize*scale);
          
          pen.getFontMetrics(fm);
          textHeight = -fm.ascent+fm.descent;
          
          // Centers the text in the bar: a height of 96 with ascent -20 and descent 5 gives a text
          // height of 25 and a baseline of round(55.5) = 56.
          baseY = Math.round(textHeight + (areaHeight-textHeight)/2 - fm.descent);
          float dx = paddingLeft;
          for (int j = 0; j < n; ++j)
          {
            optionView = row.getChildAt(j);
            AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams) optionView.getLayoutParams();

            int type = optionView.getId() - i;
            // calculate positions.
            switch (type)
            {
              case 3000:
              {
                leftText.layoutText(pen, baseY);
                lp = (AbsoluteLayout.AbsoluteLayoutParams) leftText.getLayoutParams();
                AbsoluteLayout.setFrameDp(leftText, dx, lp.y, lp.width, lp.height);
                dx += lp.width;
                leftText.invalidate();
              }break;
              case 2000:
              {
                // Value labels are drawn by host.drawCheckable so the host controls their content.
                if (rightText instanceof ValueLabel)
                  host.drawCheckable((ValueLabel) rightText, pen, baseY);
                else
                  rightText.layoutText(pen, baseY);
                lp = (AbsoluteLayout.AbsoluteLayoutParams) rightText.getLayoutParams();
                AbsoluteLayout.setFrameDp(rightText, dx, lp.y, lp.width, lp.height);
                dx += lp.width;
                rightText.invalidate();
              }break;
              default:
              {
                if ((((AbsoluteLayout.AbsoluteLayoutParams) optionView.getLayoutParams()).getGravity() & 1) == 0)
                  AbsoluteLayout.setFrameDp(optionView, dx, lp.y, lp.width, lp.height);
                dx += lp.width;
              }
            }
          }
          if (permanent.x + dx <= width)
            break;
          
          --textSize;
        }
      }
 
      // Each row is stretched to reach the limit from its own x.
      AbsoluteLayout.setFrame(row, permanent.x, permanent.y, (int)(width-permanent.x), permanent.height);
    }
  }

  /**
   * 1 means active with no pending reset redo. 3 means active with a ResetFilterAction on the redo
   * side, or inactive with redo available. 2 means inactive with undo only, and 0 means no history
   * at all.
   */
  public int getChangeState()
  {
    int state = 3;
    HistoryDocument doc = getContent();
    if (canApply(doc))
    {
      if (!doc.canRedo() || !(doc.peekCurrent() instanceof ResetFilterAction))
        state = 1;
    }
    else if (!doc.canRedo())
      state = doc.canUndo() ? 2 : 0;
    return state;
  }

  public void updateLayoutBounds()
  {
    ImageRenderer<? extends ImageRenderer.RenderState> opt = getOptions();
    if (opt != null)
    {
      Insets insets = Graphics.scaler;
      // Graphics.scaler is shared, so it is reset to zero before each use. On an 800 high canvas
      // with the anchor at y 736, the bottom inset is 64.
      insets.copyFrom(Insets.EMPTY);
      CGSize sz = ((AbsoluteLayout) getDocuments()).getLayoutSize();
      float canvasWidth = sz.width,
            canvasHeight = sz.height;
      // keep the image clear of the panel on top and the option anchor below
      if (panelView != null)
        insets.top = AbsoluteLayout.getSize(panelView).height;
      if (optionAnchor != null)
        insets.bottom = canvasHeight - AbsoluteLayout.getLayoutRect(optionAnchor).y;
      // The host and the options renderer get the same insets object; nothing is set when there
      // are no options.
      host.setInsets(insets);
      opt.setPageInsets(insets);
    }
  }
}
