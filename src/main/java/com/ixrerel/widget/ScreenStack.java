/*
 * Manages a stack of view controllers whose top entry is shown, and animates between the screen on
 * display and the new top whenever screens are pushed or popped. The push and pop methods edit the
 * screens array, then beginTransition sets flag bits and posts transitionRunnable. That runnable
 * checks both screens with canTransition and inserts the incoming view into the container, in
 * front of or behind the outgoing one or behind the scrim. It then either starts a RecentFiles
 * animation, whose listener later calls finishTransition, or calls finishTransition at once.
 * finishTransition removes or detaches the outgoing screen, makes the top current, picks the
 * TaskList shown on the backdrop surface and lets the parent continue. The flags field is shared
 * state: bit 8 marks a requested transition, 0x100 a running animation, 0x80 an animated request,
 * the low two bits the operation (1 push, 2 pop), and 0x200 an idle stack that TouchGuardLayout
 * lets touches start on.
 */
package com.ixrerel.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Iterator;

import app.core.GenericArray;
import app.core.MutableArray;
import app.core.ReflectBase;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.ViewController;
import app.view.ViewHolder;
import IxraRio.CGSize;
import IxraRio.FlagRunnable;

public class ScreenStack extends ViewController
{
    /**
     * Ordered bottom to top; the last entry is the top screen that a transition moves to, while
     * currentScreen may still lag behind it until finishTransition runs.
     */
    protected final MutableArray<ViewController> screens = new MutableArray<>(4);

    /**
     * Screen whose view is shown now; it differs from getTopScreen() only between a push or pop
     * and the end of the transition, which is how the runnable detects a pending change.
     */
    ViewController currentScreen;
    /**
     * Starts with only 0x200 set: idle and not transitioning, so touches may begin before any
     * screen is pushed.
     */
    int flags = 0x200;

    /**
     * Renderer of the backdrop captured when a transition starts; finishTransition detaches its
     * slots afterwards unless it is the content that stays shown.
     */
    TaskList<? extends AboutPanel> pendingContent = null;
    public RenderSurface backdrop = null;
    /**
     * Transition chosen for the next change, by setTransition, by setTransitionStyle or by the
     * runnable's default; it is cleared as soon as a transition starts.
     */
    private RecentFiles transition2;
    /**
     * Transition currently running, kept so finishTransition can clean it up and
     * getTransitionClass can still report it.
     */
    private RecentFiles lastTransition;
    /**
     * Created by getScrim on first use; it sits above screens that carry a transition holder and
     * is removed once a screen without one is shown.
     */
    protected NavigationBar scrim;

    public ScreenStack(ProgressActivity activity) {
        super(activity);
    }

