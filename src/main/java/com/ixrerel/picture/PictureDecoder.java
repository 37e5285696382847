/*
 * Each public decode method wraps the stream, checks a marker and a float width and height, and
 * sets up the target: a recording Picture canvas, a scaled bitmap canvas, or no canvas at all.
 * playBack then resets the paints and hands each top-level op to executeOp, which reads an
 * element's geometry and attributes and recurses into groups. Gradient ops build shaders stored by
 * id in shaders, and readPaint later picks them up from a fill or stroke colour with a zero alpha
 * byte. With no canvas, geometry is merged into path instead of drawn, and decodeShape reads that
 * path.
 */
package com.ixrerel.picture;

import IxraRio.CGRect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.SparseArray;

import com.ixrerel.PicSayUI.Legacy.DrawUtils;
import com.ixrerel.Shared.BitmapSprite;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Replays a binary stream of big-endian ints and floats and single-byte path commands into a
 * Picture, a bitmap BitmapSprite or one merged Path. Decode state lives in fields, so an instance
 * handles one stream at a time.
 */
public class PictureDecoder {

	// file markers
	private static final int PICTURE_FILE_MARKER = 1886547824;
	private static final int SHAPE_FILE_MARKER = 1936224288;

	// element operations
	private static final int PICTURE_OP_BEGIN_GROUP = 65538;
	private static final int PICTURE_OP_END_GROUP = 65539;
	private static final int PICTURE_OP_RECTANGLE = 65540;
	private static final int PICTURE_OP_CIRCLE = 65541;
	private static final int PICTURE_OP_ROUNDED_RECTANGLE = 65542;
	private static final int PICTURE_OP_LINE = 65543;
	private static final int PICTURE_OP_OVAL = 65544;
	private static final int PICTURE_OP_DRAWING_PATH = 65545;
	private static final int PICTURE_OP_POLYGON = 65546;
	private static final int PICTURE_OP_POLYLINE = 65547;
	private static final int PICTURE_OP_GRADIENT_LINEAR = 65548;
	private static final int PICTURE_OP_GRADIENT_RADIAL = 65549;
	private static final int PICTURE_OP_GRADIENT_COLOR_STOP = 65550;

	// attribute operations
	private static final int PICTURE_OP_END_ATTRIBUTES = 131073;
	private static final int PICTURE_OP_FILL = 131074;
	private static final int PICTURE_OP_STROKE = 131075;
	private static final int PICTURE_OP_LINE_WIDTH = 131076;
	private static final int PICTURE_OP_MITER = 131077;
	private static final int PICTURE_OP_LINE_CAPS = 131078;
	private static final int PICTURE_OP_LINE_JOINS = 131079;
	private static final int PICTURE_OP_STROKE_ALPHA = 131080;
	private static final int PICTURE_OP_FILL_ALPHA = 131081;
	private static final int PICTURE_OP_FILL_STYLE = 131082;
	private static final int PICTURE_OP_MATRIX_TRANSFORM = 131083;
	private static final int PICTURE_OP_GRADIENT_TILE = 131084;

	// matrix transform entries
	private static final int PICTURE_OP_MATRIX_END = 720897;
	private static final int PICTURE_OP_MATRIX_ROW = 720898;

	/**
	 * The cap, join and tile-mode codes overlap in value, which works because each set is compared
	 * only after its own attribute op.
	 */
	private static final int Cap_BUTT = 393217;
	private static final int Cap_ROUND = 393218;
	private static final int Cap_SQUARE = 393219;

	private static final int Join_BEVEL = 458753;
	private static final int Join_ROUND = 458754;
	private static final int Join_MITER = 458755;

	private static final int TileMode_CLAMP = 458753;
	private static final int TileMode_MIRROR = 458754;
	private static final int TileMode_REPEAT = 458755;

	private static final int FillRule_EVEN_ODD = 655361;
	private static final int FillRule_NON_ZERO = 655362;

	// path commands
	private static final int PATH_END = 'e';
	private static final int PATH_CURVE_TO = 'C';
	private static final int PATH_LINE_TO = 'L';
	private static final int PATH_MOVE_TO = 'M';
	private static final int PATH_QUAD_TO = 'Q';
	private static final int PATH_CLOSE = 'Z';
	private static final int PATH_CLOSE_ALT = 'z';

	/**
	 * Set afresh by every public decode method, so it is read by playBack, executeOp and readPaint
	 * only during one decode call.
	 */
	private DataInput input;
	
