/*
 * Connects a filter tool's controls to the filter held by its host controller and schedules
 * image-filter tasks. createSlider, createLabel, configureRow and placeInRow build controls inside
 * the host panel's TouchBlockerView using id ranges: 1000+n for sliders, 2000+n for value labels,
 * 3000+n for captions, 4000+n for row containers and 6 for the container that holds the rows.
 * collectOptions, showOptionList and drawCheckable find those views again by the same ids. Slider
 * and color callbacks turn values into keyed actions on the host panel, which also receives the
 * undo state. applyFilter and applyProxyFilter build SCImageFilter tasks with numbered input slots
 * and hand them to TaskManager.
 */
package com.ixrerel.PicSayUI.Filters;

import IxraRio.AffineMatrix;
import IxraRio.CGRect;
import IxraRio.CGSize;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.core.ReflectBase;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Graphics;
import app.view.Insets;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;

import com.ixrerel.BitmapAllocator;
import com.ixrerel.PicSay.Filters.ApplyFilter;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.FilterPair;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.Tasks.SCImageFilter;
import com.ixrerel.PicSayUI.ColorPickerView;
import com.ixrerel.PicSayUI.ColorSwatch;
import com.ixrerel.PicSayUI.DividerView;
import com.ixrerel.PicSayUI.StepButton;
import com.ixrerel.PicSayUI.TouchBlockerView;
import com.ixrerel.Shared.BinaryPredicate;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.Shared.SCKeyIntAction;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.Tasks.BitmapDrawTask;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.AdapterLayout;
import com.ixrerel.widget.Controller;
import com.ixrerel.widget.ImageRenderer;

import com.ixrerel.widget.LabelView;
import com.ixrerel.widget.Popover;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.widget.Slider;
import com.ixrerel.widget.TintedBitmapDrawable;
import com.ixrerel.widget.ValueLabel;

public abstract class FilterToolBase extends ReflectBase implements ColorPickerView.ColorListener, Slider.SliderListener
{
    /**
     * Read through getHost; getHostPanel casts it to FilterPanel, so every panel-building or
     * value-setting method needs this to be a FilterPanel.
     */
    Controller host;

    /**
     * One option row as gathered by collectOptions: label is the caption text (id 3000+n), value
     * the value label's text (id 2000+n); either stays null when that view is absent.
     */
    static public class LabelValue
    {
        public String label;
        public Object value;
    }

    /**
     * Builds and prepares a fresh filter from createFilter, runs it over the sprite owner's image
     * or images into proxy as a scheduled task, then returns a blended copy built from proxy.
     * effect is dereferenced without a check, so a subclass must make createFilter return a
     * filter.
     */
    public Object applyProxyFilter(BitmapSprite source, TimImageProxy proxy)
    {
        ObjectTask filter = null;
        // A null proxy ends the call with null before any filter is created.
        if (proxy == null)
            return filter;

        FilterBase effect = createFilter();
        prepareFilter(effect, source);
        Object obj = source.getOwner();

        TimImageProxy base0;
        TimImageProxy overlay0;

        boolean only = false;
        boolean blend = false;

        // The sprite's owner is either a pair (base image, overlay image) or a single base image
        // with no overlay.
        if (obj instanceof BinaryPredicate.IdentityPairPredicate)
        {
            BinaryPredicate.IdentityPairPredicate pair = (BinaryPredicate.IdentityPairPredicate) obj;
            base0 = (TimImageProxy) pair.first;
            overlay0 = (TimImageProxy) pair.second;
        }
        else
        {
            base0 = (TimImageProxy) obj;
            overlay0 = null;
        }

        // Trace: with an overlay present, blend takes isInteractive(); without one, it does so
        // only if supportsScale(). only ends true just when an overlay exists and needsRefresh()
        // is true, so the overlay becomes input slot 1 only in that case.
        only = overlay0 != null;
        if (only || effect.supportsScale())
            blend = effect.isInteractive();
        only = only && effect.needsRefresh();

        float width = base0.width;
        float height = base0.height;

        // The proxy is reset before the new task is attached to it.
        proxy.reset2();

        // Slot 0 always gets the base image; slot 1 gets the overlay only under the rule above.
        SCImageFilter scalling = (SCImageFilter) new SCImageFilter().attach(proxy);
        scalling.addSlotValue(base0, 0);
        if (only)
            scalling.addSlotValue(overlay0, 1);

        if (blend)
        {
            // When blending, overlay0 is replaced by the proxy's own owner, which goes to slot 3
            // and is also the overlay passed to createBlendedCopy below.
            overlay0 = (TimImageProxy) proxy.getOwner();
            overlay0.reset2();
            scalling.ensureSlot(overlay0, 3, true);
        }

        scalling.filter = effect;
        // The task goes into the shared TaskManager before go(), the same manager whose
        // findTaskFor and findPendingFor lookups applyFilter uses.
        TaskManager.getInstance().addTask(scalling);
        scalling.go();

        // The sprite takes the base image's size and the proxy's scale and bounds.
        BitmapSprite sprite = (BitmapSprite) new BitmapSprite().setSize(width, height);
        sprite.setScaleAndBounds(proxy.scale, proxy.bounds);

        return  BitmapDrawTask.createBlendedCopy(proxy, overlay0, sprite, 0, null, null);
    }