    /**
     * Does the first half of a push or pop, ending either with a started animation or with a
     * direct call to finishTransition.
     */
    final public Runnable transitionRunnable = new Runnable() {
        @Override
        public void run() {
            final ScreenStack screenStack = ScreenStack.this;
            // Nothing to do unless a transition was requested (bit 8) and no animation is already
            // running (0x100).
            if ((screenStack.flags & 8) == 0 || (screenStack.flags & 0x100) != 0)
                return;

            TaskList nextContent = null;
            final ViewController nextScreen = screenStack.getTopScreen();
            if (nextScreen != screenStack.currentScreen) {
                final boolean animate = (screenStack.flags & 0x80) != 0;

                final ViewController curScreen = screenStack.currentScreen;
                // A pop is recognised because the pop methods remove the outgoing screen from
                // screens before the transition begins, while a push leaves it in place.
                final boolean isPopping = curScreen != null && !screens.contains(curScreen);
                final boolean isPopover = nextScreen instanceof Popover;

                boolean didRender = false;
        
                // The outgoing screen is asked first only on a pop; on a push it is asked after
                // the incoming screen has been prepared. On any refusal the screens stay as they
                // are and bit 8 stays set, so a later continueTransition reposts this runnable.
                if (!(isPopping && curScreen != null && !curScreen.canTransition(false, nextScreen, animate)))
                    didRender = true;
                
                if (didRender && nextScreen != null) {
                    // Lays out the incoming view, below the scrim when it has a transition holder,
                    // before it is asked or added to the container.
                    screenStack.prepareScreen(nextScreen);
                    if (nextScreen.canTransition(true, curScreen, animate) == false)
                        didRender = false;
                }

                if (didRender && !isPopping && curScreen != null && !curScreen.canTransition(false, nextScreen, animate))
                    didRender = false;

                // Captured before the backdrop content may change below, so finishTransition can
                // release the old renderer.
                screenStack.pendingContent = null;
                if (screenStack.backdrop != null)
                    screenStack.pendingContent = screenStack.backdrop.getRenderer();

                if (didRender) {
                    // Without a chosen transition, the style comes from the screen being removed
                    // on a pop or added on a push; an index of 0 falls back to style 10, which
                    // setTransitionStyle turns into a SwapTransition. For example, pushing a
                    // screen whose getIndex() returns 6 gives a SlideTransition with direction 6.
                    if (animate && screenStack.transition2 == null) {
                        int shift = 0;
                        if (isPopping) {
                            if (curScreen != null)
                                shift = curScreen.getIndex();
                        } else if (nextScreen != null)
                            shift = nextScreen.getIndex();
                        screenStack.setTransitionStyle(shift != 0 ? shift : 10);
                    }

                    View overlay = null;

                    if (curScreen != null) {
                        if (isPopping)
                            curScreen.onParentChanged(null);

                        // The outgoing screen's view becomes the sibling that the incoming view is
                        // inserted next to; it is dropped when that view sits in another parent.
                        if (curScreen.getState() == 2) {
                            if (!isPopover)
                                curScreen.setPresenting(animate);
                            if (curScreen.hasContainer()) {
                                overlay = curScreen.getDocuments();

                                // Only a view still shown in this stack's container serves as sibling
                                ViewParent wrapper = overlay.getParent();
                                if (wrapper == null || wrapper != screenStack.getContainer())
                                    overlay = null;
                            }
                        }
                    }

                    boolean animating = false;
                    // When this stack has finished appearing, the incoming screen gets its own
                    // setAppearing call; if the incoming screen already reports finished, its view
                    // is not added again.
                    if (screenStack.isFinished() && nextScreen != null) {
                        animating = nextScreen.isFinished();
                        if (!animating)
                            nextScreen.setAppearing(animate);
                    }

                    if (nextScreen != null && !animating) {
                        final AbsoluteLayout mainContainer = screenStack.getContainer();
                        final ViewGroup containerHolder = nextScreen.getDocuments();
        
                        final ViewHolder transition = nextScreen.transition;
                        // A screen with a transition holder gets the scrim above it. On first
                        // display the scrim is framed and added; when already shown, it is told
                        // whether the pending transition is a SwapTransition with direction 10.
                        // top is true once more than one screen is stacked.
                        if (transition != null) {
                            final NavigationBar scrim = screenStack.getScrim();

                            boolean swapped = false;
                            if (scrim.getParent() == null) {
                                final ViewGroup.LayoutParams containerParams = mainContainer.getLayoutParams();
                                final ViewGroup.LayoutParams scrimParams = scrim.getLayoutParams();
                                AbsoluteLayout.setFrame(scrim, 0, 0, containerParams.width, scrimParams.height);

                                mainContainer.addView(scrim);
                            } else {
                                if (screenStack.transition2 instanceof SwapTransition) {
                                    swapped = ((SwapTransition)screenStack.transition2).direction == 10;
                                }
                            }

                            boolean top = screens.size() > 1;
                            scrim.transitionTo(transition , top, isPopping, swapped);
                            overlay = scrim;
                        } else if (!isPopping) {
                            // A scrim still on screen becomes the sibling of the new screen
                            final NavigationBar curScrim = screenStack.scrim;
                            if (curScrim != null && curScrim.getParent() != null) {
                                overlay = curScrim;
                            }
                        }
                        
                        // Insertion order decides what draws in front: before the scrim when there
                        // is one; at the end, or just below a popover's anchor view, when there is
                        // no sibling or the new screen is a popover; behind the outgoing view on a
                        // pop, so it is revealed; in front of it on a push.
                        if (transition != null) {
                            mainContainer.addChildBefore(containerHolder, overlay);
                        } else if (overlay == null || isPopover) {
                            if (isPopover) {
                                Popover popover = (Popover)nextScreen;
                                if (popover.anchorView != null) {
                                    ((AbsoluteLayout)popover.anchorView.getParent()).addChildBefore(containerHolder, popover.anchorView);
                                } else {
                                    mainContainer.addView(containerHolder);
                                }
                            } else {
                                mainContainer.addView(containerHolder);
                            }
                        } else if (isPopping) {
                            mainContainer.addChildBefore(containerHolder, overlay);
                        } else {
                            mainContainer.addChildAfter(containerHolder, overlay);
                        }
                    }

                    // prepare may return another transition or null; a transition is kept only
                    // when both an outgoing and an incoming screen exist, and never for an
                    // unanimated request.
                    if (animate) {
                        if (screenStack.transition2 != null) {
                            screenStack.transition2 = screenStack.transition2.prepare(curScreen, nextScreen, isPopping);
                            if (nextScreen == null || curScreen == null)
                                screenStack.transition2 = null;
                        }
                    } else
                        screenStack.transition2 = null;

                    // Recorded before transition2 is cleared, so finishTransition and
                    // getTransitionClass still see the running animation.
                    screenStack.lastTransition = screenStack.transition2;
                    if (screenStack.transition2 != null) {
                        screenStack.transition2 = null;

                        // Bit 0x100 keeps this runnable and continueTransition from starting
                        // another change until finishTransition clears it.
                        screenStack.flags |= 0x100;

                        // Both views get setAnimating(false) while the transition runs;
                        // finishTransition sets it back to true when the change was animated.
                        if (curScreen != null) {
                            if (curScreen.hasContainer())
                                AbsoluteLayout.setAnimating(curScreen.getDocuments(), false);
                        }

                        if (nextScreen != null) {
                            AbsoluteLayout.setAnimating(nextScreen.getDocuments(), false);
                            if (nextScreen instanceof TaskOwner) {
                                nextContent = ((TaskOwner)nextScreen).getTaskList();
                            }

                            // When the transition itself is a TaskOwner, its content replaces the
                            // incoming screen's content on the backdrop while the animation runs.
                            if (screenStack.lastTransition != null) {
                                screenStack.lastTransition.startTransition(screenStack.transitionListener);
                                if (screenStack.lastTransition instanceof TaskOwner) {
                                    nextContent = ((TaskOwner)screenStack.lastTransition).getTaskList();
                                }
                            }
                        }

                        if (nextContent != null) {
                            screenStack.showContent(nextContent, true);
                        }
                    } else {
                        // No animation: the change completes synchronously.
                        screenStack.finishTransition();
                    }
                }
            } else {
                // A queued request that leaves the same screen on top only re-runs appearing and
                // disappearing on it, when this stack is finished but it is not, and then marks
                // the stack idle.
                if (screenStack.currentScreen != null) {
                    if (screenStack.isFinished() && !screenStack.currentScreen.isFinished()) {
                        screenStack.currentScreen.setAppearing(false);
                        screenStack.currentScreen.setDisappearing(false);
                    }
                }

                // Nothing to change
                screenStack.flags &= ~8;
                screenStack.flags |= 0x200;
            }
        }
    };