	private Canvas canvas;
	/**
	 * Merged geometry when no canvas is present; null until the first shape is collected.
	 */
	Path path;
	private boolean strokeEnabled;
	private boolean fillEnabled;
	/**
	 * Working path reused for every element; it is reset at the start of each shape op.
	 */
	private final Path currentPath = new Path();
	/**
	 * Created on the first element transform and kept across elements and decodes.
	 */
	private Matrix matrix;
	
	private float[] colorMatrix;
	private int[] colorMap;
	/**
	 * True when either colorMatrix or colorMap is set; it gates all colour rewriting.
	 */
	private boolean hasColorTransform;
	
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
	
	/**
	 * Created lazily by the first gradient op and cleared at each playBack, so shader ids only
	 * resolve within one stream.
	 */
	private SparseArray<Shader> shaders;
	/**
	 * Growable scratch buffers for colour stops; they are copied to exact-length arrays before a
	 * shader is built.
	 */
	private float gradientOffsets[];
	private int gradientColors[];
	private float gradientPoints[];

	public PictureDecoder() {
		shaders = null;
		gradientOffsets = null;
		gradientColors = null;
		gradientPoints = null;
	}
	
	/**
	 * Resets path and paints to the defaults (stroke off, black fill on), skips the header, then
	 * executes ops until END_GROUP when drawing, or one op when only collecting a path.
	 */
	private void playBack() throws IOException
	{
		DataInput in = input;
		Path path = currentPath;
		int op;
		
		path.rewind();
		path.setFillType(Path.FillType.WINDING);
		if (shaders != null) shaders.clear();
		
		Paint stroke = strokePaint;
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeCap(Paint.Cap.BUTT);
		stroke.setStrokeJoin(Paint.Join.MITER);
		stroke.setStrokeMiter(4);
		stroke.setStrokeWidth(1);
		stroke.setXfermode(null);
		stroke.setShader(null);
		strokeEnabled = false;

		Paint fill = fillPaint;
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(0xff000000);
		fill.setXfermode(null);
		fill.setShader(null);
		fillEnabled = true;
		
		// The default colours go through the same map-then-matrix order that readPaint applies to
		// stream colours.
		if (hasColorTransform)
		{
			int sc = stroke.getColor(), fc = fill.getColor();
			
			if (colorMap != null) {
				sc = mapColor(sc);
				fc = mapColor(fc);
			}
			if (colorMatrix != null) {
				sc = DrawUtils.applyColorMatrixToColor(sc,colorMatrix);
				fc = DrawUtils.applyColorMatrixToColor(fc,colorMatrix);
			}
			stroke.setColor(sc);
			fill.setColor(fc);
		}

		// skip the header attributes
		for (;;) {
			// Every int up to and including END_ATTRIBUTES is discarded; no payloads are read
			// here.
			if ((op = in.readInt()) == PICTURE_OP_END_ATTRIBUTES) break;
		}
		op = in.readInt();
		// Without a canvas only one top-level op is run, so any further shapes must sit inside
		// that op's group.
		if (canvas == null) {
			executeOp(op);
		}
		else
		{
			while (op != PICTURE_OP_END_GROUP) {
				executeOp(op);
				op = in.readInt();
			}
		}
	}
	
	/**
	 * Reads one colour int into paint and returns whether that paint should be drawn; the caller
	 * stores the result in fillEnabled or strokeEnabled.
	 */
	private final boolean readPaint(Paint paint) throws IOException
	{
		DataInput in = input;
		int color;
		boolean isColored;
		
		color = in.readInt();
		// A zero alpha byte means the int is a shader id, not a colour.
		if ((color & 0xff000000) == 0) {
			// a value without alpha refers to a gradient shader
			Shader shader = null;
			
			isColored = false;
			// Only positive ids are looked up; when none matches, false is returned and the
			// paint's shader and colour are left untouched.
			if (color > 0 && shaders != null)
			{
				if ((shader = shaders.get(color)) != null)
					isColored = true;
			}
			if (isColored)
			{
				paint.setShader(shader);
			}
		}
		else {
			isColored = true;
			// Any non-zero alpha is forced opaque, e.g. 0x80FF0000 becomes 0xFFFF0000;
			// transparency comes only from the alpha attributes.
			color = color | 0xff000000;
			if (hasColorTransform)
			{
				if (colorMap != null) {
					color = mapColor(color);
				}
				if (colorMatrix != null) {
					// The matrix result is forced opaque again, so the colour matrix cannot add
					// transparency here.
					color = DrawUtils.applyColorMatrixToColor(color,colorMatrix) | 0xff000000;
				}
			}
			paint.setShader(null);
			paint.setColor(color);
		}

		return isColored;
	}

