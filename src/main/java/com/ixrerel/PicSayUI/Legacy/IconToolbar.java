/*
 * Draws and hit-tests a horizontal bar of up to eight tappable items, each with an optional icon
 * and label, and invokes an item's reflective method when it is tapped. Items live in parallel
 * arrays: leading items fill slots upward from index 0, and trailing items fill downward from
 * index 7, leaving null rects between the two groups. layoutItems runs on the first size change
 * and from distributeExtraSpace. It measures both groups, drops labels, icons or the first item
 * until they fit, and writes each item's pixel rect and icon bounds. onDraw and onTouchEvent then
 * read those rects together with per-item flag bits, so flags changed later affect painting and
 * hit-testing but not positions.
 */
package com.ixrerel.PicSayUI.Legacy;

import IxraRio.CGRect;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;

import app.core.ReflectBase;
import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.Scale;

import com.ixrerel.widget.Popover;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.widget.TintedBitmapDrawable;
import com.ixrerel.picsayfree.R;

import java.lang.reflect.Method;

/**
 * Pixel geometry lives in itemRects and the icons' bounds. Sizes are multiplied by Scale.scale,
 * and getItemRect divides by it to return unscaled units.
 */
public class IconToolbar extends AbsoluteLayout {
    /**
     * Paint used for every label. In the dark theme it is the shared Graphics.titlePaint itself;
     * otherwise it is a private copy that setIconsOnTop may realign and resize.
     */
    public TextPaint textPaint;
    /**
     * selectionPaint fills the hovered item and draws the selected item's bottom bar.
     * separatorPaint draws the one-pixel dividers between items.
     */
    Paint separatorPaint = new Paint(), selectionPaint = new Paint();
    /**
     * Vertical extent of the dividers, set by layoutItems to 12 scaled pixels in from the top and
     * the bottom.
     */
    float separatorTop, separatorBottom;
    /**
     * Spacing on each side of an item, the gap between icon and label, and the label baseline.
     * layoutItems recomputes all three and onDraw reads them, so drawing before the first layout
     * uses zeros.
     */
    float itemSpacing, iconPadding, textBaseline;
    float highlightHeight;
    public boolean darkTheme;
    /**
     * When expanded is false, an icon appears only for an item without a label. When labelsVisible
     * is false, every label and every divider is hidden. iconsOnTop switches layoutItems to
     * equal-width trailing cells and onDraw to centered labels.
     */
    boolean expanded, labelsVisible = true, iconsOnTop;
    /**
     * Set on ACTION_DOWN when a popover or a direct invocation already handled the tap, so
     * ACTION_UP does not invoke the action again.
     */
    boolean popoverOpened;
    
    /**
     * Parallel per-slot arrays. A slot gets its RectF only when addItem fills it, so null rects
     * mark the unused gap between the leading and trailing groups.
     */
    RectF[] itemRects = new RectF[8];
    String[] labels = new String[8];
    Drawable[] icons = new Drawable[8];
    ReflectiveCall[] actions = new ReflectiveCall[8];
    private int[] itemFlags = new int[8];
    int[] itemIds = new int[8];
    
    /**
     * Bits in itemFlags. DIMMED halves label alpha and blocks both the hover fill and tap
     * activation. DISABLED removes the item from drawing and hit-testing. CHECKED hides the label
     * in both measuring and drawing.
     */
    private static final int FLAG_DIMMED = 1;
    private static final int FLAG_DISABLED = 2;
    private static final int FLAG_CHECKED = 4;
    
    /**
     * hoverIndex marks the item under the finger for the full-rect fill, and selectedIndex marks
     * the item that gets the bottom bar. pressedIndex is the slot hit on ACTION_DOWN, which
     * ACTION_UP must hit again for the action to fire. A value of -1 means none.
     */
    private int hoverIndex = -1;
    private int selectedIndex = -1;
    int downIndex = -1;
    int pressedIndex;
    
    /**
     * Item counts for each group. Trailing items occupy the last trailingCount slots, so the two
     * counts together must not exceed eight.
     */
    int leadingCount, trailingCount;
    
    /**
     * Uses the dark theme by default on large screens.
     */
    public IconToolbar(ProgressActivity context) {
        this(context, Graphics.isLargeScreen);
    }
    
    /**
     * Passes the theme flag on as the bottomAligned flag as well.
     */
    public IconToolbar(ProgressActivity context, boolean darkTheme) {
        this(context, darkTheme, darkTheme);
    }
    
