/*
 * Custom top bar that draws its own title, an optional dropdown label, optional right-hand text
 * and a one-pixel divider, and places its child buttons by hand in onLayout. Buttons are added in
 * order through addButton, and onLayout gives each one a slot by its child index and the child
 * count: child 0 sits at the right edge, the last child at the left edge, and the children between
 * are arranged around the title. Text positions and the baseline are computed in onLayout and read
 * in onDraw, so setTitle, setDropdown and setRightText take effect on the next layout or draw.
 * rightPaint stays null until createRightPaint runs, and doneButton is set in onFinishInflate,
 * which updateButtons and setResetButton need.
 */
package com.ixrerel.picsayfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.ixrerel.ui.BarButton;

import UIKit.DeviceConfig;

public class FilterTopBar extends LinearLayout implements TopBarHost {
    /**
     * Drawn at titleX; null suppresses all text drawing, and an empty string centers the right
     * text instead.
     */
    String title;
    String rightText;
    Paint textPaint;
    public Paint rightPaint;
    Paint dividerPaint;
    /**
     * titleX, rightTextX, dropdownTextX and baseline are derived in onLayout from the current
     * title, dropdown and child positions.
     */
    float titleX;
    float rightTextX;
    Drawable dropdownIcon;
    public float baseline;
    float dropdownTextX;
    /**
     * Null unless setDropdown was called; its presence switches onLayout to the dropdown layout
     * and makes touches open the choice dialog.
     */
    DropdownState dropdownChoices;
    private BarButton doneButton;

    public FilterTopBar(Context context) {
        super(context);
        this.dropdownChoices = null;
        this.dropdownTextX = 0.0f;
        this.initPaints();
    }

