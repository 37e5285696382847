package com.ixrerel.widget;

import java.lang.reflect.Method;

import app.core.ReflectBase;
import app.view.AbsoluteLayout;
import IxraRio.CGSize;

/**
 * Renders frames from a TaskList source into a RenderSurface on its own thread. The monitor on
 * this guards the layer fields and frameInfo, and lock guards the sleep and wake handshake.
 */
public class RenderThread extends Thread
{
    boolean filterEnabled;
    TaskList<? extends AboutPanel> source;
    public RenderSurface currentLayer;
    public RenderSurface previousLayer;
    private AboutPanel currentFrame;
    private volatile boolean waiting;
    /**
     * 1 renders, -1 pauses the layer, 0 makes renderLoop return. pause() only moves 1 to -1, and
     * resumeRendering() only moves -1 to 1.
     */
    private volatile int state = 1;
    /**
     * Source generation last consumed. Resetting it to -1 forces advanceFrame to fetch again.
     */
    int lastIndex = -1;
    private final Object lock = new Object();
    /**
     * Reused on every pass. Its layer and frame fields are cleared after each render, so it holds
     * neither between passes.
     */
    private final AboutPanel.DrawContext frameInfo = new AboutPanel.DrawContext();

    /**
     * State is copied once per pass into currentState. pausing is true only on the pass where
     * state has just become -1, so layer.pause() runs once without waiting first. Later passes at
     * -1 sleep in waitForFrame.
     */
    private void
    renderLoop ()
        throws InterruptedException
    {
        RenderSurface layer;
        boolean switchLayers;
        boolean pausing;
        int currentState = 0;
        boolean updated = false;

        while (true) {
            pausing = false;
            if (currentState != state) {
                currentState = state;

                // Quit the thread
                if (currentState == 0) return;

                // Pause the layer without waiting
                pausing = (currentState == -1);
            }

            // Wait while stopped, or until the source has a new frame
            if (!pausing && (currentState <= 0 ||
                advanceFrame() && !updated)) {
                // Also reached when advanceFrame found nothing new (true) and the last render
                // returned false. A true render result skips the wait so rendering repeats.
                waitForFrame();
                continue;
            }

            synchronized(this) {
                // Fetch the current surface under the lock,
                // as setLayer() may change it.
                layer = currentLayer;

                // Render the latest frame
                if (currentState > 0) {
                    if (layer != null && layer.surfaceValid) {
                        // Do we have a start transition?
                        switchLayers = previousLayer != null &&
                            previousLayer != layer;

                        // Stop transitions
                        if (switchLayers) previousLayer.release();

                        frameInfo.view = layer;
                        frameInfo.panel = currentFrame;
                        // The result decides whether the next pass may sleep.
                        updated = layer.drawFrame(frameInfo);
                        frameInfo.panel = null;
                        frameInfo.view = null;

                        // Remove the old surface
                        if (switchLayers) {
                            final RenderSurface previous = previousLayer;
                            if (previous != null) {
                                // Cleared under the lock before posting, so each switch posts one
                                // removal. The removal itself goes through
                                // ReflectBase.post.
                                previousLayer = null;
                                ReflectBase.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        AbsoluteLayout.removeFromParent(previous);
                                    }
                                });
                            }
                        }
                    } else {
                        updated = false;
                    }

                // Pause animations and drawing
                } else {
                    // Stop display updates
                    if (currentState == -1 && layer != null)
                        layer.release();
                    updated = false;
                }
            }

            // Call the finish method of the source
            if (frameInfo.taskList != null) {
                // pending is set by advanceFrame and cleared here, so the finish method runs at
                // most once per pass that gets this far.
                final Method method = frameInfo.taskList.method;
                if (method != null) {
                    ReflectBase.invoke(frameInfo.taskList, method,
                            true, new Object[0]);
                }
                frameInfo.taskList = null;
            }
        }
    }


    /**
     * With state 0, wakeUp notifies even when filterEnabled is false.
     */
    public void
    quit ()
    {
        state = 0;
        // Let the thread die
        wakeUp();
    }


    /**
     * Under lock so a sleeping render thread sees the new source before being notified. The layer
     * is marked ready only while a source is attached.
     */
    public void
    setSource (TaskList<? extends AboutPanel> map)
    {
        if (source != map) {
            synchronized (lock) {
                // Disconnect the old target
                if (source != null)
                    source.setSurface(null);
                source = map;

                // Attach the new map
                if (currentLayer != null) {
                    if (map != null) {
                        CGSize size = AbsoluteLayout.getSize(currentLayer);
                        map.setSize(size.width, size.height);
                    }
                    if (map != null) {
                        map.setSurface(currentLayer);
                    }
                    currentLayer.ready = (map != null);
                }

                // Force a reload on every frame
                lastIndex = -1;

                // Wake up the thread
                if (waiting && (filterEnabled || state == 0)) {
                    waiting = false;
                    lock.notify();
                }
            }
        }
    }


    /**
     * filterEnabled tracks whether the layer has a valid surface. While it is false, waitForFrame
     * keeps sleeping and wakeUp does nothing except on quit.
     */
    public void
    setLayer (RenderSurface layer)
    {
        if (currentLayer != layer) {
            synchronized (this) {
                // Assign the new layer
                currentLayer = layer;
                filterEnabled = (layer != null) && layer.surfaceValid;

                // Set the default map size
                if (source != null) {
                    if (layer != null) {
                        CGSize size = AbsoluteLayout.getSize(currentLayer);
                        source.setSize(size.width, size.height);

                        // We can now allow rendering
                        layer.ready = true;
                    }

                    source.setSurface(layer);
                }
            }

            // Wake up the thread
            wakeUp();
        }
    }


    /**
     * Under this because drawFrame() reads frameInfo.paint inside the same monitor.
     */
    public void
    setFilterBitmap (boolean value)
    {
        synchronized (this) {
            frameInfo.paint.setFilterBitmap(value);
        }
    }


    /**
     * The field is cleared before exit(), so currentFrame never points at a released frame.
     */
    public void
    releaseFrame ()
    {
        if (currentFrame != null) {
            AboutPanel frame = currentFrame;
            currentFrame = null;
            frame.exit();
        }
    }


    public void
    pause ()
    {
        if (state == 1) {
            state = -1;
            // Tell the thread
            wakeUp();
        }
    }


    /**
     * With a source and a valid surface, the thread is not woken directly. The source's
     * detachSlots/activate pair is called instead.
     */
    public void
    resumeRendering ()
    {
        if (state == -1) {
            state = 1;
            if (source != null && filterEnabled) {
                source.detachSlots();
                source.activate();
            } else {
                wakeUp();
            }
        }
    }


    public void
    wakeUp ()
    {
        // The unlocked test skips the lock when nothing sleeps. waiting is tested again under the
        // lock because it may have changed.
        if (waiting && (filterEnabled || state == 0)) {
            synchronized (lock) {
                if (waiting) {
                    waiting = false;
                    lock.notify();
                }
            }
        }
    }


    /**
     * Releases the held frame, then sleeps only if there is no source, its generation was already
     * consumed, or the surface is invalid. A spurious wakeup just re-runs the loop's checks.
     */
    public void
    waitForFrame ()
        throws InterruptedException
    {
        releaseFrame();

        synchronized (lock) {
            waiting = (source == null) ||
               (source.stepCount == lastIndex) ||
               !filterEnabled;
            if (waiting) {
                lock.wait();
            }
        }
    }


    /**
     * Returns false once a slot has been fetched, even if the slot was empty. Returns true when
     * there is no source, or the source became null while waiting. It repeats until the generation
     * is unchanged and pendingCount is 0.
     */
    public boolean
    advanceFrame ()
        throws InterruptedException
    {
        AboutPanel frame;
        TaskList<? extends AboutPanel> s = source;
        TaskList<? extends AboutPanel> current;
        boolean result = true;

        // Link to the source
        frameInfo.taskList = s;

        // Ask the source to update
        while ((s != null) && ((lastIndex != s.stepCount) || (s.busy > 0))) {
            lastIndex = s.stepCount;
            releaseFrame();

            // Wait for the pendingCount counter to reach zero
            waiting = (s.busy > 0);
            if (waiting) {
                synchronized (lock) {
                    // Re-tested under the lock so a notify that came before this point is not
                    // waited for.
                    if (waiting && s.busy > 0) {
                        lock.wait();
                    }
                    // Refresh the source
                    current = source;
                }
            } else {
                current = s;
            }
            // Link to the source, in case it changed while waiting
            frameInfo.taskList = current;

            if (current != null) {
                // Two slots alternate on the low bit of index. For example, nextIndex 5 reads
                // slots[1].
                current.lastIndex = current.active;

                // Fetch the current frame
                frame = current.slots[current.lastIndex & 1];
                if (frame != null) {
                    frame.enter();
                }

                currentFrame = frame;
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }


    @Override
    public void run ()
    {
        // For example, "RenderThread12" for thread id 12.
        setName(getClass().getSimpleName() + this.getId());

        // Any exception, including an interrupt while waiting, ends the thread. The held frame is
        // still released.
        try {
            renderLoop();
        } catch (Exception e) {
            // End the thread
            return;
        } finally {
            releaseFrame();
        }
    }

}
