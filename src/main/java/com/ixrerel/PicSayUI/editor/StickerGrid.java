/*
 * Shows one sticker category as a grid of cells and turns a tapped cell into a new sticker or
 * shape for the parent StickerGroup. onContainerAttached inflates the grid, sizes its columns,
 * optionally adds a header cell above it, installs a StickerAdapter and registers with the
 * StickerManager. Cells with no drawable yet ask the manager to load it, and onEntryLoaded later
 * fills the adapter slot and refreshes the cell if it is on screen. Taps on cells and on the
 * header both go through drawItem. setPack must be called before the grid is attached, and the
 * manager listener is removed when the parent is cleared.
 */
package com.ixrerel.PicSayUI.editor;

import IxraRio.CGPoint;
import IxraRio.CGRect;
import IxraRio.CGSize;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.RootLayout;
import app.view.Scale;
import app.view.ViewController;

import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.sticker.StickerCategory;
import com.ixrerel.PicSay.sticker.StickerEntry;
import com.ixrerel.PicSay.sticker.StickerManager;
import com.ixrerel.PicSayUI.Legacy.DrawUtils;
import com.ixrerel.PicSayUI.Legacy.ImageDrawable;
import com.ixrerel.PicSayUI.Legacy.OutlinedTextDrawable;
import com.ixrerel.PicSayUI.Legacy.PathDrawable;
import com.ixrerel.PicSayUI.PhotoEditController;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.picture.StrokeStyle;
import com.ixrerel.picsayfree.R;

public class StickerGrid extends ViewController implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, StickerManager.EntryListener {
	/**
	 * Zero means no header. setPack sets it to 1 as a flag, and onContainerAttached replaces that
	 * with the negated header height plus margin, which onScroll uses as the header's offset; at a
	 * Scale.scale of 2 that is -(88 + 12) = -100.
	 */
	int headerHeight;
	ImageView header;

	StickerCategory pack;
	/**
	 * The sticker currently being edited, or null; its id and shape style can carry over to what
	 * is picked here.
	 */
	StickerDrawable source;
	/**
	 * When true, the new item takes over source's id instead of keeping its own.
	 */
	boolean reversed;
	/**
	 * When true, the column width comes from the computed cell size instead of the manager's size.
	 */
	boolean scaled;


	public StickerGrid(ProgressActivity context) {super(context);}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		StickerGroup sg = (StickerGroup) getParent();
		// A grid that is not the top screen of its group does not act on taps.
		if (sg.getTopScreen() != this) return;

