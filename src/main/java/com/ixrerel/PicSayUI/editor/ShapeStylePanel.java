/*
 * Lets the user pick a fill and outline style for an outline element from a grid of preset
 * PaintStyle entries, preview it, and edit its colors and outline width. In sticker mode (a
 * stretched element) sixteen line styles are built in code and drawn as bars. Otherwise the styles
 * come from a raw resource through a loader that calls didLoadStyles by reflection, four presets
 * are appended, and onCellSizeChanged renders the element's path into alpha masks that drawItem
 * tints for each style. Picking a cell or a width goes through applyStyle, which copies the style
 * into the element's shapeStyle and clamps it. bind must run before the container is attached,
 * because onContainerAttached uses baseScale and stickerMode; commitText stores the final style on
 * the layer type.
 */
package com.ixrerel.PicSayUI.editor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.RootLayout;
import app.view.Scale;

import com.ixrerel.PicSay.Drawable2.Persistable;
import com.ixrerel.PicSayUI.ColorPickerView;
import com.ixrerel.PicSayUI.Legacy.CustomGridView;
import com.ixrerel.PicSayUI.Legacy.OptionListAdapter;
import com.ixrerel.PicSayUI.Legacy.ValueDialog;
import com.ixrerel.PicSayUI.MainController;
import com.ixrerel.picture.StrokeStyle;
import com.ixrerel.picture.StrokeStyle.PaintStyle;
import com.ixrerel.picsayfree.R;

