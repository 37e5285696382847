/*
 * Keeps one index space of fonts. The first indices are the built-in fonts named in resource
 * arrays, which are loaded lazily from app assets or mapped to the platform sans-serif and serif
 * faces. Fonts added later from file or content URIs are appended after them. Callers pass an
 * index to getTypeface, getScale, getEntry or getFontName, and loadEntry fills the shared entries
 * array on first use under the object lock. writeFontEntry stores an entry as a style, source and
 * family triple, and resolveFontIndex reads that triple back, matching an existing index or
 * appending a new entry. A small TrueType/OpenType reader pulls the full font name from the name
 * table and, on SDK level 21, writes a cache copy with an odd final cmap idRangeOffset cleared.
 */
package com.ixrerel.PicSay;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import app.core.CacheFiles;
import app.core.ErrorInfo;
import app.core.FileNames;
import app.core.ReflectBase;
import app.view.AppSession;
import app.view.PlatformCompat;

import com.ixrerel.CountingInputStream;
import com.ixrerel.picsayfree.R;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Class to manage built-in fonts and fonts loaded from content or file URIs.
 * <p>
 * A missing external font file is also searched for under /SD/Fonts.
 */
public class FontManager
    extends ReflectBase
{
    /** A class describing a font entry, that is a single typeface that can be set. */
    public static class FontEntry
    {
        /** The typeface. Use this to set with e.g. setTypeface on a TextView. */
        public Typeface         typeface;
        /** The display name for this font if available, may be null. */
        public String           name;
        /** The family for this typeface, may be null. */
        public String           family;
        /** The source this typeface was loaded from: an asset file name or a content or file URI. May be null. */
        public String           source;
        /** Flags for this font entry. */
        public int              flags;
        /** The native type style flags of {@link #typeface}. */
        public int              style;
        /** Scale factor for this font, used for the "Silver Age" fonts. */
        public float            scale;
    }


    /**
     * Shared instance returned by getInstance; PackageChangeReceiver reaches the manager only
     * through it.
     */
    public static FontManager instance;
    /**
     * Whether the MacRoman charset is supported: 0 until copyFontAndReadName first checks, then 1
     * if supported or -1 if not. findCmapOffset accepts Macintosh name records only when it is
     * positive.
     */
    static int macRomanState;


    /**
     * Display names of the built-in fonts; its length is the number of built-in indices, which can
     * exceed fontFiles when the tail maps to platform faces.
     */
    private final String     fontNames[];
    /**
     * Asset file names for the first built-in indices; slot i here and in fontNames describe the
     * same font.
     */
    private final String     fontFiles[];

    /**
     * Sparse cache indexed by font index: built-in slots stay null until loadEntry fills them, and
     * addEntry appends added fonts after them.
     */
    private FontEntry        entries[];
    private PackageChangeReceiver packageReceiver;
    /**
     * Index the next added font receives; it starts at the built-in count, so added fonts never
     * take a built-in slot.
     */
    int                      entryCount;
    public FrameSet          primarySource;
    public FrameSet          fallbackSource;
    /**
     * When set, releaseSources leaves the matching source untouched.
     */
    public boolean           primaryLocked;
    public boolean           fallbackLocked;
    /**
     * Set by the package receiver when a package with the first prefix it checks is added, removed
     * or changed.
     */
    public boolean           monotypeInstalled;


    public static final int weights[] =   { 2,   3,   4,   5,   6 };

    public FontManager(Context context)
    {
        Resources resources = context.getResources();
        fontNames           = resources.getStringArray(R.array.fonts_names);
        fontFiles           = resources.getStringArray(R.array.fonts);
        // With no name array, four slots are reserved before added fonts.
        entryCount          = fontNames != null ? fontNames.length : 4;
    }


    /**
     * Appends at index entryCount and grows the array to exactly entryCount slots. For example,
     * with 20 built-in names and only slot 3 cached, the first added font gets index 20 and slots
     * 0 to 19 other than 3 stay null. Both callers hold the object lock.
     */
    private int addEntry(FontEntry entry)
    {
        int i=entryCount;
        entryCount++;
        FontEntry nEntries[] = new FontEntry[entryCount];
        if (entries != null) System.arraycopy(entries, 0, nEntries, 0, entries.length);
        nEntries[i] = entry;
        entries = nEntries;
        return i;
    }


    /**
     * Scans a name table whose header starts at the stream position, looking for a record whose
     * fourth field (the name ID in the OpenType layout) is 4 and whose length is below 2048.
     * Returns 0 if none is found. Otherwise it returns the string's offset from the table start
     * shifted left 12 bits, ORed with its length, and the shifted offset is negated for a
     * Macintosh Roman record. A Windows (3,1) record is taken at once.
     */
    public static int findCmapOffset(DataInputStream in, int tableLen)
        throws IOException
    {
        // Skips the table format; the record count and the string storage offset follow.
        in.readUnsignedShort();
        int count = in.readUnsignedShort();
        int unicodeOffset = in.readUnsignedShort();
        // Requires the storage offset to lie inside the table and room for count 12-byte records
        // after the 6-byte header.
        if (unicodeOffset < tableLen && (12 * count) <= (tableLen - 6))
        {
            for (int i=0; i < count; i++)
            {
                int platformId = in.readUnsignedShort();
                int encodingId = in.readUnsignedShort();
                in.readUnsignedShort();
                int format = in.readUnsignedShort();
                int tlen = in.readUnsignedShort();
                int offset = in.readUnsignedShort();
                if (format != 4) continue;
                // The length must fit the 12 low bits of the result, so 0 and 2048 or more are
                // rejected.
                if (tlen == 0 || tlen >= 2048) continue;
                if ((unicodeOffset + offset) >= tableLen) continue;
                // Example: storage offset 300, record offset 0 and length 40 give (300 << 12) | 40
                // = 1228840. A Macintosh record at the same place gives -1228760, which the caller
                // decodes back to 300 and 40.
                if (platformId == 3 && encodingId == 1)
                    return (tlen | (((unicodeOffset + offset) << 12)));  // Unicode, UCS-2
                else
                if (platformId == 1 && encodingId == 0 && macRomanState > 0)
                    return ((-(unicodeOffset + offset)) << 12) | tlen;  // negative position marks MacRoman
            }
        }
        return 0;
    }


    /**
     * Streams the content at uri into dstFile through the caller's buffer and syncs it. Returns
     * null on success. Otherwise it returns an ErrorInfo with stage 1 if the input could not be
     * opened or 2 if copying failed, plus a cause: 7 file not found, 5 security denial, 4 I/O
     * error, 6 anything else.
     */
    private ErrorInfo copyToFile(ContentResolver resolver, Uri uri, File dstFile, byte data[])
    {
        InputStream in     = null;
        int         ecode = -1;
        ErrorInfo   error  = null;
        try
        {
            in     = resolver.openInputStream(uri);
            ecode = -1;
        }
        catch (FileNotFoundException ex) { ecode = 7; }
        catch (SecurityException     ex) { ecode = 5; }
        catch (Exception             ex) { ecode = 6; }
        if (in != null)
        {
            boolean ok = false;
            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(dstFile);
                int n;
                while ((n= in.read(data)) > 0)
                    out.write(data, 0, n);
                ok = true;
                out.getFD().sync();
            }
            catch (FileNotFoundException ex) { ecode = 7; }
            catch (SecurityException     ex) { ecode = 5; }
            catch (IOException           ex) { ecode = 4; }
            catch (Exception             ex) { ecode = 6; }
            // Both streams are closed on every path, and close failures are ignored.
            if (out != null) try { out.close(); } catch (Exception ex) {}
            if (in  != null) try { in .close(); } catch (Exception ex) {}
            if (ok == false)
                error = new ErrorInfo(2, ecode);
        }
        else
            error = new ErrorInfo(1, ecode);
        return error;
    }


    /**
     * Loads a typeface from a file or content URI and returns a new entry, or null when nothing
     * loads or the SDK level is below 4. The labeled block lets any stage abort with break
     * resource and still reach entry creation. err, when given, collects X for an unexpected
     * throwable, and C and T followed by the stage and cause of the two cache-copy attempts.
     */
    private FontEntry loadTypeface(Uri uri, String uristr, String nameHint, StringBuilder err)
    {
        Typeface typeface = null;
        String   name     = null;
        int      flags    = 0;
        String   family   = null;
        FontEntry rc      = null;
        int      pver     = PlatformCompat.sdkVersion;
        if (pver < 4) return rc;

      resource:
        try
        {
            if (uri == null) uri = Uri.parse(uristr);
            String scheme = uri.getScheme();
            if ("file".equalsIgnoreCase(scheme))
            {
                File f;
                String fileName;
                try
                {
                    // A missing file is looked up by its bare name in getFontsDirectory, so a
                    // missing /x/Comic.ttf falls back to Comic.ttf there.
                    File src = new File(uri.getPath());
                    fileName = src.getName();
                    f = src;
                    if (src.isFile() == false)
                    {
                        File fontsdir = getFontsDirectory();
                        File f2 = new File(fontsdir, fileName);
                        if (f2.isFile()) f = f2;
                    }

                    // On SDK level 21 a copy in CacheFiles' directory is preferred.
                    // copyFontAndReadName writes it only when the cmap needs patching, so
                    // otherwise the original file stays in use and the check runs again on later
                    // loads. The name read from the font replaces the hint.
                    if (pver == 21)
                    {
                        /* Load from a copy in the cache directory, patched if needed */
                        File cop = new File(CacheFiles.getCacheDir(), fileName);
                        if (cop.isFile())
                            f = cop;
                        else
                        {
                            nameHint = copyFontAndReadName(f.getPath(), cop.getPath());
                            if (nameHint == null) nameHint = FileNames.displayName(fileName);
                            if (cop.isFile())
                                f = cop;
                        }
                    }
                }
                catch (Throwable ex) { name = nameHint; break resource; }
                name = nameHint;

                // A throwing load aborts; a null typeface leaves flags at 0 and no entry is made.
                try { typeface = PlatformCompat.instance.loadTypeface(f); } catch (Throwable ex) { break resource; }
                if (typeface != null)
                {
                    if (name == null)
                    {
                        try
                        {
                            // Reads the name from the font itself without writing a copy, and
                            // falls back to the display form of the file name.
                            name = copyFontAndReadName(f.getPath(), null);
                            if (name == null) name = FileNames.displayName(fileName);
                            flags = 3;
                        }
                        catch (Throwable ex) {}
                    }
                    else
                        flags = 3;
                }
            }
            else
            if ("content".equalsIgnoreCase(scheme))
            {
                // Without an application context neither package assets nor the content resolver
                // can be reached.
                Context    cx  = AppSession.getContext();
                if (cx == null) break resource;
                boolean copy = true;

                String auth = uri.getAuthority();
                if (TextUtils.isEmpty(auth) == false)
                {
                    /* Fonts in the assets of the providing package are loaded directly */
                    String resName = null;
                    // prefixLen is 8, the length of /assets/. The test accepts only paths that
                    // begin with it and have at least one more character.
                    int    prefixLen = "assets".length() + 2;   // "/assets/"
                    String path = uri.getPath();
                    if (TextUtils.isEmpty(path) ||
                        path.length() <= prefixLen ||
                        path.charAt(0) != '/' ||
                        !path.regionMatches(1, "assets", 0, prefixLen - 2) ||
                        path.charAt(prefixLen - 1) != '/')
                    {
                        // Other paths are treated as font assets only on SDK levels above 12 and
                        // for authorities with the prefix checked here; they are mapped to fonts
                        // plus the path, so /a.ttf becomes fonts/a.ttf.
                        if (pver > 12 && auth.startsWith("com.ixrerel."))
                            resName = "fonts" + path;
                    }
                    else
                    {
                        name = nameHint;
                        // Direct asset paths keep the hint as the name and skip the provider
                        // metadata query below.
                        resName = path.substring(prefixLen);
                        copy = false;
                    }
                    if (resName != null)
                    {
                        try
                        {
                            // The authority is used as the package name whose assets hold the
                            // font.
                            typeface = Typeface.createFromAsset(cx.getPackageManager().getResourcesForApplication(auth).getAssets(), resName);
                            if (typeface != null)
                            {
                                if (name == null) name = FileNames.displayName(FileNames.getName(resName));
                                flags = 3;
                            }
                        }
                        catch (Exception ex) {}
                        catch (Throwable ex) { if (err != null) err.append("X"); break resource; }
                    }
                }

                ContentResolver resolver = cx.getContentResolver();
                // When no asset was used, the content is copied to a temporary file, because
                // PlatformCompat.loadTypeface is given a File.
                if (typeface == null)
                {
                    copy = true;
                    byte buf[]   = new byte[4096];
                    // The temporary file is deleted right after each attempt, so both attempts
                    // reuse the name .tpfcf.
                    File tmpFile = new File(cx.getCacheDir(), ".tpfcf");
                    ErrorInfo error = copyToFile(resolver, uri, tmpFile, buf);
                    if (error == null)
                    {
                        try { typeface = PlatformCompat.instance.loadTypeface(tmpFile); } catch (Throwable ex) {}
                        // Stage 5 marks a copy that succeeded but did not load as a typeface.
                        if (typeface == null) error = new ErrorInfo(5, -1);
                    }
                    try { tmpFile.delete(); } catch (Exception ex) {}
                    if (typeface == null)
                    {
                        if (err != null)
                        {
                            err.append('C');
                            // Example: an I/O error on both attempts leaves C2 4 T2 4 in err.
                            if (error != null) { err.append(error.errorType); err.append(' '); err.append(error.errorCode); }
                        }
                        if (error.errorType != 1)   /* input could be opened, retry in the other cache directory */
                        {
                            // The retry uses CacheFiles' directory instead of the context cache
                            // directory; a second load failure is recorded as stage 8.
                            File cache = new File(CacheFiles.getCacheDir());
                            tmpFile = new File(cache, ".tpfcf");
                            ErrorInfo error2 = copyToFile(resolver, uri, tmpFile, buf);
                            if (error2 == null)
                            {
                                try { typeface = PlatformCompat.instance.loadTypeface(tmpFile); } catch (Throwable ex) {}
                                if (typeface == null) error2 = new ErrorInfo(8, -1);
                            }
                            try { tmpFile.delete(); } catch (Exception ex) {}
                            if (typeface == null && err != null)
                            {
                                err.append(' ');
                                err.append('T');
                                if (error2 != null) { err.append(error2.errorType); err.append(' '); err.append(error2.errorCode); }
                            }
                        }
                    }
                }

                // Unless the typeface came from a /assets/ path, provider metadata replaces name
                // and flags, and family is set only here. Only the first row is read, and an empty
                // cursor keeps the earlier values.
                if (copy)
                {
                    try
                    {
                        // Columns are read by position: 1 is the display name, 2 the family and 3
                        // the flags.
                        Cursor cursor = resolver.query(uri,
                            new String[] { "_id", "_display_name", "family_name", "_flags" },
                            null, null, null);
                        if (cursor != null)
                        {
                            if (cursor.moveToFirst())
                            {
                                name     = cursor.getString(1);
                                family   = cursor.getString(2);
                                flags    = cursor.getInt(3);
                            }
                            cursor.close();
                        }
                    }
                    catch (Exception ex) {}
                    catch (Throwable ex) { if (err != null) err.append("X"); break resource; }
                }
            }
        }
        catch (Throwable ex)
        {
            // A throwable outside the inner handlers is reported as X, and any typeface already
            // loaded is still used below.
            if (err != null) err.append("X");
        }

        // The source is the URI string, which indexOfEntry later compares case-insensitively to
        // avoid loading it twice.
        if (typeface != null)
        {
            rc = new FontEntry();
            rc.typeface     = typeface;
            rc.style        = typeface.getStyle();
            rc.source       = uristr;
            rc.family       = family;
            rc.name         = name;
            rc.flags        = flags;
            rc.scale        = 1.0f;
        }
        return rc;
    }

    /**
     * Builds an entry for a platform family with the given style; if Typeface.create returns null,
     * the base face is used unchanged. The stored style is read back from the resulting face, and
     * the name falls back to the family string.
     */
    private FontEntry createEntry(String familystr, Typeface base, int style, String name)
    {
        Typeface tface = null;
        if (style != 0) tface = Typeface.create(base, style);
        if (tface == null) tface = base;

        FontEntry rc    = new FontEntry();
        rc.typeface     = tface;
        rc.name         = name != null ? name :
                          familystr;
        rc.family       = familystr;
        rc.style        = tface.getStyle();
        rc.flags       |= 1;
        rc.scale        = 1.0f;
        return rc;
    }


    public static FontManager  getInstance()
    {
        // Null until the instance field is assigned.
        return instance;
    }


    /** Reads the font name from the 'name' table of a TrueType or OpenType file.
    * If dstFile is given and the last idRangeOffset of the format 4 'cmap' subtable is odd,
    * a copy of the font with that value cleared is written to dstFile. */
    public static String copyFontAndReadName(String srcFile, String dstFile)
    {
        // rc stays null for unrecognized files and for any parse failure, because every throwable
        // while parsing is swallowed.
        String  rc   = null;
        DataInputStream input = null;

        byte fontImageToWrite[] = null;
        // Absolute file offset of the odd idRangeOffset to clear; 0 means no patch is needed.
        int  fontImageKernPairOffset = 0;

        CountingInputStream in = null;
        try
        {
            // The MacRoman check runs once and is cached before findCmapOffset needs it.
            if (macRomanState == 0) macRomanState = Charset.isSupported("MacRoman") ? 1 : -1;
            FileInputStream fin = new FileInputStream(srcFile);
            in = new CountingInputStream(fin, 1024*4);
            input = new DataInputStream(in);
            int version = input.readInt();
            if (version != 0x74727565 &&    // 'true'
                version != 0x00010000 &&    // standard
                version != 0x4F54544F)      // 'OTTO'
            {
                return rc;
            }

            // Without a destination the cmap table is never inspected.
            boolean needPatchedFile = (dstFile != null);
            // The kern0 pair holds the name table's offset and length, and the kern1 pair holds
            // the cmap table's.
            int     kern0Offset = -1;
            int     kern1Offset = -1;
            int     kern0Length = 0;
            int     kern1Length = 0;
            // After numTables, six bytes of search hints are skipped to reach the 16-byte table
            // records.
            int ntables = input.readUnsignedShort();
            input.skipBytes(6);
            for (int i=0; i < ntables; i++)
            {
                int tag    = input.readInt();
                input.readInt();
                int offset = input.readInt();
                int tlen   = input.readInt();
                // favor ends the scan once every needed table has been seen: name alone when not
                // patching, both name and cmap otherwise.
                boolean favor = false;
                switch(tag)
                {
                    case /*"name"*/0x6E616D65:
                        kern0Offset = offset;
                        kern0Length = tlen;
                        if (!needPatchedFile || kern1Offset >= 0) favor = true;
                        break;
                    case /*"cmap"*/0x636D6170:
                        kern1Offset = offset;
                        kern1Length = tlen;
                        if (kern0Offset >= 0) favor = true;
                        break;
                }
                if (favor) break;
            }

            // The stream only moves forward, so whichever table comes first in the file is read
            // first; when cmap precedes name it is checked here.
            if (needPatchedFile && kern1Offset < kern0Offset)
            {
                // skipBytes moves from the bytes already counted to the absolute table offset.
                input.skipBytes(kern1Offset - in.getReadCount());
                int leng = kern1Length;
                // On false the stream sits just past the odd value, so the count minus 2 is that
                // value's file offset.
                if (checkCmapTable(input, leng) == false)
                    fontImageKernPairOffset = in.getReadCount() - 2;
                else
                    fontImageKernPairOffset = 0;
            }

            input.skipBytes(kern0Offset - in.getReadCount());
            // findCmapOffset is given the name table here, because kern0 holds that table.
            int lformat      = findCmapOffset(input, kern0Length);
            if (lformat != 0)
            {
                // Decodes the packed result: the absolute value of the arithmetic shift is the
                // string offset within the name table, and the low 12 bits are its length.
                int soff = Math.abs(lformat >> 12);
                int slen = (lformat & 0xFFF);
                input.skipBytes(soff + kern0Offset - in.getReadCount());
                byte bstr[] = new byte[slen];
                // Unicode strings decode as UTF-16, which Java reads big-endian without a byte
                // order mark; Macintosh strings decode as MacRoman.
                input.read(bstr, 0, slen);
                if (lformat > 0)    /* Unicode */
                    rc = new String(bstr, "UTF-16");
                else                /* Mac */
                    rc = new String(bstr, "MacRoman");
            }

            if (needPatchedFile && kern1Offset > kern0Offset)
            {
                input.skipBytes(kern1Offset - in.getReadCount());
                if (checkCmapTable(input, kern1Length) == false)
                    fontImageKernPairOffset = in.getReadCount() - 2;
            }
            // The counting stream's buffer is reused as the copy buffer for the patched file.
            if (fontImageKernPairOffset > 0) fontImageToWrite = in.getBuffer();

            input.close();
        }
        catch (Throwable ex)
        {
        }
        finally
        {
            try { if (input  != null) input .close();  } catch (Throwable ex) {}
        }

        // Copies the whole source file to dstFile and zeroes the two bytes at
        // fontImageKernPairOffset in the chunk that holds them. The offset drops by each chunk
        // length: with offset 5000 and 4096-byte reads, the second chunk has bytes 904 and 905
        // cleared.
        if (fontImageToWrite != null)
        {
            InputStream     fileIn = null;
            FileOutputStream pfout = null;
            try
            {
                fileIn  = new FileInputStream(srcFile);
                pfout   = new FileOutputStream(dstFile);
                int len;
                while ((len = fileIn.read(fontImageToWrite)) > 0)
                {
                    // Clears the pair only when both bytes are in the current chunk; a negative
                    // offset means the pair is already behind.
                    if (fontImageKernPairOffset >= 0 && fontImageKernPairOffset < len - 1)
                    {
                        fontImageToWrite[fontImageKernPairOffset  ] = 0;
                        fontImageToWrite[fontImageKernPairOffset+1] = 0;
                    }
                    fontImageKernPairOffset -= len;
                    pfout.write(fontImageToWrite, 0, len);
                }
                pfout.getFD().sync();
                pfout.close();
                pfout = null;
            }
            catch (Throwable ex) {}
            try { if (fileIn != null) fileIn.close();  } catch (Exception ex) {}
            try { if (pfout  != null) pfout .close();  } catch (Exception ex) {}
        }

        return rc;
    }


    /**
     * A case-sensitive prefix test on the text; the string is not parsed as a URI.
     */
    private boolean isContentOrFileUri(String src)
    {
        return src.startsWith("content") || src.startsWith("file");
    }


    /** Returns the index of the entry loaded from the given source, or -1. */
    private int indexOfEntry(String source)
    {
        // Reads the array reference once, so a replacement by addEntry or loadEntry does not
        // change the array mid-scan. Slots without a source, such as platform-face entries, never
        // match.
        FontEntry list[] = entries;
        int l=list != null ? list.length : 0;
        for (int i=0; i < l; i++)
        {
            FontEntry e = list[i];
            if (e != null && e.source != null)
                if (source.equalsIgnoreCase(e.source))
                    return i;
        }
        return -1;
    }


    /**
     * Returns the cached entry for index and loads a built-in font only when complete is true. The
     * unlocked test returns at once for a cached slot, for an index past the built-in names (added
     * fonts exist only in the cache) or when complete is false. Otherwise the slot is checked
     * again under the lock, so two threads do not both load it.
     */
    private FontEntry loadEntry(int index, boolean complete)
    {
        FontEntry result = null;
        if (index < 0) return result;
        if ((entries != null && index < entries.length && (result = entries[index]) != null) ||
            index >= fontNames.length ||
            complete == false)
        {}
        else
            synchronized (this)
            {
                int l = entries != null ? entries.length : 0;
                if (l > 0 && index < l && (result = entries[index]) != null)
                {}
                else
                {
                    String name = fontNames[index];
                    if (fontFiles != null && index < fontFiles.length)
                        result = loadAssetEntry(fontFiles[index], name);
                    else
                    {
                        /* Map to standard serif and sans typefaces */
                        int variant         = index - (fontFiles != null ? fontFiles.length : 0);
                        String familystr    = variant > 1 ? "serif" :
                                                            "sans-serif";
                        Typeface base       = variant > 1 ? Typeface.SERIF :
                                                            Typeface.SANS_SERIF;
                        int style;
                        if ((variant & 1) != 0) style = Typeface.BOLD;    else style = Typeface.NORMAL;
                        if (variant > 3) style |= Typeface.ITALIC;
                        result  = createEntry(familystr, base, style, name);
                    }

                    // Growing to index+1 leaves later slots null; addEntry extends past this
                    // length later.
                    if (l > 0 && index < l)
                        entries[index] = result;
                    else
                    {
                        FontEntry nEntries[] = new FontEntry[Math.max(l, index+1)];
                        if (entries != null) System.arraycopy(entries, 0, nEntries, 0, l);
                        nEntries[index]  = result;
                        entries = nEntries;
                    }
                }
            }
        return result;
    }


    /**
     * Loads a built-in font from the fonts asset folder. Two TTF names are redirected to OTF
     * files, names starting with SilverAge get a 0.75 scale on SDK level 4 and up, and a failed
     * load falls back to the default face, bold when the name contains Bold. source keeps the
     * array's name, not the redirected file, so resolveFontIndex matches it against fontFiles.
     */
    private FontEntry loadAssetEntry(String assetStr, String name)
    {
        Typeface face = null;
        int pver      = PlatformCompat.sdkVersion;
        String file;
        if ("SilverAgeUCLBB.ttf".equalsIgnoreCase(assetStr))
            file = "SilverAgeUCBB.otf";
        else
        if ("SilverAgeUCLBB_bold.ttf".equalsIgnoreCase(assetStr))
            file = "SilverAgeUCBB_bold.otf";
        else
            file = assetStr;
        float scale;
        if (pver >= 4 && file.startsWith("SilverAge"))
            scale = 0.75f;
        else
            scale = 1;

        try
        {
            Context context = AppSession.getContext();
            if (context != null)
                face = Typeface.createFromAsset(context.getAssets(), "fonts" + File.separatorChar + file);
        }
        catch (Throwable ex) {}
        if (face == null)
        {
            if (name != null && name.contains("Bold"))
                face = Typeface.DEFAULT_BOLD;
            else
                face = Typeface.DEFAULT;
        }

        FontEntry rc    = new FontEntry();
        rc.typeface     = face;
        rc.name         = name != null ? name : assetStr;
        rc.source       = assetStr;
        rc.style        = face.getStyle();
        rc.flags       |= 1;
        rc.scale        = scale;
        return rc;
    }


    /**
     * Returns the index for a file or content URI, or -1 for a null or other-scheme URI or a
     * failed load. A URI already present, compared case-insensitively as a string, returns its
     * index without reloading. A given typeface is wrapped directly with flags 3; otherwise
     * loadTypeface loads it, using name as hint and err for diagnostics.
     */
    public int  addFont(Uri sourceURI, Typeface face, String name, StringBuilder err)
    {
       int     rc     = -1;
       if (sourceURI == null ||
           ((!"file".equalsIgnoreCase(sourceURI.getScheme())) &&
            (!"content".equalsIgnoreCase(sourceURI.getScheme()))))
           return rc;
       String  source = sourceURI.toString();
       synchronized (this)
       {
           if (source.length() > 0)
           {
               int i = indexOfEntry(source); if (i >= 0) return i;
           }

           FontEntry entry = null;
           if (face == null)
               entry = loadTypeface(sourceURI, source, name, err);
           else
           {
               entry = new FontEntry();
               entry.typeface = face;
               entry.style    = face.getStyle();
               entry.source   = source;
               entry.family   = null;
               entry.name     = name;
               entry.flags    = 3;
               entry.scale    = 1;
           }
           if (entry != null)
           {
               int i = addEntry(entry); rc = i;
           }
       }
       return rc;
    }


    /**
     * Reads the style, source and family written by writeFontEntry and returns a matching index,
     * appending an entry when needed. A source is matched against loaded entries, asset names and
     * platform-face names. A family with an empty source maps to a platform variant or to a loaded
     * entry of that family and style. With both strings empty, style 0 returns -1 and any other
     * style appends a default-face entry.
     */
    public int  resolveFontIndex(DataInput in)
        throws IOException
    {
        // rc also selects the creation step below: 0 loads the source as a URI, and any other
        // value builds a platform face.
        int rc   = 1;
        int sty  = in.readInt();
        String source = in.readUTF();
        int l_source = source != null ? source.length() : 0;
        String family = in.readUTF();
        int l_family = family != null ? family.length() : 0;
        if (l_source > 0)
        {
            int i = indexOfEntry(source); if (i >= 0) return i;
            if (isContentOrFileUri(source) == false)
            {
                // This asset name is mapped straight to index 2.
                if ("Laffayette_Comic_Pro_PS.ttf".equalsIgnoreCase(source))
                    return 2;

                int l = fontFiles != null ? fontFiles.length : 0;
                for (i=0; i < l; i++)
                {
                    if (source.equalsIgnoreCase(fontFiles[i]))
                        return i;
                }

                // Indices from fontFiles.length up are platform faces, and their display names are
                // also accepted as a source.
                String africa[] = fontNames;
                int n = africa.length;
                for (i=l; i < n; i++)
                    if (source.equalsIgnoreCase(africa[i]))
                        return i;
            }
            else
                rc = 0;     /* load from the URI below */
        }
        else
            if (l_family > 0)
            {
                rc = 0;
                // Example: serif with bold and italic gives 2 + 2 + 1 = 5, returned as
                // fontFiles.length + 5. sans-serif has no italic variant, so italic is ignored
                // there.
                if (family.equalsIgnoreCase("sans-serif"))
                {
                    if ((sty & Typeface.BOLD) != 0) rc++;
                }
                else
                if (family.equalsIgnoreCase("serif"))
                {
                    rc = 2;
                    if ((sty & Typeface.ITALIC) != 0) rc += 2;
                    if ((sty & Typeface.BOLD)   != 0) rc += 1;
                }
                else
                    rc = -1;

                if (rc >= 0) return rc + fontFiles.length;

                // Any other family matches an added entry with the same stored style and,
                // case-insensitively, the same family.
                FontEntry list[] = entries;
                int l = list != null ? list.length : 0;
                for (int i=0; i < l; i++)
                {
                    FontEntry item = list[i];
                    if (item != null &&
                        sty == item.style &&
                        item.family != null && family.equalsIgnoreCase(item.family))
                        return i;
                }
            }
            else
                {
                    if (sty == 0) return -1;
                }

        /* Not found yet. Try to create this font. */
        synchronized (this)
        {
            // The source is checked again under the lock, because another thread may have added it
            // since the unlocked check.
            if (l_source > 0)
            {
                int i=indexOfEntry(source); if (i >= 0) return i;
            }

            FontEntry resolved = null;
            if (rc == 0)
                resolved = loadTypeface(null, source, l_family > 0 ? family : null, null);
            if (resolved == null)
            {
                // Unresolved cases get a platform face: the family with only its bold and italic
                // bits, or the default face chosen by the bold bit. The entry stores the
                // serialized style, so the family search above can match it on a later call.
                Typeface b = null;
                if (l_family > 0)
                    try { b = Typeface.create(family, sty & (Typeface.BOLD | Typeface.ITALIC)); } catch (Throwable ex) {}
                if (b == null)
                    b = ((sty & Typeface.BOLD) != 0) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;

                resolved = new FontEntry();
                resolved.typeface = b;
                resolved.name     = null;
                resolved.family   = family;
                resolved.style    = sty;
                resolved.source   = source;
                resolved.flags   |= 1;
                resolved.scale    = 1;
            }

            rc = addEntry(resolved);
        }
        return rc;
    }


    public Typeface getTypeface(int index)
    {
        // Typeface.DEFAULT is returned when no entry exists, for example for a negative index or
        // one past the added fonts.
        Typeface rc = Typeface.DEFAULT;
        FontEntry e = loadEntry(index, true);
        if (e != null) rc = e.typeface;
        return rc;
    }


    public FontEntry getEntry(int index, boolean loadUnavailable)
    {
        // With loadUnavailable false only an already cached entry is returned, and no asset is
        // loaded.
        return loadEntry(index, loadUnavailable);
    }


    public void  writeFontEntry(int index, DataOutput output)
        throws IOException
    {
        // Writes the triple that resolveFontIndex reads: style, then the source or an empty
        // string, then the family, or the display name for URI fonts without a family. Asset fonts
        // thus write their asset name and an empty family, and platform faces write an empty
        // source and their family. An unknown index writes 0 and two empty strings, which resolve
        // to -1.
        String source = null, family = null, name = null;
        int    style  = 0;
        FontEntry e = loadEntry(index, true);
        if (e != null)
        {
            style   = e.style;
            source  = e.source;
            family  = e.family;
            name    = e.name;
        }
        output.writeInt(style);
        output.writeUTF(source != null ? source : "");
        if (family != null)
            output.writeUTF(family);
        else
        if (name != null && source != null && isContentOrFileUri(source))
            output.writeUTF(name);
        else
            output.writeUTF("");
    }


    public void  setPrimarySource(FrameSet  src)
    {
        // The package receiver is registered whenever the previous value was null, including after
        // a purge.
        FrameSet orig = primarySource;
        if (src != orig)
        {
            if (orig == null)
                registerPackageReceiver();
            primarySource = src;
        }
    }


    public void  releaseSources(boolean purge)
    {
        // Each unlocked source is released: purge drops the reference, otherwise the set is kept
        // and clearValues is called on it.
        if (primarySource != null && primaryLocked == false)
        {
            if (purge) primarySource = null;
            else       primarySource.clearValues();
        }
        if (fallbackSource != null && fallbackLocked == false)
        {
            if (purge) fallbackSource = null;
            else       fallbackSource.clearValues();
        }
    }


    public float  getScale(int index)
    {
        // 0.75 for SilverAge assets on SDK level 4 and up, 1 for every other entry and when no
        // entry exists.
        float rc = 1;
        FontEntry e = loadEntry(index, true);
        if (e != null) rc = e.scale;
        return rc;
    }


    public int  getFontCount()
    {
        // Counts only the built-in names, not the fonts appended by addFont or resolveFontIndex.
        return fontNames != null ? fontNames.length : 0;
    }


    public FontEntry  getEntryAt(int index)
    {
        // Same as getEntry with loading enabled.
        FontEntry e = loadEntry(index, true);
        return e;
    }


    /** Returns the indices of the entries loaded from a content or file URI,
    * or null if there are none. */
    public int[]  getUriEntryIndices()
    {
        // Collects matching indices in a full-size scratch array, then copies the first v into an
        // exact-size result; URI entries at 21 and 24 give {21, 24}.
        int[] rc  = null;
        FontEntry list[] = entries;
        int   l   = list != null ? list.length : 0;
        if (l > 0)
        {
            int idc[] = new int[l];
            int v = 0;
            for (int i = 0; i < l; i++)
            {
                FontEntry e = list[i];
                if (e != null && e.source != null && isContentOrFileUri(e.source))
                {
                    idc[v] = i;
                    v++;
                }
            }
            if (v > 0)
            {
                rc = new int[v];
                for (int i=0; i < v; i++)
                    rc[i] = idc[i];
            }
        }
        return rc;
    }


    public String  getFontName(int index)
    {
        // Loads nothing: a cached entry's name wins, then the built-in display name; an added
        // index whose entry has no name gives null.
        String rc = null;
        if (index < 0) return rc;

        FontEntry entry = entries != null && index < entries.length ? entries[index] : null;
        if (entry != null) rc = entry.name;

        if (rc == null)
        {
            if (index < fontNames.length)
                rc = fontNames[index];
        }
        return rc;
    }


    public static File  getFontsDirectory()
    {
        // Fonts directory under the primary external storage directory, searched for file fonts
        // that are missing.
        return new File(Environment.getExternalStorageDirectory(), "Fonts");
    }


    public void  registerPackageReceiver()
    {
        // Reuses one receiver object and listens for package additions, removals and changes with
        // the package data scheme. Any failure, such as a missing application context, is ignored.
        try
        {
            if (packageReceiver == null)
                packageReceiver = new PackageChangeReceiver();
            Context context = AppSession.getContext();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addDataScheme("package");
            context.registerReceiver(packageReceiver, filter);
        }
        catch (Exception ex) {}
    }


    /**
     * When a package matching either checked prefix changes, marks the first frame of the primary
     * source dirty, and for the first prefix sets monotypeInstalled. It reaches the manager
     * through getInstance, so the shared instance must be assigned.
     */
    private class PackageChangeReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context cx, Intent intent)
        {
            String  action  = intent.getAction();
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action) ||
                Intent.ACTION_PACKAGE_REMOVED.equals(action) ||
                Intent.ACTION_PACKAGE_ADDED  .equals(action))
            {
                Uri     uri  = intent.getData();
                String  pkg  = null;
                // In package broadcasts the scheme-specific part of the data URI is the package
                // name.
                if (uri != null) pkg = uri.getSchemeSpecificPart();
                if (pkg != null && pkg.length() != 0)
                {
                    boolean looksGood = false;
                    boolean monotype  = false;
                    if (pkg.startsWith("com.monotype.android.font."))
                        { looksGood = true;  monotype  = true; }
                    else
                    if (pkg.startsWith("com.ixrerel."))
                        { looksGood = true; }

                    if (looksGood)
                    {
                        FrameSet pri = FontManager.getInstance().primarySource;
                        if (pri != null)
                            pri.frames[0].dirty = true;
                        if (monotype)
                            FontManager.getInstance().monotypeInstalled = true;
                    }
                }
            }
        }
    }


    /**
     * Reads a cmap table from its start and returns false only when the chosen format 4 subtable's
     * last idRangeOffset is odd, leaving the stream just after that value. A Windows (3,10) record
     * is preferred, otherwise the last (3,1) record is used. Any other version, a missing record,
     * an out-of-range offset, another format or an implausible size returns true.
     */
    public static boolean  checkCmapTable(DataInputStream in, int tableLen)
        throws IOException
    {
        int tableOffset = 0;
        int version     = in.readUnsignedShort();
        if (version != 0) return true;
        int ntables     = in.readUnsignedShort();
        if (ntables * 8 > tableLen - 4) return true;
        // position counts the bytes consumed from the table start, so skipBytes can reach the
        // subtable offset.
        int position    = 4;
        for (int i=0; i < ntables; i++)
        {
            int platformId = in.readUnsignedShort(); int encodingId = in.readUnsignedShort();
            int offset     = in.readInt();
            position += 8;
            if (platformId == 3 && encodingId == 10)
                { tableOffset = offset; break; }
            if (platformId == 3 && encodingId ==  1)
                tableOffset = offset;
        }
        if (tableOffset <= 0 || tableOffset + 2 > tableLen) return true;
        tableLen -= tableOffset;
        in.skipBytes(tableOffset - position);
        int format = in.readUnsignedShort();
        if (format == 4)
        {
            in.readUnsignedShort();     // length
            in.readUnsignedShort();     // language
            int segCountX2 = in.readUnsignedShort();
            int segmentCount = segCountX2 >>> 1;
            // An odd segCountX2 or zero segments returns true.
            if (segmentCount <= 0 || segCountX2 != (segmentCount << 1)) return true;
            // The bytes from the subtable start to the table end must cover 8 per segment plus 16.
            if (segmentCount * 8 + 8 + 8 > tableLen) return true;
            // Skips searchRange, entrySelector and rangeShift (6 bytes), then endCode, the 2-byte
            // pad, startCode and idDelta, 3 × segCountX2 + 8 bytes in all, landing on
            // idRangeOffset.
            in.skipBytes(segCountX2 * 3 + 8);  // up to idRangeOffset
            /* Fails if the last idRangeOffset is odd */
            for (int i=segmentCount; i > 0;)
            {
                // Both branches decrement i, so every value is read and only the last one decides;
                // with 3 segments, the values 0, 0, 7 return false.
                int val = in.readUnsignedShort();
                if ((val & 1) != 0)
                {
                    if (--i == 0)
                        return false;
                }
                else
                    i--;
            }
        }
        return true;
    }
}
