/*
 * Builds a resize dialog with width and height fields and a background color button, and reports
 * the chosen size to a ResizeCallback when OK is pressed. createDialog must run first, because it
 * stores the original size, flags and callback that the listeners read later. Flag bit 2 keeps the
 * aspect ratio through AspectRatioWatcher instances and focus-loss corrections. Flag bit 1 lets
 * the color button open a PanelClickListener. onFocusChange clamps each edited field to 1..4096,
 * and onClick parses both fields, matches them to the original ratio and caps the area before
 * calling back.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;
import com.ixrerel.ui.ColorButton;

public class ResizeDialog implements DialogInterface.OnClickListener,
        View.OnFocusChangeListener {

    final Context context;

    /**
     * Holds the size passed to createDialog; the aspect-ratio math divides by these entries.
     */
    protected int[] originalSize = new int[2];
    protected int flags;
    protected ResizeCallback callback;

    TextView[] sizeFields = new TextView[2];
    /**
     * Starts true and is cleared only after createDialog has filled the fields. onFocusChange
     * raises it while it rewrites field text, so it is true while this class itself sets the text.
     */
    boolean updating = true;
    ColorButton colorButton;

    public ResizeDialog(Context context) {
        this.context = context;
    }

    public Dialog createDialog(int titleRes, int flags, ResizeCallback callback, int width, int height, int backgroundColor) {
        Context context = this.context;
        this.flags = flags;
        this.callback = callback;
        originalSize[0] = width;
        originalSize[1] = height;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = (View) factory.inflate(R.layout.dialog_resize, null);

        sizeFields[0] = (TextView) view.findViewById(R.id.width);
        sizeFields[0].setText(String.valueOf(width));
        sizeFields[0].setOnFocusChangeListener(this);

        sizeFields[1] = (TextView) view.findViewById(R.id.height);
        sizeFields[1].setText(String.valueOf(height));
        sizeFields[1].setOnFocusChangeListener(this);

        // flag 2: keep the aspect ratio
        if ((this.flags & 2) != 0) {
            sizeFields[0].addTextChangedListener(new AspectRatioWatcher(this, 0));
            sizeFields[1].addTextChangedListener(new AspectRatioWatcher(this, 1));
        }

        colorButton = (ColorButton) view.findViewById(R.id.color);
        // The button shows the given color even when flag 1 is off, and onClick always passes this
        // color to the callback.
        colorButton.setColor(backgroundColor);
        // flag 1: background color can be chosen
        if ((this.flags & 1) != 0) {
            colorButton.setOnClickListener(new PanelClickListener(this));
        } else {
            view.findViewById(R.id.backgroundColor).setVisibility(View.GONE);
        }

        builder.setView(view);
        builder.setTitle(titleRes);
        builder.setIcon(R.drawable.ic_dialog_menu_generic);
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        updating = false;

        return dialog;
    }


    public void onClick(DialogInterface di, int buttonId) {
        // The callback is taken and cleared before use, so only the first call after createDialog
        // reports a size. The cancel button has no listener and never reaches here.
        if (this.callback == null) {
            return;
        }
        ResizeCallback callback = this.callback;
        this.callback = null;
        String ws = sizeFields[0].getText().toString();
        int nWidth = 0;

        // An empty or non-numeric field leaves the value at 0.
        if (ws != null && ws.length() > 0) {
            try {
                nWidth = Integer.valueOf(ws);
            } catch (NumberFormatException ex) {
            }
        }
        ws = sizeFields[1].getText().toString();
        int nHeight = 0;
        if (ws != null && ws.length() > 0) {
            try {
                nHeight = Integer.valueOf(ws);
            } catch (NumberFormatException ex) {
            }
        }
        // The smaller of the two scale factors wins, so the result fits inside what was typed. For
        // example, with an original of 800x600 and 400x500 entered, fx is 0.5 and fy about 0.83,
        // so both become 0.5 and the result is 400x300.
        if ((flags & 2) != 0) {
            float fx = (float) nWidth / originalSize[0];
            float fy = (float) nHeight / originalSize[1];
            if (fx != fy) {
                if (fx < fy) {
                    fy = fx; // keep width, scale for height
                } else {
                    fx = fy; // keep height, scale for width
                }
                nHeight = Math.round(originalSize[1] * fy);
                if (nHeight <= 0) nHeight = 1;
                nWidth = Math.round(originalSize[0] * fx);
                if (nWidth <= 0) nWidth = 1;
            }
        }
        // Areas above 1024*768 (786432) are scaled down by the square root of the ratio, which
        // keeps the proportions. For example, 2048x1536 gives a scale of sqrt(0.25)=0.5 and a
        // result of 1024x768. Each side is floored at 1.
        int nGuideLines =  nWidth * nHeight;
        if (nGuideLines > 1024 * 768) {
            float scale = FloatMath.sqrt((1024 * 768f) / nGuideLines);
            nWidth = Math.round(nWidth * scale);
            if (nWidth <= 0) nWidth = 1;
            nHeight = Math.round(nHeight * scale);
            if (nHeight <= 0) nHeight = 1;
        }

        callback.onResize(nWidth, nHeight, colorButton.color);
    }

    /**
     * Clamps the edited size and updates the other one if aspect ratio is on
     * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
     */
    public void onFocusChange(View v, boolean hasFocus) {
        // Any view other than the width field is treated as the height field.
        int nField = v.equals(sizeFields[0]) ? 0 : 1;
        if (!hasFocus) {
            updating = true;
            String ws = sizeFields[nField].getText().toString();
            int ow = 0;
            if (ws != null && ws.length() > 0) {
                try {
                    ow = Integer.valueOf(ws);
                } catch (NumberFormatException ex) {
                }
            }

            // Values below 1, including unparsable text, become 1, and values above 4096 become
            // 4096; the field text is rewritten only in those cases.
            if (ow <= 0) {
                sizeFields[nField].setText(String.valueOf(1));
                ow = 1;
            } else if (ow > 4096) {
                sizeFields[nField].setText(String.valueOf(4096));
                ow = 4096;
            }
            // The other field is scaled by the same factor. For example, with an original of
            // 800x600 and the width set to 400, the height becomes round(400/800*600)=300, floored
            // at 1.
            if ((flags & 2) != 0) {
               // calculate updated size
                int dh = Math.round((float)ow / originalSize[nField] * originalSize[1 - nField]);
                if (dh <= 0) dh = 1;
                sizeFields[1 - nField].setText(String.valueOf(dh));
            }
            updating = false;
        }
    }
}