    public FilterTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.dropdownChoices = null;
        this.dropdownTextX = 0.0f;
        this.initPaints();
    }

    private void initPaints() {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; color -1 is opaque white, and the size is 16
        // density-independent pixels, for example 32px at density 2.
        this.textPaint = new Paint(1);
        this.textPaint.setColor(-1);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint.setTextSize(16.0f * this.getResources().getDisplayMetrics().density);

        this.dividerPaint = new Paint();
        // -16777216 is opaque black, used for the bottom divider line.
        this.dividerPaint.setColor(-16777216);
    }

    @Override
    public BarButton addButton(BarButton button, int id, Drawable icon, int gravity) {
        button.setDrawable(icon);
        button.setId(id);

        // Wrap-content width and match-parent height; the child is appended, and its index then
        // decides where onLayout puts it.
        final LayoutParams lparams = new LayoutParams(-2, -1);
        lparams.gravity = gravity;

        this.addView(button, this.getChildCount(), lparams);

        return button;
    }

    @Override
    public void createRightPaint() {
        // Copies textPaint so the right text shares its size and bold typeface and only the color
        // differs.
        this.rightPaint = new Paint(this.textPaint);
    }

    @Override
    public void setDropdown(int arrayResId, int currentIndex, AdapterView.OnItemClickListener listener) {
        final DropdownState state = new DropdownState();
        state.selectedIndex = currentIndex;
        state.arrayResId = arrayResId;
        state.listener = listener;
        // onDraw reads choices[selectedIndex], so currentIndex must lie inside the string array.
        state.choices = this.getResources().getStringArray(arrayResId);

        this.dropdownChoices = state;

        final Resources res = this.getResources();
        this.dropdownIcon = res.getDrawable(R.drawable.btn_dropdown_holo_rounded);
    }

    @Override
    public void setRightText(String title, int color) {
        this.rightText = title;
        // Needs createRightPaint to have run first, because rightPaint starts out null.
        this.rightPaint.setColor(color);
        this.invalidate();
    }

    @Override
    public void updateButtons(boolean enabled, boolean animate) {
        final BarButton undoButton = (BarButton)this.findViewById(R.id.reset);
        if (undoButton != null) {
            // The reset button's enabled state follows animate, and it is marked selected only
            // when animate is true and enabled is false.
            undoButton.setEnabled(animate);
            if (animate && !enabled) {
                undoButton.setSelected(true);
            }

            undoButton.refreshDrawableState();
        }

        // The done button moves to layer 0 when enabled and layer 1 otherwise, without animation.
        this.doneButton.animateToLayer((enabled ? 0 : 1), false, 0L);
    }

    @Override
    public Paint getRightPaint() {
        return this.rightPaint;
    }

    @Override
    public float getTextBaseline() {
        return this.baseline;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All text, including the right text, is drawn only when a title is set.
        if (this.title != null) {
            canvas.drawText(this.title, this.titleX, this.baseline, this.textPaint);

            final DropdownState state = this.dropdownChoices;
            if (state != null) {
                this.dropdownIcon.draw(canvas);
                // The dropdown label is the selected choice, drawn after the icon so it sits on
                // top.
                canvas.drawText(state.choices[state.selectedIndex], this.dropdownTextX, this.baseline, this.textPaint);
            }

            if (this.rightPaint != null) {
                canvas.drawText(this.rightText, this.rightTextX, this.baseline, this.rightPaint);
            }
        }

        final int y = this.getHeight();
        // Fills the bottom pixel row across the full width as the divider.
        canvas.drawRect(0.0f, (float)(y - 1), (float)this.getWidth(), (float)y, this.dividerPaint);
    }

    @Override
    protected void onFinishInflate() {
        (this.doneButton = (BarButton)this.findViewById(R.id.done)).setDrawable(
                com.ixrerel.graphics.RawDrawables.load(this.getResources(), R.raw.done, -16711936));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lays out children itself without calling the LinearLayout pass; the bottom padding is
        // taken off the height, the top padding is not.
        final int viewWidth = this.getRight() - this.getLeft() - this.getPaddingLeft() - this.getPaddingRight();
        final int viewHeight = this.getBottom() - this.getTop() - this.getPaddingBottom();
        final int childCount = this.getChildCount();

        // This is the last child, placed one pixel from the left edge and centered vertically.
        final View secondToLast = this.getChildAt(childCount - 1);
        secondToLast.setPadding(0, 0, 0, 0);
        final int buttonHeight = secondToLast.getMeasuredHeight();
        final int buttonWidth = secondToLast.getMeasuredWidth();
        final int buttonTop = (viewHeight - buttonHeight) / 2;
        final int buttonLeft = 0 + 1;
        final int buttonRight = buttonLeft + buttonWidth;
        final int buttonBottom = buttonTop + buttonHeight;
        secondToLast.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);

        // Child 0 is placed against the right edge, ending one pixel inside the content width.
        final View resetButton = this.getChildAt(0);

        resetButton.setPadding(0, 0, 0, 0);
        final int resetButtonHeight = resetButton.getMeasuredHeight();
        final int resetButtonWidth = resetButton.getMeasuredWidth();
        final int resetButtonTop = (viewHeight - resetButtonHeight) / 2;
        final int resetButtonRight = viewWidth - 1;
        final int resetButtonLeft = resetButtonRight - resetButtonWidth;
        final int resetButtonBottom = resetButtonTop + resetButtonHeight;
        resetButton.layout(resetButtonLeft, resetButtonTop, resetButtonRight, resetButtonBottom);

        // Text metrics, the center buttons and the touch-area widening are computed only when
        // there is a title or right text.
        if (this.title != null || this.rightPaint != null) {
            final Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
            final float extraPadding = (float)Math.round(this.textPaint.measureText(" "));
            final float textHeight = -fontMetrics.ascent + fontMetrics.descent;
            final float textDescent = fontMetrics.leading;
            // Centers the text line vertically: with height 48, ascent -15, descent 4 and leading
            // 0, the text height is 19 and the baseline is 48 - 14.5 - 4 = 29.5, so the text spans
            // 14.5 to 33.5.
            this.baseline = viewHeight - (viewHeight - (textHeight + textDescent)) * 0.5f - fontMetrics.descent;
            float titleSize = 0.0f;
            if (this.title != null) {
                titleSize = this.textPaint.measureText(this.title);
            }

            final DropdownState dropdownState = this.dropdownChoices;
            if (dropdownState != null) {
                final float scale = this.getResources().getDisplayMetrics().density;
                float iconSize = 0.0f;
                final String[] choices = dropdownState.choices;
                if (choices != null) {
                    // Sizes the dropdown to its widest choice so the box does not change width
                    // when the selection changes.
                    for (final String choice : choices) {
                        final float size = this.textPaint.measureText(choice);
                        if (size > iconSize) {
                            iconSize = size;
                        }
                    }
                }

                final int iconPadding = Math.round(5.0f * scale);
                // Widest choice plus two icon paddings and three space widths: at density 2 with a
                // 5px space and an 80px widest choice this is 80 + 10 + 15 + 10 = 115.
                final int iconWidth = Math.round(iconSize) + iconPadding + (int)extraPadding + (int)extraPadding + (int)extraPadding + iconPadding;
                final float contentWidth = extraPadding + titleSize + iconWidth + extraPadding;
                // Centers the title and dropdown while reserving the width of "+100" for the right
                // text after them.
                this.titleX = (viewWidth - (this.textPaint.measureText("+100") + contentWidth)) * 0.5f;
                this.rightTextX = contentWidth + this.titleX;

                final int iconLeft = Math.round(this.titleX + titleSize + extraPadding);
                // The dropdown background spans the full computed width and is inset vertically by
                // iconPadding at top and bottom.
                this.dropdownIcon.setBounds(iconLeft, iconPadding, iconLeft + iconWidth, viewHeight - iconPadding);
                this.dropdownTextX = (float)(iconLeft + iconPadding) + extraPadding;
            } else {
                this.titleX = (viewWidth - titleSize) * 0.5f;
                this.rightTextX = extraPadding + titleSize + this.titleX;
                // Children 1 to count-2 are placed only for counts of 3, 4 or 5; other counts
                // leave them where they are.
                if (childCount > 2) {
                    if (childCount == 3) {
                        final View shareButton = this.getChildAt(1);

                        final int shareButtonHeight = shareButton.getMeasuredHeight();
                        final int shareButtonWidth = shareButton.getMeasuredWidth();
                        int shareButtonLeft;
                        // With no title, titleX is the view center and the button is centered
                        // there; with right text it ends at the title's left; otherwise it follows
                        // the left button.
                        if (this.title == null) {
                            shareButtonLeft = (int)this.titleX - (shareButtonWidth >> 1);
                        } else if (this.rightPaint != null) {
                            shareButtonLeft = (int)this.titleX - shareButtonWidth;
                        } else {
                            shareButtonLeft = buttonRight + (int)extraPadding;
                        }
                        final int shareButtonTop = (viewHeight - shareButtonHeight) / 2;
                        shareButton.layout(shareButtonLeft, shareButtonTop, shareButtonLeft + shareButtonWidth, shareButtonTop + shareButtonHeight);
                    } else if (childCount == 4) {
                        final View potentialRedoButton = this.getChildAt(2);
                        // With redo at index 2, redo follows the left button and child 1 starts
                        // right after the title.
                        if (potentialRedoButton.getId() == R.id.redo) {
                            final int redoButtonHeight = potentialRedoButton.getMeasuredHeight();
                            final int redoButtonWidth = potentialRedoButton.getMeasuredWidth();
                            final int redoButtonLeft = buttonRight + (int)extraPadding;
                            final int redoButtonTop = (viewHeight - redoButtonHeight) / 2;
                            potentialRedoButton.layout(redoButtonLeft, redoButtonTop, redoButtonLeft + redoButtonWidth, redoButtonTop + redoButtonHeight);

                            final View shareButton2 = this.getChildAt(1);

                            final int shareButtonHeight2 = shareButton2.getMeasuredHeight();
                            final int shareButtonWidth2 = shareButton2.getMeasuredWidth();
                            final int shareButtonLeft2 = (int)(this.titleX + titleSize);
                            final int shareButtonTop2 = (viewHeight - shareButtonHeight2) / 2;
                            shareButton2.layout(shareButtonLeft2, shareButtonTop2, shareButtonLeft2 + shareButtonWidth2, shareButtonTop2 + shareButtonHeight2);
                        } else {
                            // Otherwise the title is re-centered with room reserved for "100%"
                            // when right text exists, child 1 goes after that block and child 2
                            // ends at the title's left.
                            float contentWidth2 = titleSize;
                            if (this.rightPaint != null) {
                                contentWidth2 += extraPadding + this.textPaint.measureText("100%");
                            }
                            this.titleX = (viewWidth - contentWidth2) * 0.5f;
                            this.rightTextX = extraPadding + titleSize + this.titleX;
                            final View shareButton3 = this.getChildAt(1);

                            final int shareButtonHeight3 = shareButton3.getMeasuredHeight();
                            final int shareButtonWidth3 = shareButton3.getMeasuredWidth();
                            final int shareButtonLeft3 = (int)(this.titleX + contentWidth2);
                            final int shareButtonTop3 = (viewHeight - shareButtonHeight3) / 2;
                            shareButton3.layout(shareButtonLeft3, shareButtonTop3, shareButtonLeft3 + shareButtonWidth3, shareButtonTop3 + shareButtonHeight3);

                            final View redoButton2 = this.getChildAt(2);

                            final int redoButtonHeight2 = redoButton2.getMeasuredHeight();
                            final int redoButtonWidth2 = redoButton2.getMeasuredWidth();
                            final int redoButtonRight2 = (int)this.titleX;
                            final int redoButtonTop2 = (viewHeight - redoButtonHeight2) / 2;
                            redoButton2.layout(redoButtonRight2 - redoButtonWidth2, redoButtonTop2, redoButtonRight2, redoButtonTop2 + redoButtonHeight2);
                        }
                    } else if (childCount == 5) {
                        // With a title, child 3 follows the left button and titleX centers the
                        // title and the two following buttons in the gap before child 0; child 2
                        // follows the title and child 1 follows child 2.
                        if (this.title != null) {
                            final View shareButton4 = this.getChildAt(3);
                            final int shareButtonHeight4 = shareButton4.getMeasuredHeight();
                            final int shareButtonWidth4 = shareButton4.getMeasuredWidth();
                            final int leftButtonLeft = buttonRight + (int)extraPadding;
                            final int leftButtonTop = (viewHeight - shareButtonHeight4) / 2;
                            final int leftButtonRight = leftButtonLeft + shareButtonWidth4;
                            shareButton4.layout(leftButtonLeft, leftButtonTop, leftButtonRight, leftButtonTop + shareButtonHeight4);

                            final View redoButton3 = this.getChildAt(2);
                            final View undoButton = this.getChildAt(1);
                            final float contentWidth3 = extraPadding + titleSize + (redoButton3.getMeasuredHeight() + (int)extraPadding + undoButton.getMeasuredWidth());
                            final float centerWidth = resetButtonLeft - leftButtonRight - contentWidth3;
                            this.titleX = leftButtonRight + 0.5f * centerWidth;
                            final int redoButtonHeight3 = redoButton3.getMeasuredHeight();
                            final int redoButtonWidth3 = redoButton3.getMeasuredWidth();
                            final int redoButtonLeft3 = (int)(this.titleX + titleSize + extraPadding);
                            final int redoButtonTop3 = (viewHeight - redoButtonHeight3) / 2;
                            final int redoButtonRight3 = redoButtonLeft3 + redoButtonWidth3;
                            redoButton3.layout(redoButtonLeft3, redoButtonTop3, redoButtonRight3, redoButtonTop3 + redoButtonHeight3);

                            final int undoButtonHeight = undoButton.getMeasuredHeight();
                            final int undoButtonWidth = undoButton.getMeasuredWidth();
                            final int undoButtonLeft = redoButtonRight3 + (int)extraPadding;
                            final int undoButtonTop = (viewHeight - undoButtonHeight) / 2;
                            undoButton.layout(undoButtonLeft, undoButtonTop, undoButtonLeft + undoButtonWidth, undoButtonTop + undoButtonHeight);
                        } else {
                            final View redoButton4 = this.getChildAt(2);

                            final int redoButtonHeight4 = redoButton4.getMeasuredHeight();
                            final int redoButtonWidth4 = redoButton4.getMeasuredWidth();
                            // Without a title, child 2 is centered between the left button and
                            // child 0, child 1 goes to its right and child 3 to its left.
                            final int redoButtonLeft4 = (buttonRight + resetButtonLeft - redoButtonWidth4) / 2;
                            final int redoButtonTop4 = (viewHeight - redoButtonHeight4) / 2;
                            final int redoButtonRight4 = redoButtonLeft4 + redoButtonWidth4;
                            redoButton4.layout(redoButtonLeft4, redoButtonTop4, redoButtonRight4, redoButtonTop4 + redoButtonHeight4);

                            final View undoButton2 = this.getChildAt(1);

                            final int undoButtonHeight2 = undoButton2.getMeasuredHeight();
                            final int undoButtonWidth2 = undoButton2.getMeasuredWidth();
                            final int undoButtonLeft2 = redoButtonRight4 + (int)extraPadding;
                            final int undoButtonTop2 = (viewHeight - undoButtonHeight2) / 2;
                            undoButton2.layout(undoButtonLeft2, undoButtonTop2, undoButtonLeft2 + undoButtonWidth2, undoButtonTop2 + undoButtonHeight2);

                            final View shareButton5 = this.getChildAt(3);
                            final int shareButtonHeight5 = shareButton5.getMeasuredHeight();
                            final int shareButtonWidth5 = shareButton5.getMeasuredWidth();
                            final int shareButtonRight5 = redoButtonLeft4 - (int)extraPadding;
                            final int shareButtonTop5 = (viewHeight - shareButtonHeight5) / 2;
                            shareButton5.layout(shareButtonRight5 - shareButtonWidth5, shareButtonTop5, shareButtonRight5, shareButtonTop5 + shareButtonHeight5);
                        }
                    }
                }

                // Widen each button's touch area towards its neighbours, at most 20px per side
                int padding = 20;
                int currentRight = viewWidth;
                View nextButton = null;
                View currentButton = this.getChildAt(0);
                // Visits every child once in index order, starting with child 0 against viewWidth;
                // each child's right gap runs to currentRight and its left gap to the midpoint
                // between its own left and the next child's right.
                for (int i = 1; i <= childCount; currentButton = nextButton, ++i) {
                    final int currentLeft = currentButton.getLeft();
                    final int currentRightPos = currentButton.getRight();
                    padding = currentRight - currentRightPos;
                    if (padding > 20) {
                        padding = 20;
                    }

                    int nextLeft = 0;
                    // The last child has no next child, so nextLeft stays 0 and its left gap runs
                    // to the view edge, still capped at 20.
                    if (i != childCount) {
                        nextButton = this.getChildAt(i);
                        nextLeft = (currentLeft + nextButton.getRight()) / 2;
                    }

                    // Example: a left edge of 400 and a next child's right of 340 give a midpoint
                    // of 370 and a gap of 30, capped to 20.
                    int leftPadding = currentLeft - nextLeft;
                    if (leftPadding > 20) {
                        leftPadding = 20;
                    }

                    currentButton.setPadding(leftPadding, 0, padding, 0);
                    // Padding and bounds grow together, so the drawable keeps its place while the
                    // touch area widens.
                    currentButton.layout(currentLeft - leftPadding, currentButton.getTop(), currentRightPos + padding, currentButton.getBottom());
                    currentRight = nextLeft;
                }
            }

            // An empty, non-null title centers the right text across the whole width; the CENTER
            // alignment is not reset here afterwards.
            if (this.title != null && this.title.length() == 0) {
                this.rightTextX = 0.5f * viewWidth;
                if (this.rightPaint != null) {
                    this.rightPaint.setTextAlign(Paint.Align.CENTER);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final DropdownState state = this.dropdownChoices;
        // Action 1 is ACTION_UP, so a tap on the bar's own area opens the single-choice dialog of
        // the dropdown choices.
        if (state != null && event.getAction() == 1) {
            final Context context = this.getContext();

            final AlertDialog.Builder builder = DeviceConfig.compat.createDialogBuilder(context, 0);
            builder.setSingleChoiceItems(state.choices, state.selectedIndex, new ChoiceClick(this));
            final AlertDialog dialog = builder.create();
            ((Editor)context).canvas.trackDialog(dialog);
            dialog.show();
        }

        // Always true, so the bar takes every touch that reaches it, with or without a dropdown.
        return true;
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        final View redoButton = this.findViewById(R.id.redo);
        if (redoButton != null) {
            redoButton.setEnabled(enabled);
            // INVISIBLE keeps the button's space, so the other buttons' positions do not move.
            redoButton.setVisibility((enabled ? View.VISIBLE : View.INVISIBLE));
        }
    }

    @Override
    public void setResetButton(boolean flashing) {
        final BarButton resetButton = (BarButton)this.findViewById(R.id.reset);
        if (resetButton != null) {
            // An enabled reset button is marked selected when not flashing; a disabled one is only
            // enabled.
            if (resetButton.isEnabled()) {
                resetButton.setSelected(!flashing);
            } else {
                resetButton.setEnabled(true);
            }

            resetButton.refreshDrawableState();
        }

        // Unlike updateButtons, this moves the done button's layer with animation: layer 0 when
        // flashing, layer 1 otherwise.
        this.doneButton.animateToLayer((flashing ? 0 : 1), true, 0L);
    }

    @Override
    public void setTitle(String title) {
        // Does not request layout or redraw, so the new title is placed on the next layout pass.
        this.title = title;
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        final View undoButton = this.findViewById(R.id.undo);
        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }
    }
}