import IxraRio.CGSize;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ShapeStylePanel extends TextEditPopover
	implements TextWatcher, CustomGridView.CellListener, ValueDialog.OnValueChangeListener, ColorPickerView.ColorDragListener
{
	public ShapeStylePanel (ProgressActivity activity)
	{
		super(activity);
		// Bitmap filtering smooths the alpha masks when drawItem scales or draws them, and is
		// turned on only where Graphics reports layer support.
		if( Graphics.supportsLayers )
			paint.setFilterBitmap(true);
	}

	final Paint paint = new Paint();
	/**
	 * Alpha masks indexed by slot: 0 is the filled shape, 1 to 5 are outlines with round joins at
	 * widths 1 to 5, and 6 to 10 are outlines with mitre joins; the array is allocated only
	 * outside sticker mode, and a slot stays null after a failed allocation.
	 */
	Bitmap styleBitmaps[];
	/**
	 * Scratch path, created in didLoadStyles, that is reset from the element's path and
	 * transformed on each cell resize.
	 */
	Path shapePath;
	boolean stickerMode;
	float baseScale;
	
	/**
	 * Turns a grid slot into a style index. In sticker mode with more rows than columns, the grid
	 * is filled column by column: even slots take styles from 0 in the left column and odd slots
	 * take styles from rowCount in the right column, so rowCount 8 and slot 3 give 1*8 + 1 = 9. In
	 * every other case slots map straight through.
	 */
	private int mapStyleIndex (int slot)
	{
		return stickerMode && stylesView.rowCount > stylesView.columnCount ? (slot & 1) * stylesView.rowCount + (slot >> 1) : slot;
	}
	
	/**
	 * Attaches the element and returns this for chaining. stickerMode follows the element's
	 * stretched state and picks the title text. A non-null style is copied in at once; a null
	 * style sets needsRefresh, which defers loading the controller's stored style to
	 * onDismissRequest. baseScale is kept for onContainerAttached.
	 */
	public ShapeStylePanel bind (OutlineElement element, StrokeStyle.PaintStyle style, boolean existing, float baseScale)
	{
		textModel = element;
		stickerMode = element.isStretched();
		if( style != null ){
			editingExisting = existing;
			applyStyle(style);
		}else
			needsRefresh = true;
		getTransition().text = AppSession.getContext().getString(stickerMode ? R.string.sticker_line_set_style : R.string.sticker_set_style);
		getCloseButton();
		this.baseScale = baseScale;
		return this;
	}

	@Override
	public void onValueChanged (int titleId, float newValue)
	{
		// Only the outline size dialog reports here. Reapplying shapeStyle onto itself runs
		// clampToLimits on the new width and refreshes the element paint with it.
		if( titleId == R.string.outlinesize ){
			getElement().setStrokeWidth(newValue);
			applyStyle(getElement().shapeStyle);
			preview.invalidate();
		}
	}
	
	@Override
	public void drawItem (Canvas dc, int id)
	{
		final OutlineElement element = getElement();
		StrokeStyle source = element.source;
		
		final StrokeStyle.PaintStyle paintStyle = (StrokeStyle.PaintStyle)styles.get(mapStyleIndex(id));
		if( stickerMode ){
			Paint linePaint = Graphics.shadowPaint;
			linePaint.setColor(paintStyle.strokeColor);
			
			// The bar is as thick as the style's stroke at preview scale, centered vertically in
			// the cell and inset by 4 scaled pixels on each side.
			float lineWidth = paintStyle.strokeWidth * preview.scale;
			final int inset = Math.round(4 * Scale.scale);
			
			float top = (stylesView.rowHeight - lineWidth) / 2;
			RectF box = Graphics.tempRectF;
			box.set(inset, top, stylesView.columnWidth - inset, top + lineWidth);
			// 458754: round join
			if( paintStyle.getJoinType() == 458754 ){
				// A corner radius of half the thickness gives the bar fully rounded ends.
				lineWidth = 0.5f * lineWidth;
				dc.drawRoundRect(box, lineWidth, lineWidth, linePaint);
			}else
				dc.drawRect(box, linePaint);
			
		}else{
			Paint paint = this.paint;
			Bitmap bitmaps[] = styleBitmaps;
			
			// The masks are ALPHA_8, so the paint color set before each draw tints them: the fill
			// color for the filled shape and the stroke color for the outline.
			if( bitmaps[0] != null ){
				paint.setColor(paintStyle.fillColor);
				dc.drawBitmap(bitmaps[0], 0, 0, paint);
			}
		
			float maxWidth = source.maxWidth;
			
			if( maxWidth > 0 && paintStyle.hasStroke() ){
				// Picks the outline mask from the width, capped at maxWidth and rounded; a width
				// of 4.4 with maxWidth 10 gives slot 4, or 9 for a mitre join on a closed path.
				// Widths that round to 0 or above 5 draw no outline.
				int bitmapSlot = Math.round(paintStyle.strokeWidth < maxWidth ? paintStyle.strokeWidth : maxWidth);
				if( bitmapSlot > 0 && bitmapSlot <= 5 ){
					// 1,2,3,4,5 slots: round; 6,7,8,9,10 slots: mitre.
					if( paintStyle.getJoinType() == 458755 && source.isClosed() )
						bitmapSlot += 5;
					if( bitmaps[bitmapSlot] != null ){
						paint.setColor(paintStyle.strokeColor);
						dc.drawBitmap(bitmaps[bitmapSlot], 0, 0, paint);
					}
				}
			}
			
			if( paintStyle.hasWideLimit() ){
				// A frame 8 dp square with a 2 dp stroke is centered horizontally at the bottom
				// edge of the cell. The shared paint is set back to FILL afterwards because the
				// sticker branch fills with the same paint.
				float density2 = 2 * stylesView.density;
				
				final int frameColor = 0xFFBBBBBB;
				RectF box = Graphics.tempRectF;
				Paint framePaint = Graphics.shadowPaint;
				
				box.set(0, 0, 8 * stylesView.density, 8 * stylesView.density);
				framePaint.setColor(frameColor);
				framePaint.setStrokeWidth(density2);
				framePaint.setStyle(Paint.Style.STROKE);
				box.offset((stylesView.columnWidth - box.right) / 2, stylesView.rowHeight - box.bottom - 0.5f * density2);
				dc.drawRoundRect(box, density2, density2, framePaint);
				framePaint.setStyle(Paint.Style.FILL);
			}
		}
	}
	
	@Override
	public void onDismissRequest (MainController controller)
	{
		// needsRefresh is set only when bind got no style. In that case the controller's stored
		// style, the secondary one in sticker mode, is applied once before the dismiss continues.
		if( needsRefresh ){
			needsRefresh = false;
			if( controller != null ){
				StrokeStyle.PaintStyle style = stickerMode ? controller.getSecondaryDrawing() : controller.getDrawing();
				if( style != null ){
					applyStyle(style);
					preview.invalidate();
				}
			}
		}
		super.onDismissRequest(controller);
	}
	
	@Override
	public void onColorDragged (ColorPickerView v, int color, int tag, boolean dragging)
	{
		// Only a settled color changes the element; values in mid-drag are ignored here, and
		// onColorChanged ignores every value.
		if( !dragging ){
			// The tag from the color picker selects which of the element's colors setSize changes.
			getElement().setSize(tag, color);
			preview.invalidate();
		}
	}
	
	@Override
	public void onColorChanged(ColorPickerView v, int selectedTitleId, int newArgbColor){}
	
	/**
	 * Copies newStyle into the element's own shapeStyle object, then clampToLimits fits it to the
	 * source's limits. If the style has a stroke, it is also applied to the element paint.
	 */
	public void applyStyle (StrokeStyle.PaintStyle newStyle)
	{
		OutlineElement element = getElement();
		StrokeStyle source = element.source;
		StrokeStyle.PaintStyle style = element.shapeStyle;
		style.copyFrom(newStyle);
		source.clampToLimits(style);
		if( style.hasStroke() )
			style.applyTo(element.paint, 1);
	}
	
	// ======== CustomGridView.CellListener ========
	
	@Override
	public void accumulateOffset (int[] destPt, View v)
	{
		// Adds each ancestor's position, less its scroll, to destPt, walking up until it reaches a
		// RootLayout or a parent that is not a View. Neither v itself nor the RootLayout is
		// counted, so destPt ends relative to the RootLayout.
		ViewParent parent = v.getParent();
		while( parent != null && parent instanceof View ){
			v = (View)parent;
			if( v instanceof RootLayout )
				break;
			destPt[0] += (v.getLeft() - v.getScrollX());
			destPt[1] += (v.getTop() - v.getScrollY());
			parent = v.getParent();
		}
	}
	
	@Override
	public void onCellSizeChanged (int newWidth, int newHeight, int cellWidth, int cellHeight)
	{
		// Sticker mode draws bars directly and keeps no masks.
		if( stickerMode )
			return;
		StrokeStyle source = getElement().source;
		
		// Reset from the source path on every call because the transform below is applied in
		// place.
		shapePath.set(source.path);
		RectF box = new RectF();
		shapePath.computeBounds(box, true);
		final int cellMargin = 12;
		
		// Scales to fit with a 12-pixel margin and keeps the aspect ratio; a 100x80 cell and
		// 200x100 bounds give min(88/200, 68/100) = 0.44.
		float scaleV = Math.min(
				(newWidth - cellMargin) / box.width(),
				(newHeight - cellMargin) / box.height()
	    );
		// resize to fit
		Matrix matrix = new Matrix();
		matrix.setScale(scaleV, scaleV);
		// center
		matrix.postTranslate(
				newWidth * 0.5f - box.centerX() * scaleV,
				newHeight * 0.5f - box.centerY() * scaleV
        );
		
		shapePath.transform(matrix);
		Path styleOutline = shapePath;
		
		Canvas canvas = null;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Bitmap bitmaps[] = styleBitmaps;
		
		// Slot 0 holds the fill, slots 1 to 10 the outlines by stroke width.
		int slot = 0;
		float strokeWidth;
		while( true ){
			Bitmap bitmap = bitmaps[slot];
			// Masks of a stale size are recycled and reallocated. A failed allocation leaves the
			// slot null, and drawItem skips null slots.
			if( bitmap != null && (bitmap.getWidth() != newWidth || bitmap.getHeight() != newHeight) ){
				bitmap.recycle();
				bitmaps[slot] = bitmap = null;
			}
			if( bitmap == null ){
				try{
					bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ALPHA_8);
					bitmaps[slot] = bitmap;
				}catch( Throwable ignored ){}
			}
			if( bitmap != null ){
				bitmap.eraseColor(0x00000000);
				canvas = new Canvas(bitmap);
				
				// The first pass draws slot 0 with the paint's default fill style; every later
				// pass is stroked.
				canvas.drawPath(styleOutline, paint);
			}
			slot++;
			// Prepares the next slot: its stroke width is the slot number, less 5 for mitre slots,
			// capped at maxWidth and scaled like the path.
			paint.setStyle(Paint.Style.STROKE);
			strokeWidth = slot;
			if( slot > 5 ){
				// slots 6, 7, 8, 9 and 10 use mitre joins
				if( !source.isClosed() )
					break;
				strokeWidth -= 5;
				paint.setStrokeMiter(2 * strokeWidth * scaleV);
				paint.setStrokeJoin(Paint.Join.MITER);
			}else if( slot == 1 ){
				// A source with no positive maxWidth gets only the fill mask.
				if( source.maxWidth <= 0 )
					break;
				paint.setStrokeJoin(Paint.Join.ROUND);
			}
			// With a small maxWidth several slots hold the same outline; maxWidth 3 makes slots 3,
			// 4 and 5 all width 3.
			if( strokeWidth > source.maxWidth )
				strokeWidth = source.maxWidth;
			paint.setStrokeWidth(strokeWidth * scaleV);
			// Slot 11 is one past the end of the array, so the loop stops after drawing slot 10.
			if( slot == 11 )
				break;
		}
	}
	
	@Override
	public void commitText (Object earlyLayout)
	{// Record the chosen style.
		// Stores the chosen style on the layer type, as the secondary drawing in sticker mode,
		// before the base class commits.
		StrokeStyle.PaintStyle style = getElement().shapeStyle;
		if( stickerMode )
			MainController.getLayerType().setSecondaryDrawing(style);
		else
			MainController.getLayerType().setDrawing(style);

		super.commitText(earlyLayout);
	}
	
	// ======== StylePanel methods ========
	
	@Override
	int getDefaultStyle(){
		return R.raw.shape_styles;
	}
	
	public OutlineElement getElement ()
	{
		return ((OutlineElement)textModel);
	}
	
	@Override
	public void onContainerAttached ()
	{
		AbsoluteLayout documents = (AbsoluteLayout)getDocuments();
		CGSize layoutSize = documents.getLayoutSize();
		float width0 = layoutSize.width, height0 = layoutSize.height;
		Context context = documents.getContext();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The content is inflated without attaching, framed to the full layout size and added
		// before the base class call; preview and stylesView are used only after that call.
		ViewGroup content = (ViewGroup)inflater.inflate(R.layout.dialog_shape_style, documents /* parent */, false);
		AbsoluteLayout.setFrameDp(content, 0, 0, width0, height0).setGravity(18);
		
		documents.addView(content);
		super.onContainerAttached();
		
		// baseScale from bind multiplies the preview scale, which drawItem also uses for bar
		// thickness. Sticker mode triples the side padding and uses the two-column layout that
		// mapStyleIndex expects.
		preview.scale *= baseScale;
		if( stickerMode ){
			int padding = preview.getPaddingLeft() * 3;
			preview.setPadding(padding, preview.getPaddingTop(), padding, preview.getPaddingBottom());
			stylesView.twoColumnMode = true;
		}
		stylesView.maxRows = 4;
	}
	
	@Override
	public void didLoadStyles (ArrayList<Persistable> list)
	{
		// A null list skips this setup but still reaches the base class. shapePath and the click
		// listener are set up in both modes, and styleBitmaps only outside sticker mode, which is
		// the only mode that reads it.
		if( list != null ){
			if( !stickerMode ){
				list.add( new PaintStyle(0, 0xFFFF0000, 983042, 2, 4) );
				list.add( new PaintStyle(0, 0xFF0080FF, 983042, 5, 4) );
				list.add( new PaintStyle(0xFFFFFFFF, 0xFF000000, 983043, 2, 4) );
				list.add( new PaintStyle(0xFFFF7400, 0xFF803A00, 983043, 4, 4) );
				
				styleBitmaps = new Bitmap[11];
			}
			
			shapePath = new Path();
			stylesView.itemCount = list.size();
			stylesView.setCustomGridViewListener(this);
			stylesView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick (AdapterView<?> parent, View view, int slot, long id)
				{
					ShapeStylePanel panel = ShapeStylePanel.this;
					// A click copies the mapped preset into the element and redraws the preview.
					PaintStyle style = (PaintStyle)panel.styles.get(mapStyleIndex(slot));
					panel.applyStyle(style);
					panel.preview.invalidate();
				}
			});
		}
		super.didLoadStyles(list);
	}
	
	@Override
	public boolean loadStylesIfNeeded()
	{
		boolean loadingResources = false;
		// Loads only while styles is null. Sticker mode builds eight widths with one stroke color
		// and type constant, then the same eight widths with the other, and hands all sixteen over
		// synchronously. Otherwise the loader calls didLoadStyles later through the reflected
		// method. The method returns true whenever a load was started.
		if( this.styles == null ){
			Method didLoadStylesMethod = findMethod( "didLoadStyles", new Class[] { ArrayList.class });
			if( stickerMode ){
				ArrayList<Persistable> list = new ArrayList<Persistable>();
				float[] outlineWidths = {1f, 2, 3, 4, 6, 9, 12, 16};
				for( int i = 0; i < outlineWidths.length; i++ )
					list.add( new PaintStyle(0, 0xFFFF8000, 983042, outlineWidths[i], 4) );
				for( int i = 0; i < outlineWidths.length; i++ )
					list.add( new PaintStyle(0, 0xFFFF0000, 983043, outlineWidths[i], 4) );
				didLoadStyles(list);
				loadingResources = true;
			}else{
				WordBalloonChunkLoader.create(getDefaultStyle(), this, didLoadStylesMethod);
				loadingResources = true;
			}
		}
		return loadingResources;
	}
	
	@Override
	public void handleMenu ()
	{
		final OutlineElement outlinedElement = getElement();
		
		final boolean hasWidth = outlinedElement.shapeStyle.hasWideLimit();
		
		// Sized for the entries applyInts fills plus, when the style has a wide limit, one outline
		// size entry; applyInts returns how many it filled.
		final int[] ids = new int[ 2 + (hasWidth ? 1 : 0) + 2 * 2 ];
		final int[] combinedIds = new int[ ids.length ];
		
		int N = outlinedElement.applyInts(ids, combinedIds, 0);
		if( hasWidth ){
			// 13 marks the outline size entry
			ids[ N ] = 13;
			// The width is carried as raw float bits so it fits the int array that the list
			// adapter reads.
			combinedIds[ N ] = Float.floatToRawIntBits(outlinedElement.shapeStyle.strokeWidth);
			N ++;
		}
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick (DialogInterface dialogInterface, int which)
			{
				// The size entry opens a value dialog for 1 to 30 in steps of 1. It is posted to
				// the main handler and skipped if the host already shows a dialog. Every other
				// entry opens the color picker with its current value and id.
				if( ids[which] == 13 ){
					AppSession.getInstance().mainHandler.post( new Runnable(){
						@Override
						public void run ()
						{
							ProgressActivity parent = ShapeStylePanel.this.getHostContext();
							if( parent != null && !parent.isDialogShowing() ){
							
								NumberFormat valueFormat = NumberFormat.getNumberInstance();
								valueFormat.setMinimumFractionDigits(0);
								valueFormat.setMaximumFractionDigits(2);
								
								Dialog dialog = ValueDialog.createValueDialog(
										parent, R.string.outlinesize, 
										getElement().shapeStyle.strokeWidth, 1f, 30f, 1f, valueFormat, 
										ShapeStylePanel.this
								);
								ShapeStylePanel.this.positionDialog(dialog);
						        parent.showDialog(dialog);
		                    }
	                    }
					});
				}else
					ShapeStylePanel.this.showColorPicker( combinedIds[which], ids[which], 15 );
			}
		};
		// With exactly one entry the list is skipped and that entry is acted on at once; with
		// none, nothing happens.
		if( N > 1 )
			showListDialog(new OptionListAdapter(this, ids, combinedIds, N), listener);
		else if( N == 1 )
			listener.onClick(null, 0);
	}
	
}