		StickerAdapter a = (StickerAdapter) l.getAdapter();
		if (a != null) {
			Drawable d = (Drawable) a.getItem(position);
			if (d != null) {
				String name = StickerManager.getInstance().getName((short) id);
				drawItem(l.getContext().getResources().getColor(R.color.grid_stickers_background), v, name, pack.getValue(position), 0, d);
			}
		}
	}

	/**
	 * Works out the cell's centre in the coordinates where accumulateOffset stops by adding the
	 * parents' offsets to the cell's origin, then half the padded content size. For example, a
	 * 72-pixel cell at (10,20) in a parent at (0,100) with padding 4 gives (10+4+32, 20+100+4+32)
	 * = (46,156). A PathDrawable opens a ShapeStylePanel; any other drawable becomes a
	 * StickerDrawable whose values and clip go to the group before its listener is told.
	 */
	private void drawItem(int defaultColor, View v, String name, Object data, int flags, Drawable d) {
		StickerGroup sg = (StickerGroup) getParent();

		int[] point = new int[] {v.getLeft(), v.getTop()};
		accumulateOffset(point, v);

		int cw0 = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
		int ch0 = v.getHeight() - v.getPaddingTop() - v.getPaddingBottom();
		float offsetX = point[0] + v.getPaddingLeft() + (cw0 * 0.5f);
		float offsetY = point[1] + v.getPaddingTop() + (ch0 * 0.5f);

		// The clip rectangle is the whole cell, padding included, in the group's documents view
		// coordinates.
		CGPoint o = AbsoluteLayout.convertPoint(v, 0, 0, sg.getDocuments());
		int clipX = (int) o.x, clipY = (int) o.y;
		Rect clipRect = new Rect(clipX, clipY, clipX + v.getWidth(), clipY + v.getHeight());

		if (d instanceof PathDrawable) {
			StrokeStyle gs = new StrokeStyle();
			((PathDrawable) d).copyTo(gs);
			gs.style = new StrokeStyle.PaintStyle();
			gs.style.reset();
			OutlineElement e = (OutlineElement) new OutlineElement().setShapeWithName(gs, name);

			// Only a PhotoEditController listener sets e.scale, so that the shape's larger extent
			// fills half the smaller visible side; for example, a 600-unit short side and a
			// 100-unit shape give 300 / 100 = 3.
			StickerGroup.Listener listener = sg.getListener();
			if (listener instanceof PhotoEditController)
			{
				// fit the shape to half of the visible document area
				PhotoEditController photoController = (PhotoEditController) listener;
				PicDocument document = (PicDocument) ((ObjectSelectionController)photoController.getContent()).getDocument();

				LayoutItem viewport = document.getViewport();
				float scale = document.getScale();
				CGRect b = viewport.bounds;

				float vw = b.width;
				float vh = b.height;

				PanZoomListener panZoom = photoController.bottomBar.getZoomController();

				float ptw = Math.max(gs.right, gs.bottom);

				float targetScale = 0;
				// At or below the fit scale the viewport bounds are used; when zoomed in, the
				// on-screen canvas is mapped to content coordinates and divided by the document
				// scale.
				if (panZoom.getScale() <= panZoom.getFitScale())
				{
					targetScale = (vw < vh ? ((vw * 0.5f) / ptw) : ((vh * 0.5f) / ptw));
				}
				else
				{
					CGSize canvasBounds = photoController.bottomBar.getSize();
					CGRect viewRect = panZoom.toContentRect(0, 0, canvasBounds.width, canvasBounds.height);
					vw = viewRect.width;
					vh = viewRect.height;
					vw /= scale;
					vh /= scale;
					targetScale = (vw < vh ? ((vw * 0.5f) / ptw) : ((vh * 0.5f) / ptw));
				}
				e.scale = targetScale;
			}


			float tdw = Scale.scale;
			boolean stretched = e.isStretched();
			float gridScale;
			// Stretched shapes reset their style and measure against a fixed width of 290; others
			// use the factor that fits the cell's content box, divided by Scale.scale to leave
			// pixels.
			if (stretched) {
				e.shapeStyle.setDefaults();
				gridScale = 290 / (float) e.width;
			}
			else {
				float s0 = Math.min(cw0 / e.width, ch0 / e.height);
				gridScale = s0 / tdw;
			}

			// The centre goes from pixels to scale-independent units, matching gridScale.
			offsetX /= tdw;
			offsetY /= tdw;
			e.setTransform(offsetX, offsetY, e.scale, 0);

			StrokeStyle.PaintStyle style = null;
			if (source != null) {
				if (reversed) e.id = source.id;
				style = source.shapeStyle;

				// The source's style is kept as is unless exactly one of the source and the new
				// shape is stretched. In that case it is rebuilt from the source's stroke colour,
				// or fill colour when there is no stroke, and its miter limit, with fixed flag
				// values.
				if (style != null && stretched != source.isStretched()) {
					if (stretched) {
						if (style.hasStroke()) {
							style = new StrokeStyle.PaintStyle(0, style.strokeColor,
									style.getJoinType() | 0x80000,
									style.strokeWidth, style.miterLimit
							);
						}
						else {
							style = new StrokeStyle.PaintStyle(0, style.fillColor,
									983042,
									4.0f, style.miterLimit
							);
						}
					}
					else if (style.hasWideLimit()) {
						style = new StrokeStyle.PaintStyle(0, style.strokeColor,
								983042,
								style.strokeWidth, style.miterLimit
						);
					}
				}
			}

			// The last argument is the ratio of the preview scale to the element's own scale.
			ViewController ssp = new ShapeStylePanel(sg.getHostContext()).bind(e, style, reversed, gridScale / e.scale);
			sg.replaceScreen(ssp, true);
		}
		else {
			StickerDrawable entry;
			if (d instanceof OutlinedTextDrawable) {
				StrokeStyle layer = ((OutlinedTextDrawable) d).getLayer();
				entry = new StickerDrawable().setShapeWithName(layer, name);
			}
			else {
				CGRect r = ((ImageDrawable) d).getBitmapSource().bounds;
				entry = new StickerDrawable().setSize(r.width, r.height, name);
				entry.flags |= flags;
				if (data instanceof ColorMatrix) entry.setMatrix((ColorMatrix) data);
			}

			float tdw = Scale.scale;
			// Uses the same fit-to-cell factor and unit conversion as the shape path.
			entry.setTransform(offsetX / tdw, offsetY / tdw, Math.min(cw0 / entry.width, ch0 / entry.height) / tdw, 0);
			if (source != null && reversed) entry.id = source.id;

			// The group keeps the sticker's values, a scale of 1, the cell's rectangle and the
			// background colour for the transition drawn in checkState.
			sg.setClip(entry, 1, clipRect, defaultColor);
			sg.notifyChanged(this, entry);
		}
	}

	/**
	 * Returns this so the caller can chain setters, as StickerGroup does to set scaled.
	 */
	public StickerGrid setPack(StickerCategory pack, StickerDrawable entry, boolean reversed, boolean hasHeader) {
		if (hasHeader) headerHeight = 1;

		this.pack = pack;
		source = entry;
		this.reversed = reversed;
		return this;
	}

	/**
	 * Adds each ancestor's position minus its scroll offset to point. It stops at a RootLayout or
	 * when the parent is no longer a View.
	 */
	public void accumulateOffset(int[] point, View view) {
		ViewParent parent = view.getParent();
		while (parent != null && parent instanceof View) {
			View pv = (View) parent;
			if (pv instanceof RootLayout) break;
			point[0] = point[0] + (pv.getLeft() - pv.getScrollX());
			point[1] = point[1] + (pv.getTop() - pv.getScrollY());

			parent = pv.getParent();
		}
	}

	/**
	 * Holds one drawable slot per item in the pack. The slots start null and are filled only by
	 * onEntryLoaded.
	 */
	protected static class StickerAdapter extends BaseAdapter {
		final StickerCategory pack;
		final Drawable[] drawables;
		final int cellSize;
		final int offset = 0;


		public StickerAdapter(StickerCategory pack, int width) {
			this.pack = pack;
			drawables = new Drawable[pack.getCount()];
			cellSize = width;
		}

		@Override
		public int getCount() {
			return drawables.length;
		}

		@Override
		public Object getItem(int position) {
			return (position >= 0 && position <= drawables.length ? drawables[position] : null);
		}

		@Override
		public long getItemId(int position) {
			return (position >= 0 && position <= drawables.length ? pack.ids[position] : -1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();

			ImageView image;
			// Recycled cells keep their layout params, so only new cells get the square cellSize.
			if (convertView == null) {
				image = new ImageView(context);
				image.setLayoutParams(new GridView.LayoutParams(cellSize, cellSize));
				image.setAdjustViewBounds(false);
			}
			else {
				image = (ImageView) convertView;
			}
			image.setId(position + 1);

			Drawable d = drawables[position];
			if (d != null) {
				// Bitmaps are centred without being enlarged, while vector drawables are scaled to
				// fit the cell.
				image.setScaleType(d instanceof ImageDrawable ? ImageView.ScaleType.CENTER_INSIDE: ImageView.ScaleType.FIT_CENTER);
				image.setImageDrawable(d);
				image.setTag(null);
			}
			else {
				// Asks the manager for the missing sticker at cell size. The cell stays blank
				// until onEntryLoaded fills the slot.
				StickerManager.getInstance().addSticker(pack.ids[position], pack.getValue(position), 0, cellSize);
				image.setImageDrawable(null);
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				image.setTag(null);
			}

			return image;
		}
	}

	@Override
	public void onContainerAttached() {
		// Must run after setPack, since it reads pack, scaled and the headerHeight flag.
		AbsoluteLayout container = (AbsoluteLayout) getDocuments();
		CGSize size = container.getLayoutSize();
		float clientWidth = size.width;
		float clientHeight = size.height;

		Context context = container.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GridView grid = (GridView) inflater.inflate(R.layout.sticker_grid, container, false);
		grid.setId(android.R.id.list);
		AbsoluteLayout.setFrameDp(grid, 0, 0, clientWidth, clientHeight).setGravity(18);

		/* grid style */
		float cellSize = (float) Math.floor((clientWidth - 40) / 5f);
		// Five columns share the width less 40 units, capped at 64. For example, a width of 300
		// gives floor(260 / 5) = 52, and 400 gives 72, which is capped to 64.
		cellSize = Math.min(cellSize, 64);

		StickerManager manager = StickerManager.getInstance();
		final int size0 = (scaled ? Math.round(cellSize * Scale.scale) :  manager.getSize());
		grid.setColumnWidth(size0);
		container.addView(grid);

		// The header lives in the container, not the grid. The grid's top padding leaves room for
		// it, and with clipping to padding off the cells scroll up under it.
		if (headerHeight > 0) {
			int padding0 = grid.getPaddingTop();
			int headerSize = Math.round(44 * Scale.scale);
			int headerMargin = Math.round(6 * Scale.scale);
			headerHeight = -(headerSize + headerMargin);

			ImageView header = new ImageView(context);
			AbsoluteLayout.setFrameDp(header, 0, 0, container.getLayoutParams().width, -headerHeight).setGravity(2);
			container.addView(header);
			this.header = header;

			grid.setPadding(0, padding0 + headerSize + headerMargin, 0, 0);
			grid.setClipToPadding(false);
			grid.setVerticalFadingEdgeEnabled(false);
			grid.setOnScrollListener(this);

			// Tapping the header sends a 100-unit horizontal line shape through drawItem, just
			// like a tapped grid cell.
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Path path = new Path();
					path.moveTo(0, 0);
					path.lineTo(100f, 0);
					StrokeStyle gs = new StrokeStyle();
					gs.path = path;
					gs.right = 100f;
					gs.bottom = 0;
					gs.maxWidth = 5f;
					gs.closed = true;
					int defaultColor = v.getContext().getResources().getColor(R.color.grid_stickers_background);
					drawItem(defaultColor, v, "102431", null, 0, new PathDrawable(gs, Color.BLACK));
				}
			});

			// The header shows a 100 by 1 rounded rectangle drawn in black.
			Path path = new Path();
			RectF oval = Graphics.tempRectF;
			oval.set(0, 0, 100f, 1);
			float radius = 1 / 2f;
			path.addRoundRect(oval, radius, radius, Path.Direction.CW);
			StrokeStyle gs = new StrokeStyle();
			gs.path = path;
			gs.right = 100f;
			gs.bottom = 1;
			gs.maxWidth = 5f;
			gs.closed = true;
			header.setAdjustViewBounds(false);
			header.setScaleType(ImageView.ScaleType.FIT_CENTER);
			header.setImageDrawable(new PathDrawable(gs, Color.BLACK));
			header.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));
		}

		grid.setAdapter(new StickerAdapter(pack, size0));
		grid.setOnItemClickListener(this);

		// Registered only after the adapter is set, because onEntryLoaded reads the adapter from
		// the grid.
		manager.addListener(this);
	}

	@Override
	public void onParentChanged(ViewController parent) {
		super.onParentChanged(parent);
		// Pairs with the registration in onContainerAttached, so a detached grid gets no more load
		// callbacks.
		if (parent == null) StickerManager.getInstance().removeListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
		int top = 0;
		if (firstVisible == 0) {
			View topChild = view.getChildAt(0);
			if (topChild != null) {
				top += topChild.getTop() + headerHeight;

				int px = topChild.getLeft();
				if (px != header.getPaddingLeft()) header.setPadding(px, 0, px, 0);
			}
		}
		else {
			top = headerHeight;
		}

		AbsoluteLayout.setPosition(header, 0, top, false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onEntryLoaded(StickerEntry entry) {
		if (!entry.isReferenced()) return;

		StickerManager manager = StickerManager.getInstance();
		short[] codes = pack.ids;
		if (codes == null) return;

		GridView g0 = (GridView) getDocuments().findViewById(android.R.id.list);
		StickerAdapter a = (StickerAdapter) g0.getAdapter();

		int count = codes.length;
		for (int i = 0; i < count; i++) {
			if (codes[i] != entry.index) continue;
			if (entry.pending) manager.clearPending(entry);

			Object item = pack.getValue(i);
			Drawable dr;
			if (entry.content != null) {
				StrokeStyle.PaintStyle pi = (item instanceof StrokeStyle.PaintStyle ? (StrokeStyle.PaintStyle) item : null);

				if (pi == null || (pi.fillColor == 0 && pi.strokeColor == 0)) dr = new PathDrawable(entry.content, Color.BLACK);
				else dr = new OutlinedTextDrawable(new StrokeStyle(entry.content, pi));
			}
			else if (entry.image != null) {
				ColorMatrix cm = (item instanceof ColorMatrix ? (ColorMatrix) item : null);
				if (entry.isLoaded()) {
					// skip entries whose color matrix or format doesn't match
					if (!DrawUtils.matricesEqual(cm, entry.colorMatrix) || (entry.flags & 0x1fffff) != 0) continue;

					dr = new ImageDrawable(entry.image);
					((ImageDrawable) dr).setFilterBitmap(true);
				}
				else {
					dr = new ImageDrawable(entry.image);
					((ImageDrawable) dr).setFilterBitmap(true);
					if (cm != null) ((ImageDrawable) dr).setColorFilter(new ColorMatrixColorFilter(cm));
				}
			}
			else {
				dr = null;
			}

			ImageView view = null;

			// Grid children cover only the visible positions, so the child index is the position
			// minus the first visible one.
			int p = i - g0.getFirstVisiblePosition();
			if (p >= 0 && p < g0.getChildCount()) view = (ImageView) g0.getChildAt(p);

			// The slot is filled even for off-screen cells, so getView shows them later without
			// requesting them again.
			a.drawables[i] = dr;
			if (view != null) {
				{
					view.setScaleType(dr instanceof ImageDrawable ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.FIT_CENTER);
					view.setImageDrawable(dr);
					view.setTag(null);
				}
			}
		}
	}
}
