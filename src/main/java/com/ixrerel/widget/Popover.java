/*
 * A ScreenStack shown as a floating panel placed next to an anchor rect and view. createContainer
 * builds a touch-intercepting layout the size of the host bounds, and onContainerAttached adds the
 * inner panel (container2) that holds the content. prepareScreen chooses the panel background,
 * sizes the child's view in dp and sizes the panel around it. layoutPopover then places the outer
 * container beside the anchor and keeps it inside the available width. The delegate is held
 * weakly: it gets onDismissed at most once and onDetached when a null child is removed.
 */
package com.ixrerel.widget;

import IxraRio.CGRect;
import IxraRio.CGSize;

import android.view.View;

import app.core.GenericArray;
import app.core.ReflectBase;
import app.view.AbsoluteLayout;
import app.view.Insets;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;

import com.ixrerel.picsayfree.R;

import java.lang.ref.WeakReference;

@SuppressWarnings("UnusedDeclaration")
public class Popover extends ScreenStack {
	private WeakReference<PopoverDelegate> listener;
	private AbsoluteLayout container2;
	final CGRect anchorRect = new CGRect();
	/**
	 * Arrow insets in dp, scaled by Scale.scale wherever they are used. onParentChanged zeroes the
	 * right or left inset once an anchor view is set.
	 */
	final Insets arrowInsets = new Insets(22.0F, 48.0F, 22.0F, 48.0F);
	final CGSize popoverSize = new CGSize();
	/**
	 * 1 aligns the popover's left edge to the anchor's x, 3 aligns its right edge to the anchor's
	 * max x, and any other value centres it on the anchor.
	 */
	int arrowDirection;
	int backgroundRes;
	/**
	 * Set by dismiss and never cleared in this class, so the delegate hears onDismissed at most
	 * once.
	 */
	boolean dismissing;
	View anchorView;
	Object tag;

	public Popover(ProgressActivity hostContext) {
		super(hostContext);
	}

	@Override
	public AbsoluteLayout getContainer() {
		return container2;
	}

	public ViewController getContentController() {
		return getTopScreen();
	}

	public PopoverDelegate getListener() {
		return listener != null ? listener.get() : null;
	}

	public void dismiss() {
		PopoverDelegate listener;
		if ((listener = getListener()) != null && !dismissing) {
			dismissing = true;
			listener.onDismissed(this);
		}
	}

	public Popover setParentPopover(ViewController parentPopover) {
		index = 13;
		return (Popover) pushScreen(parentPopover);
	}

	@Override
	public void createContainer() {
		ProgressActivity context = getHostContext();
		AbsoluteLayout container = new TouchInterceptLayout(context);
		container.setFrame(context.bounds);
		setContainer(container);
	}

	@Override
	public void onContainerAttached() {
		// The panel starts with a 1 by 1 frame. prepareScreen gives it its real frame once content
		// is added.
		AbsoluteLayout container = (AbsoluteLayout) getDocuments();
		CGSize size = container.getLayoutSize();
		float width = size.width;
		float height = size.height;
		PanelOwner panel = new PanelOwner(container.getContext());
		AbsoluteLayout.setFrame(panel, 0.0F, 0.0F, 1, 1);
		this.container2 = panel;
		container.addView(panel);
	}

