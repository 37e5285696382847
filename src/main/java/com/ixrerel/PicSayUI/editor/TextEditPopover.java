/*
 * Abstract editor screen for a text sticker, hosted in a StickerGroup's ScreenStack.
 * onContainerAttached wires a live PicObjectView preview of textModel, an EditText whose edits are
 * debounced into applyText, an insert button that opens phrase, location or time panels, and a
 * style grid. canTransition holds the first showing until the style list loaded by
 * loadStylesIfNeeded comes back through didLoadStyles. commitText flushes pending typing, then
 * buildText positions a copy of the model in the group's coordinates and hands it to the group.
 * saveState and restoreState carry the text, a non-empty selection and the serialized style
 * through a StateStore.
 */
package com.ixrerel.PicSayUI.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;

import app.core.ByteBlob;
import app.core.StateStore;
import app.view.AppSession;
import app.view.AbsoluteLayout;
import app.view.PlatformCompat;
import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.RootLayout;
import app.view.Scale;
import app.view.ViewController;
import app.view.ViewHolder;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSayUI.ColorPickerView;
import com.ixrerel.PicSayUI.MainController;
import com.ixrerel.PicSayUI.Legacy.ChoiceDialogs;
import com.ixrerel.PicSayUI.Legacy.CustomGridView;
import com.ixrerel.PicSayUI.Legacy.PicObjectView;
import com.ixrerel.PicSayUI.Legacy.TextStyle;
import com.ixrerel.PicSayUI.dialogs.LocationListPanel;
import com.ixrerel.PicSayUI.dialogs.PhraseListPanel;
import com.ixrerel.PicSayUI.dialogs.PopupListController;
import com.ixrerel.PicSayUI.dialogs.TimeFormatPanel;
import com.ixrerel.widget.Controller;
import com.ixrerel.widget.FramedView;
import com.ixrerel.widget.Popover;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.picsayfree.R;
import IxraRio.CGPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public abstract class TextEditPopover extends ViewController implements TextWatcher,PopupListController.OnItemPickedListener,ColorPickerView.ColorListener {
    /**
     * Style list for the grid; stays null until didLoadStyles gets a non-null array, and
     * loadStylesIfNeeded keys off that null.
     */
    ArrayList<Drawable2.Persistable> styles;
    PicObjectView preview;
    EditText editText;
    CustomGridView stylesView;
    /**
     * Set by any edit or by restored text; decides whether saveState stores the text and whether
     * commitText blanks the tag of a new, untouched sticker.
     */
    boolean textDirty;
    Drawable2 textModel;
    boolean editingExisting;
    boolean needsRefresh;
    /**
     * A value of -1 means no override; only a value of 0 or more is recorded as the "overrideFont"
     * flag on save.
     */
    int fontOverride;
    /**
     * Lets a drag that leaves the slop square start panning the preview; see previewTouchListener.
     */
    public boolean panEnabled;

    public TextEditPopover(ProgressActivity activity) {
        super(activity);
        fontOverride=-1;
    }

    /**
     * Asking whether the screen can be cancelled also runs the tap-dismiss path, which calls
     * onDismiss2 only when no dialog is showing.
     */
    @Override
    public boolean isCancellable() { dismissOnTouch(); return true; }
    boolean isEditingExisting() { return editingExisting; }

    /**
     * Each part is stored only when meaningful, and style failures are swallowed so the base state
     * is still saved at the end.
     */
    @Override
    public void saveState(StateStore state) {
        if(textDirty)
            state.setValue(((Drawable2.Tagger) textModel).getTag(), "text");
        if(editText!=null) {
            int start,end;
            start=editText.getSelectionStart();
            end=editText.getSelectionEnd();
            // A start of -1 means no selection and start==end is a bare caret; neither is stored,
            // so only a real range survives.
            if(start>=0 && start!=end) {
                state.setInt(start, "selStart");
                state.setInt(end, "selEnd");
            }
        }
        try {
            Drawable2.Persistable style;
            ByteArrayOutputStream buffer;

            // getPersistable(null) gives a snapshot of the model's current style, written as bytes
            // into a ByteBlob under "style".
            style=textModel.getPersistable(null);

            buffer=new ByteArrayOutputStream(64);
            style.writeTo(new DataOutputStream(buffer));
            state.setValue(new ByteBlob(buffer.toByteArray()), "style");

            // Only a flag is stored; the font id itself is inside the serialized style, and
            // restoreState reads it back from there into fontOverride.
            if(fontOverride>=0)
                state.setBoolean(true, "overrideFont");
        } catch (Throwable ignore) { }
        super.saveState(state);
    }

    @Override
    public void restoreState(StateStore state) {
        Object textView;
        textView=state.getValue("text");
        if(textView instanceof String) {
            ((Drawable2.Tagger)textModel).setTag((String)textView);
            textDirty=true;
        }
        // Mirrors saveState: the range is put back only when end is positive and the range is
        // non-empty.
        int end=state.getInt("selEnd");
        if(end>0) {
            int start = state.getInt("selStart");
            if(start>=0 && start!=end) {
                // editText must already have been assigned by onContainerAttached for the
                // selection to be applied.
                getDocuments();
                editText.setSelection(start,end);
                editText.requestFocus();
            }
        }
        try {
            Object style=state.getValue("style");
            if(style instanceof ByteBlob) {
                ByteBlob blob;
                Drawable2.Persistable persistable;

                blob=(ByteBlob)style;
                // A fresh persistable from the model is filled from the blob, limited to its
                // stored length, and then set back on the model.
                persistable=textModel.getPersistable(null);
                persistable.readFrom(new DataInputStream(new ByteArrayInputStream(blob.getBytes())), blob.getLength());
                textModel.setPersistable(persistable);
                if(persistable instanceof TextStyle) {
                    if(state.getBoolean("overrideFont"))
                        fontOverride=((TextStyle)persistable).fontId;
                }
            }
        } catch (Throwable ignore) { }
        // Cleared after restoring so the restored style and text stand as they are.
        needsRefresh=false;
        super.restoreState(state);
    }

    /**
     * Binds the views of the inflated container to this controller; it runs before any code that
     * uses preview, editText or stylesView.
     */
    @Override
    public void onContainerAttached() {
        AbsoluteLayout vcontainer;
        EditText text;
        View button;
        float density;
        boolean edit;

        vcontainer=(AbsoluteLayout)getDocuments();
        density= Scale.scale;
        edit=isEditingExisting();
        preview=(PicObjectView)vcontainer.findViewById(R.id.preview);
        preview.setOnTouchListener(previewTouchListener);
        preview.picObject=textModel;
        preview.scale=density;
        // When Graphics is initialized the preview is drawn in a software layer.
        if(Graphics.initialized)
            preview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        text=(EditText)vcontainer.findViewById(R.id.text);
        if(text!=null) {
            editText=text;
            // An existing sticker starts with its current tag and the caret at the end, e.g. "Hi"
            // puts the caret at 2; a new one shows only the hint.
            if(edit) {
                String source;
                source=((Drawable2.Tagger)textModel).getTag();
                if(source!=null) {
                    text.setText(source);
                    text.setSelection(source.length());
                }
            } else
                text.setHint(R.string.hint);
            // Registering this as watcher after setText keeps the preloaded text from marking the
            // model dirty.
            text.addTextChangedListener(this);
            text.setHorizontallyScrolling(true);
        }

        button=vcontainer.findViewById(R.id.text_btn);
        if(button!=null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProgressActivity activity;
                    ChoiceDialogs.ItemListener listener;

                    activity=getHostContext();
                    // The choice menu is not opened while another dialog is up on the activity.
                    if(activity!=null && !activity.isDialogShowing()) {
                        Context context;
                        int items[];

                        listener=new ChoiceDialogs.ItemListener() {
                            @Override
                            public void onItemSelected(int id) {
                                Bundle bundle;
                                StickerGroup.Listener host;
                                ScreenStack screenStack;
                                PopupListController panel;
                                Object documentSpec;

                                // The choice arrives asynchronously; if another screen is on top
                                // by then, the pick is dropped.
                                screenStack=(ScreenStack)getParent();
                                if(screenStack.getTopScreen() != TextEditPopover.this)
                                    return;

                                // Location and time defaults come from the owning PicDocument's
                                // bundle when the listener is a Controller whose content is owned
                                // by one.
                                host=((StickerGroup)getParent()).getListener();
                                bundle=null;
                                if(host instanceof Controller) {
                                    documentSpec=((Controller)host).getContent().getOwner();
                                    if(documentSpec instanceof PicDocument)
                                        bundle=((PicDocument)documentSpec).getBundleOrNull();
                                }

                                panel=null;
                                switch(id) {
                                    case R.string.insert_text_phrase:
                                        panel=new PhraseListPanel(activity);
                                        break;
                                    case R.string.insert_text_location:
                                        double latitude,longitude;

                                        // 256.0 is both the fallback and the bundle default, so a
                                        // missing bundle and a missing key reach LocationListPanel
                                        // the same way.
                                        latitude=256.0;
                                        longitude=256.0;
                                        if(bundle!=null) {
                                            latitude=bundle.getDouble("latitude", 256.0);
                                            longitude=bundle.getDouble("longitude", 256.0);
                                        }
                                        panel=new LocationListPanel(activity).setLocation(latitude, longitude);
                                        break;
                                    case R.string.insert_text_time:
                                        // Likewise 0 is passed when there is no bundle or no
                                        // "dateTaken" entry.
                                        long timestamp=0;
                                        if(bundle!=null)
                                            timestamp=bundle.getLong("dateTaken", 0);
                                        panel=new TimeFormatPanel(activity).setTime(timestamp);
                                        break;
                                }
                                // The panel replaces this screen and reports back through
                                // onItemPicked because this is set as its picker.
                                if(panel!=null) {
                                    panel.setPicker(TextEditPopover.this);
                                    screenStack.replaceScreen(panel, true);
                                }
                            }
                        };

                        context=view.getContext();
                        items=new int[]{R.string.insert_text_phrase,R.string.insert_text_location,R.string.insert_text_time};
                        activity.showDialog(
                            ChoiceDialogs.create(activity,
                                context.getString(R.string.insert_text),
                                null, items, listener
                            )
                        );
                    }
                }
            });

        stylesView=(CustomGridView)vcontainer.findViewById(R.id.styles);
        // Density is clamped to at least 1.0 for the grid, e.g. 0.75 becomes 1.0 while 2.0 stays.
        stylesView.density=density;
        if(stylesView.density<1.0f)
            stylesView.density=1.0f;
    }

    /**
     * Showing is held back (false) while styles are loading, and for a new sticker also while
     * MainController's startTask runs, since it is given continueTransition to call; if no task
     * starts, onDismissRequest is invoked instead. Hiding is always allowed.
     */
    @Override
    public boolean canTransition(boolean show, ViewController panel, boolean isPrecede) {
        ScreenStack screenStack;
        boolean result;
        if(show) {
            result=!loadStylesIfNeeded();
            if(!isEditingExisting()) {
                screenStack=(ScreenStack)getParent();
                if(MainController.getLayerType().startTask(screenStack, screenStack.findMethod("continueTransition", new Class[0])))
                    result=false;
                else
                    onDismissRequest(MainController.getLayerType());
            }
        } else
            result=true;
        return result;
    }

    /**
     * Hook for subclasses; empty here.
     */
    public void onDismissRequest(MainController host) { }

    /**
     * While flagged as presenting, the text field cannot take focus and the soft keyboard is
     * hidden.
     */
    @Override
    public void setPresenting(boolean flag) {
        EditText text;

        super.setPresenting(flag);

        text=(EditText)getDocuments().findViewById(R.id.text);
        if(text!=null)
            text.setFocusable(false);
        hideKeyboard();
    }

    /**
     * Makes the text field focusable in touch mode again and gives it focus.
     */
    @Override
    public void setDisappearing(boolean flag) {
        EditText text;

        super.setDisappearing(flag);

        text=(EditText)getDocuments().findViewById(R.id.text);
        if(text!=null) {
            text.setFocusableInTouchMode(true);
            text.requestFocus();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Debounces edits: the first change posts textUpdater 500 ms later and later changes only mark
     * dirty, e.g. keys at 0, 100 and 300 ms give one applyText at 500 ms with the full text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        textDirty=true;
        if(!textChangePending) {
            textChangePending=true;
            AppSession.getInstance().mainHandler.postDelayed(textUpdater, 500L);
        }
    }

    /**
     * True from the first unhandled edit until textUpdater or commitText applies it.
     */
    boolean textChangePending=false;
    Runnable textUpdater=new Runnable() {
        @Override
        public void run() {
            // commitText may run this early; the flag keeps the posted copy from applying the text
            // a second time.
            if(textChangePending) {
                textChangePending=false;
                applyText(editText.getText().toString());
            }
        }
    };

    /**
     * Hook receiving the current text; empty here.
     */
    void applyText(String s) { }

    /**
     * Only the top screen may open the picker; the picker sits in a Popover that replaces this
     * screen, and this receives its color callbacks.
     */
    public void showColorPicker(int color, int targetKey, int inputKey) {
            ProgressActivity activity;
            ScreenStack screenStack;
            ColorPickerView picker;
            Popover popover;

            screenStack=(ScreenStack)getParent();
            if(screenStack.getTopScreen()==this) {
                hideKeyboard();

                activity=screenStack.getHostContext();
                picker=new ColorPickerView(activity).setup(color, targetKey, inputKey);
                picker.setListener(this);

                popover=new Popover(activity).setParentPopover(picker);
                popover.setIndex(8);
                popover.setBackgroundRes(R.color.panel_solid_light);

                screenStack.replaceScreen(popover, true);
            }
        }

    /**
     * A layout change while this screen is visible closes any Popover on top at once, without
     * animation.
     */
    @Override
    public void onLayoutChanged(int left, int top, int right, int bottom) {
        ViewController screen;

        super.onLayoutChanged(left, top, right, bottom);
        if(hasContainer() && getDocuments().isShown()) {
            screen=((ScreenStack)getParent()).getTopScreen();
            if(screen instanceof Popover)
                ((Popover)screen).dismissPopoverAnimated(false);
        }
    }

    /**
     * Inserts the picked text over the current selection, then removes this screen from the stack
     * whether or not a result came back.
     */
    @Override
    public void onItemPicked(PopupListController panel, String result) {
        panel.setPicker(null);
        if(result!=null) {
            Editable layout;
            int start,end;

            getDocuments();
            if(editText!=null) {
                layout=editText.getText();
                start=editText.getSelectionStart();
                end=editText.getSelectionEnd();
                // Swaps without a temporary, e.g. start=7, end=3 becomes start=10, end=7, then
                // start=3.
                if(end<start) {
                    start+=end;
                    end=start-end;
                    start-=end;
                }
                // A space is added when the preceding character is not whitespace, e.g. "Hello"
                // plus "world" gives "Hello world".
                if(start>0 && !Character.isWhitespace(layout.charAt(start-1)))
                    result=" "+result;
                layout.replace(start,end,result);
            }
        }
        ((ScreenStack)getParent()).removeScreen(this,true);
    }

    /**
     * Hook called on a tap inside the preview; empty here.
     */
    public void onDismiss2() { }

    int getDefaultStyle() { return 0; }
    /**
     * A null array keeps the previous list, and the parent transition is resumed either way,
     * releasing the false from canTransition.
     */
    public void didLoadStyles(ArrayList<Drawable2.Persistable> array) {
        if(array!=null)
            styles=array;
        ((ScreenStack)getParent()).continueTransition();
    }
    public void onFontSizeChanged(int value) { }

    /**
     * Places the dialog without dimming, centered horizontally, with its top just below the
     * preview, e.g. preview bottom 200 in documents at top 50 gives y=250.
     */
    protected void positionDialog(Dialog d) {
        WindowManager.LayoutParams attrs;
        View preview;
        View documents;

        try {
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } catch (Exception e) { }
        attrs=d.getWindow().getAttributes();
        attrs.gravity=Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        preview=this.preview;
        documents=getDocuments();
        attrs.y=preview.getBottom()+documents.getTop();
    }

    public void showListDialog(ListAdapter adapter, DialogInterface.OnClickListener onClickListener) {
            ProgressActivity activity;
            AlertDialog.Builder builder;
            AlertDialog d;
            activity=getHostContext();
            if(activity!=null) {
                builder=PlatformCompat.instance.createDialogBuilder(activity, 0);
                builder.setAdapter(adapter, onClickListener);
                d=builder.create();
                positionDialog(d);
                activity.showDialog(d);
            }
        }

    /**
     * Returns true while a load has been started; the loader reports back to didLoadStyles.
     */
    public boolean loadStylesIfNeeded() {
        boolean result;
        if(styles==null) {
            WordBalloonStyleLoader.create(getDefaultStyle(), this, findMethod("didLoadStyles", new Class[]{ArrayList.class}));
            result=true;
        } else
            result=false;
        return result;
    }

    /**
     * Returns a positioned copy, so the preview's own model is left unchanged. Offsets are in view
     * pixels and divided by preview.scale into model units, e.g. preview at (30,100) inside a
     * parent at (0,20) with scale 2 translates by (15,60).
     */
    public Drawable2 buildText() {
        PicObjectView preview;
        CGPoint point;
        StickerGroup container;
        Drawable2 textModel;
        Rect bounds;
        float ratio;
        int offsets[];

        container= (StickerGroup) getParent();
        textModel=(Drawable2)this.textModel.copy();

        preview=this.preview;
        offsets=new int[]{ preview.getLeft(), preview.getTop() };
        accumulateOffset(offsets, preview);
        ratio=preview.scale;
        textModel.translateBy(offsets[0]/ratio, offsets[1]/ratio);

        // The clip uses the preview's scale relative to the global Scale.scale and, when present,
        // bounds moved into the container's coordinates.
        ratio=preview.scale/Scale.scale;
        bounds=preview.getScaledBounds();
        if(bounds!=null) {
            point=AbsoluteLayout.convertPoint(preview, bounds.left, bounds.top, container.getDocuments());
            bounds.offsetTo((int)point.x, (int)point.y);
        }
        container.setClip(textModel, ratio, bounds, -3092016);

        return textModel;
    }

    /**
     * tracking means the gesture may still be a tap. A DOWN outside the vertical padded area is
     * refused, so the rest of that gesture is not delivered here.
     */
    final View.OnTouchListener previewTouchListener=new View.OnTouchListener() {
        private float startX;
        private float startY;
        private boolean tracking;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action,top,bottom,x,y;
            float curX,curY,dx,dy,slop;
            boolean result;

            result=true;
            action=event.getAction();
            if(action==MotionEvent.ACTION_DOWN) {
                tracking=true;
                startX=event.getX();
                startY=event.getY();
                top=v.getPaddingTop();
                bottom=v.getHeight()-v.getPaddingBottom();
                // touches outside the padded area are not taken
                if(!(startY>top) || !(startY<bottom))
                    result=false;
            } else if(action==MotionEvent.ACTION_MOVE) {
                curX=event.getX();
                curY=event.getY();
                dx=curX-startX;
                dy=curY-startY;
                if(tracking && panEnabled) {
                    // panning starts once the finger leaves the slop square
                    slop=preview.scale*8.0f;
                    if(dx>slop) {
                        dx-=slop;
                        tracking=false;
                    } else if(dx<-slop) {
                        dx+=slop;
                        tracking=false;
                    }
                    if(dy>slop) {
                        tracking=false;
                        dy-=slop;
                    } else if(dy<-slop) {
                        dy+=slop;
                        tracking=false;
                    }
                }
                // Once tracking ends, every move pans by the delta from the previous point.
                if(!tracking) {
                    preview.pan(dx, dy);
                    startX=curX;
                    startY=curY;
                }
            } else if(action==MotionEvent.ACTION_UP) {
                // An UP still tracking and strictly inside the view counts as a tap; tracking is
                // then reset for the next gesture.
                if(tracking) {
                    x=(int)event.getX();
                    y=(int)event.getY();
                    if(x>0 && y>0 && v.getWidth()>x && v.getHeight()>y)
                       dismissOnTouch();
                }
                tracking=true;
            }
            return result;
        }
    };

    /**
     * onDismiss2 runs only with a host activity and no dialog showing.
     */
    private void dismissOnTouch() {
        ProgressActivity activity;
        activity=getHostContext();
        if(activity!=null && !activity.isDialogShowing())
            onDismiss2();
    }

    /**
     * The caller seeds xy with the view's own left and top; each ancestor adds its left and top
     * less its scroll, stopping before a RootLayout or at a parent that is not a View.
     */
    public void accumulateOffset(int[] xy, View v) {
        Object g;
        View s;

        g=v.getParent();
        while(g!=null && g instanceof View) {
            s=(View)g;
            if(s instanceof RootLayout)
                break;
            xy[0]+=s.getLeft()-s.getScrollX();
            xy[1]+=s.getTop()-s.getScrollY();
            g=s.getParent();
        }
    }

    /**
     * Created on the first call and cached in the transition holder's secondaryView, so later
     * calls return the same button; a click commits the text.
     */
    public View getCloseButton() {
        View button;
        ViewHolder holder;

        holder=getTransition();
        button=holder.secondaryView;
        if(button==null) {
            button=new FramedView(getHostContext(), R.raw.close, 0, Graphics.defaultTextSize);
            button.setId(R.id.ok);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    commitText(view);
                }
            });
            holder.secondaryView=button;
        }
        return button;
    }

    public void commitText(Object sender) {
        StickerGroup group;
        Drawable2 textModel;

        // Flushes a pending debounced edit so the copy built below carries the latest text.
        if(textChangePending)
            textUpdater.run();

        group=(StickerGroup)getParent();
        textModel=buildText();
        // A new sticker whose text was never edited gets an empty tag when its model is a
        // ShapeElement.
        if(!isEditingExisting() && !textDirty)
            if(textModel instanceof ShapeElement)
                ((ShapeElement)textModel).setTag("");
        group.notifyChanged(this, textModel);
    }
}
