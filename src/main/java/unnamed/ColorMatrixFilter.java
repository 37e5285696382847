/*
 * Base for filters that recolour the bitmap through a 4x5 colour matrix. On each value change, the
 * subclass fills matrix2 from value and bitmapPaint gets a colour filter built from it. drawFilter
 * then draws the bitmap under the inherited `matrix`.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public abstract class ColorMatrixFilter extends HistoryFilter {
    ColorMatrix matrix2 = new ColorMatrix();

    ColorMatrixFilter(int type, int flags) {
        // Every subclass has flag 0x20 ORed into the flags it passes.
        super(type, flags | 0x20);
    }

    protected abstract void applyToMatrix(ColorMatrix matrix, float level);

    @Override
    public void onValueChanged() {
        applyToMatrix(matrix2, value);
        bitmapPaint.setColorFilter(new ColorMatrixColorFilter(matrix2));
    }

    @Override
    public void drawFilter(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.restore();
    }

    @Override
    public ColorMatrix getColorMatrix() {
        return matrix2;
    }
}
