/*
 * A horizontally scrolling grid view that lays out itemCount cells and leaves the drawing of each
 * cell to a CellListener. onSizeChanged works out rows, columns and cell size from the view's
 * size, density and mode, and onDraw paints only the cells inside the clip rectangle. Touch input
 * either becomes a tap, which hit-tests a cell, reports it to the OnItemClickListener and briefly
 * flashes the selector over it, or becomes a drag that scrolls within computeHorizontalScrollRange
 * and can end in a Scroller fling. onDraw advances that fling each frame. D-pad keys move
 * selectedPosition, and ENTER or CENTER click the selected cell.
 */
package com.ixrerel.PicSayUI.Legacy;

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

import com.ixrerel.picsayfree.R;

public class CustomGridView extends View {
    static public int INVALID_POSITION = -1;

    public interface CellListener {
        void drawItem(Canvas canvas, int item);
        void onCellSizeChanged(int width, int height, int oldwidth, int oldheight);
    }

    /**
     * Scale factor for every size that onSizeChanged derives. It must be set before layout,
     * because it is read only there.
     */
    public float density = 1.0f;
    public int itemCount = 0;
    /**
     * Upper limit on rows in the default mode. Zero or less means no limit.
     */
    public int maxRows = 0;
    public boolean twoColumnMode;
    /**
     * rowCount and columnCount are derived in onSizeChanged. Cells are numbered row by row: item =
     * row * columnCount + column.
     */
    public int rowCount = 0;
    public int columnCount = 0;
    public int columnWidth = 0;
    public int rowHeight = 0;

    int horizontalSpacing;
    int verticalSpacing;
    int leftOffset, topOffset, rightOffset, bottomOffset;
    /**
     * When true, the next onDraw paints the selector over selectedPosition once and then clears
     * the flag.
     */
    boolean drawSelector;
    int lastDownX, lastDownY;

    final Rect clipBounds = new Rect();
    protected AdapterView.OnItemClickListener itemClickListener;
    protected CellListener listener;
    protected Drawable selector;

    /**
     * -1 means nothing is selected.
     */
    private int selectedPosition = -1;
    private Scroller scroller;
    /**
     * True from ACTION_DOWN until the first drag scroll step. A fling starts on release only if
     * this has been cleared, so a gesture that never dragged never flings.
     */
    private boolean touchDown;
    /**
     * Stays true while the finger stays within touch slop of the down point. A down that
     * interrupts a running fling clears it.
     */
    private boolean tapCandidate;
    /**
     * The last drag point, used to work out the scroll step for each move.
     */
    private int lastX;
    private int lastY;
    private VelocityTracker velocityTracker;

    /**
     * Touch slop is kept squared so the move test can compare squared distances with no square
     * root.
     */
    int touchSlopSquared;
    int minFlingVelocity;

