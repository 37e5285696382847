/*
 * Pixelates by shrinking the bitmap into pixelBitmap and installing it, clamped at its edges, as
 * strokePaint's shader. It then records the shrink factor in scaleFactor and sets scaled. restart
 * recycles pixelBitmap.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.FloatMath;

import com.ixrerel.picsayfree.FilterTopBar;
import com.ixrerel.picsayfree.R;

public class PixelizeFilter extends ColorPanel {
    Bitmap pixelBitmap;

    PixelizeFilter() {
        super(1885960300, 0);
        // Clears bit value 8 in the flags set by the base constructor.
        flags &= ~8;
    }

    @Override
    public int getLevelCount() {
        return R.string.filter_pixelize;
    }

    @Override
    public void loadSettings(SharedPreferences data) {
        super.loadSettings(data);
        // strokeSize is forced to 40 after the saved settings load, overriding any stored value.
        strokeSize = 40;
    }

    @Override
    public void onAttachTopBar(FilterTopBar topBar) {

    }

    @Override
    public void onActivated(boolean fromUser) {
        super.onActivated(fromUser);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The shrink factor is 64 for user activation or 16 otherwise, multiplied by the longer
        // side over 427. An 854x480 bitmap activated by the user gives 128, so pixelBitmap is
        // ceil(6.67) by ceil(3.75), which is 7x4.
        final float base = fromUser ? 64 : 16;

        float scale;
        if (width > height) {
            scale = base * (width / 427.0f);
        }
        else {
            scale = base * (height / 427.0f);
        }

        final Rect targetRect = new Rect(0, 0, (int) FloatMath.ceil(width / scale), (int) FloatMath.ceil(height / scale));
        pixelBitmap = Bitmap.createBitmap(targetRect.width(), targetRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pixelBitmap);

        canvas.drawBitmap(bitmap, null, targetRect, null);
        strokePaint.setShader(new BitmapShader(pixelBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        this.scaleFactor = scale;
        this.scaled = true;
    }

    @Override
    public void restart() {
        if (pixelBitmap != null) {
            pixelBitmap.recycle();
            pixelBitmap = null;
        }
    }
}
