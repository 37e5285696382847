/*
 * Extends the timestamped action list with a second list of actions and its position count2, plus
 * one short value per action, and copies all of them together.
 */
package com.ixrerel.Shared;

import app.core.GenericArray;

public class Buffer extends TimestampList {
    public GenericArray<BaseAction> pixelBuffer;
    public int count2;
    public short[] shortValues;

    public int indexOf2(final long n) {
        // Searches the whole action range, passing 0 as the end when no action list exists.
        return this.indexOf(n, 0, (this.actions != null) ? this.actions.size() : 0);
    }


    @Override
    public TimestampList copy() {
        // The cast needs the inherited copy to create an object of this same class.
        final Buffer buffer = (Buffer)super.copy();
        if (this.pixelBuffer != null) {
            buffer.pixelBuffer = this.pixelBuffer.copy();
        }
        buffer.count2 = this.count2;
        if (this.actions != null && this.shortValues != null) {
            // Sized to the action count, so spare array capacity past the last action is not
            // carried over.
            final short[] shortValues = new short[this.actions.size()];
            System.arraycopy(this.shortValues, 0, shortValues, 0, shortValues.length);
            buffer.shortValues = shortValues;
        }
        return buffer;
    }
}
