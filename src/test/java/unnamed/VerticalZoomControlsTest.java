/*
 * Checks that VerticalZoomControls inflates its buttons from the app layout, that zoomIn is a
 * ZoomButton, and that a click reaches the zoom-in listener.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ZoomButton;

import com.ixrerel.picsayfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerticalZoomControlsTest
{
    @Test
    public void inflatesItsButtonsFromTheAppLayout()
    {
        VerticalZoomControls controls = new VerticalZoomControls(RuntimeEnvironment.getApplication());
        View zoomIn = controls.findViewById(R.id.zoomIn);
        assertTrue(zoomIn instanceof ZoomButton);
        // A one-element array, so the lambda can set it while the variable itself stays
        // effectively final.
        boolean[] clicked = {false};
        controls.setZoomInListener(v -> clicked[0] = true);
        zoomIn.performClick();
        assertTrue(clicked[0]);
    }
}
