/*
 * Parses the category table resource into StickerCategory objects and delivers them to listeners.
 * The stream opens with a category-map chunk that lists the slots for each category, followed by
 * chunks made of a tag, a size and a body. A locale table chooses which string table supplies
 * names, each string table gives one UTF name per category, and a content chunk attaches key and
 * value properties to categories, such as color matrices and paint styles. Any category still
 * without a name gets an empty string.
 */
package com.ixrerel.PicSay.sticker;

import android.content.Context;
import android.graphics.ColorMatrix;

import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.picture.StrokeStyle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;

public class StickerTableLoader extends RawResourceLoader {
	private final static int kTypeCategoryMap = 0x70637473;
	private final static int kTypeLocaleTable = 0x6c636363;
	private final static int kTypeStringTable = 0x73757466;

	private final static int kPropsContentTag = 0x78747273;

	public static ObjectTask load(int id, Object listener, Method callback) {
		return getOrCreate(id, StickerTableLoader.class, listener, callback);
	}

	@Override
	protected boolean parse(InputStream stream, Context context) {
		StickerCategory[] cats = null;
		String defName = null;
		try {
			DataInputStream ds = new DataInputStream(stream);
			// The available byte count serves as a running position: bytes consumed equal the
			// starting available count minus the current one.
			int avail = ds.available();
			if (avail <= 8)
				return false;

			if (ds.readInt() != kTypeCategoryMap)
				return false;
			int chunkSize = ds.readInt();
			// avail now marks the start of the chunk body, which is the base for skipping to the
			// end of the chunk below.
			avail = avail - 8;

			if (ds.readInt() != 0x100)
				return false;

			// read category ids
			if (ds.readInt() <= 0)
				return false;
			int catCount = ds.readInt();
			if (catCount <= 0)
				return false;

			cats = new StickerCategory[catCount];
			for (int ci = 0; ci < catCount; ci++) {
				StickerCategory cat = new StickerCategory();
				cats[ci] = cat;

				// Each record's count includes the category id; for example, 4 means an id
				// followed by 3 slot indexes, and 1 leaves ids null.
				int entryCount = ds.readShort();
				if (entryCount <= 0)
					continue;

				cat.id = ds.readShort();
				entryCount--;
				if (entryCount > 0) {
					cat.ids = new short[entryCount];
					for (int ei = 0; ei < entryCount; ei++)
						cat.ids[ei] = ds.readShort();
				}
			}

			// scan for other chunks
			try {
				int bestIndex = -1;
				int stringIx = 0;

				// fast-forward past the category ids
				int read = chunkSize - (avail - ds.available());
				if (read > 0)
					ds.skipBytes(read);

				while (true) {
					avail = ds.available();
					if (avail <= 8)
						break; // end of stream

					int type = ds.readInt();
					int size = ds.readInt();
					avail -= 8;

					if (type == kTypeLocaleTable) {
						if ((size & 3) != 0) {
							// language-code length is not a multiple of 4.
							// error, abort string detection
						} else {
							// find the preferred string table
							byte[] buffer = new byte[size];
							ds.read(buffer);

							Locale locale = context.getResources()
									.getConfiguration().locale;

							// Each locale entry is 4 bytes, two for the language and two for the
							// country. A full match wins at once; otherwise the first match on
							// language alone is kept. Zero bytes are used when the country is not
							// two letters.
							byte l0 = 0, l1 = 0;
							String lang = locale.getCountry();
							if (lang != null && lang.length() == 2) {
								l0 = (byte) lang.charAt(0);
								l1 = (byte) lang.charAt(1);
							}

							byte t0 = 0, t1 = 0;
							lang = locale.getLanguage();
							if (lang != null && lang.length() > 0) {
								t0 = (byte) lang.charAt(0);
								t1 = (byte) lang.charAt(1);
							}

							int bi = 0;
							for (int i = 0; i < size; i += 4, bi++) {
								if (buffer[i + 0] == t0
										&& buffer[i + 1] == t1) {
									if (buffer[i + 2] == l0
											&& buffer[i + 3] == l1) {
										bestIndex = bi;
										break;
									} else if (bestIndex < 0) {
										bestIndex = bi;
									}
								}
							}
						}
					} else if (type == kTypeStringTable) {
						// When no locale matched, the first string table is used, because it sets
						// bestIndex to its own index and later tables then no longer match.
						if (stringIx == bestIndex || bestIndex == -1) {
							// all or the best string table
							int count = ds.readInt();
							// Names are applied only when the table's count equals the number of
							// categories.
							if (catCount == count) {
								for (count = 0; count < catCount; count++)
									cats[count].name = ds.readUTF();
							}

							bestIndex = stringIx;
						}
						stringIx++;
					} else if (type == kPropsContentTag) {
						// count tracks the bytes left in the chunk, capped at what the stream
						// still holds.
						int count = size < avail ? size : avail;
						while (count >= 4) {
							int catIx = ds.readShort();
							int propCount = ds.readShort();
							count -= 4;

							StickerCategory cat = null;
							if (catIx >= 0 && catIx < catCount) {
								cat = cats[catIx];
							}

							if (propCount > 0) {
								if (cat != null) {
									cat.keys = new short[propCount];
									cat.values = new Object[propCount];
								}

								for (int pi = 0; pi < propCount; pi++) {
									short key = ds.readShort();
									// Each property is a short key, an int length, and a body that
									// begins with a 4-byte type tag counted in that length.
									int length = ds.readInt();
									count -= 6;

									Object value = null;
									if (length > 0) {
										count -= length;
										type = ds.readInt();
										length -= 4;

										// Two types are known: a color matrix of exactly 80 bytes
										// (20 floats), and a paint style that reads the rest of
										// its body itself. Any other body is skipped and its value
										// stays null.
										if (type == 0x6d747278
												&& length == 0x50) {
											// 20 floats of a color matrix
											float[] floats = new float[20];
											for (int i = 0; i < floats.length; i++) {
												floats[i] = ds.readFloat();
											}

											value = new ColorMatrix(floats);
											length -= 0x50;
										} else if (type == 0x7374796c) {
											StrokeStyle.PaintStyle style = new StrokeStyle.PaintStyle();
											style.readFrom(ds, length);
											value = style;
											length = 0;
										}

										if (length > 0)
											ds.skipBytes(length);
									}

									if (cat != null) {
										cat.keys[pi] = key;
										cat.values[pi] = value;
									}
								}
							}
						}
					}

					// skip to the end of the chunk
					int remaining = size - (avail - ds.available());
					if (remaining > 0) {
						ds.skipBytes(remaining);
					}
				}
			} catch (IOException e) {
			}
		} catch (IOException e) {
			cats = null;
		}

		boolean wasLoaded = false;
		if (cats != null) {
			for (StickerCategory cat : cats) {
				if (cat.name == null) {
					if (defName == null)
						defName = "";
					cat.name = defName;
				}
			}

			deliverResult(cats);
			wasLoaded = true;
		}

		return wasLoaded;
	}
}
