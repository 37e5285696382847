/*
 * Holds a text style and converts it to and from a binary form. writeTo and readFrom share one
 * field order, with gradientColor before its flag and the font handled by the shared font manager.
 * readFrom caps stroke width, shadow radius and blur radius at 5, so a stored width of 7 reads
 * back as 5. readList reads a header, then length-prefixed records appended to dest.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TextStyle {
	public int id;

	public int color;

	public boolean hasGradient;
	public int gradientColor;

	public boolean hasStroke;
	public int strokeColor;
	public float strokeWidth;

	public boolean hasShadow;
	public int shadowColor;
	public float shadowRadius;

	public float shadowDx, shadowDy;

	public boolean hasBlur;
	public int blurColor;
	public float blurRadius;

	public int fontIndex;

	/**
	 * Defaults: opaque black text with a black stroke 2 wide; gradient, shadow and blur off; id
	 * and fontIndex -1.
	 */
	public void resetDefaults() {
		this.id = -1;

		this.color = 0xff000000;

		this.hasGradient = false;
		this.gradientColor = 0xff808080;

		this.hasStroke = true;
		this.strokeColor = 0xff000000;
		this.strokeWidth = 2.0f;

		this.hasBlur = false;
		this.blurColor = 0x80000000;
		this.blurRadius = 1.0f;

		this.shadowDx = this.shadowDy = 0.0f;
		this.hasShadow = false;
		this.shadowColor = 0xff000000;
		this.shadowRadius = 2.0f;

		this.fontIndex = -1;
	}

	/**
	 * The fixed fields take 48 bytes before the font id.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		this.id = in.readInt();

		this.color = in.readInt();

		this.gradientColor = in.readInt();
		this.hasGradient = in.readBoolean();

		this.hasStroke = in.readBoolean();
		this.strokeColor = in.readInt();
		this.strokeWidth = in.readFloat();
		if (this.strokeWidth > 5.0f) {
			this.strokeWidth = 5.0f;
		}

		this.hasShadow = in.readBoolean();
		this.shadowColor = in.readInt();
		this.shadowRadius = in.readFloat();
		if (this.shadowRadius > 5.0f) {
			this.shadowRadius = 5.0f;
		}

		this.hasBlur = in.readBoolean();
		this.blurColor = in.readInt();
		this.blurRadius = in.readFloat();
		if (this.blurRadius > 5.0f) {
			this.blurRadius = 5.0f;
		}

		this.shadowDx = in.readFloat();
		this.shadowDy = in.readFloat();

		this.fontIndex = PicElement.fontManager.readFontId(in);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(this.id);

		out.writeInt(this.color);

		out.writeInt(this.gradientColor);
		out.writeBoolean(this.hasGradient);

		out.writeBoolean(this.hasStroke);
		out.writeInt(this.strokeColor);
		out.writeFloat(this.strokeWidth);

		out.writeBoolean(this.hasShadow);
		out.writeInt(this.shadowColor);
		out.writeFloat(this.shadowRadius);

		out.writeBoolean(this.hasBlur);
		out.writeInt(this.blurColor);
		out.writeFloat(this.blurRadius);

		out.writeFloat(this.shadowDx);
		out.writeFloat(this.shadowDy);

		PicElement.fontManager.writeFont(out, this.fontIndex);
	}

	public static int readList(ArrayList dest, InputStream in) throws IOException {
		DataInputStream d = new DataInputStream(in);
		// Returns 0 without reading records when the first int is not the expected marker or the
		// second is below 256.
		if (d.readInt() != 0x70637373) {
			return 0;
		}

		int style = d.readInt();
		if (style < 256) {
			return 0;
		}

		int count = d.readInt();

		for (int i = 0; i < count; i++) {
			// Each record is prefixed by its byte length, and progress is measured with
			// available() before and after readFrom.
			int length = d.readInt();
			int before = d.available();

			TextStyle sty;

			sty = new TextStyle();
			sty.readFrom(d);

			if (!dest.add(sty)) {
				return i;
			} else {
				int consumed = before-d.available();
				// skip remaining bytes, if any
				int extraneous = length-consumed;
				if (extraneous > 0) {
					d.skipBytes(extraneous);
				}
			}
		}

		return count;
	}
}