    /**
     * Sizes the bar to the full width of context.bounds and Graphics.baseSize scaled pixels tall,
     * then applies the theme. Item layout waits until the view has a size.
     */
    public IconToolbar(ProgressActivity context, boolean darkTheme, boolean setFrame) {
        super(context);
        
        setWillNotDraw(false);
        
        Rect fitRect = context.bounds;

        if (fitRect.width() < fitRect.height()) {
        }

        this.darkTheme = darkTheme;
        this.bottomAligned = setFrame;
        
        this.iconsOnTop = false;
        
        float scale = Scale.scale;
        // getBarHeight is in unscaled units. iconsOnTop is false at this point, so this uses
        // Graphics.baseSize.
        int barHeight = Math.round(getBarHeight() * scale);
        float x = 0.0F;
        int y = 0;
        int width = fitRect.width();
        int height = barHeight;

        // When bottomAligned is false, the bar is placed against the bottom of the fit rect;
        // otherwise it stays at y 0.
        if (!bottomAligned)
            y = fitRect.height() - height;
        
        setFrame(this, x, y, width, height);
        
        this.highlightHeight = Math.round(4 * scale);
        
        // Must run after darkTheme is set and before any layout, because layoutItems reads font
        // metrics from the textPaint chosen here.
        applyTheme(context);
    }
    
    /**
     * Returns the first slot whose id matches, scanning all eight slots. Unused slots hold id 0,
     * which is why setSelectedId treats 0 as clearing the selection rather than looking it up.
     */
    public int indexOfId(int id) {
        int index = -1;
        int[] idTable = this.itemIds;
        int idx = 0, itemCount = idTable.length;
        
        for (idx = 0; idx < itemCount; idx++) {
            if (idTable[idx] == id) {
                index = idx;
                break;
            }
        }
        
        return index;
    }
    
    /**
     * Lays trailing items out right to left as equal cells ending at left, which is the bar width.
     * Each cell is at most 100 scaled pixels wide, cells are separated by a one-pixel gap, and
     * each icon is centered horizontally in its cell. Returns the x left of the group, which
     * centerItems uses. Example: left 720, three items and scale 2 give (720-2)/3 = 239, capped to
     * 200; cells span 520..720, 319..519 and 118..318, and the result is 117.
     */
    int positionTrailing(int left, int height) {
        float x = left;
        float scale = Scale.scale;
        RectF[] rects = this.itemRects;
        Drawable[] icons = this.icons;
        String[] labels = this.labels;
        int idx, itemCount = rects.length;
        float itemWidth;
        
        // With no trailing items the whole width is returned unchanged, which also avoids dividing
        // by zero below.
        if (this.trailingCount == 0)
            return left;
        
        // Quantize the itemWidth so that its a integer and none of the
        // padding/spacing between the items will be subpixel positions.
        itemWidth = (float) Math.floor((left - (this.trailingCount - 1)) / this.trailingCount);

        // Limit the width to 100 scaled pixels.
        itemWidth = Math.min(Math.round(scale * 100), itemWidth);
        
        // Icons are centered vertically in the band from the top down to 16 scaled pixels above
        // the bottom.
        float iconCenterY = height - scale * 16.0F;
        // The lowest trailing slot, which holds the most recently added trailing item, is
        // processed first and so sits at the right edge. Earlier-added items end up further left.
        int trailingStartIdx = itemCount - this.trailingCount;
        
        for (idx = trailingStartIdx; idx < itemCount; idx++) {
            RectF rect = rects[idx];

            rect.right = x;
            
            String text = labels[idx];
            Drawable icon = icons[idx];
            
            x = x - itemWidth;
            rect.left = x;
            rect.top = 0.0F;
            rect.bottom = height;
            
            if (icon != null) {
                int iconHeight, iconWidth, iconPosX, iconPosY;             
                
                iconHeight = icon.getIntrinsicHeight();
                iconWidth = icon.getIntrinsicWidth();
                
                iconPosX = Math.round(x + ((rect.width() - iconWidth) / 2.0F));
                iconPosY = (int)(iconCenterY - iconHeight) / 2;

                icon.setBounds(iconPosX, iconPosY, iconPosX + iconWidth, iconPosY + iconHeight);
            }
            
            // One-pixel gap, the same column where onDraw draws the divider at rect.left - 1.
            x -= 1;
        }
        
        return (int)x;
    }
    