    /**
     * Called twice by showOptionList: with a null target it only returns numOptions, which sizes
     * the array, and with an array it fills one LabelValue per index. Row i is found by id 4000+i
     * and is dereferenced without a check, so every index below numOptions needs a row built by
     * placeInRow.
     */
    public int collectOptions(int numOptions, LabelValue[] target)
    {
        if (target != null)
        {
            FilterPanel panel = getHostPanel();
            TouchBlockerView blocker = panel.panelView;

            for (int i = 0; i < numOptions; i++)
            {
                View row = blocker.findViewById(4000 + i);
                LabelValue obj = target[i] = new LabelValue();
                LabelView text = (LabelView) row.findViewById(3000 + i);
                if (text != null)
                {
                    obj.label = text.getText();
                }

                LabelView label = (LabelView) row.findViewById(2000 + i);
                if (label != null)
                {
                    target[i].value = label.getText();
                }
            }

        }
        return numOptions;
    }

    /**
     * Brings the host panel to the top of its ScreenStack, lists the options gathered from the
     * rows in a popover, and maps a tap back to an option. The popover takes the option
     * container's width, or 260 if that container has not been built yet. Example: count 3 and
     * excluded 1 show options 0 and 2, so tapping position 1 selects option 2. Positions at or
     * past count go to onRangeChanged instead.
     */
    public View showOptionList(Object anchor, int column, final int excluded, final int count)
    {
        final FilterPanel panel = getHostPanel();
        TouchBlockerView blocker = getHostPanel().panelView;
        ScreenStack stack = (ScreenStack) panel.getParent();
        // replaceScreen runs only when the panel is not already on top.
        if (stack.getTopScreen() != panel)
            stack.replaceScreen(panel, false);

        LabelValue[] items = new LabelValue[collectOptions(count, null)];
        collectOptions(count, items);

        ViewGroup row = (ViewGroup) blocker.findViewById(6);
        float width = row != null ? AbsoluteLayout.getSize(row).width : 260.0F;

        ProgressActivity activity = panel.getHostContext();
        FilterOptionsPopover list = new FilterOptionsPopover(activity).setOptions(items, excluded, width);
        final Popover popover = new Popover(activity).setParentPopover(list);
        popover.setTag(anchor);
        // Anchors that are not Views are kept only as the popover's tag and give it no anchor
        // rectangle.
        if (anchor instanceof View)
            popover.setAnchor(AbsoluteLayout.getLayoutRect((View) anchor), blocker, 0);
        stack.replaceScreen(popover, true);

        AdapterLayout listView = list.getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // the excluded option is not listed, so shift positions past it
                if (excluded >= 0 && position >= excluded)
                    position++;
                popover.dismissPopoverAnimated(true);
                if (position < count)
                    panel.selectOption(position, -3.0F);
                else
                    FilterToolBase.this.onRangeChanged(position, count);
            }
        });
        return listView;
    }

    /**
     * Subclasses override this; the base result is null.
     */
    public FilterBase createFilter()
    {
        return null;
    }

    /**
     * Fills srcItems[targetIndex] with the filtered srcItems[srcIndex]. srcItems[sourceIndex] is
     * an optional second input and srcItems[target] an optional proxy output; a negative index
     * means none. Returns a task already running for these outputs if there is one. Otherwise it
     * schedules a new SCImageFilter and returns null. It also returns null when there is nothing
     * to do.
     */
    public ObjectTask applyFilter(LayoutItem srcItems[], int srcIndex, int sourceIndex,
            int targetIndex, int target)
    {
        TaskManager taskManager = TaskManager.getInstance();
        ObjectTask obj = null;
        FilterBase fb = getFilter();

        // When the current filter has no effect, nothing is scheduled and srcItems is left as it
        // is.
        if (!fb.hasEffect())
            return null;

        LayoutItem source = srcItems[srcIndex];
        LayoutItem aux = null;
        if (sourceIndex >= 0)
            aux = srcItems[sourceIndex];
        boolean hasAuxSource = aux != null;
        // A proxy output is needed only with a second input and an interactive filter; the second
        // input feeds slot 1 only when the filter also needs a refresh.
        boolean needsProxies = hasAuxSource && fb.isInteractive();
        boolean refreshable = hasAuxSource && fb.needsRefresh();
        float width = source.width;
        float height = source.height;
        LayoutItem item = srcItems[targetIndex];
        LayoutItem proxy = null;
        if (target >= 0)
            proxy = srcItems[target];
        Object owner;
        // A missing output is created with the source's size and low flags. A proxy, sized to the
        // second input, is created only when needsProxies holds and that slot is empty.
        if (item == null)
        {
            owner = null;
            item = srcItems[targetIndex] = TimImageProxy.create(width, height, source.getFlagsLow());
            if (needsProxies)
                if (proxy == null)
                    proxy = srcItems[target] = TimImageProxy.create(aux.width, aux.height,
                            aux.getFlagsLow());
        }
        else
        {
            owner = item.getOwner();
            if (owner != null)
            {
                // An owner of another filter class is dropped, so a new instance of the current
                // class is made below.
                if (owner.getClass() != getFilterClass())
                    owner = null;
            }
            // For a ready output, the call stops early when merging reports true, or when a task
            // already refers to the output or the proxy. For an output that is not ready, a
            // pending task for it is returned if one exists.
            if (item.isReady())
            {
                if ((owner != null) && applyToFilter((FilterBase) owner, false))
                    return null;
                if (item.hasRefs())
                {
                    obj = taskManager.findTaskFor(item);
                    if (obj != null)
                        return obj;
                }
                if (proxy != null && proxy.hasRefs())
                {
                    obj = taskManager.findTaskFor(proxy);
                    if (obj != null)
                        return obj;
                }
            }
            else
            {
                obj = taskManager.findPendingFor(item);
                if (obj != null)
                    return obj;
            }
        }

        // The current settings are merged with undo set to true, either into the existing owner or
        // into a new instance of getFilterClass() that becomes the output's owner.
        if (owner != null)
        {
            applyToFilter((FilterBase) owner, true);
        }
        else
        {
            try
            {
                owner = getFilterClass().newInstance();
            }
            catch (Exception ex)
            {
            }

            applyToFilter((FilterBase) owner, true);
            item.setOwner(owner);
        }

        // The outputs are reset before the task is attached, in the same order as in
        // applyProxyFilter.
        if (proxy != null)
            proxy.reset2();
        item.reset2();

        // Slot layout matches applyProxyFilter: proxy in slot 3, source in slot 0, second input in
        // slot 1 only when refreshable.
        SCImageFilter af = (SCImageFilter) new SCImageFilter().attach(item);
        if (proxy != null)
            af.ensureSlot(proxy, 3, true);
        af.addSlotValue(source, 0);
        if (refreshable)
            af.addSlotValue(aux, 1);
        af.filter = (FilterBase) owner;
        taskManager.addTask(af);
        FilterPanel panel = getHostPanel();
        // Progress is shown only when a host panel exists.
        if (panel != null)
            panel.getHostContext().scheduleProgress(R.string.progress_working, 1,
                    1.0F);
        af.go();
        return null;
    }

    /**
     * Wraps the prepared filter's native float array in a ColorMatrix, which reads it as a 4x5
     * row-major matrix of 20 values, and returns it as a color filter for paints.
     */
    public Object createColorFilter(BitmapSprite sprite)
    {
        FilterBase filter = createFilter();
        prepareFilter(filter, sprite);
        float[] m = (float[]) filter._nativeObject(0, 0.0F);
        ColorMatrix matrix = new ColorMatrix(m);
        return new ColorMatrixColorFilter(matrix);
    }

    public Object createProxyEffect(BitmapSprite source, TimImageProxy proxy)
    {
        return null;
    }

    /**
     * Builds a slider bar with id 1000+id, tag name and this as delegate, placed in the host's
     * document layout. On large screens it is a floating bar up to 480 wide, clamped to the layout
     * width minus 4 and raised 16 above the bottom. Example: width 400 gives w 396 and x 2.
     * Otherwise it is a full-width strip at the bottom, 48 high.
     */
    public Slider createSlider(String name, int id)
    {
        AbsoluteLayout root = (AbsoluteLayout) getHost().getDocuments();

        CGSize frame = root.getLayoutSize();
        float width = frame.width;
        float height = frame.height;

        float w = width;
        float h = 48;

        DividerView bar = new DividerView(root.getContext());

        bar.setId(1000 + id);

        if (Graphics.isLargeScreen)
        {
            w = 480;
            bar.setBackgroundResource(R.drawable.floating_bar);

            w = Math.min(w, width - 2 - 2);
            AbsoluteLayout.setFrameDp(bar, (width - w) / 2, height - h - 16, w, h)
                    .setGravity(13);
        }
        else
        {
            bar.setBackgroundColor(0xDD222222);
            AbsoluteLayout.setFrameDp(bar, (width - w) / 2, height - h, w, h)
                    .setGravity(10);
        }

        bar.setSidePadding(44);

        // The step buttons move the value down or up by the bar's increment and sit at the left
        // and right edges of the bar.
        StepButton left = new StepButton(bar, -bar.increment);
        frame = AbsoluteLayout.getSize(left);
        AbsoluteLayout.setFrameDp(left, 0, 0, frame.width, frame.height)
                .setGravity(4);
        bar.addView(left);

        StepButton right = new StepButton(bar, bar.increment);
        frame = AbsoluteLayout.getSize(right);
        AbsoluteLayout.setFrameDp(right, w - frame.width, 0, frame.width, frame.height)
                .setGravity(1);
        bar.addView(right);

        View thumb = new View(bar.getContext());

        // Radius 12 gives a 24-pixel circular thumb tinted light grey.
        float radius = 12;

        Path pt = new Path();
        pt.addCircle(radius, radius, radius, Path.Direction.CW);

        int side = (int) (radius * 2);
        thumb.setBackgroundDrawable(new TintedBitmapDrawable(
                pt, side, side, 0xFFDDDDDD));

        bar.setThumbView(thumb);
        // Adding at index 0 puts the bar first among the root's children.
        root.addView(bar, 0);

        // onDrag and onRelease read this tag back as the action key.
        bar.setTag(name);
        bar.setDelegate(this);

        return bar;
    }

    /**
     * Needs getOptionNames() to return an array that covers column; the base version returns null.
     */
    public Slider createSliderAt(int column)
    {
        String[] names = getOptionNames();
        return createSlider(names[column], column);
    }

    public ViewController createPanel(ProgressActivity activity,
            PicDocument obj)
    {
        FilterImageRenderer renderer = new FilterImageRenderer(activity);
        // Panel creation goes through buildPanel, so subclasses can swap the controller while
        // keeping the renderer setup.
        return buildPanel(activity, obj, renderer);
    }

    public ViewController createPanelAt(ProgressActivity activity,
            PicDocument obj, int index)
    {
        FilterImageRenderer renderer = new FilterImageRenderer(activity);
        // The sticker variant wraps this tool together with the option index.
        return new StickerFilter(activity, renderer).withSticker(this, index, obj);
    }

    protected ViewController buildPanel(ProgressActivity activity,
            PicDocument obj, FilterImageRenderer renderer)
    {
        return new TransformedFilterTool(activity, renderer).bind(this, obj);
    }

    public void setInsets(Insets insets)
    {
    }

    public String[] getOptionNames()
    {
        return null;
    }

    public boolean hasFilter()
    {
        // Active means the current filter reports itself as an overlay; subclasses can change this
        // through checkFilterActive.
        return checkFilterActive();
    }

    /** True when the filter renders into the result tile pair; no tool of this version does. */
    public boolean usesResultTile()
    {
        return false;
    }

    /** True when the filter needs the source translated first; no tool of this version does. */
    public boolean needsTranslateLayer()
    {
        return false;
    }

    public boolean isSelectable()
    {
        return false;
    }

    public boolean isDismissOnTouch()
    {
        return false;
    }

    public boolean isResizable()
    {
        return false;
    }

    public boolean isMultiSelect()
    {
        return false;
    }

    protected boolean checkFilterActive()
    {
        return getFilter().isOverlay();
    }

    public int getDefaultValue()
    {
        return 0;
    }

    public int getTitleId()
    {
        // Defaults to getTitleResId, which is -1 here, so toString falls back to "Untitled".
        return getTitleResId();
    }

    public int getTitleResId()
    {
        return -1;
    }

    public String getName()
    {
        return toString();
    }

    public String getTitle()
    {
        // Looks up the string for getTitleResId directly, so it needs a subclass that returns a
        // real string resource.
        return getLocalizedString(getTitleResId());
    }

    public String getLocalizedString(int titleId)
    {
        return AppSession.getContext().getString(titleId);
    }

    public void onAttach(Context context)
    {
    }

    public void onHide()
    {
    }

    public void savePreferences(SharedPreferences prefs)
    {
    }

    public void loadPreferences(SharedPreferences prefs)
    {
    }

    public boolean isAnimated()
    {
        return true;
    }

    public boolean isEnabled()
    {
        return true;
    }

    public boolean isLocked()
    {
        return false;
    }

    /**
     * Called from the option list for positions at or past count.
     */
    void onRangeChanged(int index, int count)
    {
    }

    void onIndexSelected(int index)
    {
    }

    AffineMatrix getRootLayer()
    {
        return null;
    }

    public final Controller getHost()
    {
        return host;
    }

    public final FilterPanel getHostPanel()
    {
        return (FilterPanel) host;
    }

    public final FilterBase getFilter()
    {
        // The filter is the owner object of the host's content; getFilterClass uses its runtime
        // class to match and create filters in applyFilter.
        return (FilterBase) getHost().getContent().getOwnerObject();
    }

    /**
     * Uses the title text before the first '|', when the bar is not at the start. Example:
     * "Blur|Soft" gives "Blur", but "|Soft" is kept whole. Titles with an id of 0 or below, or
     * with no string, give "Untitled".
     */
    @Override
    public String toString()
    {
        int titleId = getTitleId();
        if (titleId > 0)
        {
            String str = AppSession.getContext().getString(titleId);
            if (str != null)
            {
                int index = str.indexOf('|');
                if (index > 0)
                    str = str.substring(0, index);
                return str;
            }
        }
        return "Untitled";
    }

    public boolean shouldAnimate()
    {
        return true;
    }

    public Class<? extends FilterBase> getFilterClass()
    {
        FilterBase filter = getFilter();
        return filter.getClass();
    }

    // -----------------------------------------------------------------------------
    // Slider and color callbacks
    // ----------------------------

    @Override
    public void onDrag(View view, float value)
    {
        String name = (String) view.getTag();
        setFloatValue(value, name, false);
    }

    @Override
    public void onRelease(View view, float value)
    {
        String name = (String) view.getTag();
        setFloatValue(value, name, true);
    }

    /**
     * Only callbacks with dragging false are forwarded, and still as unfinished values.
     */
    public void onColorDragged(ColorPickerView view, int value, int index,
            boolean dragging)
    {
        if (!dragging)
            setIntValue(value, index, false);
    }

    @Override
    public void onColorChanged(ColorPickerView view, int value, int index)
    {
        // The listener is detached before the final value is committed, so this picker sends no
        // more callbacks here.
        view.setListener(null);
        setIntValue(value, index, true);
    }

    /**
     * Reuses or creates the float action keyed by the slider name, so repeated drags update one
     * action. finished is passed to the panel's undo state.
     */
    public void setFloatValue(float arg, String name, boolean finished)
    {
        FilterPanel panel = getHostPanel();

        SCKeyFloatAction action = (SCKeyFloatAction)
                panel.getOrCreateAction(SCKeyFloatAction.class, name);
        action.setValue(arg);

        panel.setUndoState(finished);
    }

    public void onToggle(int index, boolean finished)
    {
    }

    /**
     * id indexes getOptionNames(), so the names array must cover every color index in use.
     */
    public void setIntValue(int value, int id, boolean finished)
    {
        FilterPanel panel = getHostPanel();
        String name = getOptionNames()[id];

        SCKeyIntAction action = (SCKeyIntAction)
                panel.getOrCreateAction(SCKeyIntAction.class, name);
        action.setValue(value);

        panel.setUndoState(finished);
    }

    /**
     * Merges the current filter's settings into target; applyFilter uses undo false to check
     * whether an output is current and true to apply settings.
     */
    public boolean applyToFilter(FilterBase target, boolean undo)
    {
        return target.merge(getFilter(), undo);
    }

    /**
     * Makes a cleared square bitmap 42 units on a side, scaled by the screen scale, and draws the
     * decoded drawable resource into it. Returns null when allocation fails.
     */
    protected Bitmap createIconBitmap(int drawRes)
    {
        float scale = Scale.scale;
        int s = Math.round(scale * 42);
        Bitmap bmp = BitmapAllocator.createBitmap(s, s, true);
        if (bmp != null)
        {
            bmp.eraseColor(0);

            Canvas canvas = new Canvas(bmp);
            Bitmap dr = BitmapFactory.decodeResource(AppSession.getContext().getResources(), drawRes);
            Rect rect = Graphics.tempRect;

            rect.set(0, 0, dr.getWidth(), dr.getHeight());
            RectF f = Graphics.tempRectF;
            if (s > s)
            {
                f.left = (s - s) * 0.5f;
                f.right = s - f.left;
                f.top = 0;
                f.bottom = s;
            }
            else
            {
                f.left = 0;
                f.right = s;
                f.top = (s - s) * 0.5f;
                f.bottom = s - f.top;
            }
            canvas.drawBitmap(dr, rect,
                    f, Graphics.fillPaint);
        }
        return bmp;
    }

    /**
     * Returns a Bitmap, not a Drawable. The canvas is scaled so drawing uses 48-unit coordinates.
     * A positive drawRes loads a path resource, -1 draws a circle of radius 15 at the center (24,
     * 24), and any other value leaves the bitmap transparent.
     */
    public Object createIconDrawable(int drawRes)
    {
        float scale = Scale.scale;
        int s = Math.round(48 * scale);
        Bitmap bmp = BitmapAllocator.createBitmap(s, s, true);
        if (bmp != null)
        {
            bmp.eraseColor(0);

            Canvas g = new Canvas(bmp);
            g.scale(scale, scale);
            Path path = null;
            if (drawRes > 0)
            {
                path = Graphics.loadPath(AppSession.getContext().getResources(), drawRes);
            }
            else if (drawRes == -1)
            {
                path = new Path();
                path.addCircle(24, 24, 15, Path.Direction.CW);
            }
            if (path != null)
                drawGradientPath(g, path, 48);
        }
        return bmp;
    }

    public void onSelectionChanged(int pos)
    {
    }

    public void setHostView(Controller controller)
    {
    }

    public void onTextChanged2(String text)
    {
    }

    public void onEnabledChanged(boolean enabled)
    {
    }

    public void drawItem(Canvas graphics, int id, ImageRenderer.RenderState state, FilterBase effect)
    {
        // Delegates to the filter's overlay drawing at the render state's page size.
        effect.drawOverlay(graphics, state.pageWidth, state.pageHeight);
    }

    /**
     * A value label with id 2000+n is matched to slider 1000+n. Text is measured at the minimum,
     * the maximum and 0.666 inside each end, and the widest width is used to position the text, so
     * the label keeps one width as the value changes. The shown value is then restored. Labels
     * without a slider are laid out plainly.
     */
    public void drawCheckable(ValueLabel label, Paint p, float maxWidth)
    {
        int option = label.getId() - 2000;
        AbsoluteLayout root = (AbsoluteLayout) getHost().getDocuments();
        Slider slider = (Slider) root.findViewById(option + 1000);

        if (slider != null)
        {
            float value = label.getValue();
            float max = 0;

            label.setValue(slider.minimum);
            String minText = label.getText();
            if (minText != null) max = p.measureText(minText);

            float fixedVal = slider.maximum;
            label.setValue(fixedVal);
            minText = label.getText();
            if (minText != null) max = Math.max(max, p.measureText(minText));

            label.setValue(slider.minimum + 0.666F);
            minText = label.getText();
            if (minText != null) max = Math.max(max, p.measureText(minText));

            label.setValue(slider.maximum - 0.666F);
            minText = label.getText();
            if (minText != null) max = Math.max(max, p.measureText(minText));

            label.positionText(p, max, maxWidth);
            label.setValue(value);
        }
        else
            label.layoutText(p, maxWidth);
    }

    /**
     * Fills the path on the shared shadow paint with a white-to-grey diagonal gradient across
     * size. The shader is cleared afterwards so other users of that paint do not inherit it.
     */
    protected void drawGradientPath(Canvas g, Path path, int size)
    {
        Paint p = Graphics.shadowPaint;
        p.setColor(0xFFFFFFFF);

        p.setShader(new LinearGradient(0, 0, size, size, 0xFFFFFFFF, 0xFF999999,
                Shader.TileMode.CLAMP));

        g.drawPath(path, p);
        p.setShader(null);
    }

    /**
     * Only ApplyFilter instances are changed, by setting apply to 1; other filters pass through
     * unchanged.
     */
    public void prepareFilter(FilterBase filterBase, BitmapSprite sprite)
    {
        if ((filterBase instanceof ApplyFilter))
        {
            ApplyFilter apply = (ApplyFilter) filterBase;
            apply.apply = 1;
        }
    }

    public LabelView createTitleLabel(String title)
    {
        return createLabel(title, -1);
    }

    public ColorSwatch createPopover(int height, int id)
    {
        return createPopoverPanel(height, id, false);
    }

    /**
     * With option false the swatch goes into the option container directly (index -1); otherwise
     * height also serves as the row index passed to placeInRow.
     */
    public ColorSwatch createPopoverPanel(int height, int id, boolean option)
    {
        FilterPanel panel = getHostPanel();
        TouchBlockerView blocker = panel.panelView;
        float bounds = blocker.getBaseHeight();
        float width = blocker.getLayoutSize().width;

        ColorSwatch menu = new ColorSwatch(blocker.getContext())
                .setup(height, id, bounds);

        placeInRow(menu, !option ? -1 : height).setGravity(1);
        menu.setPanelOpenerListener(getHostPanel());

        return menu;
    }

    /**
     * A param of 0 or more gives id 3000+param and places the label in that row; a negative param
     * leaves the id unset and places it in the container. Example: "A|B|C" shows "AC" and keeps
     * the full string in view.label; a single '|' is shown as is.
     */
    public LabelView createLabel(String label, int param)
    {
        FilterPanel panel = getHostPanel();
        TouchBlockerView blocker = panel.panelView;
        float width = blocker.getBaseHeight();
        width = blocker.getLayoutSize().width;

        LabelView view = new LabelView(blocker.getContext());
        if (param >= 0)
            view.setId(3000 + param);

        int sep = label.indexOf('|');
        if (sep >= 0)
        {
            int subSep = label.lastIndexOf('|');
            if (subSep > sep)
            {
                view.label = label;
                label = label.substring(0, sep) +
                        label.substring(subSep + 1);
            }
        }

        view.setText(label);
        view.layoutText(Graphics.titlePaint, Graphics.padding);

        CGRect frame = AbsoluteLayout.getLayoutRect(view);
        // The label is moved 8 units right after its text is laid out.
        frame.x += 8;
        AbsoluteLayout.setFrameDp(view, frame.x, frame.y, frame.width,
                frame.height);
        // placeInRow returns the view's own layout params, so extraWidth is the label's own width.
        view.extraWidth = placeInRow(view, param).width;
        return view;
    }

    /**
     * Appends view left to right in row index, or in the container when index is negative,
     * creating container 6 and row 4000+index on first use with the panel's base height. Example:
     * an empty row and a view with x 8 and width 100 give position 8 and row width 108; a next
     * view with x 0 and width 50 lands at 108. The container's width follows the widest row.
     */
    public AbsoluteLayout.AbsoluteLayoutParams placeInRow(View view, int index)
    {
        FilterPanel panel = getHostPanel();
        TouchBlockerView blocker = panel.panelView;
        float margin = blocker.getBaseHeight();
        AbsoluteLayout root = (AbsoluteLayout) blocker.findViewById(6);

        if (root == null)
        {
            root = new AbsoluteLayout(blocker.getContext());
            root.setId(6);
            AbsoluteLayout.setFrame(root, 0, 0, 0, margin);
            blocker.addView(root, 0);
        }

        AbsoluteLayout.AbsoluteLayoutParams viewParams = (AbsoluteLayout.AbsoluteLayoutParams) view.getLayoutParams();
        int width = Math.round(viewParams.x + viewParams.width);
        AbsoluteLayout.AbsoluteLayoutParams p = (AbsoluteLayout.AbsoluteLayoutParams) root.getLayoutParams();

        if (index >= 0)
        {
            AbsoluteLayout v1 = (AbsoluteLayout) root.findViewById(index + 4000);
            if (v1 == null)
            {
                v1 = new AbsoluteLayout(blocker.getContext());

                v1.setId(4000 + index);
                AbsoluteLayout.setFrame(v1, 0, 0, 0, margin);
                root.addView(v1, 0);
            }
            AbsoluteLayout.AbsoluteLayoutParams rowParams = (AbsoluteLayout.AbsoluteLayoutParams) v1.getLayoutParams();

            AbsoluteLayout.setFrameDp(view, rowParams.width + viewParams.x, viewParams.y,
                    viewParams.width, viewParams.height);
            v1.addView(view);
            rowParams.width += width;
            if (rowParams.width > p.width)
                p.width = rowParams.width;
        }
        else
        {
            AbsoluteLayout.setFrameDp(view, p.width + viewParams.x, viewParams.y,
                    viewParams.width, viewParams.height);
            root.addView(view);
            p.width += width;
        }
        return viewParams;
    }

    public ValueLabel configureRow(ValueLabel label, int labelId)
    {
        // The id has to be set before drawCheckable, which derives the slider id from it; a
        // negative labelId leaves the label's id unchanged.
        if (labelId >= 0)
            label.setId(labelId + 2000);
        drawCheckable(label, Graphics.titlePaint, Graphics.padding);
        label.extraWidth = placeInRow(label, labelId).width;
        return label;
    }

    /**
     * Attaches a fresh createFilter result to a new FilterPair and returns the history document it
     * produces.
     */
    public HistoryDocument createFilterSettings2()
    {
        FilterBase filter = createFilter();
        FilterPair pair = new FilterPair();
        HistoryDocument settings = pair.attach(filter);

        return settings;
    }
}
