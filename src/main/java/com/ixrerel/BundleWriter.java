/*
 * Serialises a Bundle to a DataOutput as an entry count followed by key/value pairs, each value
 * prefixed by an int type tag that BundleReader switches on. writeBundle and writeValue call each
 * other for nested bundles. Values with no tag are written as -1 with no payload, so the reader
 * drops those keys.
 */
package com.ixrerel;

import android.os.Bundle;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;

public class BundleWriter {
    DataOutput output;

    public BundleWriter(DataOutput output) {
        this.output = output;
    }

    /* Writes the entry count, then each key
     * followed by its type-tagged value.
     */
    public final void writeBundle(Bundle data) throws IOException {
        // The size is written before the keys are walked, so the count equals the number of
        // key/value pairs that follow.
        int sz = data.size();

        output.writeInt(sz);

        if (sz <= 0)
            return;

        Set<String> keys = data.keySet();

        for (String key : keys) {
            // Bundle.get can return null for a present key; writeValue encodes that as tag -1.
            Object val = data.get(key);

            output.writeUTF(key);
            writeValue(val);
        }
    }

    /* all of the following 'hint' values
     * must remain fixed; do not reassign
     * or renumber existing content.
     */
    static final int TYPE_STRING = 0;
    static final int TYPE_INT = 1;
    static final int TYPE_BUNDLE = 3;
    static final int TYPE_SHORT = 5;
    static final int TYPE_LONG = 6;
    static final int TYPE_FLOAT = 7;
    static final int TYPE_DOUBLE = 8;
    static final int TYPE_BOOLEAN = 9;
    static final int TYPE_INT_ARRAY = 18;

    public final void writeValue(Object o) throws IOException {
        // -1 matches no TYPE_ constant and carries no payload, so BundleReader skips it.
        if (o == null)
            output.writeInt(-1);
        else if (o instanceof String) {
            output.writeInt(TYPE_STRING);
            output.writeUTF((String)o);
        }
        else if (o instanceof Integer) {
            output.writeInt(TYPE_INT);
            output.writeInt((Integer)o);
        }
        else if (o instanceof Bundle) {
            output.writeInt(TYPE_BUNDLE);
            writeBundle((Bundle)o);
        }
        else if (o instanceof Short) {
            output.writeInt(TYPE_SHORT);
            output.writeShort(((Short)o).shortValue());
        }
        else if (o instanceof Long) {
            output.writeInt(TYPE_LONG);
            output.writeLong((Long)o);
        }
        else if (o instanceof Float) {
            output.writeInt(TYPE_FLOAT);
            output.writeFloat((Float)o);
        }
        else if (o instanceof Double) {
            output.writeInt(TYPE_DOUBLE);
            output.writeDouble((Double)o);
        }
        else if (o instanceof Boolean) {
            output.writeInt(TYPE_BOOLEAN);
            output.writeBoolean((Boolean)o);
        }
        else if (o instanceof int[]) {
            // The length goes first so the reader can size the array; for example {7, 9} becomes
            // tag 18, length 2, then 7 and 9 as four-byte ints.
            int[] pixels = (int[])o;
            output.writeInt(TYPE_INT_ARRAY);
            output.writeInt(pixels.length);

            for (int px : pixels)
                output.writeInt(px);
        }
        else {
            // Any other value type ends up here and is lost when the stream is read back.
            output.writeInt(-1);
        }
    }
}
