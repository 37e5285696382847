/*
 * Rebuilds an Android Bundle from a binary stream. The stream holds an entry count, then for each
 * entry a UTF key, an int type tag and the value in its DataInput form. Nested bundles recurse
 * through readBundle.
 */
package unnamed;

import android.os.Bundle;

import java.io.DataInput;
import java.io.IOException;

public class BundleReader
{
    DataInput input;
    
    public BundleReader(DataInput in)
    {
        input = in;
    }
    
    public final Bundle readBundle()
        throws IOException
    {
        Bundle b = new Bundle();
        readEntries(b);
        return b;
    }
    
    public final void readEntries(Bundle b)
        throws IOException
    {
        final int wCount = input.readInt();
        // A zero or negative count reads nothing and leaves the bundle unchanged.
        if (wCount > 0) {
            for (int i = wCount; i > 0; --i) {
                String key = input.readUTF();
                // value type tag
                switch (input.readInt()) {
                // Tags without a case add no entry and read no value bytes.
                case 0:
                    b.putString(key, input.readUTF());
                    break;
                case 1:
                    b.putInt(key, input.readInt());
                    break;
                case 3:
                    // The nested bundle uses the same format, so it starts with its own entry
                    // count.
                    b.putBundle(key, readBundle());
                    break;
                case 5:
                    b.putShort(key, input.readShort());
                    break;
                case 6:
                    b.putLong(key, input.readLong());
                    break;
                case 7:
                    b.putFloat(key, input.readFloat());
                    break;
                case 8:
                    b.putDouble(key, input.readDouble());
                    break;
                case 9:
                    b.putBoolean(key, input.readBoolean());
                    break;
                }
            }
        }
    }
}
