/*
 * Builds tasks that draw one layout item's pixels into another and does the drawing on a
 * background thread. Each factory attaches the source as the first target and the output with role
 * 0, plus an optional alpha container (role 1) or helper proxy (role 3). It then sets the source
 * and destination rectangles, the scale and the copy flag, registers the task with TaskManager and
 * calls go. doInBackground picks a pixel path from the output type (BitmapSprite or TimImageProxy)
 * and the source type (TimImageProxy, BitmapSprite or IndexedItem), then calls onDone on the
 * output.
 */
package com.ixrerel.Shared.Tasks;

import IxraRio.CGRect;

import app.core.ErrorInfo;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.ixrerel.Shared.BinaryPredicate;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.ChainNode;
import com.ixrerel.Shared.IndexedItem;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TileGroup;
import com.ixrerel.Shared.TimImageProxy;

import java.lang.reflect.Method;

public class BitmapDrawTask extends SCImageTask {
	private final CGRect sourceRect = new CGRect();
	private final CGRect destRect = new CGRect();
	private float scaleX, scaleY;
	/**
	 * Read only on the path that copies a BitmapSprite into a proxy; when false, that path copies
	 * nothing.
	 */
	private boolean needsCopy;

	/**
	 * Zero means no background; a nonzero color is blended into premultiplied output drawn into a
	 * BitmapSprite, and it also turns off the sprite's alpha.
	 */
	int backgroundColor;

	private BitmapDrawTask () {}

	// - scale is relative to the target task scale
	public static BitmapDrawTask createScaled (LayoutItem item, LayoutItem task) {
		// The item is the source and the task is the output attached with role 0; this method
		// neither registers the task nor starts it, which the callers do.
		final BitmapDrawTask t = (BitmapDrawTask)new BitmapDrawTask().attach(item);
		t.attachTo(task, 0);

		final float taskScale = task.scale;
		final CGRect rect = t.sourceRect;

		// source rectangle in target coordinates, scaled by the target scale
		rect.copyFrom((Object)item.bounds);
		// Example: item x 110, task x 100 and task scale 2 give a source x of 20, and a width of
		// 50 becomes 100.
		rect.x = (rect.x - task.bounds.x) * taskScale;
		rect.y = (rect.y - task.bounds.y) * taskScale;
		rect.width *= taskScale;
		rect.height *= taskScale;

		// With item scale 1 and task scale 2 this is 0.5, so the 100-pixel source width above maps
		// to a destination width of round(100 * 0.5) = 50.
		t.scaleX = t.scaleY = item.scale / taskScale;

		t.destRect.set(0.0f, 0.0f, Math.round(rect.width * t.scaleX), Math.round(rect.height * t.scaleY));

		return t;
	}

	public static ObjectTask create (LayoutItem item, LayoutItem task, Object target, Method cb, boolean useTiles) {
		return item instanceof TileGroup ? TileSampleTask.startSampling(item, task, null, target, cb, useTiles)
				: createSimple(item, task, target, cb);
	}

	// - clip off parts of item that end up outside the target
	public static ObjectTask createClipped (LayoutItem item, LayoutItem task, Object target, Method cb, boolean useTiles) {
		float destY = 0.0f;
		final TaskManager tm = TaskManager.getInstance();
		// Here the task item is the source and the item (or what it wraps) is the output; the task
		// is registered before its rectangles are set, and only go starts it.
		final BitmapDrawTask dt = (BitmapDrawTask)new BitmapDrawTask().attach(task);
		dt.addTarget(target, cb);
		tm.addTask(dt);

		final CGRect bounds = item.bounds;
		float destX = bounds.x - task.bounds.x;
		final float offsetY = bounds.y - task.bounds.y;
		float width = bounds.width + 0.0f;
		float height = 0.0f + bounds.height;

		final float srcX;
		// Example: item x 90 and task x 100 give destX -10, so 10 units of the source are skipped
		// (srcX 10), drawing starts at 0 and a width of 50 drops to 40.
		if (destX < 0.0f) {
			srcX = 0.0f - destX;
			destX = 0.0f;
		} else
			srcX = 0.0f;

		final float srcY;
		if (offsetY < 0.0f)
			srcY = 0.0f - offsetY;
		else {
			destY = offsetY;
			srcY = 0.0f;
		}

		width -= srcX;
		height -= srcY;
		// Far edges are clipped to the task size, so a width of 40 at destX 0 in a task 30 wide
		// becomes 30; destRect keeps these unscaled sizes while the scale is the task scale.
		if (destX + width > task.width)
			width = task.width - destX;
		if (destY + height > task.height)
			height = task.height - destY;

		dt.needsCopy = true;
		dt.sourceRect.set(srcX, srcY, width, height);
		dt.scaleX = dt.scaleY = task.scale;
		dt.destRect.set(destX, destY, width, height);

		// Sampling comes from the wrapped item, so the source offset shifts by the difference of the origins.
		if (item instanceof ChainNode) {
			item = ((ChainNode)item).getNext();
			dt.sourceRect.x += bounds.x - item.bounds.x;
			dt.sourceRect.y += bounds.y - item.bounds.y;
		}
		dt.attachTo(item, 0);
		dt.go();
		return dt;
	}

