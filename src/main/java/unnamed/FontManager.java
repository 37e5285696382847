/*
 * Maps integer font ids to FontSpec entries and converts fonts to and from a stream as style,
 * description and path. Ids 0 to 2 name bundled font files in the fonts asset folder, and ids 3 to
 * 8 are sans-serif and serif system variants; getEntry builds both kinds lazily and keeps them in
 * a SparseArray. readFontId resolves stored data to an existing id where it can. Otherwise it
 * builds an entry and gives it the next free id, counting up from the length of the fonts_names
 * array. writeFont writes the three fields readFontId reads, in the same order.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.ixrerel.picsayfree.R;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FontManager {

    private final String[] fontFileNames = new String[] {
            "FOO.ttf",
            "LOCKERGN.ttf",
            "Laffayette_Comic_Pro_PS.ttf"
    };

    /**
     * Display titles indexed by font id, used as labels for the built-in entries.
     */
    private final String[] fontNames;
    private int nextId;
    private SparseArray cache;
    private AssetManager assets;

    public FontManager(Context context) {
        Resources res = context.getResources();
        fontNames = res.getStringArray(R.array.fonts_names);
        int fontCount = fontNames != null ? fontNames.length : 4;
        cache = new SparseArray(fontCount + 1);
        // Ids below this are reserved for built-in fonts, and readFontId hands out ids from here
        // upward. Example: with 9 titles, the first font read from data gets id 9.
        nextId = fontCount;
        assets = context.getAssets();
    }

    /**
     * Builds an entry for a system typeface with the style applied. The size field holds the
     * typeface's resulting style and the name goes into path, so these entries carry a path but no
     * description.
     */
    private FontSpec createEntry(String name, Typeface typeface, int style, String label) {
        if (style != Typeface.NORMAL)
            typeface = Typeface.create(typeface, style);
        if (typeface != null) {
            FontSpec fd = new FontSpec(this);
            fd.typeface = typeface;
            fd.label = label != null ? label : name;
            fd.path = name;
            fd.size = typeface.getStyle();
            return fd;
        }
        return null;
    }

    /**
     * Loads the font only if an entry in the fonts listing matches the name ignoring case; any
     * failure yields null. The entry keeps the name as its description and leaves path null, and
     * readFontId matches on that description later.
     */
    private FontSpec loadAssetFont(String name, String title) {
        Typeface typeface = null;
        try {
            String[] tf = assets.list("fonts");
            if (tf != null) {
                for (int k = 0; k < tf.length; k++) {
                    String entry = tf[k];
                    if (entry != null && entry.compareToIgnoreCase(name) == 0) {
                        typeface = Typeface.createFromAsset(assets, "fonts/" + name);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            typeface = null;
        }
        if (typeface != null) {
            FontSpec fd = new FontSpec(this);
            fd.label = title != null ? title : name;
            fd.typeface = typeface;
            fd.description = name;
            fd.size = typeface.getStyle();
            return fd;
        }
        return null;
    }

    public int getFontCount() {
        return fontNames != null ? fontNames.length : 0;
    }

    public int readFontId(DataInput in) throws IOException {
        int style = in.readInt();
        String desc = in.readUTF();
        // These lengths are compared with cached entries, with 0 standing for an absent string.
        int fontDescLength = desc != null ? desc.length() : 0;
        String path = in.readUTF();
        int fontPathLength = path != null ? path.length() : 0;
        SparseArray cache = this.cache;
        int typefaceId = -1, cacheCount = cache.size();
        FontSpec fontDesc = null;
        // A non-empty description is tried as an asset font in this order: a cached entry with
        // that description, then a built-in id 0 to 2 whose file name matches, then a direct load
        // from the assets.
        if (desc != null && desc.length() > 0) {
            for (int j = 0; j < cacheCount; j++) {
                FontSpec fd = (FontSpec) cache.valueAt(j);
                if (fd.description != null && fd.description.compareToIgnoreCase(desc) == 0) {
                    return cache.keyAt(j);
                }
            }
            String[] knownFonts = fontFileNames;
            for (int k = 0; k < 3; k++) {
                String knownFont = knownFonts[k];
                if (desc.compareToIgnoreCase(knownFont) == 0
                        && getEntry(k) != null) {
                    return k;
                }
            }
            fontDesc = loadAssetFont(desc, null);
        }
        if (fontDesc == null) {
            // Only the low two style bits (bold and italic) are kept. A cached entry matches when
            // the style and both strings are equal ignoring case, and an empty string matches only
            // an empty one.
            int fontStyle = style & 3;
            for (int j = 0; j < cacheCount; j++) {
                FontSpec fd = (FontSpec) cache.valueAt(j);
                int fdDescLength = fd.description != null ? fd.description.length() : 0;
                int fdPathLength = fd.path != null ? fd.path.length() : 0;

                if (fd.size == fontStyle
                        && fdDescLength == fontDescLength
                        && fdPathLength == fontPathLength
                        && (fdPathLength == 0 || fd.path.compareToIgnoreCase(path) == 0)
                        && (fdDescLength == 0 || fd.description.compareToIgnoreCase(desc) == 0)) {
                    return cache.keyAt(j);
                }
            }
            Typeface typeface = null;
            if (fontPathLength > 0) {
                // Sans-serif maps to 0 or 1 by the bold bit and ignores italic. Serif maps to 2
                // through 5, adding 2 for italic and 1 for bold. Adding 3 below gives the built-in
                // id. Example: serif with style 3 gives 2 + 2 + 1 = 5, then id 8.
                if (path.equalsIgnoreCase("sans-serif")) {
                    typefaceId = 0;
                    if ((fontStyle & Typeface.BOLD) != 0)
                        typefaceId++;
                } else if (path.equalsIgnoreCase("serif")) {
                    typefaceId = 2;
                    if ((fontStyle & Typeface.ITALIC) != 0)
                        typefaceId += 2;
                    if ((fontStyle & Typeface.BOLD) != 0)
                        typefaceId++;
                }
                if (typefaceId < 0) {
                    // Any other family name goes to Typeface.create; if that fails, the default
                    // typeface is used below.
                    try {
                        typeface = Typeface.create(path, fontStyle);
                    } catch (Throwable e) {
                        typeface = null;
                    }
                } else {
                    typefaceId += 3;
                    FontSpec fd = getEntry(typefaceId);
                    if (fd != null)
                        return typefaceId;
                }
            }
            if (typeface == null) {
                if ((fontStyle & Typeface.BOLD) != 0)
                    typeface = Typeface.DEFAULT_BOLD;
                else
                    typeface = Typeface.DEFAULT;
            }
            // The entry records the masked style plus the path and description as read, so
            // writeFont reproduces the same three fields.
            FontSpec fd = new FontSpec(this);
            fd.typeface = typeface;
            fd.label = null;
            fd.path = path;
            fd.size = fontStyle;
            fd.description = desc;
            fontDesc = fd;
        }
        if (fontDesc != null) {
            // Each newly built entry gets a fresh id, even when its typeface equals one already
            // cached.
            typefaceId = nextId++;
            cache.append(typefaceId, fontDesc);
        }
        return typefaceId;
    }

    public Typeface getTypeface(int font) {
        if (font >= 0) {
            FontSpec fd = getEntry(font);
            return fd != null ? fd.typeface : null;
        }
        return null;
    }

    /**
     * An unknown id writes style 0 and two empty strings. readFontId resolves that data to an
     * entry with no path or description using the default typeface.
     */
    public void writeFont(DataOutput out, int id) throws IOException {
        SparseArray cache = this.cache;
        FontSpec fd = null;
        try {
            fd = cache != null ? (FontSpec) cache.get(id) : null;
        } catch (Throwable e) {
            fd = null;
        }
        int fontStyle = 0;
        String fontPath = null, fontDesc = null;
        if (fd != null) {
            fontStyle = fd.size;
            fontDesc = fd.description;
            fontPath = fd.path;
        }
        out.writeInt(fontStyle);
        out.writeUTF(fontDesc != null ? fontDesc : "");
        out.writeUTF(fontPath != null ? fontPath : "");
    }

    /**
     * Returns the cached entry, or builds a built-in one on first request; any exception yields
     * null. For ids 3 to 8, id - 3 picks sans-serif for 0 and 1 and serif for 2 to 5; odd values
     * add bold, and values above 3 add italic. Example: id 8 gives 5, which is serif bold italic.
     */
    public FontSpec getEntry(int id) {
        FontSpec spec = null;
        try {
            SparseArray cache;
            if ((cache = this.cache) != null && id >= 0) {
                spec = (FontSpec) cache.get(id);
                if (spec == null) {
                    String title = null;
                    String[] fontTitles = fontNames;
                    // The label comes from fonts_names only when the id is within that array.
                    if (fontTitles != null && id < fontTitles.length)
                        title = fontTitles[id];
                    if (id >= 3) {
                        int sysTypeface = id - 3;
                        String name = sysTypeface > 1 ? "serif" : "sans-serif";
                        Typeface typeface = (sysTypeface > 1 ? Typeface.SERIF : Typeface.SANS_SERIF);
                        int style = (sysTypeface & 1) != 0 ? Typeface.BOLD : Typeface.NORMAL;
                        if ((sysTypeface > 3)) style |= Typeface.ITALIC;
                        spec = createEntry(name, typeface, style, title);
                        id = sysTypeface + 3;
                    } else {
                        spec = loadAssetFont(fontFileNames[id], title);
                    }
                    if (spec != null) {
                        cache.append(id, spec);
                    }
                }
            }
        } catch (Throwable e) {
        }
        return spec;
    }

}