	@Override
	public void prepareScreen(ViewController child) {
		int top, left;
		float scale = Scale.scale;
		View documents = child.getDocuments();
		AbsoluteLayout container = this.container2;

		// A background is applied only if the panel has none yet. Index 14 or 15 falls back to a
		// translucent colour, and any other index falls back to the padded drawable.
		if (container.getBackground() == null) {
			int backgroundRes = this.backgroundRes;
			if (backgroundRes == 0) {
				switch (getIndex()) {
				case 14:
				case 15:
					backgroundRes = R.color.panel_translucent;
					break;
				default:
					backgroundRes = R.drawable.panel_padded;
					break;
				}
			}
			container.setBackgroundResource(backgroundRes);
		}

		left = container.getPaddingLeft();
		top = container.getPaddingTop();
		{
			int right = container.getPaddingRight(), bottom = container.getPaddingBottom();
			CGSize translation = child.getTranslation();
			// A positive width from the child wins. Otherwise an earlier width is kept, or the
			// default is 320 dp. For example, with scale 2 and a host 640 px wide, 320 dp is 640
			// px, which reaches the host width, so the width drops to 300.
			if (translation.width > 0.0F) {
				popoverSize.width = translation.width;
			}
			else if (popoverSize.width <= 0.0F) {
				popoverSize.width = 320.0F;
				if (Math.round(popoverSize.width * Scale.scale) >= getHostContext().bounds.width()) {
					popoverSize.width = 300.0F;
				}
			}
			if (translation.height > 0.0F) {
				popoverSize.height = translation.height;
			}
			else if (popoverSize.height <= 0.0F) {
				// keep the popover inside the space left below the anchor
				popoverSize.height = 480.0F;
				// Index 8 measures the available height from the top. Other indexes measure it
				// from the anchor's bottom. For example, with an anchor at y 100 and height 40, a
				// host 1200 px tall and scale 2, the space is 600 - 140 - 10 = 450 dp, so the
				// default 480 becomes 450.
				float thisY = getIndex() == 8 ? 0.0F : anchorRect.y + anchorRect.height, availY = getHostContext().bounds.height() / Scale.scale - thisY - 10.0F;
				if(popoverSize.height > availY) {
					popoverSize.height = availY;
				}
			}
			// The content view sits at the panel's padding, converted to dp, and takes the chosen
			// dp size.
			AbsoluteLayout.setFrameDp(documents, left / scale, top / scale, popoverSize.width, popoverSize.height).setGravity(0);
			{
				AbsoluteLayout.AbsoluteLayoutParams ps = (AbsoluteLayout.AbsoluteLayoutParams) documents.getLayoutParams();
				int offsetLeft = Math.round(arrowInsets.left * scale);
				// The panel is offset by the scaled arrow insets and sized to the content's pixel
				// size plus the padding on both sides.
				AbsoluteLayout.setFrame(container, Math.round(arrowInsets.top * scale), offsetLeft, ps.width + left + right, ps.height + top +bottom);
			}
		}
	}

	public void ensureBackdrop(boolean allowEnd) {
		dismiss();
		// After dismissing, it calls dismissPopoverAnimated through reflection and passes allowEnd
		// as the animated flag.
		ReflectBase.invokeMethod(this, ReflectBase.findMethod(Popover.class, "dismissPopoverAnimated", new Class[]{boolean.class}), false, new Object[]{allowEnd});
	}

	public void dismissPopoverAnimated(boolean animated) {
		dismiss();
		ViewController parent = getParent();
		if (parent instanceof ScreenStack) {
			ScreenStack controller = (ScreenStack) parent;
			GenericArray<ViewController> stack = controller.getScreens();
			int index = stack.indexOf(this);
			// Removes the screen just below this popover in its parent stack. Nothing happens when
			// the popover is at the bottom or not in the stack.
			if(index != -1 && index > 0) {
				ViewController previous = stack.get(index - 1);
				controller.removeScreen(previous, animated);
			}
		}
	}

	public void setAnchor(CGRect anchor, View anchorView) {
		setAnchor(anchor, anchorView, 0);
	}

	public void setBackgroundRes(int backgroundRes) {
		this.backgroundRes = backgroundRes;
	}

	public void setAnchor(CGRect anchor, View anchorView, int arrowDirection) {
		this.anchorRect.copyFrom((Object) anchor);
		this.anchorView = anchorView;
		this.arrowDirection = arrowDirection;
	}

	public void setListener(PopoverDelegate listener) {
		if (getListener() != listener) {
			this.listener = listener != null ? new WeakReference<>(listener) : null;
		}
	}