	// colorMap holds pairs of (source color, replacement color)
	private int mapColor(int color) {
		// Scans the pairs from the start; the first matching source colour wins, and a colour with
		// no match is returned unchanged.
		int[] table = colorMap;
		int len = table.length;
		for (int i = 0; i < len; i += 2) {
			if (table[i] == color) {
				color = table[i + 1];
				break;
			}
		}
		return color;
	}
	
	/**
	 * Returns null when the marker matches neither file type or either dimension is below 1;
	 * otherwise records the whole stream into a Picture sized to the rounded-up dimensions.
	 */
	public Picture decodePicture(InputStream in,ColorMatrix colorSpace,int[] colorMap) throws IOException
	{
		this.input = new DataInputStream(in);
		DataInput input = this.input;

		Picture picture = null;
		
		int marker = input.readInt();
		if (marker == PICTURE_FILE_MARKER || marker == SHAPE_FILE_MARKER)
		{
			// This int after the marker is read and ignored.
			input.readInt();
			float w = input.readFloat(), h = input.readFloat();
			if (w >= 1 && h >= 1)
			{
				// Rounding up and translating by half the slack centres the content, e.g. w = 10.4
				// gives pw = 11 and a 0.3 shift.
				int pw = (int) Math.ceil(w), ph = (int) Math.ceil(h);
				picture = new Picture();
				this.canvas = picture.beginRecording(pw,ph);
				canvas.translate((pw-w)*0.5f,(ph-h)*0.5f);
				hasColorTransform = false;
				colorMatrix = null;
				if (colorSpace != null)
				{
					colorMatrix = colorSpace.getArray();
					hasColorTransform = true;
				}
				this.colorMap = null;
				if (colorMap != null)
				{
					this.colorMap = colorMap;
					hasColorTransform = true;
				}
				playBack();
				if (picture != null)
					picture.endRecording();
				this.canvas = null;
			}
		}

		return picture;
	}

	/**
	 * Only the picture marker is accepted. The image is scaled so its longer side fits maxSize,
	 * and the sprite keeps the unscaled bounds together with the scale.
	 */
	public BitmapSprite decodeBitmap(InputStream in,int maxSize,ColorMatrix colorSpace,int[] colorMap) throws IOException
	{
		this.input = new DataInputStream(in);

		BitmapSprite sprite = null;
		
		{
			if (input.readInt() == PICTURE_FILE_MARKER)
			{
				input.readInt();
				
				float w = input.readFloat(), h = input.readFloat();
				if (w >= 1 && h >= 1)
				{
					int pw = (int) Math.ceil(w), ph = (int) Math.ceil(h);
					// e.g. w = 150, h = 100 and maxSize = 64 give scale 0.4267, a 64 by 43 bitmap
					// and by = (43 - 42.67) * 0.5 ≈ 0.17.
					float scale = maxSize / Math.max(h,w);
					float scaledW = (float) Math.ceil(w*scale), scaledH = (float) Math.ceil(h*scale);
					float bx = (scaledW - w*scale)*0.5f, by = (scaledH - h*scale)*0.5f;
					
					// The translate is applied after the scale, so bx and by are multiplied by
					// scale on the bitmap.
					Bitmap bitmap = Bitmap.createBitmap((int) scaledW,(int) scaledH, Bitmap.Config.ARGB_4444);
					if (bitmap != null)
					{
						bitmap.eraseColor(Color.TRANSPARENT);
						this.canvas = new Canvas(bitmap);
						canvas.scale(scale,scale);
						canvas.translate(bx,by);
						this.path = null;
						
						hasColorTransform = false;
						colorMatrix = null;
						
						if (colorSpace != null)
						{
							colorMatrix = colorSpace.getArray();
							hasColorTransform = true;
						}

						this.colorMap = null;
						if (colorMap != null)
						{
							this.colorMap = colorMap;
							hasColorTransform = true;
						}
						
						playBack();
					}
					this.canvas = null;
					// The sprite is built even when bitmap is null, with bounds set to the
					// unscaled rounded-up size.
					sprite = new BitmapSprite().withBitmap(bitmap);
					CGRect b = sprite.bounds;
					b.set(0,0,pw,ph);
					sprite.setScaleAndBounds(scale, b);
					
				}
			}
		}

		return sprite;
	}
	