	public static ObjectTask createSimple (LayoutItem item, LayoutItem target, Object obj, Method cb) {
		// Note the swap: the target parameter is the source drawn into item. Its owner is set only
		// when it has none.
		if (null == target.getOwner())
			target.setOwner(item);
		final BitmapDrawTask dt = createScaled(target, item);
		if (null != cb)
			dt.addTarget(obj, cb);
		TaskManager.getInstance().addTask(dt);
		dt.go();
		return dt;
	}

	public static ObjectTask createWithBlend (LayoutItem item, LayoutItem target, BitmapSprite sprite,
											  int bgColor, Object obj, Method cb) {
		final BitmapDrawTask dt = createScaled(sprite, item);
		if (null != target) {
			// Role 1 makes the target the alpha container that doInBackground reads from slot 1;
			// the sprite's owner then becomes an identity pair that matches only these exact two
			// objects.
			dt.attachTo(target, 1);
			if (null == sprite.getOwner())
				sprite.setOwner(new BinaryPredicate.IdentityPairPredicate(item, target));
		} else if (null == sprite.getOwner())
			sprite.setOwner(item);
		dt.backgroundColor = bgColor;
		dt.addTarget(obj, cb);
		TaskManager.getInstance().addTask(dt);
		dt.go();
		return dt;
	}

	public static ObjectTask createCopy (LayoutItem src, LayoutItem dep, BitmapSprite out) {
		final BitmapDrawTask dt = (BitmapDrawTask)new BitmapDrawTask().attach(src);
		if (dep != null) {
			// Slot 3 is read as the helper proxy when a BitmapSprite is copied into an unflagged
			// proxy.
			dt.runSlot(dep, 3, true);
		}
		dt.attachTo(out, 0);
		dt.needsCopy = true;
		// copy entire rectangle, no scaling
		dt.sourceRect.set(0.0f, 0.0f, Math.round(out.getScaledWidth()), Math.round(out.getScaledHeight()));

		dt.scaleX = dt.scaleY = 1.0f;
		// The destination equals the source rectangle at scale 1, so the copy is pixel for pixel
		// from the origin.
		dt.destRect.copyFrom((Object)dt.sourceRect);

		TaskManager.getInstance().addTask(dt);
		dt.go();

		return dt;
	}

	public static ObjectTask createBlendedCopy (LayoutItem item, LayoutItem target, BitmapSprite sprite,
												int backgroundColor, Object obj, Method cb) {
		final TaskManager tm = TaskManager.getInstance();

		final BitmapDrawTask dt = (BitmapDrawTask)new BitmapDrawTask().attach(sprite);

		dt.backgroundColor = backgroundColor;
		dt.addTarget(obj, cb);

		// The task is registered before its slots are loaded; nothing runs until go at the end.
		tm.addTask(dt);

		if (null != target) {
			dt.attachTo(target, 1);
			if (null == sprite.getOwner())
				sprite.setOwner(new BinaryPredicate.IdentityPairPredicate(item, target));
		} else if (null == sprite.getOwner())
			sprite.setOwner(item);
		dt.attachTo(item, 0);
		dt.needsCopy = true;
		// copy entire rectangle, no scaling
		dt.sourceRect.set(0.0f, 0.0f, Math.round(sprite.getScaledWidth()), Math.round(sprite.getScaledHeight()));

		dt.scaleX = dt.scaleY = 1.0f;
		dt.destRect.copyFrom((Object)dt.sourceRect);

		dt.go();

		return dt;
	}


