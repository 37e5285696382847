/*
 * Parses an EXIF block held in a window of a byte array. parseWith checks the "Exif\0\0" marker
 * and the TIFF header after it, sets the byte order, then walks the chain of IFDs from the first
 * one. parseIfd reads each 12-byte entry. For three tag IDs it recurses into a nested IFD; for all
 * other entries it passes the value to readValue, which stores it in an instance taken from the
 * registry. Every offset given to the read helpers is relative to start and is checked against
 * length. bigEndian must be set before any multi-byte read.
 */
package unnamed;

import android.util.SparseBooleanArray;

public class ExifReader {
    private final byte[] data;
    /**
     * Byte window holding the EXIF block: each internal offset is relative to start, and the read
     * helpers refuse any read that reaches past start+length.
     */
    private final int start, length;
    /**
     * Chosen from the "MM"/"II" marker by setByteOrder in parseWith; readU16 and readU32 depend on
     * it, so it has to be set before the TIFF magic number is read.
     */
    private boolean bigEndian;
    // computed later
    private int parseResult;
    public byte[] thumbnailData;
    /**
     * Registry supplied to parseWith; parseIfd takes the targets for nested IFDs from it, so it
     * must be set before parsing starts.
     */
    private EffectRegistry info;

    public ExifReader(byte[] file, int start, int length, int[] tagSet) {
        this.data = file;
        this.start = start;
        this.length = length;
    }

    private int readU16(int offset) {
        int offset2 = offset+start;
        // Checks the unshifted offset against length so both bytes lie inside the window; e.g.
        // length 20 allows offsets 0 to 18.
        if (offset < 0 || offset > length-2) throw new ArrayIndexOutOfBoundsException();
        int result;
        if (bigEndian) {
            // Masking each shifted byte undoes Java's sign extension: bytes 0x12, 0x34 give 0x1234
            // big-endian and 0x3412 little-endian.
            result = ((data[offset2] << 8) & 0xff00) | (data[offset2+1] & 0xff);
        } else {
            result = ((data[offset2+1] << 8) & 0xff00) | (data[offset2] & 0xff);
        }
        return result;
    }

    /**
     * Same windowed read as readU16 but for four bytes; the result is a Java int, so a value with
     * its top bit set comes back negative, which parseIfd's n < 0 check catches.
     */
    private int readU32(int offset) {
        int offset2 = offset+start;
        if (offset < 0 || offset > length-4) throw new ArrayIndexOutOfBoundsException();
        int result;
        if (bigEndian) {
            result = ((data[offset2] << 24) & 0xff000000) | ((data[offset2+1] << 16) & 0xff0000)
                   | ((data[offset2+2] <<  8) & 0x00ff00) |  (data[offset2+3]        & 0x0000ff);
        } else {
            result =  ((data[offset2+3] << 24) & 0xff000000) | ((data[offset2+2] << 16) & 0xff0000)
                   |  ((data[offset2+1] <<  8) & 0x00ff00) |  (data[offset2]        & 0x0000ff);
        }
        return result;
    }

    private String readString(int offset, int maxLength) {
        int available = 0;
        // Stops at the first NUL, after maxLength bytes or at the window's end, whichever comes
        // first; the bytes are decoded with the platform default charset.
        while (offset + available < length && data[start + offset + available] != '\0'
                && available < maxLength) {
            available++;
        }
        return new String(data, start + offset, available);
    }

    /**
     * An IFD starts with a 2-byte entry count followed by 12-byte entries, so entry 2 of an IFD at
     * 20 begins at 20+2+24 = 46; an index equal to the count lands on the 4-byte next-IFD link.
     */
    private int getEntryOffset(int ifdOffset, int index) {
        return ifdOffset + 2 + 12*index;
    }

    /**
     * Values of at most 4 bytes sit inline in the entry's last four bytes; larger ones live
     * elsewhere, and the entry holds their offset relative to the TIFF header, which adding
     * tiffStart turns into a window offset. Returns -1 when that stored offset plus the size
     * reaches past length.
     */
    private int getValueOffset(int typeSize, int entryOffset, int tiffStart) {
        if (typeSize > 4) {
            int offset = readU32(entryOffset + 8);
            if (offset + typeSize > length) {
                return -1;
            }
            return offset + tiffStart;
        } else {
            return entryOffset + 8;
        }
    }