    /**
     * Packs trailing items right to left from width, each laid out as spacing, optional icon,
     * padding, label, spacing, with one pixel between items, and sets icon bounds centered
     * vertically. lIcon false shows an icon only for an item with no label; lTitle false drops
     * labels. Returns the x one pixel left of the group, which is negative when the group
     * overflows. Example: width 720, spacing 32, padding 16, label 100 and icon 48 give rect.right
     * 720, icon 524..572, rect.left 492, and a result of 491.
     */
    int measureTrailing(int width, int height, boolean lIcon, boolean lTitle) {
        float itemSpacing = this.itemSpacing;
        float iconPadding = this.iconPadding;
        RectF[] rects = this.itemRects;
        Drawable[] icons = this.icons;
        String[] labels = this.labels;
        int[] flags = this.itemFlags;
        int idx, itemCount = rects.length;
        float x = width;
        
        for (idx = itemCount - this.trailingCount; idx < itemCount; idx++) {
            int itemFlags = flags[idx];
            RectF rect = rects[idx];

            rect.right = x;
            
            x -= itemSpacing;
            
            // A CHECKED item loses its label here, and so shows its icon even when lIcon is false.
            String text = ((itemFlags & FLAG_CHECKED) == 0 && lTitle) ? labels[idx] : null;
            Drawable icon = (lIcon || text == null) ? icons[idx] : null;
            
            if (text != null) {
                float textWidth = this.textPaint.measureText(text);
                ReflectiveCall info = this.actions[idx];
                
                // Reserve room for the widest of the alternate labels
                if ((Object) info instanceof AlternateLabels) {
                    String[] alternates = ((AlternateLabels) (Object) info).alternateLabels;
                    
                    if (alternates != null) {
                        for (String alternate : alternates) {
                            // Alternates are compared by reference, so an entry that is the same
                            // String object as the current label is not measured again.
                            if (alternate != text) {
                                float alternateWidth = this.textPaint.measureText(alternate);
                                
                                if (alternateWidth > textWidth)
                                    textWidth = alternateWidth;
                            }
                        }
                    }
                }
                
                // Rounded so that the label adds a whole number of pixels.
                x -= Math.round(textWidth);
                
                if (icon != null)
                    x -= iconPadding;
            }
            
            if (icon != null) {
                int iconHeight, iconWidth, iconPosX, iconPosY;
                
                iconHeight = icon.getIntrinsicHeight();
                iconWidth = icon.getIntrinsicWidth();
                
                x -= iconWidth;
                
                iconPosX = (int)x;
                iconPosY = (height - iconHeight) / 2;

                icon.setBounds(iconPosX, iconPosY,
                        iconPosX + iconWidth, iconPosY + iconHeight);
            }
            
            // The rect includes the outer spacing on both sides, so its whole width is
            // hit-testable and highlighted.
            rect.left = x - itemSpacing;
            rect.top = 0.0F;
            rect.bottom = height;
            
            x = rect.left - 1;
        }
        
        return (int)x;
    }
    
    @Override
    public void distributeExtraSpace(int l, int t, int r, int b) {
        layoutItems(l, t);

        super.distributeExtraSpace(l, t, r, b);
    }
    
    /**
     * Returns the slot index used. Leading items take slots 0, 1, 2 and so on in order; trailing
     * items take 7, 6, 5 and so on. A null label or icon leaves whatever the slot already held,
     * and a fresh RectF marks the slot as in use for drawing and hit-testing. If the two counts
     * together pass eight, a slot of the other group is overwritten or the index runs outside the
     * array.
     */
    public int addItem(int idCode, String label, Drawable icon, ReflectiveCall info, boolean isLeading) {
        int position;
        
        if (isLeading) {
            position = this.leadingCount;
            this.leadingCount++;
        } else {
            this.trailingCount++;
            position = this.itemRects.length - this.trailingCount;
        }
        
        if (label != null)
            this.labels[position] = label;
        if (icon != null)
            this.icons[position] = icon;

        this.itemIds[position] = idCode;
        this.actions[position] = info;

        this.itemRects[position] = new RectF();
        
        return position;
    }
    
    /**
     * Compares by identity against the stored action objects themselves, not against their
     * targets. A null target, or no match, gives -1.
     */
    public int indexOfTarget(Object target) {
        if (target != null) {
            ReflectiveCall [] actions = this.actions;
            int idx = 0, itemCount = actions.length;
    
            for (idx = 0; idx < itemCount; idx++) {
                if ((Object)actions[idx] == target)
                    return idx;
            }
        }
        
        return -1;
    }

    /**
     * Resolves the title and icon resources, ignoring any error from loading the drawable, wraps
     * target and method in a ReflectiveCall, and adds the item. Zero for title or iconRes means no
     * label or no icon.
     */
    public void addItem(int command, int title, int iconRes, Object target, Method action, boolean isLeading) {
        Resources rsrc = this.getContext().getResources();
        String text = title != 0 ? rsrc.getString(title) : null;
        Drawable icon = null;
        
        if (iconRes != 0) {
            try {
                icon = rsrc.getDrawable(iconRes);
            } catch (Exception e) {
            }
            
            // Fall back to a tinted rendering of the resource
            if (icon == null)
                icon = new TintedBitmapDrawable(rsrc, iconRes, 32, 32, -419430401);
        }
        
        ReflectiveCall info = new ReflectiveCall();
        info.target = target;
        info.method = action;
        
        this.addItem(command, text, icon, info, isLeading);
    }