	// called from background
	@Override
	public void doInBackground () {
		final LayoutItem source = (LayoutItem)getFirstTarget();
		final TimImageProxy alphaContainer;
		final boolean premul;
		final int alphaImage;

		// premul is chosen in order: a flagged source needs no alpha image, an alpha proxy in slot
		// 1 supplies one, and otherwise there is no premultiplication.
		if (source.hasFlagBit()) {
			alphaImage = 0;
			premul = true;
		} else if (null != (alphaContainer = (TimImageProxy)getSlotValue(1))) {
			alphaImage = alphaContainer.nativeHandle;
			premul = true;
		} else {
			alphaImage = 0;
			premul = false;
		}

		final LayoutItem target = (LayoutItem)getResult();
		if (target instanceof BitmapSprite) {
			final Bitmap bmp;
			final BitmapSprite sprite = (BitmapSprite)target;

			// Alpha is kept only for premultiplied output with no background color to fill it.
			sprite.setHasAlpha(premul && 0 == backgroundColor);

			bmp = sprite.ensureBitmap();
			if (source instanceof TimImageProxy) {
				final TimImageProxy cfv = (TimImageProxy)source;
				final CGRect rect = sourceRect;
				TimImageProxy.sampleToBitmap(cfv.nativeHandle, alphaImage, rect.x, rect.y, rect.width, rect.height,
						scaleX, bmp, destRect.x, destRect.y, TimImageProxy.MODE_TWO);

				if (premul && 0 != backgroundColor)
					// blend with background
					TimImageProxy.blendBitmap_withBackgroundColor_rect(bmp, backgroundColor,
							(int)destRect.x, (int)destRect.y, (int)destRect.width, (int)destRect.height);
			} else if (source instanceof BitmapSprite) {
				final BitmapSprite cbmp = (BitmapSprite)source;
				final Canvas canvas = sprite instanceof CanvasSprite ? ((CanvasSprite)sprite).getCanvas() : new Canvas(bmp);
				final Paint paint = new Paint();

				// SRC mode replaces the destination pixels inside the rectangle instead of
				// compositing over them.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

				final BitmapShader shader = new BitmapShader(cbmp.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				final Matrix matrix = new Matrix();

				final float tgScale = sprite.scale;
				final CGRect tgBounds = sprite.bounds;
				final CGRect srcBounds = cbmp.bounds;

				// The shader maps source pixels into target pixels; for example, target scale 2
				// and source scale 1 give a factor of 2, and a source x of 10 against a target x
				// of 4 shifts by (10 - 4) * 2 = 12 pixels.
				final float fixScale = tgScale / cbmp.scale;
				matrix.setScale(fixScale, fixScale);
				matrix.postTranslate((srcBounds.x - tgBounds.x) * tgScale, (srcBounds.y - tgBounds.y) * tgScale);
				shader.setLocalMatrix(matrix);

				paint.setShader(shader);
				final CGRect rect2 = destRect;
				canvas.drawRect(rect2.x, rect2.y, rect2.x + rect2.width, rect2.y + rect2.height, paint);
			} else if (source instanceof IndexedItem) {
				// Fills the whole bitmap, not just destRect, unlike the proxy branch below.
				bmp.eraseColor(((IndexedItem)source).state);
			}
		} else {
			final TimImageProxy cfv = (TimImageProxy)target;
			final int outp = ((TimImageProxy)target).nativeHandle;

			if (source instanceof TimImageProxy) {
				final TimImageProxy cfv2 = (TimImageProxy)source;
				final CGRect rect = sourceRect;
				TimImageProxy.sample(cfv2.nativeHandle, outp, scaleX, rect.x, rect.y, rect.width, rect.height,
						destRect.x, destRect.y);

				// A flagged source sets premul without an alpha image, so this step is skipped for
				// it.
				if (premul && alphaImage != 0 && !cfv2.hasFlagBit())
					TimImageProxy.premultiplyWithAlpha(outp, outp, alphaImage);
			} else if (source instanceof BitmapSprite) {
				final BitmapSprite cbmp = (BitmapSprite)source;
				int flags = cfv.flags;

				final TimImageProxy helper;
				// Only an unflagged output takes the slot 3 helper and adds flag 0x200; the helper
				// gets its own onDone once the copy is done.
				if (!cfv.hasFlagBit()) {
					helper = (TimImageProxy)getSlotValue(3);
					flags |= 0x200;
				} else
					helper = null;
				if (needsCopy) {
					TimImageProxy.copyFromBitmap(outp, null != helper ? helper.nativeHandle : 0, cbmp.getBitmap(), flags);
					if (null != helper)
						helper.onDone((ErrorInfo)null);
				}
			} else if (source instanceof IndexedItem) {
				TimImageProxy.fillWithColor(outp, ((IndexedItem)source).state,
						(int)destRect.x, (int)destRect.y, (int)destRect.width, (int)destRect.height);
			}
		}

		// This runs after any branch, even when the source matches none of the types and nothing
		// was drawn.
		target.onDone((ErrorInfo)null);
	}
}