    /**
     * Bytes per component, indexed by TIFF format ID 1 to 12; index 0 is never used because
     * parseIfd skips format 0.
     */
    private static final int[] TYPE_SIZES = {
            0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8
    };

    /**
     * True when the count word, all entries, the 4-byte next-IFD link and margin extra bytes fit
     * below length: 3 entries at offset 20 with margin 6 need 36+2+4+20+6 = 68 < length.
     */
    private boolean hasEntry(int ifdOffset, int margin) {
        return readU16(ifdOffset) * 12 + 2 + 4 + ifdOffset + margin < length;
    }

    /**
     * Walks one IFD and then the IFDs chained after it, writing plain values into target;
     * originTag is the tag that led here (0 for the root), and mode controls how the chain is
     * followed.
     */
    private int parseIfd(int originTag, BaseFunctions target, SparseBooleanArray visited, int ifdOffset,
            int mode) {
        // Each IFD offset is recorded before use, so pointers that loop between IFDs end the walk
        // instead of recursing forever.
        if (visited.indexOfKey(ifdOffset) >= 0) {
            return -1;
        } else {
            visited.put(ifdOffset, true);
        }
        if (ifdOffset >= length || ifdOffset < 0) {
            return -1;
        } else if (!hasEntry(ifdOffset, 6)) {
            return -1;
        }
        int entryCount = readU16(ifdOffset);
        for (int i = 0; i < entryCount; i++) {
            int entryOffset = getEntryOffset(ifdOffset, i);
            int tagId = readU16(entryOffset);
            int formatId = readU16(entryOffset + 2);
            // An entry with an unknown format ID is skipped, and the rest of the IFD is still
            // read.
            if (formatId < 1 || formatId > 12) {
                continue;
            }
            int n = readU32(entryOffset + 4);
            if (n < 0) {
                continue;
            }
            // Total value size; e.g. 3 rationals give 3*8 = 24 bytes, so the value is reached
            // through an offset rather than stored inline. A huge count can overflow to a negative
            // size, which the check below skips.
            int byteCount = n * TYPE_SIZES[formatId];
            int valueOffset = getValueOffset(byteCount, entryOffset, 6);
            if (valueOffset < 0 || valueOffset > length) {
                continue;
            }
            if (byteCount < 0 || valueOffset + byteCount > length) {
                continue;
            }
            // Read for every entry but used only by the pointer tags, whose 4-byte value is an
            // offset relative to the TIFF header; adding 6 steps over the Exif marker.
            int subIfdOffset = readU32(valueOffset) + 6;
            // Three tag IDs are followed as nested IFDs, each into its own registry instance and
            // with its own tag as originTag; one goes to parseMakerNote, and all others are stored
            // in the current target.
            switch (tagId) {
                case 34665:
                    parseIfd(tagId, info.getInstance(ToolEffectBase.class), visited, subIfdOffset, 2);
                    break;
                case 34853:
                    parseIfd(tagId, info.getInstance(CoordinateFunctions.class), visited, subIfdOffset, 2);
                    break;
                case 37500:
                    parseMakerNote(valueOffset, visited);
                    break;
                case 40965:
                    parseIfd(tagId, info.getInstance(CachingScreen.class), visited, subIfdOffset, 2);
                    break;
                default:
                    readValue(target, tagId, valueOffset, n, formatId);
                    break;
            }
        }
        int result = -1;
        // The link to the next IFD follows the last entry, which getEntryOffset reaches with index
        // entryCount; a link of 0 ends the chain.
        int nextIfdOffset = readU32(getEntryOffset(ifdOffset, entryCount));
        if (nextIfdOffset != 0) {
            int nextOffset = nextIfdOffset + 6;
            if (nextOffset >= length) {
                return result;
            }
            // Only forward links are followed, so the chain can't step back into an earlier region
            // even under an offset not yet in the visited set.
            if (nextOffset < ifdOffset) {
                return result;
            }
            // Inside a nested IFD (originTag non-zero), the chain continues with mode 0.
            if (mode != 0 && (originTag != 0 || result >= 0)) {
                mode = 0;
            }
            int nextResult = parseIfd(originTag, target, visited, nextOffset, mode);
            if (nextResult > 0 && mode != 0) {
                return nextResult;
            }
        }
        return result;
    }