    /**
     * Finishes the change only while 0x100 is still set, since cancelPending may already have
     * finished it, and only when onFinished reports true.
     */
    final public FlagRunnable transitionListener = new FlagRunnable() {

        @Override
        public void onFinished(boolean animated) {
            if ((flags & 0x100) != 0) {
                if (animated) {
                    finishTransition();
                }
            }
        }
    };

    // Finds the popover on top of the nearest enclosing screen stack
    public static Popover findPopover(View view) {
        // Stops at the first ancestor AbsoluteLayout that has a root controller, then climbs
        // controller parents to the nearest ScreenStack; the result is null when that stack's top
        // is not a popover or no stack is found, and no further view ancestors are tried.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof AbsoluteLayout) {
                ViewController controller = ((AbsoluteLayout) parent).rootController;
                if (controller != null) {
                    do {
                        if (controller instanceof ScreenStack) {
                            ViewController topScreen = ((ScreenStack) controller).getTopScreen();
                            if (topScreen instanceof Popover) {
                                return (Popover) topScreen;
                            }
                            break;
                        }
                        controller = controller.getParent();
                    } while (controller != null);
                    return null;
                }
            }
        }
        return null;
    }

    public boolean isTransitioning() {
        return (flags & 8) != 0;
    }

    public AbsoluteLayout getContainer() {
        return (AbsoluteLayout)getDocuments();
    }

    /**
     * Created once per stack, as wide as the container and Graphics.defaultTextSize high;
     * prepareScreen and getTranslation use its height as the space taken above a screen with a
     * transition holder.
     */
    public NavigationBar getScrim() {
        if (scrim == null) {
            // Dark bar shown above screens that carry a transition holder
            final AbsoluteLayout container = (AbsoluteLayout)getDocuments();
            NavigationBar backObject = new NavigationBar(container.getContext());

            AbsoluteLayout.setFrame(backObject,
                    0, 0, container.getLayoutSize().width, Graphics.defaultTextSize)
                    .setGravity(34);

            backObject.setBackgroundColor(0xFF222222);

            scrim = backObject;
        }
        return scrim;
    }
    
    /**
     * Reports the pending transition first, then the running or last started one, or null when
     * neither exists.
     */
    public Class<? extends RecentFiles> getTransitionClass() {
        if (transition2 != null)
            return transition2.getClass();

        if (lastTransition != null)
            return lastTransition.getClass();

        return null;
    }

    /**
     * Ends a running animation at once: the listener's queued callbacks are removed from the main
     * handler, then finishTransition completes the change.
     */
    public void cancelPending() {
        if ((flags & 0x100) != 0) {
            AppSession.getInstance().mainHandler.removeCallbacks(transitionListener);
            finishTransition();
        }
    }

    /**
     * Second half of a push or pop, reached from the runnable, the listener, cancelPending or
     * abortTransition; it does nothing unless bit 8 is set.
     */
    public void finishTransition() {
        if ((flags & 8) == 0)
            return;

        TaskList finalContent = null;
        boolean refreshContent = false;

        flags &= ~0x100;
        if (lastTransition != null) {
            lastTransition.cleanup(true);
            lastTransition = null;
        }
        
        // The animated bit decides whether views are marked animating again and is the argument to
        // the lifecycle calls below.
        final boolean isVisible = (flags & 0x80) != 0;

        final ViewController curScreen = currentScreen;
        final ViewController nextScreen = getTopScreen();

        final boolean isPopping = curScreen != null && !screens.contains(curScreen);
        final boolean isPopover = nextScreen instanceof Popover;

        // The outgoing view leaves the container unless the new top is a popover; then it stays
        // visible underneath and its content is kept as the default to show.
        if (curScreen != null) {
            View view = null;
            if (curScreen.hasContainer()) {
                view = curScreen.getDocuments();
                if (isPopover) {
                    // A popover is shown over the current screen, so its view stays
                    if (curScreen instanceof TaskOwner) {
                        finalContent = ((TaskOwner)curScreen).getTaskList();
                        refreshContent = true;
                    }
                } else if (view.getParent() != null) {
                    AbsoluteLayout.removeFromParent(view);
                }

                if (isVisible)
                    AbsoluteLayout.setAnimating(view, true);
            }

            if (curScreen.getState() == 3) {
                curScreen.setIdle(isVisible);
            }

            // Only a popped screen is detached; a screen covered by a push stays a child of this
            // stack.
            if (isPopping) {
                curScreen.detach();
            }
            currentScreen = null;
        }
        
        if (nextScreen != null) {
            final ScreenStack screenStack = ScreenStack.this;

            // Clean up the scrim
            if (!isPopover && nextScreen.transition == null) {
                final NavigationBar scrim = screenStack.scrim;
                if (scrim != null) {
                    final ViewParent p = scrim.getParent();
                    if (p != null) {
                        final AbsoluteLayout container = screenStack.getContainer();
                        // Only remove the scrim from this stack's container
                        if (p == container)
                            container.removeView(scrim);
                    }
                }
            }

            if (isVisible) {
                AbsoluteLayout.setAnimating(nextScreen.getDocuments(), true);
            }

            // Read before currentScreen changes; when true, onChildRemoved(this) is called on the
            // new screen after it becomes current.
            final boolean isOrphaned = nextScreen.isTopLevel();
            if (nextScreen.getState() == 1) {
                nextScreen.setDisappearing(isVisible);
            }

            currentScreen = nextScreen;
            if (isOrphaned)
                nextScreen.onChildRemoved(ScreenStack.this);

            if (nextScreen instanceof TaskOwner) {
                finalContent = ((TaskOwner)nextScreen).getTaskList();
                refreshContent = true;
            }
        }

        // Cleared before the content update and the parent callback, so a parent's
        // continueTransition or a new request sees this stack idle.
        flags &= ~8;
        flags |= 0x200;

        // Use the content of the topmost TaskOwner, looking through popovers
        for (int i = screens.size(); i > 0; ) {
            ViewController vc = screens.get(--i);
            if (vc instanceof TaskOwner) {
                finalContent = ((TaskOwner)vc).getTaskList();
                break;
            }
            if (vc instanceof Popover)
                continue;
            break;
        }
        showContent(finalContent, refreshContent);

        // Finally also clear out the pending
        // content which was needed during the
        // transition.
        if (pendingContent != null) {
            // Don't release content which is
            // being displayed now.
            if (pendingContent != finalContent) {
                pendingContent.detachSlots();
            }

            pendingContent = null;
        }

        // Lets an enclosing controller resume its own transition now that this one is done.
        final ViewController parent = getParent();
        if (parent != null)
            parent.continueTransition();
    }

    /**
     * Ends any transition now. A running animation finishes through cancelPending; a request whose
     * runnable has not started an animation is dropped, except that popping a current popover is
     * completed without animation.
     */
    public void abortTransition() {
        cancelPending();

        if ((flags & 8) == 0)
            return;
        
        flags &= ~8; // TRANSITIONING
        flags |=  0x200;

        // On a push the new top was added to screens but never became current, so
        // onChildRemoved(this) is called on it.
        if ((flags & 3) == 1) {
            // Transition context is pushing
            final ViewController nextScreen = getTopScreen();
            if (nextScreen != null && nextScreen != currentScreen)
                nextScreen.onChildRemoved(this);

        } else if (currentScreen instanceof Popover) {
            final ViewController curScreen = currentScreen;

            curScreen.onParentChanged(null);
            curScreen.setPresenting(false);

            // Bit 8 is restored with the animated bit cleared, so finishTransition, which needs
            // bit 8, completes the pop immediately.
            flags |= 8; // TRANSITIONING
            flags &= ~0x80; // ANIMATED
            finishTransition();
        }
    }

    @Override
    public ViewController findSelfFor(TaskList<? extends AboutPanel> paging) {
        ViewController vc = super.findSelfFor(paging);
        if (vc == null) {
            Iterator<ViewController> iterator = this.screens.iterator();
            while(iterator.hasNext()) {
                vc = iterator.next().findSelfFor(paging);
                if (vc != null)
                    return vc;
            }
        }
        return vc;
    }

    @Override
    public void onLayoutChanged(int left, int top, int width, int height) {
        // A running animation is finished before the new layout is applied.
        cancelPending();
        super.onLayoutChanged(left, top, width, height);
    }

    @Override
    public void setAppearing(boolean animated) {
        if ((flags & 8) == 0) {
            final ViewController topScreen = getTopScreen();
            if (topScreen != null)
                topScreen.setAppearing(animated);
        }
        super.setAppearing(animated);
    }

    @Override
    public void setDisappearing(boolean animated) {
        super.setDisappearing(animated);
        if ((flags & 8) == 0) {
            final ViewController topScreen = getTopScreen();
            if (topScreen != null)
                topScreen.setDisappearing(animated);
        }
    }

    @Override
    public void setPresenting(boolean animated) {
        if ((flags & 8) == 0) {
            final ViewController topScreen = getTopScreen();
            if (topScreen != null)
                topScreen.setPresenting(animated);
        }
        super.setPresenting(animated);
    }

    @Override
    public void setIdle(boolean animated) {
        super.setIdle(animated);
        if ((flags & 8) == 0) {
            final ViewController topScreen = getTopScreen();
            if (topScreen != null)
                topScreen.setIdle(animated);
        }
    }

    @Override
    public boolean matches(Object event) {
        final ViewController topScreen = getTopScreen();
        if (topScreen != null) {
            if (topScreen.matches(event))
                return true;
            if (screens.size() > 1) {
                popTop(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleMenu() {
        final ViewController topScreen = getTopScreen();
        if (topScreen != null)
            topScreen.handleMenu();
    }

    @Override
    public boolean canTransition(boolean appearing, ViewController other, boolean animated) {
        // A stack in mid-transition refuses to appear or disappear inside a parent's transition.
        return isTransitioning() ? false : super.canTransition(appearing, other, animated);
    }

    @Override
    public void continueTransition() {
        if ((flags & 8) == 0)
            super.continueTransition();
        if ((flags & 0x100) == 0)
            ReflectBase.post(transitionRunnable);
    }

    @Override
    public void createContainer() {
        final ProgressActivity activity = getHostContext();
        final AbsoluteLayout layout = new TouchGuardLayout(activity);
        layout.setFrame(activity.bounds).setGravity(18);
        setContainer(layout);
    }

    @Override
    public CGSize getTranslation() {
        final float maxHeight = 480.0F;
        CGSize size;
        // An explicit offset, or a popover on top, uses the inherited size.
        if (offset == null) {
            final ViewController topScreen = getTopScreen();
            if (topScreen != null && !(topScreen instanceof Popover)) {
                if (topScreen.transition != null) {
                    final float scrimHeight = getScrim().getLayoutSize().height;
                    size = topScreen.getTranslation();
                    if (CGSize.equalTo(size, CGSize.ZERO))
                        return size;
                    final float total = size.height + scrimHeight;
                    final float height = !(total > 480.0F) ? total : maxHeight;
                    return CGSize.make(size.width, height);
                }
                return topScreen.getTranslation();
            }
        }
        size = super.getTranslation();
        return size;
    }

    @Override
    public boolean isFullScreen() {
        final ViewController topScreen = getTopScreen();
        return topScreen != null && topScreen.isFullScreen();
    }

    public ViewController getCurrentScreen() {
        return currentScreen;
    }

    /**
     * The screen at the end of the array, the target of any pending transition.
     */
    public ViewController getTopScreen() {
        return screens.last();
    }

    public GenericArray<ViewController> getScreens() {
        return screens;
    }

    /**
     * Pops every screen above the given one, leaving it on top; nothing happens when it is already
     * on top or not in the stack.
     */
    public void removeScreen(ViewController screen, boolean animated) {
        int i = this.screens.indexOf(screen);
        this.popToIndex(i, animated);
    }

    /**
     * Keeps screens 0 to index and pops the rest as one pop transition. Current popovers are first
     * popped one by one without animation, unless one sits directly above index. Screens other
     * than the current one are detached at once; finishTransition detaches the current one. For
     * example, with [A, B, P], P current and index 0, P is popped and finished immediately, then B
     * is removed and the pop from B to A begins.
     */
    private void popToIndex(int index, boolean animated) {
        int count = this.screens.size();
        if (index == -1 || index == count - 1) {
            return;
        }
        this.abortTransition();
        while (this.currentScreen instanceof Popover) {
            final int currentIndex = this.screens.indexOf(this.currentScreen);
            if (currentIndex == -1 || index == currentIndex - 1) {
                break;
            }
            this.popTop(false);
            // Completes the popover's removal at once, which makes the screen below it current for
            // the next loop test.
            this.abortTransition();
        }
        for (int i = this.screens.size() - 1; i > index; --i) {
            final ViewController screen = this.screens.get(i);
            if (screen != this.currentScreen) {
                screen.onParentChanged(null);
                screen.detach();
            }
            this.screens.removeAt(i);
        }
        final AbsoluteLayout container = (AbsoluteLayout)this.getDocuments();
        this.beginTransition(2 ,animated);
    }

    /**
     * Removes a screen below the top directly, without a transition; the top index or any index
     * outside 0 to size-2 pops the top screen unanimated instead. With three screens, index 1 is
     * removed silently and index 2 calls popTop(false).
     */
    public void removeScreenAt(int index) {
        final int last = this.screens.size() - 1;
        if (index >= 0 && index < last) {
            final ViewController screen = this.screens.get(index);
            if (screen != this.currentScreen) {
                screen.onParentChanged(null);
                screen.detach();
            }
            this.screens.removeAt(index);
        } else {
            this.popTop(false);
        }
    }

    /**
     * Pops only the top screen by keeping everything up to the one below it; a stack of one screen
     * is left unchanged.
     */
    public void popTop(boolean animated) {
        int n = this.screens.size();
        if (n > 1) {
            this.removeScreen(this.screens.get(n - 2), animated);
            return;
        }
    }

    /**
     * Frames the screen's view at the given vertical offset inside this stack's container.
     */
    public void layoutScreen(final ViewController screenVC, int screenIndex, int top, int width, int height) {
        ViewGroup container = screenVC.getDocuments();
        AbsoluteLayout.setFrame(container, 0, top, width, height);
    }

    /**
     * Lays out a screen before it is shown. Inside a popover, the popover and then its parent
     * stack are laid out first, which repeats up through nested popovers; the popover's parent
     * must be a ScreenStack. A normal screen starts below the scrim when it has a transition
     * holder: in an 800-high container with a 48-high scrim it is framed at y 48, 752 high. A
     * popover gets the whole container.
     */
    public void prepareScreen(ViewController nextVC) {
        ViewController parent = this.getParent();
        if (parent instanceof Popover) {
            // If stacked, update one further up.
            Popover up = (Popover)parent;
            up.prepareScreen(this);
            
            ScreenStack parentStack = (ScreenStack)up.getParent();
            parentStack.prepareScreen(up);
        }

        final AbsoluteLayout container = (AbsoluteLayout)this.getDocuments();
        ViewGroup.LayoutParams containerParams = container.getLayoutParams();
        if (!(nextVC instanceof Popover)) {
            int top = 0;
            if (nextVC.transition != null)
                top += this.getScrim().getLayoutParams().height;

            if (nextVC instanceof TaskOwner) {
                TaskList next = ((TaskOwner)nextVC).getTaskList();
                if (next != null) {
                    // Let the content know the container size
                    CGSize layoutSize = AbsoluteLayout.getSize(container);
                    next.setSize(layoutSize.width, layoutSize.height);
                }
            }

            this.layoutScreen(nextVC, 0, top, containerParams.width, containerParams.height - top);
        } else {
            ((Popover)nextVC).layoutPopover(0, 0, containerParams.width, containerParams.height);
        }
    }

    /**
     * Appends a screen with an unanimated push and returns this stack for chaining.
     */
    public ScreenStack pushScreen(ViewController screenVC) {
        this.replaceScreen(screenVC, false);
        return this;
    }

    /**
     * Pops the given screen and every screen above it; nothing happens for the bottom screen or a
     * screen not in the stack.
     */
    public void popBelow(ViewController screen, boolean animated) {
        int n = this.screens.indexOf(screen);
        if (n != -1) {
            --n;
        }
        this.popToIndex(n, animated);
    }

    /**
     * Adds a screen at the given position at once, with no transition and no change to
     * currentScreen.
     */
    public void insertScreen(ViewController screenVC, int index) {
        this.addChild(screenVC);
        this.screens.insert(screenVC, index);
        screenVC.onChildRemoved(this);
    }

    /**
     * Cancels any transition, then appends the screen and starts a push; addChild is skipped when
     * the screen is the one already shown.
     */
    public void replaceScreen(ViewController screenVC, final boolean animated) {
        this.abortTransition();
        if (screenVC != this.currentScreen)
            this.addChild(screenVC);

        this.screens.add(screenVC);

        final AbsoluteLayout container = (AbsoluteLayout)this.getDocuments();

        this.beginTransition(1 << 0, animated);
    }

    /**
     * Shows a TaskList on the backdrop surface behind the screens. A list that already is the
     * renderer's source is only redrawn, and only when focusedTab is true; a different list
     * becomes the source. Null clears the source when a backdrop exists.
     */
    public void showContent(TaskList<? extends AboutPanel> paging, boolean focusedTab) {
        final RenderThread local = this.getHostContext().panel;
        if (paging != null) {
            paging.setRedrawFlag(focusedTab);
            RenderSurface surface = this.ensureBackdrop(paging.hasAlpha());
            if (local.source == paging) {
                if (focusedTab)
                    surface.redrawIfReady();
            } else
                local.setSource(paging);
            
        } else {
            if (this.backdrop != null) {
                local.setSource(null);
            }
        }
    }

    /**
     * Returns the backdrop, replaced by a new HistoryWriter when it is not one. A new surface is
     * framed to the container and added at index 0 so it draws behind every screen; the old one is
     * marked not ready and handed to the renderer as previousLayer.
     */
    private RenderSurface ensureBackdrop(boolean useStencilBuffer) {
        final RenderThread local = this.getHostContext().panel;
        final RenderSurface initial = this.backdrop;
        RenderSurface result = initial;

        // Reuse the backdrop when it already is a HistoryWriter.
        if (!(result instanceof HistoryWriter))
            result = new HistoryWriter(this.getContainer().getContext(), local);

        if (result != initial) {
            this.backdrop = result;
            final AbsoluteLayout container = this.getContainer();
            final CGSize cgSize = container.getLayoutSize();
            AbsoluteLayout.setFrame(result, 0.0f, 0.0f, cgSize.width, cgSize.height).setGravity(18);

            container.addView(result, 0);
            if (initial != null) {
                initial.ready = false;
                local.previousLayer = initial;
            }
            local.setLayer(result);
        }

        return result;
    }

    /**
     * Chooses the next transition by class. An existing one of the same class is kept, and if
     * instantiation throws, no transition is set.
     */
    public void setTransition(Class<? extends RecentFiles> tnsn) {
        if (transition2 != null) {
            if (transition2.getClass() == tnsn)
                return;
        }

        transition2 = null;

        try {
            transition2 = (RecentFiles)tnsn.newInstance();
        } catch (Exception e) {
        }
    }

    /**
     * Maps a style number to a transition: 5 to 8 slide, 9 and 10 swap, 14 to 16 scale; 0 and any
     * other value leave none. A SlideTransition already holding the same direction is kept; any
     * other is replaced.
     */
    public void setTransitionStyle(int style) {
        if (transition2 != null) {
            if (transition2 instanceof SlideTransition &&
                    ((SlideTransition)transition2).direction == style)
                return;
        }
        transition2 = null;

        if (style == 0)
            return;

        if (style >= 5 && style <= 8) {
            transition2 = new SlideTransition(style);
        
        } else if (style >= 9 && style <= 10) {
            transition2 = new SwapTransition(style);

        } else if (style >= 14 && style <= 16) {
            transition2 = new ScaleTransition(style);
        }
    }

    /**
     * Marks a transition as requested and the stack as busy, stores the operation in the low two
     * bits and the animated bit, then posts the runnable. For example, beginTransition(2, true)
     * sets bits 0x8, 0x10, 0x40, 0x80 and 0x2 and clears 0x200.
     */
    public void beginTransition(int operation, boolean animated) {
        flags |= 0x08; // TRANSITIONING
        flags |= 0x10;
        flags &= ~0x200;

        flags &= ~0x03;
        flags |= operation;

        flags |= 0x40;
        // Remember animated
        
        flags &= ~0x80; // ANIMATED
        if (animated)
            flags |= 0x80;

        ReflectBase.post(transitionRunnable);
    }

}