	/**
	 * Collects all shape geometry into one Path with no canvas and wraps a copy of it with the
	 * stroke settings left after playback; returns null when there is no geometry.
	 */
	public StrokeStyle decodeShape(InputStream in,boolean ignoreMarker) throws IOException
	{
		this.input = new DataInputStream(in);

		StrokeStyle shape = null;
		
			DataInput input = this.input;
			// With ignoreMarker the first int is still consumed, whatever its value.
			if (input.readInt() == SHAPE_FILE_MARKER || ignoreMarker)
			{
				input.readInt();
				float w = input.readFloat(), h = input.readFloat();
				if (w >= 1 && h >= 1)
				{
					this.path = null;
					// colorMap and hasColorTransform are not reset here; without a canvas, colour
					// only reaches the paints whose settings are read afterwards.
					this.colorMatrix = null;
					this.canvas = null;
					playBack();
					if (path != null && !path.isEmpty())
					{
							shape = new StrokeStyle();
							shape.right = w;
							shape.bottom = h;
							shape.path = new Path(path);
							shape.maxWidth = strokePaint.getStrokeWidth();
							// Without a canvas, executeOp never restores paint state, so these are
							// the last width and join set anywhere in the stream.
							shape.closed = strokePaint.getStrokeJoin() == Paint.Join.MITER;
					}
				}
		}

		return shape;
	}