    /**
     * Always builds the icon as a 32 by 32 TintedBitmapDrawable and always adds the item to the
     * trailing group. The title resource id becomes the item id, so indexOfId and setSelectedId
     * must be given that same id.
     */
    public void addItem(int title, int iconRes, Object target, Method action) {
        Resources rsrc = this.getContext().getResources();
        String text = title != 0 ? rsrc.getString(title) : null;
        TintedBitmapDrawable icon = null;
        if (iconRes != 0) icon = new TintedBitmapDrawable(rsrc, iconRes, 32, 32, -419430401 * 1);

        ReflectiveCall info = new ReflectiveCall();
        info.target = target;
        info.method = action;
        
        this.addItem(title, text, icon, info, false);
    }

    /**
     * Sets or clears only the DISABLED bit. A disabled item is neither drawn nor hit-tested, but
     * it keeps its rect, and no relayout happens.
     */
    public void setItemDisabled(int pos, boolean disabled) {
        int flags = this.itemFlags[pos];
        
        flags &= ~FLAG_DISABLED;
        flags |= (disabled ? FLAG_DISABLED : 0);
        
        this.itemFlags[pos] = flags;

        invalidate();
    }
    
    /**
     * The dark theme draws labels with the shared Graphics.titlePaint as is. The light theme uses
     * a white copy, so later size and alignment changes to it leave the shared paint untouched.
     */
    protected void applyTheme(Context ctx) {
        if (darkTheme) {
            textPaint = Graphics.titlePaint;
        } else {
            textPaint = new TextPaint(Graphics.titlePaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(0xFFFFFFFF);
            
            float scale = Scale.scale;
            textPaint.setTextSize(14 * scale);
        }

        selectionPaint.setColor(ctx.getResources().getColor(R.color.selected));
        
        if (!darkTheme) {
            separatorPaint.setColor(0x80555555);
            this.setBackgroundColor(0x80212121);
        } else {
            separatorPaint.setColor(0x80555555);
            this.setBackgroundColor(0xFF222222);
        }
        
        // Flipping iconsOnTop and then passing back its old value makes setIconsOnTop see a change
        // and re-run its paint update, while iconsOnTop ends up as it was. Example: false becomes
        // true, then setIconsOnTop(false) stores false and, in the light theme, sets left
        // alignment and 18 scaled-pixel text.
        iconsOnTop = !iconsOnTop;
        setIconsOnTop(iconsOnTop ? false : true);
    }
    
    /**
     * Bar height in unscaled units: 64 when icons are on top, otherwise Graphics.baseSize.
     */
    public float getBarHeight() {
        float barHeight;
        
        if (this.iconsOnTop)
            barHeight = 64;
        else
            barHeight = Graphics.baseSize;
        
        return barHeight;
    }
    
    /**
     * Set from the constructor's setFrame argument. It halves the leading spacing on small
     * screens, makes onDraw start with rects[0] as the previous rect, and, when false, places the
     * bar at the bottom of the fit rect.
     */
    boolean bottomAligned;
    
    /**
     * Mirror of measureTrailing for the leading group. Packs items left to right from 0 as
     * spacing, icon, padding, label, spacing, with a one-pixel gap, and returns the first free x
     * after the group. It reserves no width for alternate labels. Example: spacing 32, icon 48,
     * padding 16 and label 100 give rect 0..228, icon at 32..80, and a result of 229.
     */
    int measureLeading(int width, int height, boolean lIcon, boolean lTitle) {
        float x = 0.0F;
        float itemSepartor = this.itemSpacing;
        if (bottomAligned && !Graphics.isLargeScreen)
            itemSepartor = (float)itemSepartor / 2.0F;
        
        float iconPadding = this.iconPadding;
        RectF[] rects = this.itemRects;
        Drawable[] icons = this.icons;
        String[] labels = this.labels;
        int[] flags = this.itemFlags;
        int idx, itemCount = this.leadingCount;
        
        for (idx = 0; idx < itemCount; idx++) {
            int itemFlags = flags[idx];
            RectF rect = rects[idx];

            rect.left = x;
            
            x += itemSepartor;
            
            String text = ((itemFlags & FLAG_CHECKED) == 0 && lTitle) ? labels[idx] : null;
            Drawable icon = (lIcon || text == null) ? icons[idx] : null;
            
            if (icon != null) {
                int iconHeight, iconWidth, iconPosX, iconPosY;
                
                iconHeight = icon.getIntrinsicHeight();
                iconWidth = icon.getIntrinsicWidth();

                iconPosX = (int)x;
                iconPosY = (height - iconHeight) / 2;

                icon.setBounds(iconPosX, iconPosY,
                        iconPosX + iconWidth, iconPosY + iconHeight);

                x += iconWidth;
            }
            
            if (text != null) {
                if (icon != null)
                    x += iconPadding;
                    
                float textWidth = this.textPaint.measureText(text);

                x += Math.round(textWidth);
            }

            rect.right = x + itemSepartor;
            rect.top = 0.0F;
            rect.bottom = height;

            x = rect.right + 1;
        }
        
        return (int)x;
    }
    
    public int getIdForTarget(Object target) {
        int index = indexOfTarget(target); 
        return index == -1 ? 0 : itemIds[index];
    }

    public Object getAction(int index) {
        return actions[index];
    }
    
    /**
     * Picks spacing and visible parts so that the trailing group, centered by shifting it left by
     * half its free space, does not overlap the leading group. Fallbacks are tried in order: hide
     * item 0's label, show icons only for items without labels, and, in the dark theme, show icons
     * only with tighter spacing. If nothing fits, item 0 is disabled. Each retry re-runs the
     * measure calls, which rewrite the rects and icon bounds of the group they measure.
     */
    void layoutItems(int width, int height) {
        // Assign grid for dividers

        float scale = Scale.scale;
        // Dividers span the height minus 12 scaled pixels at the top and the bottom.
        this.separatorTop = 12 * scale;
        this.separatorBottom = height - separatorTop;

        // Compute the text baseline
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        
        if (this.iconsOnTop)
            textBaseline = Math.round(58 * scale);
        else {
            // Ascent is negative, so temp is negative and the baseline lands below the middle.
            // Example: ascent -20, descent 6 and height 96 give temp -8.5 and a baseline of
            // round(56.5) = 57.
            float temp = (metrics.ascent + (metrics.descent / 2.0F)) / 2.0F;
            textBaseline = (Math.round((height / 2.0F) - temp));
        }
        
        if (this.darkTheme) {
            // Assign default spacing/padding
            
            this.itemSpacing = 16 * scale;
            this.iconPadding = itemSpacing / 2.0F;

            // Assume we will be able to show both icon and label for each item
            this.expanded = true;
            this.labelsVisible = true;

            // Item 0 is taken to be a leading item; its CHECKED bit is cleared so that its label
            // is measured again.
            if (this.leadingCount > 0)
                setItemChecked(0, false);
            
            int trailingEnd = measureTrailing(width, height, true, true);
            int leadingEnd =  measureLeading(width, height, true, true);

            // trailingEnd is the free width left of the trailing group. Shifting the group left by
            // half of it centers the group, so desired is about where the group's left edge lands.
            // Example: trailingEnd 300 gives desired 150, and the group moves 150 pixels left.
            int desired = trailingEnd / 2;
            
            // Drop the label of the first leading item if it overlaps the trailing group
            if (desired <= leadingEnd && this.leadingCount > 0) {
                setItemChecked(0, true);

                leadingEnd = measureLeading(width, height, true, true);
            }

            boolean hideFirstItem;
            
            if (desired < leadingEnd) {
                this.expanded = false;
                
                // expanded false means items with labels drop their icons.
                trailingEnd = measureTrailing(width, height, false, true);
                leadingEnd =  measureLeading(width, height, false, true);
  
                desired = trailingEnd / 2;
                
                // If no trailing item has an icon, the icons-only fallback is not tried and item 0
                // is disabled.
                if (desired < leadingEnd) {
                    RectF[] rects = this.itemRects;
                    Drawable[] icons = this.icons;
                    int trailingStartIdx, idx, count = rects.length;
                    boolean anyIcons = false;
                    
                    trailingStartIdx = count - this.trailingCount;
    
                    for (idx = trailingStartIdx; idx < count; idx++) {
                        if (icons[idx] != null) {
                            anyIcons = true;
                            
                            break;
                        }
                    }

                    if (!anyIcons) {
                        hideFirstItem = true;
                    } else {
                        // Fall back to icons only with tighter spacing
                        this.itemSpacing = 8 * scale;
                        this.expanded = true;
                        this.labelsVisible = false;
                        
                        // Here desired first holds the full free width and is halved only when the
                        // group fits. When item 0 is disabled on this path, the shift below uses
                        // the whole free width.
                        desired = measureTrailing(width, height, true, false);
                        leadingEnd =  measureLeading(width, height, true, false);
                        
                        if (desired / 2 < leadingEnd) {
                            hideFirstItem = true;
                        } else {
                            desired = desired / 2;
                            hideFirstItem = false;
                        }
                    }
                } else {
                    hideFirstItem = false;
                }
            } else {
                hideFirstItem = false;
            }
            
            // A negative distance moves the trailing group left. Item 0's DISABLED bit is set or
            // cleared to match the outcome.
            shiftTrailingItems(-desired);
            setItemDisabled(0, hideFirstItem);
        } else {
            // Assign default spacing/padding
            
            this.itemSpacing = 14 * scale;
            this.iconPadding = itemSpacing / 2.0F;
            
            if (this.iconsOnTop) {
                // Assume we will be able to show both icon and label for each item
                this.expanded = true;
                
                // The icons-on-top layout uses equal-width trailing cells centered in the bar;
                // leading items are not measured in this mode.
                centerItems(positionTrailing(width, height), this.expanded);
            } else {
                // Assume we will be able to show both icon and label for each item
                this.expanded = true;

                // Starts true and stays true only when the trailing group still overlaps after
                // collapsing from icons-with-labels to labels.
                boolean hideFirstItem = true;

                if (this.leadingCount > 0)
                    setItemChecked(0, false);
                
                int trailingEnd = measureTrailing(width, height, true, true);
                
                // Shrink the spacing when the trailing group does not fit
                if (trailingEnd < 0) {
                    // Each item has two spacing gaps, so spreading the overflow over 2 *
                    // trailingCount gaps shrinks the spacing to absorb it. Example: an overflow of
                    // -60 with three items lowers the spacing by 10, and six gaps give back 60
                    // pixels.
                    this.itemSpacing += (float)(trailingEnd) / (float)(this.trailingCount*2);
                    
                    trailingEnd = measureTrailing(width, height, this.expanded, true);
                    
                    // Still overflowing: labeled items drop their icons, and the spacing is shrunk
                    // once more from the new overflow.
                    if (trailingEnd < 0) {
                        this.expanded = false;

                        trailingEnd = measureTrailing(width, height, this.expanded, true);
                        this.itemSpacing += (float)(trailingEnd) / (float)(this.trailingCount*2);
                        
                        trailingEnd = measureTrailing(width, height, this.expanded, true);
                    }
                }
                
                int leadingEnd =  measureLeading(width, height, this.expanded, true);

                int desired = trailingEnd / 2;
                
                // Drop the label of the first leading item if it overlaps the trailing group
                if (desired <= leadingEnd && this.leadingCount > 0) {
                    setItemChecked(0, true);
    
                    leadingEnd = measureLeading(width, height, this.expanded, true);
                }
                
                // Collapses only while icons are still shown next to labels. If the overflow step
                // has already collapsed them, an overlap is left as is and item 0 stays visible.
                if (desired < leadingEnd && this.expanded) {
                    this.expanded = false;
    
                    trailingEnd = measureTrailing(width, height, false, true);
                    leadingEnd =  measureLeading(width, height, false, true);
                    
                    desired = trailingEnd / 2;
                    
                    if (desired >= leadingEnd)
                        hideFirstItem = false;
                } else {
                    hideFirstItem = false;
                }
                
                shiftTrailingItems(-desired);
                setItemDisabled(0, hideFirstItem);
            }
        }
    }
    
    /**
     * Sets or clears only the CHECKED bit, which hides the item's label. The rect keeps its
     * measured width until layoutItems runs again.
     */
    public void setItemChecked(int pos, boolean checked) {
        int flags = this.itemFlags[pos];
        
        flags &= ~FLAG_CHECKED;
        flags |= (checked ? FLAG_CHECKED : 0);
        
        this.itemFlags[pos] = flags;

        invalidate();
    }
    
    /**
     * Zero clears the selection, and an unknown id also gives -1. Redraws only when the selected
     * slot changes.
     */
    public void setSelectedId(int idCode) {
        int pos = -1;
        
        if (idCode != 0)
                pos = this.indexOfId(idCode);
        
        if (this.selectedIndex != pos) {
            this.selectedIndex = pos;
    
            this.invalidate();
        }
    }

    /**
     * Shifts trailing items left by half of width + 1, that is, the free width from
     * positionTrailing plus the one-pixel gap it subtracted last, so both margins match. With the
     * positionTrailing example, 117 becomes 118, the cells move 59 pixels left, and 59 pixels
     * remain at each edge. No shift happens when the free width is zero or negative.
     */
    void centerItems(int width, boolean iconsVisible) {
        int moveOffset;
        
        width++;
        
        if (width > 1)
            moveOffset = -(width / 2);
        else
            return;
        
        RectF[] rects = this.itemRects;
        Drawable[] icons = this.icons;
        String[] labels = this.labels;
        int itemCount = rects.length;
        
        int itemIdx = itemCount - this.trailingCount;
        
        while (itemIdx < itemCount) {
            RectF rect = rects[itemIdx];
            String text = labels[itemIdx];

            rect.offset(moveOffset, 0.0f);

            // When iconsVisible is false, icons of labeled items stay where they were; onDraw does
            // not draw them in that case either.
            Drawable icon = (iconsVisible || text == null) ? icons[itemIdx] : null;
            
            if (icon != null) {
                Rect bounds = icon.getBounds();
    
                icon.setBounds(bounds.left + moveOffset, bounds.top,
                        bounds.right + moveOffset, bounds.bottom);
            }
            
            itemIdx++;
        }
    }
    
    /**
     * Converts the slot's pixel rect to unscaled origin and size. Example: scale 2 and rect
     * 100..300 by 0..96 give (50, 0, 100, 48). The slot must have been added, otherwise its rect
     * is null.
     */
    public CGRect getItemRect(int pos) {
        float scale = Scale.scale;
        RectF ref = this.itemRects[pos];

        return CGRect.obtain(ref.left / scale, ref.top / scale, ref.width() / scale, ref.height() / scale);
    }

    /**
     * Moves every trailing rect and icon bound horizontally by dist pixels, where negative means
     * left, whether or not the icon is currently shown.
     */
    void shiftTrailingItems(int dist) {
        int dir = dist;
        RectF[] rects = this.itemRects;
        Drawable[] icons = this.icons;
        int idx, itemCount = rects.length;
        int trailingStartIdx = itemCount - this.trailingCount;
        
        for (idx = trailingStartIdx; idx < itemCount; idx++) { 
            RectF rect = rects[idx];
    
            rect.left += dir;
            rect.right += dir;
            
            Drawable icon = icons[idx];
            
            if (icon != null) {
                Rect bounds = icon.getBounds();
    
                icon.setBounds(bounds.left + dir, bounds.top, bounds.right + dir, bounds.bottom);
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = this.textPaint;
        float baseline = this.textBaseline;
        boolean expanded = this.expanded;
        boolean iconsOnTop = this.iconsOnTop;

        String[] labels = this.labels;
        RectF[] rects = this.itemRects;
        Drawable[] icons = this.icons;
        int[] flags = this.itemFlags;
        // Starting with rects[0] suppresses item 0's right-hand divider when bottomAligned.
        RectF prev = bottomAligned ? rects[0] : null;
        int idx, itemCount = rects.length;
        
        for (idx = 0; idx < itemCount; idx++) {
            int itemFlags = flags[idx];
            // Disabled items are skipped and keep the previous rect
            if ((itemFlags & FLAG_DISABLED) != 0)
                continue;
            
            boolean isDimmed = (itemFlags & FLAG_DIMMED) != 0;
            RectF rect = rects[idx];
            
            if (rect == null) {
                prev = null;
                continue;
            }

            // The hover fill takes priority over the selection bar, and a dimmed item never shows
            // the hover fill.
            if (idx == this.hoverIndex && !isDimmed) {
                canvas.drawRect(rect, this.selectionPaint);
            } else if (idx == this.selectedIndex) {
                float top = rect.bottom - this.highlightHeight;

                canvas.drawRect(rect.left, top, rect.right, rect.bottom, this.selectionPaint);
            }

            // Label x follows the layout order: rect.left, then icon width and padding, then
            // itemSpacing, which matches the spacing that the measure methods put before the icon.
            float x = rect.left;
            
            String text = ((itemFlags & FLAG_CHECKED) == 0 && labelsVisible) ? labels[idx] : null;
            Drawable icon = (expanded || text == null) ? icons[idx] : null;
            
            if (icon != null) {
                icon.draw(canvas);
                
                x += icon.getBounds().width();
                x += this.iconPadding;
            }
            
            if (text != null) {
                if (isDimmed)
                    textPaint.setAlpha(128);
                
                if (iconsOnTop)
                    canvas.drawText(text, rect.centerX(), baseline, textPaint);
                else
                    canvas.drawText(text, x + this.itemSpacing, baseline, textPaint);

                // Alpha is restored after every label because the dark theme paints with the
                // shared Graphics.titlePaint.
                textPaint.setAlpha(255);
            }

            // The left divider sits in the one-pixel gap before the rect. It is skipped for an
            // item within itemSpacing of the left edge, and whenever labels are hidden.
            if (rect.left >= this.itemSpacing && labelsVisible)
                canvas.drawRect(rect.left - 1, this.separatorTop, rect.left, this.separatorBottom, this.separatorPaint);

            if (prev == null) {
                int right = this.getWidth();
                
                if (rect.right < right - this.itemSpacing && labelsVisible)
                    canvas.drawRect(rect.right, this.separatorTop, rect.right + 1, this.separatorBottom, this.separatorPaint);
            }
            
            prev = rect;
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        if (oldw == 0 && oldh == 0)
            this.layoutItems(w, h);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int itemCount, idx;
        int hoverIndex = -1;
        int action = event.getAction();
        
        if (action == MotionEvent.ACTION_DOWN || this.pressedIndex >= 0) {
            float x = event.getX();
            float y = event.getY();
            int[] itemFlags = this.itemFlags;
            RectF[] rects = this.itemRects;
            itemCount = rects.length;
            int pos = -1;
            
            // Only test for item if y is within the toolbar view
            if (y >= 0 && y < this.getHeight()) {
                for (idx = 0; idx < itemCount; idx++) {
                    if ((itemFlags[idx] & FLAG_DISABLED) != 0)
                        continue;
                    
                    RectF rect = rects[idx];
                    
                    if (rect != null && rect.contains(x, y)) {
                        pos = idx;
                        
                        break;
                    }
                }
            }
            
            // During a move, the hover shows only while the finger stays on the pressed item.
            if (action == MotionEvent.ACTION_MOVE) {
                if (pos == this.pressedIndex)
                    hoverIndex = pos;
            } else if (action == MotionEvent.ACTION_DOWN) {
                this.popoverOpened = false;
                this.pressedIndex = pos;
                hoverIndex = pos;
                
                if (pos >= 0) {
                    ReflectiveCall info = this.actions[pos];
                    
                    if (info != null) {
                        // On large screens the action runs immediately on touch down, after
                        // closing any other popover without animation. popoverOpened then stops
                        // ACTION_UP from running it a second time.
                        final boolean useDirectActivation = Graphics.isLargeScreen;
                        
                        // A popover already showing for this item swallows the tap
                        Popover pop = ScreenStack.findPopover(this);
                        
                        if (pop != null && pop.getTag() == info)
                            this.popoverOpened = true;
                        else if (useDirectActivation && info.target != null && info.method != null) {
                            if (pop != null)
                                pop.dismissPopoverAnimated(false);
                            
                            Object arg = info;
                            
                            ReflectBase.invokeMethod(info.target, info.method, new Object[] {arg});
                            
                            this.popoverOpened = true;
                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                this.downIndex = -1;
                
                // Fires only when the finger is released over the same non-dimmed item that was
                // pressed.
                if (action == MotionEvent.ACTION_UP && this.pressedIndex == pos && pos >= 0 && ((itemFlags[pos] & FLAG_DIMMED) == 0)) {
                    if (!this.popoverOpened) {
                        ReflectiveCall info = this.actions[pos];
                        
                        if (info != null && info.target != null && info.method != null) {
                            Object arg = info;
                            
                            ReflectBase.invokeMethod(info.target, info.method, new Object[] {arg});
                        }
                    }
                }
                
                this.pressedIndex = -1;
            }
        }
        
        // Redraws only when the hover slot changes. Every UP or CANCEL, and any event off the
        // pressed item, clears it to -1.
        if (hoverIndex != this.hoverIndex) {
            this.hoverIndex = hoverIndex;

            this.invalidate();
        }

        return true;
    }

    /**
     * Does nothing when the value is unchanged. In the light theme it also switches the label
     * paint between centered 14 and left-aligned 18 scaled-pixel text. Rects and textBaseline stay
     * as they are until layoutItems runs again.
     */
    public void setIconsOnTop(boolean fullWidthIcons) {
        if (fullWidthIcons != this.iconsOnTop) {
            this.iconsOnTop = fullWidthIcons;
        
            if (!darkTheme) {
                float scale = Scale.scale;
                Paint titlePaint = this.textPaint;
                
                if (this.iconsOnTop) {
                    titlePaint.setTextAlign(Paint.Align.CENTER);
                    titlePaint.setTextSize(scale * 14f);
                } else {
                    titlePaint.setTextAlign(Paint.Align.LEFT);
                    titlePaint.setTextSize(scale * 18f);
                }
            }
        }
    }
    
    /**
     * When an item's action object is an instance of this class, measureTrailing sizes the item
     * for the widest of these labels as well as its own. measureLeading does not read them.
     */
    public static class AlternateLabels {
        public String[] alternateLabels;
    }
}
