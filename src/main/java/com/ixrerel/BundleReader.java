/*
 * Reads back the stream BundleWriter produces: an entry count, then for each entry a UTF key, an
 * int type tag and a value in the matching DataInput form, recursing for nested bundles. The tag
 * constants come from BundleWriter, so both sides must keep the same numbering.
 */
package com.ixrerel;

import android.os.Bundle;

import java.io.DataInput;
import java.io.IOException;

public class BundleReader {
    DataInput input;

    public BundleReader(DataInput input) {
        this.input = input;
    }

    public final Bundle readBundle() throws IOException {
        Bundle bundle = new Bundle();
        readBundleInto(bundle);
        return bundle;
    }

    public final void readBundleInto(Bundle bundle) throws IOException {
        // A count of zero or less yields an empty bundle; the writer emits 0 for an empty bundle.
        int n = input.readInt();

        if (n <= 0)
            return;

        while (n > 0) {
            String key = input.readUTF();

            switch (input.readInt()) {
            // Unknown tags, including the -1 the writer emits for null or unsupported values, read
            // no value bytes and store nothing, so the key is dropped but still counted, and
            // reading continues with the next entry.
            default:
                break;
            case BundleWriter.TYPE_BUNDLE:
                // Recurses through readBundle, which reads the nested count and entries from the
                // same input.
                bundle.putBundle(key, readBundle());
                break;
            case BundleWriter.TYPE_STRING:
                bundle.putString(key, input.readUTF());
                break;
            case BundleWriter.TYPE_LONG:
                bundle.putLong(key, input.readLong());
                break;
            case BundleWriter.TYPE_SHORT:
                bundle.putShort(key, input.readShort());
                break;
            case BundleWriter.TYPE_FLOAT:
                bundle.putFloat(key, input.readFloat());
                break;
            case BundleWriter.TYPE_DOUBLE:
                bundle.putDouble(key, input.readDouble());
                break;
            case BundleWriter.TYPE_INT:
                bundle.putInt(key, input.readInt());
                break;
            case BundleWriter.TYPE_BOOLEAN:
                bundle.putBoolean(key, input.readBoolean());
                break;
            case BundleWriter.TYPE_INT_ARRAY:
                int len = input.readInt();

                // A negative length marks a malformed stream and is rejected before the array is
                // allocated.
                if (len < 0)
                    throw new IOException();

                int[] intArray = new int[len];

                for (int i = 0; i < len; ++i)
                    intArray[i] = input.readInt();

                bundle.putIntArray(key, intArray);
                break;
            }
            --n;
        }
    }
}