	@Override
	public void onParentChanged(ViewController parent) {
		// A null parent dismisses the popover. With an anchor view, index 8 drops the right inset
		// and other indexes drop the left inset, before the superclass sees the change.
		if (parent == null) {
			dismiss();
		} else if (anchorView != null) {
			if (getIndex() == 8) {
				arrowInsets.right = 0.0F;
			} else {
				arrowInsets.left = 0.0F;
			}
		}
		super.onParentChanged(parent);
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public View getContentView() {
		getDocuments();
		return container2;
	}

	/**
	 * Places the outer container beside the anchor. Width and height come from the content
	 * controller's layout params, and the docs arguments describe the area the container must fit
	 * inside.
	 */
	public void layoutPopover(int docsLeft, int docsTop, int docsWidth, int docsHeight) {
		int width, height, paddingLeft, paddingTop, paddingRight, paddingBottom;
		float left, top;
		float scale = Scale.scale;
		float padding = 8 * scale;

		AbsoluteLayout container = (AbsoluteLayout) getDocuments();
		ViewController parent = getContentController();
		AbsoluteLayout.AbsoluteLayoutParams lps = (AbsoluteLayout.AbsoluteLayoutParams) parent.getDocuments().getLayoutParams();
		height = lps.height;
		width = lps.width;

		View contentView = container2;
		int index = getIndex();
		paddingLeft = contentView.getPaddingLeft();
		paddingTop = contentView.getPaddingTop();
		paddingRight = contentView.getPaddingRight();
		paddingBottom = contentView.getPaddingBottom();

		// An anchor with zero x and zero width spans the full docs width. An anchor with zero y
		// and zero height takes the anchor view's height.
		if (anchorRect.x == 0 && anchorRect.width == 0) {
			anchorRect.width = docsWidth / scale;
		}
		if (anchorRect.y == 0 && anchorRect.height == 0 && anchorView != null) {
			anchorRect.height = anchorView.getLayoutParams().height / scale;
		}

		// Index 8 aligns to the bottom, above the anchor view. Index 16 sits above the anchor and
		// is clamped at 0. Any other index sits just below the anchor.
		if (index == 8) {
			top = docsHeight - height;
			if (anchorView != null) {
				top -= anchorView.getLayoutParams().height;
			}
		}
		else {
			if (index == 16) {
				top = anchorRect.y * scale - lps.height - paddingTop - paddingBottom;
				if (top < 0) {
					top = 0;
				}
			} else {
				top = (anchorRect.y + anchorRect.height) * scale;
			}
		}

		// For example, an anchor at x 100 with width 40, scale 2 and a content width of 300
		// centres to 240 - 150 = 90 px. With docsWidth 360 and padding 16, 90 + 300 exceeds 344,
		// so left becomes 360 - 16 - 300 = 44.
		if (arrowDirection == 1) {
			left = anchorRect.x * scale;
		} else if (arrowDirection == 3) {
			left = CGRect.maxX(anchorRect) * scale - lps.width;
		} else {
			float centerX = CGRect.centerX(anchorRect) * scale;
			left = CGRect.centerX(anchorRect) * scale - lps.width / 2;
		}

		if (left < padding) {
			left = padding;
		} else if ((left + lps.width > (docsWidth - padding))) {
			left = docsWidth - padding - lps.width;
		}

		{
			final int offsetLeft = Math.round(arrowInsets.left * scale);
			final int offsetRight = Math.round(arrowInsets.right * scale);
			final int offsetTop = Math.round(arrowInsets.top * scale);
			final int offsetBottom = Math.round(arrowInsets.bottom * scale);

			// The frame is moved back by the padding and the scaled insets, and grown by them, so
			// the content lands at left and top. docsLeft and docsTop move the result into the
			// parent's coordinates.
			AbsoluteLayout.setFrame(container, left - paddingLeft - offsetTop + docsLeft, top - offsetLeft + docsTop, offsetBottom + (paddingLeft + width + paddingRight + offsetTop), height + paddingTop + paddingBottom + offsetLeft + offsetRight);
		}
	}

	@Override
	public void onChildRemoved(ViewController child) {
		// Removing a null child tells the delegate the popover was detached before the superclass
		// handles the removal.
		if (child == null) {
			PopoverDelegate listener = getListener();
			if (listener != null) {
				listener.onDetached(this);
			}
		}
		super.onChildRemoved(child);
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public static interface PopoverDelegate {
		public void onDetached(Popover popover);

		public void onDismissed(Popover popover);
	}
}
