/*
 * Holds the content URI of a phrases table from a text content provider.
 */
package unnamed;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PhraseUris implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.ixrerel.textprovider/phrases");
}
