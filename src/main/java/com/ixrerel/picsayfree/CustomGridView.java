/*
 * Draws itemCount cells in a grid that scrolls only horizontally, with cells numbered row by row
 * across columns. onSizeChanged fits the row count to the view height and derives the columns and
 * cell sizes; onDraw asks the CellRenderer to paint only the cells inside the clip and advances
 * any fling. Touches select a cell on a tap or drag the grid, with a Scroller carrying flings;
 * D-pad keys move the selection. selectedPosition and selectionChanged are shared by touch, keys
 * and drawing, and the renderer and click listener must be set before layout and input.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Scroller;

public class CustomGridView extends View {
	
	/**
	 * Returned by pointToPosition for misses; -1 is also the "nothing selected" value of
	 * selectedPosition.
	 */
	public static int INVALID_POSITION = -1;

	protected Drawable selector;
	protected CellRenderer cellRenderer;
	protected AdapterView.OnItemClickListener itemClickListener;
	
	public CustomGridView(final Context context) {
		super(context);
		initGrid();
	}
	
	public CustomGridView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initGrid();
	}
	
	public CustomGridView(final Context context, final AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		initGrid();
	}

	/**
	 * visibleRows and columns are set by onSizeChanged; maxRows caps the rows only when positive.
	 */
	int visibleRows;
	int columns;
	public int itemCount, maxRows;
	public float density;
	
	/**
	 * Expects x in content coordinates, so touch callers add the scroll offset. Example: cell 70
	 * wide plus spacing 4 with gridLeft 2 gives x = 150 → column 148/74 = 2; with cell height 90,
	 * no spacing and 5 columns, y = 100 → row 1, position 2 + 5 = 7.
	 */
	public int pointToPosition(int x, int y) {
		int cl, gl, op;
		
		// cl is the horizontal pitch here and the vertical pitch below.
		cl = cellWidth + horizontalSpacing;
		gl = x - gridLeft;
		op = gl / cl;
		if(op >= columns)
			return INVALID_POSITION;

		cl = cellHeight + verticalSpacing;
		gl = y - gridTop;
		op += columns * (gl / cl);
		
		if(op < 0 || op >= itemCount)
			op = INVALID_POSITION;
		
		return op;
	}
	
	/**
	 * Cell sizes stay 0 until onSizeChanged runs; -1 means no selection.
	 */
	void initGrid() {
		density = 1.f;
		itemCount = 0;
		maxRows = 0;
		visibleRows = 0;
		columns = 0;
		cellWidth = 0;
		cellHeight = 0;
		selectedPosition = -1;
		selector = getResources().getDrawable(R.drawable.list_pressed);
		scroller = new Scroller(getContext());
	}
	
	/**
	 * Example: with 5 columns, position 7 is row 1, column 2, so only that cell's rectangle is
	 * redrawn.
	 */
	public void invalidatePosition(int position) {
		final int columns = this.columns;
		final int row = position/columns;
		final int col = position - (columns*row);
		final int top = gridTop + (row * (cellHeight + verticalSpacing));
		final int left = gridLeft + (col * (cellWidth + horizontalSpacing));
		invalidate(left, top, left + cellWidth, top + cellHeight);
	}

	int cellWidth, cellHeight;
	int horizontalSpacing, verticalSpacing;
	int gridLeft, gridTop, gridRight, bottomOffset;

	int selectedPosition;
	boolean selectionChanged;
	
	static final int TOUCH_SLOP = ViewConfiguration.getTouchSlop();
	/**
	 * Compared against a squared distance so no square root is needed.
	 */
	static final int TOUCH_SLOP_SQUARED = (TOUCH_SLOP * TOUCH_SLOP);
	
	private boolean clickCandidate;
	private boolean pressed;
	int downX, downY;
	private int lastTouchX, lastTouchY;
	private VelocityTracker velocityTracker;
	private Scroller scroller;
	
	/**
	 * Setting selectionChanged makes the next onDraw flash the selector over the chosen cell.
	 */
	protected void performItemClick() {
		if(selectedPosition>=0) {
			itemClickListener.onItemClick(null, this, selectedPosition, selectedPosition);
			selectionChanged = true;
			invalidatePosition(selectedPosition);
		}
	}
	
	public void flingScroll(int velocityX) {
		int screenEdgeSlop = (getWidth()*2);
		// Flings run only horizontally, between 0 and the scrollable width; invalidate starts the
		// drawing that moves the scroll in onDraw.
		scroller.fling(getScrollX(), getScrollY(), velocityX, 0, 0, computeHorizontalScrollRange()-computeHorizontalScrollExtent(), 0, 0);
		invalidate();
	}
	
	protected boolean handleTabKey(int direction) {
		return false;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// Side margins plus every cell and the gaps between them. Example: 5 columns of 70 with
		// spacing 4 and margins 2 each gives 2 + 2 + 16 + 350 = 370.
		return gridLeft + gridRight + horizontalSpacing * (columns - 1) + cellWidth * columns;
	}
	
	/**
	 * With Alt, left goes to the first item and right to the last.
	 */
	protected boolean jumpToEdge(int direction) {
		boolean handled = true;
		if(direction == KeyEvent.KEYCODE_DPAD_LEFT)
			setSelectionInt(0);
		else if(direction == KeyEvent.KEYCODE_DPAD_RIGHT)
			setSelectionInt(itemCount-1);
		else
			handled = false;
		return handled;
	}
	
	protected boolean moveSelection(int direction) {
		int position = selectedPosition;
		int columns = this.columns;
		// minimum and maximum bound the current row. Example: 5 columns, 12 items, position 7
		// gives minimum 5 and maximum 9; down then selects min(12, 11) = 11.
		int minimum = (position/columns)*columns;
		int maximum = Math.min(minimum+columns-1, itemCount-1);
		boolean handled = false;
		switch(direction) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// Up from the first row is not handled, letting the key fall through.
			if(minimum>0) {
				setSelectionInt(Math.max(0, position-columns));
				handled = true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if(maximum<itemCount-1) {
				setSelectionInt(Math.min(position+columns, itemCount-1));
				handled = true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if(position>minimum) {
				setSelectionInt(position-1);
				handled = true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if(position<maximum) {
				setSelectionInt(position+1);
				handled = true;
			}
			break;
		}
		return handled;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The clip is turned into a column range i..l and a row range j..k, rounding the end up so
		// partly visible cells are drawn.
		final Rect area = canvas.getClipBounds();
		final int cellWidth = this.cellWidth + this.horizontalSpacing;
		int i = (area.left-gridLeft) / cellWidth;
		if(i<0)
			i=0;
		int l = (area.right-gridLeft+cellWidth-1) / cellWidth;
		if(l>columns)
			l=columns;
		final int cellHeight = this.cellHeight + this.verticalSpacing;
		int j = (area.top-gridTop) / cellHeight;
		if(j<0)
			j=0;
		int k = (area.bottom-gridTop+cellHeight-1) / cellHeight;
		if(k>visibleRows)
			k=visibleRows;
		if(selectedPosition>=0) {
			int row = selectedPosition/columns;
			int col = selectedPosition - (columns*row);
			int top = gridTop + (row * (this.cellHeight + verticalSpacing));
			int left = gridLeft + (col * (this.cellWidth + horizontalSpacing));
			// The selector is painted once per change, and the redraw 250 ms later paints the cell
			// without it, giving a short flash.
			if(selectionChanged && selector != null) {
				selector.setBounds(left, top, left + this.cellWidth, top + this.cellHeight);
				selector.draw(canvas);
				selectionChanged = false;
				postInvalidateDelayed(250, left, top, left + this.cellWidth, top + this.cellHeight);
			}
		}
		canvas.save();
		canvas.translate(gridLeft+(i*cellWidth), gridTop+(j*cellHeight));
		// xo undoes the l-i steps of one row so the next row starts in the same column.
		final float xo = -((l-i)*cellWidth);
		final float yo = cellHeight;
		final int pageWidth = itemCount;
		// ie skips the columns outside the clip. Example: 10 columns with i = 2 and l = 6: a row
		// advances index by 4 cells, then by 6, reaching columns*(j+1)+2.
		for(int n = j, m = i, index = (columns*j) + i, ie = columns-(l-i); n<k; n++) {
			for(m = i; m<l; m++) {
				// The last row may be partly empty; indexes at or past itemCount are skipped.
				if(index<pageWidth)
					cellRenderer.drawCell(canvas, index);
				index++;
				canvas.translate(cellWidth, 0.f);
			}
			canvas.translate(xo, yo);
			index += ie;
		}
		canvas.restore();
		// Each frame applies the fling position; scrollTo invalidates the view when it moves,
		// which draws the next frame.
		if(scroller.computeScrollOffset())
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// An empty grid leaves every key to the base view.
		if(itemCount==0)
			handled = super.onKeyDown(keyCode, event);
		else {
			// With nothing selected, arrows select item 0 and confirm keys are swallowed.
			if(selectedPosition<0) {
				// navigation keys are consumed while nothing is selected
				switch(keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					setSelectionInt(0);
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_ENTER:
					return true;
				}
			}
			
			switch(keyCode) {
			
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// A repeat count of 0 keeps a held key from clicking again.
				if(itemCount>0 && event.getRepeatCount()==0)
					performItemClick();
				return true;

			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				handled = moveSelection(keyCode);
				break;
				
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				handled = event.isAltPressed() ? jumpToEdge(keyCode) : moveSelection(keyCode);
				break;
				
			case KeyEvent.KEYCODE_SPACE:
				// Shift+Space means left and Space means right; handleTabKey returns false here,
				// so the key goes to the base view.
				handled = event.isShiftPressed() ? handleTabKey(KeyEvent.KEYCODE_DPAD_LEFT) : handleTabKey(KeyEvent.KEYCODE_DPAD_RIGHT);
				break;

			default:
				break;
			}

			// Keys not handled above go to the base view.
			handled = handled || super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Spacing is 4 dp, with half of it, rounded up, as a margin on each side.
		final int horizontalSpacing = (int) (4.f * density);
		final int verticalSpacing = 0;
		final int gridLeft = (horizontalSpacing+1)/2;
		final int gridRight = (horizontalSpacing+1)/2;
		final int gridTop = 0;
		final int bottomOffset = 0;

		this.horizontalSpacing = horizontalSpacing;
		this.verticalSpacing = verticalSpacing;
		this.gridLeft = gridLeft;
		this.gridRight = gridRight;
		this.gridTop = gridTop;
		this.bottomOffset = bottomOffset;

		int scrollViewHeight = h- (gridTop + bottomOffset + getPaddingTop() + getPaddingBottom());
		final int idealCellHeight = (int) (70.f * density);
		
		// Rows come from a 70 dp ideal height, rounded to nearest. Example: density 1 and 200 px
		// give 2 rows with 60 left over; 120 > 70 adds a third row, and each row becomes 200/3 =
		// 66 px.
		int visibleRows = scrollViewHeight/idealCellHeight;
		
		// Too short for one ideal row: a single row keeps the whole height.
		if(visibleRows == 0) {
			visibleRows = 1;
			
		} else {
			final int remainderHeight = scrollViewHeight - (visibleRows * idealCellHeight); 
			if((remainderHeight * 2) > idealCellHeight)
				visibleRows++;
			
			if(maxRows>0 && visibleRows>maxRows)
				visibleRows = maxRows;

			scrollViewHeight /= visibleRows;
		}

		this.visibleRows = visibleRows;
		
		// Rounds up so every item fits. Example: 10 items in 3 rows needs 4 columns.
		this.columns = (itemCount + (visibleRows-1)) / visibleRows;
		
		// The renderer gets the new width and height while cellWidth and cellHeight still hold the
		// previous sizes; it must be set before the first layout.
		cellRenderer.onCellSizeChanged(idealCellHeight, scrollViewHeight, cellWidth, cellHeight);
		
		this.cellHeight = scrollViewHeight;
		this.cellWidth = idealCellHeight;
		
		// The scrollable width changed, so the scroll restarts at the left.
		scrollTo(0, 0);
	}

	
	/**
	 * Every event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		
		if(velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		
		velocityTracker.addMovement(event);
		
		if(action == MotionEvent.ACTION_DOWN) {
			pressed = true;
			clickCandidate = true;
			downX = x;
			downY = y;
			// A touch that stops a running fling cannot also be a tap.
			if(! scroller.isFinished()) {
				scroller.abortAnimation();
				clickCandidate = false;
			}
			
		} else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if(action == MotionEvent.ACTION_UP && clickCandidate) {
				// The cell is taken from the down point, shifted by the horizontal scroll.
				int position = pointToPosition(downX + getScrollX(), downY);
				if(position>=0)
					itemClickListener.onItemClick(null, this, position, position);
				// Misses (position -1) notify no listener.
				if(position!=selectedPosition) {
					if(selectedPosition!=-1)
						invalidatePosition(selectedPosition);
					selectedPosition = position;
					selectionChanged = true;
					invalidatePosition(position);
				}
			}
			// pressed is cleared only once a drag has moved, so a fling follows only a drag.
			// Velocity is in pixels per second and negated because scrolling runs opposite to the
			// finger.
			if(! pressed) {
				final VelocityTracker velocityTracker = this.velocityTracker;
				velocityTracker.computeCurrentVelocity(1000);
				final int velocityX = (int) velocityTracker.getXVelocity();
				final int minimumFling = ViewConfiguration.getMinimumFlingVelocity();
				if(Math.abs(velocityX)>minimumFling && itemCount>0)
					flingScroll(-velocityX);
			}
			// The tracker is recycled after each gesture; the next touch obtains a new one.
			if(this.velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			
		} else if(action == MotionEvent.ACTION_MOVE) {
			if(clickCandidate) {
				final int deltaX = x-downX, deltaY = y-downY;
				final int distanceSquared = deltaX*deltaX+deltaY*deltaY;
				// Past the slop the touch becomes a drag, measured from the down point so the
				// first step includes the slop distance.
				if(distanceSquared>TOUCH_SLOP_SQUARED) {
					lastTouchX = downX;
					lastTouchY = downY;
					clickCandidate = false;
				}
			}
			
			if(! clickCandidate) {
				if(pressed) {
					lastTouchX = downX;
					lastTouchY = downY;
				}
				
				final int delta = lastTouchX-x;
				// Each step is clamped so the scroll stays within 0 and the scrollable width.
				// Example: at scroll 30 a 50 px move right gives delta -50 and mm -30, so
				// scrollBy(-30) lands at 0.
				if(delta<0) {
					final int mm = -getScrollX();
					if(mm < 0)
						scrollBy(Math.max(mm, delta), 0);
				} else if(delta>0) {
					final int mm = (computeHorizontalScrollRange()-computeHorizontalScrollExtent())-getScrollX();
					if(mm > 0)
						scrollBy(Math.min(mm, delta), 0);
				}
				pressed = false;
				
				lastTouchX = x;
				lastTouchY = y;
			}
		}
		
		return true;
	}

	
	/**
	 * Sets the cell renderer despite the name; onSizeChanged and onDraw call it without a null
	 * check.
	 */
	public void setCustomGridViewListener(CellRenderer r) {
		cellRenderer = r;
	}
	
	/**
	 * Must be set before a tap or confirm key, as it is called without a null check.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}
	
	/**
	 * Unlike a tap, this does not set selectionChanged, so the selector does not flash.
	 */
	protected void setSelectionInt(int position) {
		if(position!=selectedPosition) {
			if(selectedPosition!=-1)
				invalidatePosition(selectedPosition);
			selectedPosition = position;
			invalidatePosition(position);
		}
	}

	/**
	 * The pressed state makes the drawable show its pressed look when drawn.
	 */
	public void setSelector(Drawable drawable) {
		selector = drawable;
		if(drawable != null)
			drawable.setState(new int[] { android.R.attr.state_pressed });
	}

}
