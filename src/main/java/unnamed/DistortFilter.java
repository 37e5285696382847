/*
 * Distorts the image by drawing it as a triangle mesh whose texture coordinates stay on an even
 * grid over the bitmap, while the vertices are displaced around the handle center within radius.
 * onActivated must run first to allocate the arrays and the shader paint. lockDrag and unlockDrag
 * then switch between two meshes: a half-resolution one drawn directly on each frame during a
 * drag, and the full one, which onValueChanged renders once into a layer slot for drawFilter to
 * show. Each onValueChanged resets the clip region touched by the previous call to the rest grid,
 * computes a new clip and applies the displacement chosen by type2.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.FloatMath;

import com.ixrerel.picsayfree.R;

public class DistortFilter
	extends HandleOverlay
{
	// Geometry data.
	float[] vertices;
	/**
	 * texCoords and indices hold the undistorted full grid in bitmap pixels and are rebuilt only
	 * when onActivated runs with save false, while vertices holds the displaced mesh in view
	 * units.
	 */
	float[] texCoords;
	short[] indices;

	// Preview geometry data.
	float[] previewVertices;
	short[] previewIndices;

	// Desired size of mesh.
	int gridWidth;
	int gridHeight;

	// Actual size of mesh.
	int meshCols;
	int meshRows;

	// Prepared data for partial mesh updates.
	int clipLeft;
	int clipRight;
	int clipTop;
	int clipBottom;

	// Mesh cells per view unit.
	float scaleX;
	float scaleY;

	/**
	 * -1 means no layer slot is held; restart releases the slot and sets this back to -1.
	 */
	int textureId = -1;
	/**
	 * Distortion type 0 to 3 chosen in onValueChanged's switch; stored by saveSettings and clamped
	 * by loadSettings.
	 */
	int type2 = 1;
	Paint paint3;

	DistortFilter()
	{
		// Packs four ASCII characters into one int type code; the handle starts centered, with
		// radius 0.4 and value 75.
		super('d' << 24 | 'i' << 16 | 's' << 8 | 't', 0);
		centerX = 0.5f;
		centerY = 0.5f;
		radius = 0.4f;
		rotation = 0.0f;
		value = 75.0f;
	}

	private void buildGrid(float[] vertices,short[] indices,int cols,int rows)
	{
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		float cellWidth = width / cols;
		float cellHeight = height / rows;

		float ypos = 0;
		int count = 0;

		// Lays out rows + 1 rows of cols + 1 x,y pairs; the last column is written as width
		// directly rather than accumulated.
		for (int i = 0; i <= rows; i++) {
			// We want no fp inaccuracies here.
			if (i == rows) ypos = height;

			float xpos = 0;
			for (int j = 0; j < cols; j++) {
				vertices[count++] = xpos;
				vertices[count++] = ypos;
				xpos += cellWidth;
			}

			vertices[count++] = width;
			vertices[count++] = ypos;
			ypos += cellHeight;
		}

		int vertexIx = 0;
		count = 0;

		// Each cell becomes two triangles, top-left, bottom-left, bottom-right and top-left,
		// bottom-right, top-right; with cols 2, cell 0 uses vertices 0,3,4 and 0,4,1.
		int cols1 = cols + 1;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				indices[count++] = (short) (vertexIx + 0);
				indices[count++] = (short) (vertexIx + cols1);
				indices[count++] = (short) (vertexIx + cols1 + 1);
				indices[count++] = (short) (vertexIx + 0);
				indices[count++] = (short) (vertexIx + cols1 + 1);
				indices[count++] = (short) (vertexIx + 1);
				vertexIx++;
			}
			// Skips the row's last vertex, which starts no cell.
			vertexIx++;
		}
	}

	@Override
	public void applyFilter()
	{
		// Draws with the full-resolution texCoords and indices, whose layout matches vertices only
		// while meshCols equals gridWidth, as unlockDrag sets it.
		Canvas canvas = beginDraw(false, false, true);
		canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.length, vertices, 0, texCoords, 0, null, 0, indices, 0, indices.length, paint3);
		releaseBitmaps();
	}

	@Override
	protected void onValueChanged()
	{
		// Restores the region displaced by the previous call first, so every vertex outside the
		// current clip stays at rest and the apply methods below read rest positions, not ones
		// already displaced.
		updateVertices(clipLeft, clipTop, clipRight, clipBottom);

		// Clamping to 1 and meshCols - 1 leaves the outer ring of vertices untouched, so the image
		// edges stay fixed; with meshCols 44, a computed right of 50 becomes 43.
		int clipLeft = (int) ((centerX - radius) * scaleX);
		if (clipLeft < 1) clipLeft = 1;
		int clipRight = (int) ((centerX + radius) * scaleX);
		if (clipRight >= meshCols) clipRight = meshCols - 1;
		int clipTop = (int) ((centerY - radius) * scaleY);
		if (clipTop < 1) clipTop = 1;
		int clipBottom = (int) ((centerY + radius) * scaleY);
		if (clipBottom >= meshRows) clipBottom = meshRows - 1;

		this.clipLeft = clipLeft;
		this.clipRight = clipRight;
		this.clipTop = clipTop;
		this.clipBottom = clipBottom;

		if (value != 0) {
			// Displace the mesh vertices for the chosen distortion type.
			switch (type2) {
				// Type 0 uses the push formula for positive values and the pinch formula for
				// negative ones.
				case 0: {
					if (value > 0) {
						applyPush(clipLeft, clipTop, clipRight, clipBottom);
					}
					else {
						applyPinch(clipLeft, clipTop, clipRight, clipBottom);
					}
					break;
				}

				case 1: {
					applyBulge(clipLeft, clipTop, clipRight, clipBottom);
					break;
				}

				case 2: {
					applyLinear(clipLeft, clipTop, clipRight, clipBottom);
					break;
				}

				case 3: {
					applyTwirl(clipLeft, clipTop, clipRight, clipBottom);
					break;
				}
			}

			// While unlocked, the full mesh is drawn once into the layer slot, offset by the
			// slot's rect, clipped to srcRect and scaled by the inverse of offsetX and offsetY;
			// drawFilter then scales that layer back up.
			if (!locked) {
				// Render the filter in background if needed.
				Canvas canvas = ImageSession.layerCanvases[textureId];
				canvas.save();
				canvas.translate(ImageSession.layerRects[textureId].left, ImageSession.layerRects[textureId].top);
				canvas.clipRect(srcRect);
				canvas.scale(1.0f / offsetX, 1.0f / offsetY);
				canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.length, vertices, 0, texCoords, 0, null, 0, indices, 0, indices.length, paint3);
				canvas.restore();
			}
		}

		super.onValueChanged();
	}

	@Override
	protected void lockDrag()
	{
		// The drag preview halves the mesh to match previewVertices and previewIndices and turns
		// off bitmap filtering; the clip spans the whole mesh so the next onValueChanged resets
		// every vertex into the new layout.
		meshCols = gridWidth / 2;
		meshRows = gridHeight / 2;

		scaleX = meshCols / viewWidth;
		scaleY = meshRows / viewHeight;

		clipLeft = 0;
		clipRight = meshCols;
		clipTop = 0;
		clipBottom = meshRows;

		locked = true;
		paint3.setFilterBitmap(false);
	}

	@Override
	protected void unlockDrag()
	{
		// Returns to the full mesh used by texCoords and indices; the full clip again forces a
		// complete reset.
		locked = false;

		meshCols = gridWidth;
		meshRows = gridHeight;

		scaleX = meshCols / viewWidth;
		scaleY = meshRows / viewHeight;

		clipLeft = 0;
		clipRight = meshCols;
		clipTop = 0;
		clipBottom = meshRows;

		paint3.setFilterBitmap(true);
	}

	@Override
	public int getLevelCount()
	{
		return R.string.filter_distort;
	}

	@Override
	public void onSelectIndex(int level)
	{
		// Entering type 3 scales value by 0.9 and leaving it divides, so 100 becomes 90 and back,
		// staying inside the ±90 twirl range.
		if (level == type2) return;

		if (level == 3) {
			value *= 0.9f;
		}
		else if (type2 == 3) {
			value /= 0.9f;
		}
		type2 = level;
		onValueChanged();
	}

	void updateVertices(int clipLeft,int clipTop,int clipRight,int clipBottom)
	{
		// Writes rest positions for the inclusive clip rectangle, so vertex (x, y) goes to x *
		// viewWidth / meshCols, y * viewHeight / meshRows; the start offset counts meshCols + 1
		// vertices per row and two floats per vertex.
		float[] vertices = this.vertices;

		float vertexStepVertical = viewHeight / meshRows;

		float vertexStepHorizontal = viewWidth / meshCols;

		int rowLength = meshCols + 1;

		int row = (rowLength * clipTop + clipLeft) * 2;

		for (int y = clipTop; y <= clipBottom; y++) {
			float vertexRow = y * vertexStepVertical;

			int index = row;
			for (int x = clipLeft; x <= clipRight; x++) {
				vertices[index++] = x * vertexStepHorizontal;
				vertices[index++] = vertexRow;
			}

			row += rowLength * 2;
		}
	}

	@Override
	public void loadSettings(SharedPreferences settings)
	{
		int filterType = settings.getInt("filter_dist_type", 1);
		// Kept to 0..3, the types the switch in onValueChanged handles.
		if (filterType < 0) {
			filterType = 0;
		}
		else if (filterType > 3) {
			filterType = 3;
		}
		this.type2 = filterType;
	}

	@Override
	public void drawFilter(Canvas g)
	{
		g.save();
		g.concat(matrix);

		// When locked, the half mesh is drawn every frame, with previewVertices, built in bitmap
		// pixels, as texture coordinates; when unlocked, the layer rendered by onValueChanged is
		// drawn instead.
		if (value != 0) {
			if (locked) {
				g.clipRect(0, 0, viewWidth, viewHeight);
				g.drawVertices(Canvas.VertexMode.TRIANGLES, previewVertices.length, vertices, 0, previewVertices, 0, null, 0, previewIndices, 0, previewIndices.length, paint3);
			}
			else {
				g.scale(offsetX, offsetY);
				g.drawBitmap(ImageSession.layerBitmaps[textureId], ImageSession.layerRects[textureId], srcRect, paint);
			}
		}
		else {
			g.drawBitmap(bitmap, 0, 0, paint);
		}

		super.drawFilter(g);
	}

	@Override
	public void onVisibilityChanged(boolean show)
	{
		super.onVisibilityChanged(show);
		// The grid gets 44 cells along the longer view side and 32 along the shorter; onActivated
		// sizes its arrays from these.
		if (viewHeight < viewWidth) {
			gridWidth = 44;
			gridHeight = 32;
		}
		else {
			gridWidth = 32;
			gridHeight = 44;
		}
	}

	void applyBulge(int clipLeft,int clipTop,int clipRight,int clipBottom)
	{
		// Local radius shadows the field and holds 1 / r. For a vertex at distance len < r, the
		// factor reduces to (len / r - 1) * strength, which is zero at the rim. Example: value 75,
		// r 0.4, len 0.2 gives (0.5 - 1) * -0.75 = 0.375, so the offset grows from 0.2 to 0.275.
		// Vertices within 0.001 of the center are skipped, which avoids dividing by zero.
		float[] vertices = this.vertices;

		float r = radius;
		float r2 = r * r;
		float radius = 1.0f / r;
		float strength = -this.value * 0.01f;
		float vx = centerX;
		float vy = centerY;
		int rowLength = meshCols + 1;
		int rowIndex = clipTop * rowLength;
		int row = rowIndex * 2 + clipLeft * 2;

		for (int y = clipTop; y <= clipBottom; y++) {
			int index = row;
			for (int x = clipLeft; x <= clipRight; x++) {
				float x2 = vertices[index + 0] - vx;
				float y2 = vertices[index + 1] - vy;
				float dist = x2 * x2 + y2 * y2;
				if (dist < r2 && dist > 0.000001f) {
					float len = FloatMath.sqrt(dist);
					float fact = (dist * radius - len) / len * strength;
					vertices[index + 0] += x2 * fact;
					vertices[index + 1] += y2 * fact;
				}
				index += 2;
			}
			row += rowLength * 2;
		}
	}

	@Override
	public void saveSettings(SharedPreferences settings)
	{
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt("filter_dist_type", type2);
		edit.commit();
	}

	@Override
	public void onActivated(boolean save)
	{
		// Each grid point takes two floats, so 44 by 32 needs 45 * 33 * 2 = 2970 floats and 44 *
		// 32 * 6 = 8448 indices, with the highest index 1484 well within short range; gridWidth
		// and gridHeight must be set before this runs.
		int vertexCount = (gridWidth + 1) * (gridHeight + 1) * 2;
		int indexCount = gridWidth * gridHeight * 6;

		vertices = new float[vertexCount];

		// With save true, the earlier texCoords, indices and layer slot are kept, and only
		// vertices and the preview grid are rebuilt.
		if (!save) {
			texCoords = new float[vertexCount];
			indices = new short[indexCount];

			buildGrid(texCoords, indices, gridWidth, gridHeight);
			textureId = ImageSession.chooseFreeSlot(false);
		}

		// Half the cells each way, matching the mesh size lockDrag sets.
		int previewGridWidth = gridWidth / 2;
		int previewGridHeight = gridHeight / 2;

		int previewVertexCount = (previewGridWidth + 1) * (previewGridHeight + 1) * 2;
		int previewIndexCount = previewGridWidth * previewGridHeight * 6;

		previewVertices = new float[previewVertexCount];
		previewIndices = new short[previewIndexCount];

		buildGrid(previewVertices, previewIndices, previewGridWidth, previewGridHeight);

		paint3 = new Paint();
		// The shader samples by bitmap pixel, the unit buildGrid produces; CLAMP repeats edge
		// pixels for coordinates outside the bitmap.
		paint3.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		super.onActivated(save);
	}

	@Override
	public void restart()
	{
		// Releases the layer slot taken in onActivated, if one is held.
		if (textureId >= 0) {
			ImageSession.invalidateLayer(textureId);
			textureId = -1;
		}
	}

	void applyPinch(int clipLeft,int clipTop,int clipRight,int clipBottom)
	{
		// Moves a vertex at distance len toward r * (1 - sqrt(1 - len / r)), weighted by strength,
		// which is positive here because value is negative. Example: r 0.4, len 0.2 and value -100
		// give a target of 0.117, pulling the vertex inward; at len = r the target equals len.
		float[] vertices = this.vertices;

		float r = radius;
		float r2 = r * r;
		float radius = 1.0f / r;
		float strength = -this.value * 0.01f;
		float sqrt;
		float vx = centerX;
		float vy = centerY;
		int rowLength = meshCols + 1;
		int rowIndex = clipTop * rowLength;
		int row = rowIndex * 2 + clipLeft * 2;

		for (int y = clipTop; y <= clipBottom; y++) {
			int index = row;
			for (int x = clipLeft; x <= clipRight; x++) {
				float x2 = vertices[index + 0] - vx;
				float y2 = vertices[index + 1] - vy;
				float dist = x2 * x2 + y2 * y2;
				if (dist < r2 && dist > 0.000001f) {
					dist = FloatMath.sqrt(dist);
					sqrt = FloatMath.sqrt(1.0f - dist * radius);
					float fact = (r * (1.0f - sqrt) - dist) / dist * strength;
					vertices[index + 0] += x2 * fact;
					vertices[index + 1] += y2 * fact;
				}
				index += 2;
			}
			row += rowLength * 2;
		}
	}

	@Override
	public void onRestart(boolean save)
	{
		restart();
	}

	void applyPush(int clipLeft,int clipTop,int clipRight,int clipBottom)
	{
		// The target distance is sqrt(len / r) * r, weighted by strength. Example: r 0.4, len 0.2
		// and value 100 give 0.283, moving the vertex outward; at the rim the target equals len.
		float[] vertices = this.vertices;

		float r = radius;
		float r2 = r * r;
		float radius = 1.0f / r;
		float strength = this.value * 0.01f;
		float vx = centerX;
		float vy = centerY;
		int rowLength = meshCols + 1;
		int rowIndex = clipTop * rowLength;
		int row = rowIndex * 2 + clipLeft * 2;

		for (int y = clipTop; y <= clipBottom; y++) {
			int index = row;
			for (int x = clipLeft; x <= clipRight; x++) {
				float x2 = vertices[index + 0] - vx;
				float y2 = vertices[index + 1] - vy;
				float dist = x2 * x2 + y2 * y2;
				if (dist < r2 && dist > 0.000001f) {
					dist = FloatMath.sqrt(dist);
					float fact = (FloatMath.sqrt(dist * radius) * r - dist) / dist * strength;
					vertices[index + 0] += x2 * fact;
					vertices[index + 1] += y2 * fact;
				}
				index += 2;
			}
			row += rowLength * 2;
		}
	}

	void applyTwirl(int clipLeft,int clipTop,int clipRight,int clipBottom)
	{
		// Rotates each vertex about the center by value degrees (0.017453292 is π / 180) scaled by
		// 1 - len / r, so value 90 at len 0.2, r 0.4 turns it 45 degrees; positions are written
		// outright, not added.
		float[] vertices = this.vertices;

		float r = radius;
		float r2 = r * r;
		float radius = 1.0f / r;
		float strength = this.value * 0.017453292f;
		float vx = centerX;
		float vy = centerY;
		int rowLength = meshCols + 1;
		int rowIndex = clipTop * rowLength;
		int row = rowIndex * 2 + clipLeft * 2;

		for (int y = clipTop; y <= clipBottom; y++) {
			int index = row;
			for (int x = clipLeft; x <= clipRight; x++) {
				float x2 = vertices[index + 0] - vx;
				float y2 = vertices[index + 1] - vy;
				float dist = x2 * x2 + y2 * y2;
				if (dist < r2 && dist > 0.000001f) {
					dist = FloatMath.sqrt(dist);
					float angle = (1.0f - dist * radius) * strength;
					float cosa = FloatMath.cos(angle);
					float sina = FloatMath.sin(angle);
					vertices[index + 0] = vx + x2 * cosa - y2 * sina;
					vertices[index + 1] = vy + x2 * sina + y2 * cosa;
				}
				index += 2;
			}
			row += rowLength * 2;
		}
	}

	void applyLinear(int clipLeft,int clipTop,int clipRight,int clipBottom)
	{
		// (rvx, rvy) is the axis at rotation degrees scaled to length r, and pos is the offset's
		// projection on it divided by r squared, so |pos| < 1 keeps vertices within r along the
		// axis; with rotation 0, rvx is 0 and pos is dy / r.
		float[] vertices = this.vertices;

		float r = radius;
		float r2 = r * r;
		float r2mul = 1.0f / r2;
		float strength = this.value * 0.01f;
		float vx = centerX;
		float vy = centerY;
		float angle = rotation * 0.017453292f;
		float rvx = -r * FloatMath.sin(angle);
		float rvy = +r * FloatMath.cos(angle);
		int rowLength = meshCols + 1;
		int rowIndex = clipTop * rowLength;
		int row = rowIndex * 2 + clipLeft * 2;

		if (strength < 0.0f) {
			for (int y = clipTop; y <= clipBottom; y++) {
				int index = row;
				for (int x = clipLeft; x <= clipRight; x++) {
					float px = vertices[index + 0];
					float py = vertices[index + 1];

					float dx = px - vx;
					float dy = py - vy;

					float pos = (dx * rvx + dy * rvy) * r2mul;

					if (pos < 1 && pos > -1) {
						// (a, b) is the nearest point on the axis and (x2, y2) the perpendicular
						// offset; maxDist is the squared half-width of the radius-r circle at that
						// point and serves as the local radius.
						float a = pos * rvx + vx;
						float b = pos * rvy + vy;

						float x2 = px - a;
						float y2 = py - b;

						float dist = x2 * x2 + y2 * y2;

						float ac = (pos * r);

						float maxDist = r2 - ac * ac;

						if (dist < maxDist && dist > 0.000001f) {
							float max = FloatMath.sqrt(maxDist);
							dist = FloatMath.sqrt(dist);
							float sqrt = FloatMath.sqrt(1.0f - dist / max);
							// Negative values use the pinch formula, pulling vertices toward the
							// axis.
							float fact = (max * (1.0f - sqrt) - dist) / dist * -strength;

							vertices[index + 0] += x2 * fact;
							vertices[index + 1] += y2 * fact;
						}
					}

					index += 2;
				}
				row += rowLength * 2;
			}
		}
		else {
			for (int y = clipTop; y <= clipBottom; y++) {
				int index = row;
				for (int x = clipLeft; x <= clipRight; x++) {
					float px = vertices[index + 0];
					float py = vertices[index + 1];

					float dx = px - vx;
					float dy = py - vy;

					float pos = (dx * rvx + dy * rvy) * r2mul;

					if (pos < 1 && pos > -1) {
						float a = pos * rvx + vx;
						float b = pos * rvy + vy;

						float x2 = px - a;
						float y2 = py - b;

						float dist = x2 * x2 + y2 * y2;

						float ac = (pos * r);

						float maxDist = r2 - ac * ac;

						if (dist < maxDist && dist > 0.000001f) {
							float max = FloatMath.sqrt(maxDist);
							dist = FloatMath.sqrt(dist);
							// Positive values use the push formula, moving vertices away from the
							// axis.
							float sqrt = FloatMath.sqrt(dist / max);
							float fact = (max * sqrt - dist) / dist * strength;

							vertices[index + 0] += x2 * fact;
							vertices[index + 1] += y2 * fact;
						}
					}

					index += 2;
				}
				row += rowLength * 2;
			}
		}
	}

	@Override
	public float getMaxValue()
	{
		// Twirl is limited to ±90 degrees, the other types to ±100.
		return (type2 == 3) ? 90.0f : 100.0f;
	}

	@Override
	public float getMinValue()
	{
		return (type2 == 3) ? -90.0f : -100.0f;
	}

	@Override
	public String getLabel()
	{
		StringBuffer buffer = new StringBuffer(6);
		// Positive values get a leading '+', and type 3 a degree sign, since applyTwirl reads its
		// value as degrees.
		int i = AppHelpers.floatToFixed(value);
		if (i > 0) {
			buffer.append('+');
		}
		buffer.append(i);
		if (type2 == 3) {
			buffer.append('\u00B0');
		}
		return buffer.toString();
	}

	@Override
	public int getLabelColor()
	{
		return 0xFFFFFFFF;
	}

	@Override
	public int getTitleRes()
	{
		return R.array.distortions;
	}

	@Override
	public int getIconRes()
	{
		return type2;
	}
}