	/**
	 * Handles one element. Gradient ops only register a shader. Other ops build geometry in
	 * currentPath, apply attributes, recurse into group children, then draw, and restore the paint
	 * and fill state saved on entry so attributes scope to the element and its children.
	 */
	void executeOp(int op) throws IOException
	{
		final DataInput input = this.input;

		if (op == PICTURE_OP_GRADIENT_LINEAR || op == PICTURE_OP_GRADIENT_RADIAL)
		{
			int id, i, tag;
			float x0, y0, x1, y1;
			
			// The scratch arrays start at 16 stops and 8 points and grow by 8 when full.
			if (shaders == null) {
				shaders = new SparseArray<Shader>();
				gradientOffsets = new float[16];
				gradientColors = new int[16];
				gradientPoints = new float[8];
			}
			id = input.readInt();
			x0 = x1 = y0 = y1 = 0f;
			Shader.TileMode tileMode = Shader.TileMode.CLAMP;
			Matrix gradientMatrix = null;
			
			if (op == PICTURE_OP_GRADIENT_LINEAR)
			{
				float[] p = gradientPoints;
				for (i = 0; i < 4; ++i)
					p[i] = input.readFloat();
				x0 = p[0]; y0 = p[1]; x1 = p[2]; y1 = p[3];
			}
			else if (op == PICTURE_OP_GRADIENT_RADIAL)
			{
				float[] p = gradientPoints;
				for (i = 0; i < 3; ++i)
					p[i] = input.readFloat();
				x0 = p[0]; y0 = p[1]; x1 = p[2];
			}
			
			// Only tile and matrix tags carry payloads; any other tag before END_ATTRIBUTES is
			// skipped as a lone int.
			tag = input.readInt();
			while (tag != PICTURE_OP_END_ATTRIBUTES)
			{
				switch (tag)
				{
				case PICTURE_OP_GRADIENT_TILE:
					i = input.readInt();
					if (i == TileMode_CLAMP)
						tileMode = Shader.TileMode.CLAMP;
					else if (i == TileMode_MIRROR)
						tileMode = Shader.TileMode.MIRROR;
					else if (i == TileMode_REPEAT)
						tileMode = Shader.TileMode.REPEAT;
					break;
					
				case PICTURE_OP_MATRIX_TRANSFORM:
					{
						// Each ROW replaces the whole matrix from six floats, with the bottom row
						// fixed at 0, 0, 1; the last ROW before MATRIX_END wins.
						Matrix matrix = new Matrix();
						float[] buffer = new float[9];
						
						i = input.readInt();
						while (i != PICTURE_OP_MATRIX_END)
						{
							switch (i)
							{
							case PICTURE_OP_MATRIX_ROW:
								buffer[0] = input.readFloat(); buffer[1] = input.readFloat();
								buffer[2] = input.readFloat(); buffer[3] = input.readFloat();
								buffer[4] = input.readFloat(); buffer[5] = input.readFloat();
								buffer[6] = buffer[7] = 0; buffer[8] = 1f;
								matrix.setValues(buffer);
								break;
							}
							
							i = input.readInt();
						}
						gradientMatrix = matrix;
					}
					break;
				}
				
				tag = input.readInt();
			}
			
			// Entries up to END_GROUP are read; only COLOR_STOP entries add an offset and colour,
			// and each entry is followed by two ints that are skipped.
			int[] c = gradientColors;
			float[] o = gradientOffsets;
			
			i = 0;
			tag = input.readInt();
			while (tag != PICTURE_OP_END_GROUP)
			{
				if (tag == PICTURE_OP_GRADIENT_COLOR_STOP)
				{
					// On growth, both arrays are copied and the fields point to the new buffers,
					// so the copies at the end read the current data.
					if (i == o.length)
					{
						float[] buffer = new float[o.length + 8];
						System.arraycopy(gradientOffsets, 0, buffer, 0, i);
						o = gradientOffsets = buffer;
						
						int[] cbuffer = new int[i + 8];
						System.arraycopy(gradientColors,0,cbuffer,0,i);
						c = gradientColors = cbuffer;
					}
					o[i] = input.readFloat();
					int color = input.readInt();
					if (hasColorTransform)
					{
						if (colorMap != null) {
							color = mapColor(color);
						}
						if (colorMatrix != null) {
							color = DrawUtils.applyColorMatrixToColor(color, colorMatrix);
						}
					}
					c[i++] = color;
				}
				// These two ints are consumed for every entry, stop or not.
				input.readInt();
				input.readInt();
				tag = input.readInt();
			}
			
			// The gradient constructors take the array lengths as the stop count, so exact-length
			// copies are made.
			o = new float[i]; System.arraycopy(gradientOffsets, 0, o, 0, i);
			c = new int[i]; System.arraycopy(gradientColors, 0, c, 0, i);

			Shader shader = null;
			if (op == PICTURE_OP_GRADIENT_LINEAR)
				shader = new LinearGradient(x0,y0,x1,y1,c,o,tileMode);
			else if (op == PICTURE_OP_GRADIENT_RADIAL)
				shader = new RadialGradient(x0, y0, x1, c, o, tileMode);
			if (shader != null && gradientMatrix != null)
				shader.setLocalMatrix(gradientMatrix);
			
			// A later gradient with the same id replaces the earlier shader.
			shaders.put(id, shader);
		}
		else
		{
		Paint strokePaint = this.strokePaint;
		Paint fillPaint = this.fillPaint;
		
		Path path = currentPath;
		// When collecting, the first shape stores currentPath itself in this.path; it is swapped
		// for a copy before this op resets currentPath, so the merged geometry is not lost.
		if (path == this.path)
			this.path = new Path(path);
		
		Canvas canvas = this.canvas;
		boolean isTransformed;
		
		// Snapshot of the state that attributes may change; it is restored after drawing when a
		// canvas is present.
		Path.FillType fillType = path.getFillType();
		Paint.Cap lineCap = strokePaint.getStrokeCap();
		Paint.Join lineJoin = strokePaint.getStrokeJoin();
		float lineMiter = strokePaint.getStrokeMiter();
		float lineWidth = strokePaint.getStrokeWidth();
		int strokeColor = strokePaint.getColor();
		Shader strokeShader = strokePaint.getShader();
		boolean strokeEnabled = this.strokeEnabled;
		int fillColor = fillPaint.getColor();
		Shader fillShader = fillPaint.getShader();
		boolean fillEnabled = this.fillEnabled;
		
		isTransformed = false;
		
		// isShape: the element has geometry to draw; canFill: the geometry may be filled
		final boolean isShape;
		final boolean canFill;
		
		switch (op)
		{
		case PICTURE_OP_OVAL:
		{
			RectF bounds = new RectF();
			bounds.left = input.readFloat();
			bounds.top = input.readFloat();
			bounds.right = input.readFloat();
			bounds.bottom = input.readFloat();
			path.reset();
			path.addOval(bounds,Path.Direction.CW);
			isShape = true;
			canFill = true;
		}
			break;
		case PICTURE_OP_RECTANGLE:
		{
			float left, top, right, bottom;
			left = input.readFloat(); top = input.readFloat();
			right = input.readFloat(); bottom = input.readFloat();
			path.reset();
			path.addRect(left,top,right,bottom,Path.Direction.CW);
			isShape = true;
			canFill = true;
		}
			break;
		case PICTURE_OP_CIRCLE:
		{
			float cx, cy, radius;
			cx = input.readFloat(); cy = input.readFloat();
			radius = input.readFloat();
			path.reset();
			path.addCircle(cx,cy,radius,Path.Direction.CW);
			isShape = true;
			canFill = true;
		}
			break;
		case PICTURE_OP_ROUNDED_RECTANGLE:
		{
			RectF bounds = new RectF();
			bounds.left = input.readFloat();
			bounds.top = input.readFloat();
			bounds.right = input.readFloat();
			bounds.bottom = input.readFloat();
			float rx = input.readFloat();
			float ry = input.readFloat();
			path.reset();
			path.addRoundRect(bounds,rx,ry,Path.Direction.CW);
			isShape = true;
			canFill = true;
		}
			break;
		case PICTURE_OP_LINE: {
			float x0, y0, x1, y1;
			x0 = input.readFloat(); y0 = input.readFloat();
			x1 = input.readFloat(); y1 = input.readFloat();
			path.reset();
			path.moveTo(x0,y0);
			path.lineTo(x1,y1);
			isShape = true;
			canFill = false;
		}
			break;
		case PICTURE_OP_POLYGON:
		case PICTURE_OP_POLYLINE:
		{
			int i, n = input.readInt();
			
			// A count of zero or less reads no points and leaves the element with nothing to draw.
			if (n > 0)
			{
				path.reset();
				path.moveTo(input.readFloat(),input.readFloat());
				for (i = 1; i < n; ++i)
					path.lineTo(input.readFloat(),input.readFloat());
				
				isShape = true;
				canFill = (op != PICTURE_OP_POLYLINE);
				
				if (op == PICTURE_OP_POLYGON)
					path.close();
			}
			else
			{
				isShape = false;
				canFill = true;
			}
		}
			break;
			
		case PICTURE_OP_DRAWING_PATH:
		{
			int cmd;
		
			path.reset();
			
			// Commands are single bytes compared with ASCII letters; an unknown byte reads no
			// operands and is skipped.
			cmd = input.readByte();
			while (cmd != PATH_END)
			{
				switch (cmd)
				{
				case PATH_CURVE_TO:
				{
					float c1x, c1y, c2x, c2y, x, y;
					c1x = input.readFloat();
					c1y = input.readFloat();
					c2x = input.readFloat();
					c2y = input.readFloat();
					x = input.readFloat();
					y = input.readFloat();
					path.cubicTo(c1x,c1y,c2x,c2y,x,y);
				}
					break;
				case PATH_QUAD_TO:
				{
					float cx, cy, x, y;
					cx = input.readFloat();
					cy = input.readFloat();
					x = input.readFloat();
					y = input.readFloat();
					path.quadTo(cx,cy,x,y);
				}
					break;

				case PATH_LINE_TO:
				{
					float x, y;
					x = input.readFloat();
					y = input.readFloat();
					path.lineTo(x,y);
				}
					break;
				case PATH_MOVE_TO:
					path.moveTo(input.readFloat(),input.readFloat());
					break;
				case PATH_CLOSE:
				case PATH_CLOSE_ALT:
					path.close();
					break;
				}
				
				cmd = input.readByte();
			}
			
			isShape = true;
			canFill = true;
		}
			break;
			
		default:
			isShape = false;
			canFill = true;
			break;
		}

		// Attributes are applied after the geometry, so the fill-rule attribute changes the path
		// just built.
		int attr = input.readInt();
		while (attr != PICTURE_OP_END_ATTRIBUTES)
		{
			switch (attr)
			{
			case PICTURE_OP_FILL: this.fillEnabled = readPaint(fillPaint); break;
			case PICTURE_OP_STROKE: this.strokeEnabled = readPaint(strokePaint); break;
			case PICTURE_OP_LINE_WIDTH: strokePaint.setStrokeWidth(input.readFloat()); break;
			case PICTURE_OP_MITER: strokePaint.setStrokeMiter(input.readFloat()); break;
			
			case PICTURE_OP_LINE_CAPS:
			{
				int style = input.readInt();
				if (style == Cap_ROUND) strokePaint.setStrokeCap(Paint.Cap.ROUND);
				else if (style == Cap_SQUARE) strokePaint.setStrokeCap(Paint.Cap.SQUARE);
				else if (style == Cap_BUTT) strokePaint.setStrokeCap(Paint.Cap.BUTT);
			}
				break;
				
			case PICTURE_OP_LINE_JOINS:
			{
				int style = input.readInt();
				if (style == Join_ROUND) strokePaint.setStrokeJoin(Paint.Join.ROUND);
				else if (style == Join_MITER) strokePaint.setStrokeJoin(Paint.Join.MITER);
				else if (style == Join_BEVEL) strokePaint.setStrokeJoin(Paint.Join.BEVEL);
			}
				break;

			case PICTURE_OP_STROKE_ALPHA:
				// The float is taken as 0 to 1 and truncated, e.g. 0.5 gives alpha 127; a later
				// colour from readPaint is opaque again.
				strokePaint.setAlpha((int) (255f*input.readFloat()));
				break;
			case PICTURE_OP_FILL_ALPHA:
				fillPaint.setAlpha((int) (255f*input.readFloat()));
				break;
				
			case PICTURE_OP_FILL_STYLE:
			{
				int rule = input.readInt();
				if (rule == FillRule_EVEN_ODD)
					path.setFillType(Path.FillType.EVEN_ODD);
				else if (rule == FillRule_NON_ZERO)
					path.setFillType(Path.FillType.WINDING);
			}
				break;
				
			case PICTURE_OP_MATRIX_TRANSFORM:
			{
				Matrix matrix = this.matrix;
				// this.matrix is created on first use. When no ROW follows, its previous values are
				// reused.
				float[] buffer = new float[9];
				
				// buffer is new and zero-filled on each attribute, so only a ROW entry changes the
				// matrix values.
				if (matrix == null)
					this.matrix = matrix = new Matrix();
				
				attr = input.readInt();
				while (attr != PICTURE_OP_MATRIX_END)
				{
					switch (attr)
					{
					case PICTURE_OP_MATRIX_ROW:
						buffer[0] = input.readFloat(); buffer[1] = input.readFloat();
						buffer[2] = input.readFloat(); buffer[3] = input.readFloat();
						buffer[4] = input.readFloat(); buffer[5] = input.readFloat();
						buffer[6] = buffer[7] = 0; buffer[8] = 1f;
						matrix.setValues(buffer);
						break;
					}
					
					attr = input.readInt();
				}
				isTransformed = true;
			}
				break;
			}
			
			attr = input.readInt();
		}
		
		// With a canvas the transform is pushed and scopes this element and its children; without
		// one it is baked into the path points.
		if (isTransformed)
		{
			if (canvas != null)
			{
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.concat(matrix);
			} else {
				path.transform(matrix);
			}
		}

		// without a canvas the geometry is collected into a single path
		if (canvas == null && isShape)
		{
			// The first shape is kept by reference and later ones are appended, so the next op's
			// currentPath check makes the copy.
			if (this.path == null) this.path = path;
			else
				this.path.addPath(path);
		}
		
		// For a non-group element this int is read and discarded, so each element must end with
		// one extra int; for a group it starts the child loop.
		int next = input.readInt();
		if (op == PICTURE_OP_BEGIN_GROUP)
		{
			while (next != PICTURE_OP_END_GROUP)
			{
				executeOp(next);
				next = input.readInt();
			}
		}
		
		// Children are drawn before their group's own shape, since the recursion above runs first.
		if (canvas != null)
		{
			if (isShape) {
				if (canFill && this.fillEnabled)
					canvas.drawPath(path,fillPaint);
				if (this.strokeEnabled)
					canvas.drawPath(path,strokePaint);
			}
		
			if (isTransformed)
				canvas.restore();

			// The restore is limited to canvas mode, so when collecting a shape, attributes carry
			// on to later elements.
			path.setFillType(fillType);
			
			strokePaint.setStrokeCap(lineCap);
			strokePaint.setStrokeJoin(lineJoin);
			strokePaint.setStrokeMiter(lineMiter);
			strokePaint.setStrokeWidth(lineWidth);
			this.strokeEnabled = strokeEnabled;
			strokePaint.setColor(strokeColor);
			strokePaint.setShader(strokeShader);
			this.fillEnabled = fillEnabled;
			fillPaint.setColor(fillColor);
			fillPaint.setShader(fillShader);
		}
		}
	}

}