    public CustomGridView(Context context) {
        super(context);
        init(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Hit-tests a point given in content coordinates; the caller adds getScrollX. Only horizontal
     * scrolling happens here, so y is used as is. The column test stops a point past the last
     * column from wrapping into the next row. Example: with 4 columns and a pitch of 74, x = 300
     * gives column 4, which would otherwise map to item 4 in row 1.
     */
    private int pointToPosition(int x, int y) {
        int column = (x - leftOffset) / (columnWidth + horizontalSpacing);
        int row = (y - topOffset) / (rowHeight + verticalSpacing);

        int position = column + row * columnCount;

        if (position < 0 || position >= itemCount || column >= columnCount) {
            position = INVALID_POSITION;
        }

        return position;
    }

    /**
     * Repaints one cell's rectangle, laid out the same way as in onDraw. It does nothing before
     * layout has set columnCount.
     */
    private void invalidateItem(int position) {
        if (columnCount > 0) {
            int row = position / columnCount;
            int column = position - row * columnCount;
            int top = topOffset + row * (rowHeight + verticalSpacing);
            int left = leftOffset + column * (columnWidth + horizontalSpacing);
            invalidate(left, top, left + columnWidth, top + rowHeight);
        }
    }

    /**
     * Reports the selected item, giving its position as both position and id with a null parent,
     * and sets drawSelector so onDraw flashes the selector over that cell.
     */
    protected void clickSelectedItem() {
        if (selectedPosition >= 0) {
            itemClickListener.onItemClick(null, this, selectedPosition, selectedPosition);
            drawSelector = true;
            invalidateItem(selectedPosition);
        }
    }

    void init(Context context) {
        selector = getResources().getDrawable(R.drawable.list_pressed);
        scroller = new Scroller(context);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * Builds the cell rectangle the same way invalidateItem does and tests whether it overlaps the
     * 0..getWidth by 0..getHeight box. It returns false before columns exist.
     */
    public boolean isPositionVisible(int position) {
        if (columnCount != 0) {
            int row = position / columnCount;
            int column = position - row * columnCount;
            int y = topOffset + row * (rowHeight + verticalSpacing);
            int x = leftOffset + column * (columnWidth + horizontalSpacing);

            if (x < getWidth() && x + columnWidth > 0 &&
                    y < getHeight() && y + rowHeight > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flings only horizontally, between 0 and the scroll range minus the visible extent. The
     * animation is stepped in onDraw, so it needs the invalidate here to start.
     */
    public void fling(int velocityX) {
        scroller.fling(getScrollX(), getScrollY(), velocityX, 0, 0,
                computeHorizontalScrollRange() - computeHorizontalScrollExtent(), 0, 0);
        invalidate();
    }

    /**
     * The base version handles nothing, so onKeyDown passes SPACE on to super.
     */
    protected boolean pageMove(int keyCode) {
        return false;
    }

    /**
     * Total content width: every column, the gaps between them, and both side offsets. Example: 4
     * columns of 70 with spacing 4 and offsets 2 give 280 + 12 + 4 = 296.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        return columnCount * columnWidth +
                (columnCount - 1) * horizontalSpacing +
                leftOffset + rightOffset;
    }

    /**
     * Alt+LEFT jumps to the first item and Alt+RIGHT to the last. It returns false for any other
     * key so the caller can pass that key on.
     */
    protected boolean moveToEdge(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            setSelectionInt(0);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            setSelectionInt(itemCount - 1);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Keeps movement inside the grid and returns false at an edge, so onKeyDown offers the key to
     * super. Example: 4 columns, 10 items, selection 9: row 2, rowStart 8, rowEnd min(11, 9) = 9.
     * UP goes to 5. DOWN is not handled because 9 is already the last item.
     */
    protected boolean moveSelectionByKey(int keyCode) {
        boolean handled = false;
        int selection = selectedPosition;
        int row = selection / columnCount;
        int rowStart = row * columnCount;
        // The last row can be partly filled, so rowEnd is capped at the last item.
        int rowEnd = Math.min(rowStart + columnCount - 1, itemCount - 1);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (rowStart > 0) {
                    setSelectionInt(Math.max(0, selection - columnCount));
                    handled = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (rowEnd < itemCount - 1) {
                    // Moving down from a full row into a shorter last row lands on the last item
                    // rather than past the end.
                    setSelectionInt(Math.min(selection + columnCount, itemCount - 1));
                    handled = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (selection > rowStart) {
                    setSelectionInt(selection - 1);
                    handled = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (selection < rowEnd) {
                    setSelectionInt(selection + 1);
                    handled = true;
                }
                break;
        }

        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Rect clip = clipBounds;
        canvas.getClipBounds(clip);

        // Works out the column and row range that overlaps the clip. The end index is rounded up
        // so that partly visible cells are drawn. Example: offset 2, pitch 74, clip 0..300 gives
        // columns 0 up to but not including (298 + 73) / 74 = 5.
        final int pitchx = columnWidth + horizontalSpacing;
        int col0 = (clip.left - leftOffset) / pitchx;
        if (col0 < 0) col0 = 0;
        int col1 = (clip.right - leftOffset + (pitchx - 1)) / pitchx;
        if (col1 > this.columnCount) col1 = this.columnCount;

        final int pitchy = rowHeight + verticalSpacing;
        int row0 = (clip.top - topOffset) / pitchy;
        if (row0 < 0) row0 = 0;
        int row1 = (clip.bottom - topOffset + (pitchy - 1)) / pitchy;
        if (row1 > this.rowCount) row1 = this.rowCount;

        // The selector is painted for one frame only. After 250 ms the cell is invalidated again
        // and repainted without it, which makes a short flash.
        if (selectedPosition >= 0) {
            int row = selectedPosition / columnCount;
            int column = selectedPosition - row * columnCount;
            int top = topOffset + row * (rowHeight + verticalSpacing);
            int left = leftOffset + column * (columnWidth + horizontalSpacing);

            if (drawSelector && selector != null) {
                selector.setBounds(left, top, left + columnWidth, top + rowHeight);
                selector.draw(canvas);
                drawSelector = false;
                postInvalidateDelayed(250, left, top, left + columnWidth, top + rowHeight);
            }
        }

        // The canvas is moved to each cell's top-left corner in turn, so drawItem always draws at
        // the origin. Skipped cells still advance the item index so numbering stays row by row.
        canvas.save();
        canvas.translate(leftOffset + col0 * pitchx, topOffset + row0 * pitchy);

        // After each row, the canvas moves back to the column col0 started at and down one row,
        // and item skips the columns outside the clip.
        float translateBack = -((col1 - col0) * pitchx);
        int item = columnCount * row0 + col0;
        int skipItems = columnCount - (col1 - col0);
        for (int row = row0; row < row1; ++row) {
            for (int col = col0; col < col1; ++col) {
                // The last row can hold fewer items than columnCount, so cells past itemCount are
                // left empty.
                if (item < itemCount) {
                    listener.drawItem(canvas, item);
                }
                ++item;
                canvas.translate(pitchx, 0);
            }
            canvas.translate(translateBack, pitchy);
            item += skipItems;
        }

        canvas.restore();

        // Drives the fling. Each frame invalidates while the scroller runs, so the next frame
        // continues until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    /**
     * An empty grid passes every key to super. With no selection, a navigation key selects the
     * first item and click keys are consumed and do nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ENTER and CENTER keep handled true even when no click happens, so the key is consumed.
        boolean handled = true;
        if (itemCount == 0) {
            handled = super.onKeyDown(keyCode, event);
        } else {
            if (selectedPosition < 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        return handled;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        setSelectionInt(0);
                        return handled;
                }
            }

            // Once a selection exists, any key not handled below is offered to super.onKeyDown.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled = moveSelectionByKey(keyCode);
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled = event.isAltPressed() ? moveToEdge(keyCode) : moveSelectionByKey(keyCode);
                    break;

                case KeyEvent.KEYCODE_SPACE:
                    handled = pageMove(event.isShiftPressed() ?
                            KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
                    break;

                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    // A held key produces repeat events; only the first press clicks.
                    if (itemCount > 0 && event.getRepeatCount() == 0) {
                        // click the highlighted item
                        clickSelectedItem();
                    }
                    break;
                }

                default:
                    handled = false;
            }

            if (!handled && super.onKeyDown(keyCode, event)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Derives the layout. The listener receives the new cell size together with the old
        // columnWidth and rowHeight, so those two fields are overwritten only after the callback.
        final float density = this.density;

        horizontalSpacing = (int) (4 * density);
        verticalSpacing = 0;

        // The spacing is split across the two side margins. Example: density 1 gives spacing 4 and
        // margins (4 + 1) / 2 = 2.
        leftOffset = rightOffset = (horizontalSpacing + 1) / 2;
        topOffset = bottomOffset = 0;

        h -= topOffset + bottomOffset + getPaddingTop() + getPaddingBottom();

        int cellWidth;
        int cellHeight;
        // Two-column mode uses as many rows as needed. If that makes cells shorter than 32 dp, it
        // switches to two rows of 100 dp wide cells with itemCount / 2 columns (integer division).
        // Example: 20 items, h = 300: 10 rows of 30 is too short, so 2 rows of 150 and 10 columns.
        if (twoColumnMode) {
            columnCount = 2;
            rowCount = Math.max(1, (itemCount + columnCount - 1) / columnCount);
            cellHeight = (h / rowCount);
            cellWidth = (w - leftOffset - horizontalSpacing - leftOffset) / columnCount;

            if (cellHeight < Math.round(32 * density)) {
                rowCount = 2;
                columnCount = itemCount / rowCount;
                cellWidth = (int) (100 * density);
                cellHeight = (int) (h / rowCount);
            }
        } else {
            // Default mode: square cells of 70 dp set the row count, and one more row is added if
            // the leftover height is more than half a cell. Example: h = 200 at density 1 gives 2
            // rows with 60 left; 120 > 70, so 3 rows of 66. Then 10 items need (10 + 2) / 3 = 4
            // columns.
            cellWidth = (int) (70 * density);
            rowCount = h / cellWidth;
            if (rowCount == 0) {
                rowCount = 1;
                cellHeight = h;
            } else {
                int remainder = h - rowCount * cellWidth;
                if (remainder * 2 > cellWidth) {
                    ++rowCount;
                }

                if (maxRows > 0 && rowCount > maxRows) {
                    rowCount = maxRows;
                }

                cellHeight = h / rowCount;
            }
            columnCount = (itemCount + (rowCount - 1)) / rowCount;
        }

        if (listener != null) {
            listener.onCellSizeChanged(cellWidth, cellHeight, columnWidth, rowHeight);
        }

        rowHeight = cellHeight;
        columnWidth = cellWidth;

        // The scroll position is reset, because the old offset may not fit the new content width.
        scrollTo(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(ev);

        // A down that lands during a fling stops the fling and is not treated as a tap, so the
        // gesture only stops the motion.
        if (action == MotionEvent.ACTION_DOWN) {
            touchDown = true;
            tapCandidate = true;
            lastDownX = x;
            lastDownY = y;

            if (!scroller.isFinished()) {
                scroller.abortAnimation();
                tapCandidate = false;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The tap is hit-tested at the down point, not the up point. The new cell flashes the
            // selector. A miss sets the selection to INVALID_POSITION.
            if (action == MotionEvent.ACTION_UP && tapCandidate) {
                int position = pointToPosition(lastDownX + getScrollX(), lastDownY);
                if (position >= 0 && itemClickListener != null) {
                    itemClickListener.onItemClick(null, this, position, position);
                }

                if (position != selectedPosition) {
                    if (selectedPosition != -1) {
                        invalidateItem(selectedPosition);
                    }
                    selectedPosition = position;
                    drawSelector = true;
                    invalidateItem(position);
                }
            }

            // Negating the velocity turns finger motion into scroll motion: dragging left scrolls
            // content toward larger scrollX.
            if (!touchDown) {
                final VelocityTracker velocityTracker = this.velocityTracker;
                velocityTracker.computeCurrentVelocity(1000);
                int initialVelocity = (int) velocityTracker.getXVelocity();
                if (Math.abs(initialVelocity) > minFlingVelocity && itemCount > 0) {
                    fling(-initialVelocity);
                }
            }
            // The tracker is recycled at the end of every gesture, and the next event obtains a
            // new one.
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            int dx, dy;

            // If they didn't move far, continue treating it as a click
            if (tapCandidate) {
                dx = x - lastDownX;
                dy = y - lastDownY;
                if (dx * dx + dy * dy > touchSlopSquared) {
                    lastX = lastDownX;
                    lastY = lastDownY;
                    tapCandidate = false;
                }
            }

            // While touchDown is still set, the first drag step is measured from the down point,
            // so the distance covered inside the slop is not lost.
            if (!tapCandidate) {
                if (touchDown) {
                    lastX = lastDownX;
                    lastY = lastDownY;
                }

                // Each step is clamped to the content. Example: at scrollX 30, a step of -50
                // scrolls only -30, down to 0. Positive steps stop at the range minus the extent.
                dx = lastX - x;
                if (dx < 0) {
                    int minScrollX = -getScrollX();
                    if (minScrollX < 0) {
                        scrollBy(Math.max(minScrollX, dx), 0);
                    }
                } else if (dx > 0) {
                    int maxScrollX = computeHorizontalScrollRange() - computeHorizontalScrollExtent() - getScrollX();
                    if (maxScrollX > 0) {
                        scrollBy(Math.min(maxScrollX, dx), 0);
                    }
                }

                touchDown = false;
                lastX = x;
                lastY = y;
            }
        }
        // Every event is consumed so that the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * If the view already has a size, the layout is rerun at that same size so the new listener is
     * told the cell size straight away.
     */
    public void setCustomGridViewListener(CellListener listener) {
        this.listener = listener;

        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            onSizeChanged(w, h, w, h);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Only the old and new cells are repainted. drawSelector is left as it is, so a key-driven
     * selection change shows no selector flash.
     */
    protected void setSelectionInt(int position) {
        if (position != selectedPosition) {
            if (selectedPosition != -1) {
                invalidateItem(selectedPosition);
            }
            selectedPosition = position;
            invalidateItem(position);
        }
    }

    /**
     * The pressed state is set so the drawable renders its pressed look whenever onDraw paints it.
     */
    public void setSelector(Drawable selector) {
        this.selector = selector;
        if (selector != null) {
            selector.setState(new int[] { android.R.attr.state_pressed });
        }
    }

}
