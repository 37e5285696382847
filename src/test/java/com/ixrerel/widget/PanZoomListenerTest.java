/*
 * Tests PanZoomListener's one-finger pan and two-finger zoom with synthetic touches on a bare 400
 * × 400 view. setUp gives the listener an 800 × 800 content and zooms it in so the content can
 * move. touch() builds one MotionEvent for each call from parallel x and y arrays, passes it to
 * onTouch and idles the looper. The tests then compare the matrix or the scale from before and
 * after the gesture.
 */
package com.ixrerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.view.AppSession;

import IxraRio.AffineMatrix;
import IxraRio.CGRect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PanZoomListenerTest
{
    PanZoomListener zoom;
    View view;
    long downTime;

    @Before
    public void setUp()
    {
        AppSession.init(RuntimeEnvironment.getApplication(), "PicSay");
        view = new View(RuntimeEnvironment.getApplication());
        // layout() gives the view its size without a parent or a window.
        view.layout(0, 0, 400, 400);
        zoom = new PanZoomListener();
        zoom.setView(view);
        zoom.setContentRect(new CGRect(0, 0, 400, 400));
        zoom.setViewRect(new CGRect(0, 0, 400, 400));
        // The content is twice the view in each direction, so once zoomed in there is room to pan.
        zoom.setContentSize(800, 800);
        zoom.zoomToFit(false);
        // Zoomed in so that the content can be panned.
        zoom.zoomTo(1, 400, 400, false);
        // All the events of a test share this downTime, as they would within one gesture.
        downTime = SystemClock.uptimeMillis();
    }

    void touch(int action, float[] xs, float[] ys)
    {
        // The pointer count comes from xs, so ys must be at least as long.
        int n = xs.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // A pointer's id equals its index, so each finger keeps the same id from one event to
            // the next.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = ys[i];
            coords[i].pressure = 1;
        }
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags, all left at defaults.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        zoom.onTouch(view, event);
        event.recycle();
        // Runs anything the listener posted before the next event or assert.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aOneFingerDragPansTheView()
    {
        AffineMatrix before = new AffineMatrix(zoom.getMatrix());
        touch(MotionEvent.ACTION_DOWN, new float[] {200}, new float[] {200});
        touch(MotionEvent.ACTION_MOVE, new float[] {230}, new float[] {210});
        touch(MotionEvent.ACTION_MOVE, new float[] {260}, new float[] {220});
        touch(MotionEvent.ACTION_UP, new float[] {260}, new float[] {220});

        AffineMatrix after = zoom.getMatrix();
        // The drag moves 60 right and 20 down in total, so the scale must stay the same while both
        // offsets grow.
        assertEquals(before.m00, after.m00, 0.0001f);
        assertTrue(after.tx > before.tx);
        assertTrue(after.ty > before.ty);
    }

    @Test
    public void twoFingersSpreadingApartZoomIn()
    {
        float before = zoom.getScale();
        touch(MotionEvent.ACTION_DOWN, new float[] {180}, new float[] {200});
        // The pointer index 1 goes in the action's index bits. With ACTION_POINTER_DOWN at 5 and a
        // shift of 8, the action is 0x105.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {180, 220}, new float[] {200, 200});
        // The fingers spread from 40 apart to 100 and then 160, about the same centre, x = 200.
        touch(MotionEvent.ACTION_MOVE, new float[] {150, 250}, new float[] {200, 200});
        touch(MotionEvent.ACTION_MOVE, new float[] {120, 280}, new float[] {200, 200});
        // The second finger lifts while both pointers are still in the event, then ACTION_UP ends
        // the gesture with one.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {120, 280}, new float[] {200, 200});
        touch(MotionEvent.ACTION_UP, new float[] {120}, new float[] {200});

        assertTrue(zoom.getScale() > before);
    }
}