    private void parseMakerNote(int offset, SparseBooleanArray visited) {
        // maker notes are not parsed
        if (info.getInstance(ToolEffectBase.class) == null) {
        }
    }

    private void readValue(BaseFunctions target, int id, int offset, int n, int type) {
        switch (type) {
            case 1:
            case 6:
                if (n == 1) {
                    // A single component is stored as a scalar and several as an array; bytes are
                    // stored as Java's signed byte values.
                    target.put(id, data[start + offset]);
                } else {
                    int[] v = new int[n];
                    for (int i = 0; i < n; i++) {
                        v[i] = data[start + offset + i];
                    }
                    target.put(id, v);
                }
                break;
            case 4:
            case 9:
                if (n == 1) {
                    target.put(id, readU32(offset));
                } else {
                    int[] v = new int[n];
                    for (int i = 0; i < n; i++) {
                        v[i] = readU32(offset + i * 4);
                    }
                    target.put(id, v);
                }
                break;
            case 3:
            case 8:
                if (n == 1) {
                    target.put(id, readU16(offset));
                } else {
                    int[] v = new int[n];
                    for (int i = 0; i < n; i++) {
                        v[i] = readU16(offset + i * 2);
                    }
                    target.put(id, v);
                }
                break;
            case 5:
            case 10:
                if (n == 1) {
                    // Each rational is two consecutive 32-bit words, numerator then denominator,
                    // so element i starts at offset + 8i.
                    target.put(id,
                            new Fraction(readU32(offset), readU32(offset + 4)));
                } else {
                    Fraction[] v = new Fraction[n];
                    for (int i = 0; i < n; i++) {
                        v[i] = new Fraction(readU32(offset + i * 8),
                                readU32(offset + 4 + i * 8));
                    }
                    target.put(id, v);
                }
                break;
            case 2:
                target.put(id, readString(offset, n));
                break;
            case 11:
            case 12:
                if (n == 1) {
                    target.put(id, data[start + offset]);
                } else {
                    int[] v = new int[n];
                    for (int i = 0; i < n; i++) {
                        v[i] = data[start + offset + i];
                    }
                    target.put(id, v);
                }
                break;
            // Format 7, the only ID parseIfd lets through that has no case, is dropped without
            // storing anything.
            default:
                break;
        }
    }

    /**
     * Returns false for any marker other than "MM" or "II", which makes parseWith stop without
     * parsing.
     */
    private boolean setByteOrder(String byteOrder) {
        if ("MM".equals(byteOrder)) {
            bigEndian = true;
        } else if ("II".equals(byteOrder)) {
            bigEndian = false;
        } else {
            return false;
        }
        return true;
    }

    public EffectRegistry parse() {
        return parseWith(new EffectRegistry());
    }

    public EffectRegistry parseWith(EffectRegistry effects) {
        this.info = effects;
        // A null array or a window that doesn't fit the array returns the registry untouched
        // instead of throwing.
        if (data == null || start < 0 || start >= length || start >= data.length || length > data.length - start) {
            return info;
        }
        ToolEffectBase dest = (ToolEffectBase) info.getInstance(ToolEffectBase.class);
        // Needs more than 14 bytes: the 6-byte marker plus the 8-byte TIFF header (byte order,
        // magic number, first IFD offset).
        if (length <= 14) return info;
        if (!"Exif\0\0".equals(new String(data, start, 6))) return info;
        if (!setByteOrder(new String(data, start+6, 2))) return info;
        // The TIFF magic number 42 sits at window offset 8, right after the byte order, and is
        // read with the byte order just chosen.
        if (readU16(8) != 42) return info;
        // The first IFD offset is relative to the TIFF header at window offset 6; e.g. a stored 8
        // gives 14.
        int firstIfdOffset = 6 + readU32(10);
        // An offset too close to the end falls back to 14, the first byte after the TIFF header.
        if (firstIfdOffset >= length - 1) {
            firstIfdOffset = 14;
        }
        // The root IFD feeds the ToolEffectBase instance with originTag 0, and one visited set is
        // shared by the whole walk.
        parseResult = parseIfd(0, dest, new SparseBooleanArray(8), firstIfdOffset, 2);
        return info;
    }
}
