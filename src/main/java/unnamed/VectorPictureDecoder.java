/*
 * Decodes a binary vector drawing, read as big-endian ints and floats through DataInputStream,
 * either into a Bitmap scaled to a maximum side or into a Picture at its native size. Both entry
 * points check a header int and a width and height of at least 1, then point the shared canvas at
 * the target and call readBody. readBody resets the path and paints and runs records until
 * 0x10003. executeRecord builds a shape, applies style attributes, recurses for groups, draws,
 * then restores paint and fill-type state, so a record's style reaches its nested records but not
 * later siblings.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.FloatMath;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class VectorPictureDecoder {
	DataInput input;
	Path path;
	Paint strokePaint;
	boolean strokeEnabled;
	Paint fillPaint;
	boolean fillEnabled;
	Canvas canvas;
	/**
	 * One Matrix reused by every transform attribute.
	 */
	Matrix matrix;
	/**
	 * Color matrix applied to every color set from the stream; null leaves colors as read.
	 */
	float[] colorMatrixValues;

	private void readBody() throws IOException {
		DataInput input = this.input;
		Path path = this.path = new Path();
		path.setFillType(Path.FillType.WINDING);
		// Default stroke: width 1, miter limit 4, butt caps and miter joins, disabled until a
		// nonzero stroke color arrives.
		Paint outlinePaint = this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeCap(Paint.Cap.BUTT);
		outlinePaint.setStrokeJoin(Paint.Join.MITER);
		outlinePaint.setStrokeMiter(4.0f);
		outlinePaint.setStrokeWidth(1.0f);
		outlinePaint.setXfermode(null);
		this.strokeEnabled = false;
		// The default fill is opaque black and enabled, so shapes fill even without a fill color
		// attribute.
		Paint fillPaint = this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xff000000);
		fillPaint.setXfermode(null);
		this.fillEnabled = true;
		if(this.colorMatrixValues != null) {
			strokePaint.setColor(AppHelpers.applyColorMatrix(strokePaint.getColor(), colorMatrixValues));
			fillPaint.setColor(AppHelpers.applyColorMatrix(fillPaint.getColor(), colorMatrixValues));
		}
		// Every int before the first 0x20001 is skipped; records start after it.
		for(int token=input.readInt(); token != 0x20001; token=input.readInt());

		// Each executeRecord call consumes its whole record, nested ones included.
		for(int token=input.readInt(); token != 0x10003; token=input.readInt()) {
			executeRecord(token);
		}
	}

	public Bitmap decodeBitmap(InputStream inputStream, int maxDimension, ColorMatrix colorMatrix) {
		try {
			DataInput input = this.input = new DataInputStream(inputStream);
			// A bad header or size throws here and leaves through sneakyThrow, the same way I/O
			// errors do.
			if(input.readInt() != 0x10001) {
				throw new Exception();
			}
			input.readInt();
			float bitmapWidth = input.readFloat();
			float bitmapHeight = input.readFloat();
			if(!(bitmapWidth >= 1 && bitmapHeight >= 1)) {
				throw new Exception();
			}
			int iw = (int) FloatMath.ceil(bitmapWidth);
			int ih = (int) FloatMath.ceil(bitmapHeight);

			// Scales so the longer native side becomes maxDimension, rounding each side up: a
			// 31x20 drawing with maxDimension 64 gives factor 2.0645 and a 64x42 bitmap.
			float factor = (float) maxDimension / Math.max(ih, iw);
			float scaledWidth = factor * iw;
			float w = FloatMath.ceil(scaledWidth);
			float scaledHeight = factor * ih;
			float h = FloatMath.ceil(scaledHeight);

			Bitmap result = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_4444);
			if(result != null) {
				// Starts fully transparent, so undrawn areas stay clear.
				result.eraseColor(0x00000000);
				Canvas canvas = this.canvas = new Canvas(result);
				canvas.scale(factor, factor);
				// Splits the slack from rounding up evenly on both sides.
				canvas.translate(0.5f*(w - scaledWidth), 0.5f*(h - scaledHeight));
				if(colorMatrix != null) {
					this.colorMatrixValues = colorMatrix.getArray();
				}
				readBody();
			}

			return result;
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public Picture decodePicture(InputStream inputStream, ColorMatrix colorMatrix) {
		try {
			DataInput input = this.input = new DataInputStream(inputStream);
			if(input.readInt() != 0x10001) {
				throw new Exception();
			}
			input.readInt();
			float bitmapWidth = input.readFloat();
			float bitmapHeight = input.readFloat();
			if(!(bitmapWidth >= 1 && bitmapHeight >= 1)) {
				throw new Exception();
			}
			int width = (int) FloatMath.ceil(bitmapWidth);
			int height = (int) FloatMath.ceil(bitmapHeight);

			Picture result = new Picture();
			// Records at the ceiled native size without scaling; endRecording closes the Picture
			// after readBody.
			canvas = result.beginRecording(width, height);
			if(colorMatrix != null) {
				this.colorMatrixValues = colorMatrix.getArray();
			}
			readBody();
			result.endRecording();

			return result;
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The opcode is already read; the stream must then hold that opcode's shape data, style
	 * attributes ending in 0x20001, one more int, and, for groups, the nested records.
	 */
	void executeRecord(int opcode) throws IOException {
		DataInput input = this.input;
		Paint strokePaint = this.strokePaint;
		Paint fillPaint = this.fillPaint;
		Path path = this.path;
		Canvas canvas = this.canvas;
		// Snapshot so that this record's attributes are undone at the end.
		Path.FillType oldPathfillMode = path.getFillType();
		Paint.Cap oldStrokeEndMode = strokePaint.getStrokeCap();
		Paint.Join oldStrokeJoinMode = strokePaint.getStrokeJoin();
		float oldStrokeMiter = strokePaint.getStrokeMiter();
		float oldStrokeWidth = strokePaint.getStrokeWidth();
		int oldStrokeColor = strokePaint.getColor();
		boolean oldStrokeEnabled = this.strokeEnabled;
		int oldFillColor = fillPaint.getColor();
		boolean oldFillEnabled = this.fillEnabled;
		// drawPath is set only by shape opcodes; filledPath is cleared for open shapes, so only
		// their stroke is drawn.
		boolean drawPath = false;
		boolean filledPath = true;
		boolean restoreCanvas = false;

		// Shape part of the record
		switch(opcode) {
		case 0x10004: {
			float x0 = input.readFloat();
			float y0 = input.readFloat();
			float x1 = input.readFloat();
			float y1 = input.readFloat();
			path.reset();
			path.addRect(x0, y0, x1, y1, Path.Direction.CW);
			drawPath = true;
			break;
		}
		case 0x10005: {
			float cx = input.readFloat();
			float cy = input.readFloat();
			float radius = input.readFloat();
			path.reset();
			path.addCircle(cx, cy, radius, Path.Direction.CW);
			drawPath = true;
			break;
		}
		case 0x10006: {
			float x0 = input.readFloat();
			float y0 = input.readFloat();
			float x1 = input.readFloat();
			float y1 = input.readFloat();
			float dx = input.readFloat();
			float dy = input.readFloat();
			path.reset();
			path.addRoundRect(new RectF(x0, y0, x1, y1), dx, dy, Path.Direction.CW);
			drawPath = true;
			break;
		}
		case 0x10007: {
			float x0 = input.readFloat();
			float y0 = input.readFloat();
			float x1 = input.readFloat();
			float y1 = input.readFloat();
			path.reset();
			path.moveTo(x0, y0);
			path.lineTo(x1, y1);
			drawPath = true;
			filledPath = false;
			break;
		}
		case 0x10008: {
			float x0 = input.readFloat();
			float y0 = input.readFloat();
			float x1 = input.readFloat();
			float y1 = input.readFloat();
			path.reset();
			path.addOval(new RectF(x0, y0, x1, y1), Path.Direction.CW);
			drawPath = true;
			break;
		}
		case 0x10009: {
			path.reset();
			// Commands are single bytes followed by float operands, ending at 'e'; unknown bytes
			// read no operands.
			for(byte cmd=input.readByte(); cmd != 'e'; cmd=input.readByte()) {
				switch(cmd) {
				case 'M': {
					float x0 = input.readFloat();
					float y0 = input.readFloat();
					path.moveTo(x0, y0);
					break;
				}
				case 'L': {
					float x0 = input.readFloat();
					float y0 = input.readFloat();
					path.lineTo(x0, y0);
					break;
				}
				case 'Q': {
					float cx = input.readFloat();
					float cy = input.readFloat();
					float x1 = input.readFloat();
					float y1 = input.readFloat();
					path.quadTo(cx, cy, x1, y1);
					break;
				}
				case 'C': {
					float x0 = input.readFloat();
					float y0 = input.readFloat();
					float x1 = input.readFloat();
					float y1 = input.readFloat();
					float x2 = input.readFloat();
					float y2 = input.readFloat();
					path.cubicTo(x0, y0, x1, y1, x2, y2);
					break;
				}
				case 'Z':
				case 'z': {
					path.close();
					break;
				}
				}
			}
			drawPath = true;
			break;
		}
		case 0x1000a:
		case 0x1000b: {
			// A count of zero or less draws nothing; 0x1000a closes the outline, while 0x1000b
			// stays open and is never filled.
			int vertexCount = input.readInt();
			if(vertexCount > 0) {
				float x0 = input.readFloat();
				float y0 = input.readFloat();
				path.reset();
				path.moveTo(x0, y0);
				for(int i=1; i < vertexCount; ++i) {
					x0 = input.readFloat();
					y0 = input.readFloat();
					path.lineTo(x0, y0);
				}
				drawPath = true;
				if(opcode == 0x1000b) {
					filledPath = false;
				} else if(opcode == 0x1000a) {
					path.close();
				}
			} else {
				break;
			}
		}
		default: {
			break;
		}
		}

		// Style attributes, terminated by 0x20001
		for(int op=input.readInt(); op != 0x20001; op=input.readInt()) {
			switch(op) {
			case 0x2000b: {
				Matrix matrix = this.matrix;
				if(matrix == null) {
					matrix = new Matrix();
					this.matrix = matrix;
				}
				// Sub-attributes run until 0xB0001; only 0xB0002 reads data, six floats for the
				// first two rows, with 0, 0, 1 as the last row. Without it, the matrix keeps
				// earlier values.
				for(int opSub=input.readInt(); opSub != 0xB0001; opSub=input.readInt()) {
					switch(opSub) {
					case 0xB0002: {
						matrix.setValues(new float[] {
								input.readFloat(),
								input.readFloat(),
								input.readFloat(),
								input.readFloat(),
								input.readFloat(),
								input.readFloat(),
								0,0,1,
						});
						break;
					}
					default: {
						break;
					}
					}
				}
				restoreCanvas = true;
				// Saved first, so the final restore removes this record's transform after its
				// nested records have drawn under it.
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.concat(matrix);
				break;
			}
			case 0x20002: {
				int color = input.readInt();
				// A color of 0 turns fill off; any other value is forced opaque before and after
				// the color matrix.
				this.fillEnabled = (color != 0);
				if(this.fillEnabled) {
					if(this.colorMatrixValues != null) {
						color = AppHelpers.applyColorMatrix(color | 0xFF000000, this.colorMatrixValues);
					}
					fillPaint.setColor(color | 0xFF000000);
				}
				break;
			}
			case 0x20003: {
				int color = input.readInt();
				// Same rule as the fill color, applied to the stroke.
				this.strokeEnabled = (color != 0);
				if(this.strokeEnabled) {
					if(this.colorMatrixValues != null) {
						color = AppHelpers.applyColorMatrix(color | 0xFF000000, this.colorMatrixValues);
					}
					strokePaint.setColor(color | 0xFF000000);
				}
				break;
			}
			case 0x20004: {
				float f = input.readFloat();
				strokePaint.setStrokeWidth(f);
				break;
			}
			case 0x20005: {
				float f = input.readFloat();
				strokePaint.setStrokeMiter(f);
				break;
			}
			case 0x20006: {
				int i = input.readInt();
				if(i == 0x60002) {
					strokePaint.setStrokeCap(Paint.Cap.ROUND);
				} else if(i == 0x60003) {
					strokePaint.setStrokeCap(Paint.Cap.SQUARE);
				} else if(i == 0x60001) {
					strokePaint.setStrokeCap(Paint.Cap.BUTT);
				}
				break;
			}
			case 0x20007: {
				int i = input.readInt();
				if(i == 0x70002) {
					strokePaint.setStrokeJoin(Paint.Join.ROUND);
				} else if(i == 0x70003) {
					strokePaint.setStrokeJoin(Paint.Join.MITER);
				} else if(i == 0x70001) {
					strokePaint.setStrokeJoin(Paint.Join.BEVEL);
				}
				break;
			}
			case 0x20008: {
				float opacity = input.readFloat();
				strokePaint.setAlpha((int) (255 * opacity));
				break;
			}
			case 0x20009: {
				float opacity = input.readFloat();
				fillPaint.setAlpha((int) (255 * opacity));
				break;
			}
			case 0x2000a: {
				int i = input.readInt();
				if(i == 0xA0001) {
					path.setFillType(Path.FillType.EVEN_ODD);
				} else if(i == 0xA0002) {
					path.setFillType(Path.FillType.WINDING);
				}
				break;
			}
			default: {
				break;
			}
			}
		}
		// For a group, this int is its first nested opcode; for other records it is read and
		// discarded.
		int i = input.readInt();
		// A group record contains nested records up to 0x10003
		if(opcode == 0x10002) {
			for(int op=i; op != 0x10003; op=input.readInt()) {
				executeRecord(op);
			}
		}
		// The fill is drawn before the stroke, so the outline lies on top.
		if(drawPath) {
			if(filledPath && this.fillEnabled) {
				canvas.drawPath(path, fillPaint);
			}
			if(this.strokeEnabled) {
				canvas.drawPath(path, strokePaint);
			}
		}
		if(restoreCanvas) {
			canvas.restore();
		}
		// Restoring the colors also restores any opacity attribute, because setColor replaces all
		// four channels.
		path.setFillType(oldPathfillMode);
		strokePaint.setStrokeCap(oldStrokeEndMode);
		strokePaint.setStrokeJoin(oldStrokeJoinMode);
		strokePaint.setStrokeMiter(oldStrokeMiter);
		strokePaint.setStrokeWidth(oldStrokeWidth);
		this.strokeEnabled = oldStrokeEnabled;
		strokePaint.setColor(oldStrokeColor);
		this.fillEnabled = oldFillEnabled;
		fillPaint.setColor(oldFillColor);
	}

	// Rethrows any exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original throwable escapes as is; the return type only
		// lets callers write throw.
		throw (T) thrown;
	}
}
