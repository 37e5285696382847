/*
 * Stores the tag values of one EXIF directory in a map keyed by tag id; the overloaded put methods
 * fill it, and the getters read it back by type. Any value type can sit under any tag, so each
 * getter checks or converts what it finds and returns null rather than throwing.
 */
package unnamed;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One EXIF directory: the tag values that ExifReader puts into it, by tag id.
 */
public abstract class BaseFunctions implements Serializable {
	private final HashMap<Integer, Object> tags = new HashMap<Integer, Object>();
	private final ArrayList<FilterData> extensions = new ArrayList<FilterData>();

	/**
	 * Bytes are widened to Integer so reads see the same type as put(int); a byte of 0xFF is
	 * stored as -1.
	 */
	public void put(int tag, byte value) { tags.put(tag, (int) value); }
	public void put(int tag, int value) { tags.put(tag, value); }
	public void put(int tag, int[] value) { tags.put(tag, value); }
	public void put(int tag, Fraction value) { tags.put(tag, value); }
	public void put(int tag, Fraction[] value) { tags.put(tag, value); }
	public void put(int tag, String value) { tags.put(tag, value); }

	public boolean hasTag(int tag) {
		return tags.containsKey(tag);
	}

	/** Degrees, minutes and seconds of a GPS coordinate; null when the tag holds something else. */
	public Fraction[] getCoordinate(int tag) {
		Object value = tags.get(tag);
		// Any other stored type, such as a single Fraction, gives null.
		return value instanceof Fraction[] ? (Fraction[]) value : null;
	}

	/** A text tag such as a GPS hemisphere reference ("N", "S", "E", "W"); null when absent. */
	public String getReference(int tag) {
		Object value = tags.get(tag);
		// Trims padding, so a stored "N " gives "N".
		return value != null ? value.toString().trim() : null;
	}

	/** An EXIF date "yyyy:MM:dd HH:mm:ss" in local time; null when absent or unreadable. */
	public Date getDate(int tag) {
		String text = getReference(tag);
		if (text == null)
			return null;
		try {
			// A new formatter on each call with Locale.US and the default time zone: "2010:05:01
			// 12:00:00" reads as noon local time.
			return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public void addExtension(FilterData extension) {
		// Extensions are kept in the order added, duplicates included.
		extensions.add(extension);
	}
}
