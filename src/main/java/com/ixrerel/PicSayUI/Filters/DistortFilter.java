/*
 * Runs a mesh-warp distortion tool with four modes on a RotateFilter that holds the center,
 * radius, angle, amount and type. onAttach builds the title label and the signed amount slider.
 * onEnabledChanged lazily installs on-image handles and keeps them and the label in step with the
 * filter. drawItem warps a triangle grid textured with the secondary layer and draws it through
 * Canvas.drawVertices. collectOptions, onRangeChanged and drawItem share one mode order (0 bulge,
 * 1 spherize, 2 stretch, 3 twirl), so the three must change together.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import app.core.MutableArray;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.ProgressActivity;
import app.view.ViewController;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.RadialFilter;
import com.ixrerel.PicSay.Filters.RotateFilter;
import com.ixrerel.PicSayUI.SignedValueLabel;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.SCKeyIntAction;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.LabelView;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.Slider;
import com.ixrerel.widget.Element;
import com.ixrerel.widget.ValueLabel;

import java.util.ArrayList;

public class DistortFilter extends AmountFilter
{
	private ValueLabel slider;

	/**
	 * Starts at -1, which no mode uses, so the first onEnabledChanged always rewrites the label
	 * and moves the slider.
	 */
	private int       lastType = -1;
	private LabelView label;

	@Override
	public FilterBase createFilter()
	{
		FilterBase fb = new RotateFilter();
		return fb;
	}

	@Override
	public void onHide()
	{
		// Recenters the filter on the source and sets the radius to 0.4 of its shorter side. For
		// example, 800x600 gives center (400,300) and radius 240.
		RadialFilter r = (RadialFilter) getFilter();
		LayoutItem sp = getHostPanel().getSourceProxy();
		setCenterAndRadius(r, sp, 0.4f);
		super.onHide();
	}

	public void setCenterAndRadius(RadialFilter f, LayoutItem p, float amt)
	{
		float w = p.width;
		float h = p.height;
		float min = w < h ? w : h;
		f.center.set(w / 2, h / 2);
		f.radius = min * amt;
	}

	@Override
	public boolean hasFilter()
	{
		return true;
	}

	@Override
	public boolean isDismissOnTouch()
	{
		return true;
	}


	@Override
	public ViewController createPanel(ProgressActivity parent, PicDocument doc)
	{
		// The host is later cast to TransformedFilterTool in onEnabledChanged and onTextChanged2,
		// so the panel must stay of that type.
		return (TransformedFilterTool) super.buildPanel(parent, doc, new MaskedFilterRenderer(parent));
	}

	@Override
	public int getTitleResId()
	{
		return R.string.filter_distort;
	}

	@Override
	public Object createProxyEffect(BitmapSprite sp, TimImageProxy proxy)
	{
		// The proxy is a fixed icon, not a rendered preview of the warp.
		return super.createIconBitmap(R.drawable.filter_distort);
	}

	@Override
	public void onEnabledChanged(boolean on)
	{
		RotateFilter rf = (RotateFilter) getFilter();

		TransformedFilterTool tool = (TransformedFilterTool) getHost();
		ImageRenderer<?> ird = tool.getOptions();
		// advance() opens the renderer update that endUpdate() closes at the end of this method;
		// the state it returns positions the handles.
		ImageRenderer.RenderState state = ird.advance();
		// Built once: the radial handle, the point drag and the swipe get touches before zoom
		// handling, and the OrbitFilter is the renderer's only element.
		if (controls == null)
		{
			controls = new OrbitFilter();
			PanZoomListener zoom = ird.getZoomController();
			
			ArrayList<PanZoomListener.TouchHandler> th = new ArrayList<PanZoomListener.TouchHandler>(2);
			RadialHandleTool xt = new RadialHandleTool();
			th.add(xt.bind(controls, tool, tool.getContent()));
			th.add(new PointDragTool().bind(controls, tool, tool.getContent()));
			th.add(tool.createSwipeListener());
			zoom.setTouchHandlers(th);
			
			MutableArray<Element> targets = new MutableArray<Element>(1);
			targets.add(controls);
			ird.setElements(targets);
		}
		// While the tool is on, panning is disabled so drags reach the handles; the handles fade
		// in or out to match.
		ird.getZoomController().setPanningEnabled(!on);
		ird.animateAlpha((on ? 1f : 0f), -3.0f);
		controls.scaleAt(rf.center.x, rf.center.y, state);
		controls.setRadius(rf.radius, state);
		controls.setAngle(rf.angle, state);

		// The label is rebuilt only when the mode changes. This needs the label and slider made in
		// onAttach.
		if (rf.type != lastType)
		{
			lastType = rf.type;
			Resources res = AppSession.getContext().getResources();
			
			String type;
			switch (rf.type)
			{
				case 1:
					type = res.getString(R.string.filter_spherize);
					break;
				case 2:
					type = res.getString(R.string.filter_stretch);
					break;
				case 3:
					type = res.getString(R.string.filter_twirl);
					break;
				default:
					type = res.getString(R.string.filter_bulge);
					break;
			}

			String s = res.getString(getTitleResId()) + ": " + type + " ";
			label.setText(s);
			AbsoluteLayout.AbsoluteLayoutParams alt = (AbsoluteLayout.AbsoluteLayoutParams) label.getLayoutParams();
			AbsoluteLayout.AbsoluteLayoutParams alt2 = (AbsoluteLayout.AbsoluteLayoutParams) slider.getLayoutParams();
			float a = 0;
			if (s != null)
				a = label.getPaint().measureText(s);
			// Place the slider right after the label text
			AbsoluteLayout.setFrame(slider, alt.x + (int) a, alt2.y, alt2.width, alt2.height);
		}

		super.onEnabledChanged(on);
		ird.endUpdate();
	}

	@Override
	public void drawItem(Canvas in, int index, ImageRenderer.RenderState target, FilterBase f)
	{
		FilterImageRenderer.RenderState render = (FilterImageRenderer.RenderState) target;
		float w = render.viewWidth;
		float h = render.viewHeight;

		RotateFilter rf = (RotateFilter) f;

		float rad = rf.radius;
		float cx = rf.center.x;
		float cy = rf.center.y;
		float amount = rf.amount;
		float angle = 0;
		int type = rf.type;
		// Only stretch uses the filter angle; every other mode gets 0.
		if (type == 2)
		{
			angle = rf.angle;
		}

		Paint paint = this.paint;
		// The first draw sets up the mesh: 44x32 cells for landscape views, 32x44 otherwise.
		// Texture coordinates span the secondary bitmap and vertices span the view.
		if (paint == null)
		{
			paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			this.paint = paint;
			if (h < w)
			{
				meshWidth = 44;
				meshHeight = 32;
			} else
			{
				meshWidth = 32;
				meshHeight = 44;
			}
			// Over a rendered primary layer (the live view), the mesh is halved (for example
			// 22x16) and bitmap filtering is turned off.
			if (render.getPrimaryLayer() != null)
			{
				meshWidth /= 2;
				meshHeight /= 2;
				paint.setFilterBitmap(false);
			}
			BitmapSprite p = render.getSecondaryLayer();

			initMesh(p.width, p.height);

			Shader shader = new BitmapShader(p.getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			// scaleX and scaleY convert view coordinates to cell units. For example, a 440-wide
			// view with 44 columns gives 0.1. The min/max fields are set to the whole grid so the
			// first fillGrid lays out every vertex.
			scaleX = meshWidth / w;
			scaleY = meshHeight / h;
			minX = 0;
			maxX = meshWidth;
			minY = 0;
			maxY = meshHeight;
		}

		// Reset the region that was warped last time
		fillGrid(minX, minY, maxX, maxY, w, h);

		// The affected cells are the circle's bounding box, clamped to 1..mesh-1 so the outer ring
		// of vertices stays on the image edge. For example, with center x 220, radius 100 and
		// scale 0.1, columns 12..32 are warped.
		int mnx = (int) ((cx - rad) * scaleX);
		if (mnx < 1)
			mnx = 1;
		int mxx = (int) ((cx + rad) * scaleX);
		if (mxx >= meshWidth)
			mxx = meshWidth - 1;
		int mny = (int) ((cy - rad) * scaleY);
		if (mny < 1)
			mny = 1;
		int mxy = (int) ((cy + rad) * scaleY);
		if (mxy >= meshHeight)
			mxy = meshHeight - 1;

		minX = mnx;
		maxX = mxx;
		minY = mny;
		maxY = mxy;

		switch (type)
		{
			case 1:
				spherize(cx, cy, rad, angle, amount, mnx, mny, mxx, mxy);
				break;

			case 2:
				stretch(cx, cy, rad, angle, amount, mnx, mny, mxx, mxy);
				break;

			case 3:
				// Twirl turns the amount into degrees. An amount of 1 gives up to 90 degrees at
				// the center.
				twirl(cx, cy, rad, angle, amount * 90, mnx, mny, mxx, mxy);
				break;

			default:
				bulge(cx, cy, rad, angle, amount, mnx, mny, mxx, mxy);
				break;
		}

		// Android counts vertices here as floats, so texCoords.length (two per point) is passed.
		in.drawVertices(Canvas.VertexMode.TRIANGLES, texCoords.length, vertices, 0, texCoords, 0, null, 0, indices, 0, indices.length, paint);
	}

	void fillGrid(int mnx, int mny, int mxx, int mxy, float w, float h)
	{
		float vertices[] = this.vertices;
		// Writes each vertex in the inclusive cell range back to its regular view position. The
		// rows are (meshWidth+1)*2 floats long.
		float dy = h / meshHeight;
		float dx = w / meshWidth;

		int vi = mny * ((meshWidth + 1) * 2) + mnx * 2;
		int sk = (meshWidth + 1) * 2;
		for (int y = mny; y <= mxy; y++)
		{
			float fy = dy * y;
			int index = vi;
			for (int x = mnx; x <= mxx; x++)
			{
				vertices[index++] = dx * x;
				vertices[index++] = fy;
			}
			vi += sk;
		}
	}

	/**
	 * Created lazily in onEnabledChanged and then reused.
	 */
	OrbitFilter controls;
	Paint       paint = null;

	/**
	 * The inclusive cell range warped on the last draw, which fillGrid resets next time.
	 */
	int   minX;
	int   maxX;
	int   minY;
	int   maxY;
	float scaleX;
	float scaleY;

	int  meshWidth;
	int  meshHeight;
	float[] vertices;

	// Fills a regular grid of w x h cells over (0,0)-(r,b) and its triangle indices
	public static void buildMesh(float verts[], short indices[], int w, int h, float r,
															 float b)
	{

		float y = 0;
		float dx = r / w;
		float dy = b / h;

		int index = 0;
		for (int i = 0; i <= h; i++)
		{
			float x = 0;
			if (i == h)
				y = b;
			for (int j = 0; j < w; j++)
			{
				verts[index++] = x;
				verts[index++] = y;
				x += dx;
			}
			verts[index++] = r;
			verts[index++] = y;
			y += dy;
		}

		int q;

		int indi = 0;
		q = 0;
		for (int j = 0; j < h; j++)
		{
			for (int i = 0; i < w; i++)
			{
				indices[indi++] = (short) q;
				indices[indi++] = (short) (q + w + 1);
				indices[indi++] = (short) (q + w + 2);
				indices[indi++] = (short) q;
				indices[indi++] = (short) (q + w + 2);
				indices[indi++] = (short) (q + 1);
				q += 1;

			}
			q += 1;
		}
	}

	public void initMesh(float w, float h)
	{
		// For example, a 44x32 mesh holds 45*33 = 1485 points, so 2970 floats per array and 8448
		// indices. These are well within the short index range.
		int size = (meshWidth + 1) * (meshHeight + 1);
		int indsize = meshWidth * meshHeight * 6;
		vertices = new float[size * 2];
		texCoords = new float[size * 2];
		indices = new short[indsize];
		buildMesh(texCoords, indices, meshWidth, meshHeight, w, h);
	}

	float   texCoords[];
	short[] indices;

	@Override
	void onRangeChanged(int newValue, int val)
	{
		// The offset from val selects the mode in collectOptions order. Values outside 0..3 are
		// ignored; a valid one is applied as an undoable "type" change that restarts rendering.
		int index = newValue - val;
		if (index >= 0 && index < 4)
		{
			SCKeyIntAction ai = SCKeyIntAction.create("type");
			ai.setValue(index);
			getHost().getContent().applyAndRestart(ai);
		}
	}

	// Rotates points around the center, more strongly near the center
	protected void twirl(float cx, float cy, float rad, float angle, float amt, int minx, int miny,
										 int maxx, int maxy)
	{
		// The same array serves as input and output. Each vertex is read once and then
		// overwritten, so no copy is needed.
		float orig_verts[] = vertices;

		float rsq = rad * rad;
		float ra = 1f / rad;
		float ta = (float) (amt * Math.PI / 180.0);
		int vi = miny * ((meshWidth + 1) * 2) + minx * 2;
		int sk = (meshWidth + 1) * 2;
		for (int y = miny; y <= maxy; y++)
		{
			int index = vi;
			for (int x = minx; x <= maxx; x++)
			{
				float dx = orig_verts[index + 0] - cx;
				float dy = orig_verts[index + 1] - cy;
				float d2 = dx * dx + dy * dy;
				if ((d2 < rsq) && (d2 > 0.000001f))
				{
					float d = (float) Math.sqrt(d2);
					// The turn falls linearly from the full angle at the center to 0 at the
					// radius. For example, at 90 degrees a point at half the radius turns 45
					// degrees. Points at the exact center are skipped.
					float per = 1 - ra * d;
					float a = per * ta;
					float cos = (float) Math.cos(a);
					float sin = (float) Math.sin(a);
					float dx2 = dx * cos - dy * sin;
					float dy2 = dx * sin + dy * cos;
					orig_verts[index + 0] = cx + dx2;
					orig_verts[index + 1] = cy + dy2;
				}
				index += 2;
			}
			vi += sk;
		}
	}

	// Pushes points away from (or toward) the line through the center at the given angle
	protected void stretch(float cx, float cy, float rad, float angle, float amt, int minx, int miny,
											 int maxx, int maxy)
	{
		float orig_verts[] = vertices;

		float rsq = rad * rad;
		float ara = 1f / rsq;
		float ra = rad;
		int vi = miny * ((meshWidth + 1) * 2) + minx * 2;
		int sk = (meshWidth + 1) * 2;

		float fudge = 0.99f;
		float _amt = amt *= fudge;
		float rangle = (float) ((angle * Math.PI) / 180);
		float siangle = -(float) (ra * Math.sin(rangle));
		float coangle = (float) (ra * Math.cos(rangle));
		for (int y = miny; y <= maxy; y++)
		{
			int index = vi;
			for (int x = minx; x <= maxx; x++)
			{
				float px = orig_verts[index + 0];
				float py = orig_verts[index + 1];
				// Projects the offset on the unit normal (-sin, cos). dsq is that signed distance
				// divided by the radius, so |dsq| < 1 keeps points within one radius of the line.
				float truedsq = (px - cx) * siangle + (py - cy) * coangle;
				float dsq = truedsq * ara;
				if ((dsq < 1) && (dsq > -1))
				{
					// per is the component along the angle's direction. rd is the squared
					// half-chord of the circle at that offset, so pd < rd means inside the circle.
					float perx = px - cx - dsq * siangle;
					float pery = py - cy - dsq * coangle;
					float pd = perx * perx + pery * pery;
					float rd = rsq - (dsq * ra) * (dsq * ra);
					if ((pd < rd) && (pd > 0.000001f))
					{
						rd = (float) Math.sqrt(rd);
						float pt = (float) Math.sqrt(pd);
						// Positive amounts push points out along the direction, and negative ones
						// pull them in, both scaled by 0.99 of the amount. For example, with
						// half-chord 100 and distance 25, amount 1 moves a point to about 49.75,
						// and amount -1 moves it to about 13.5.
						if (amt < 0)
						{
							float t = rd * (1 - (float) Math.sqrt(1 - (pt / rd)));
							float amount = (t - pt) / (pt);
							orig_verts[index + 0] = px + perx * amount * -_amt;
							orig_verts[index + 1] = py + pery * amount * -_amt;
						} else
						{
							float t = rd * ((float) Math.sqrt((pt / rd)));
							float amount = (t - pt) / (pt);
							orig_verts[index + 0] = px + perx * amount * _amt;
							orig_verts[index + 1] = py + pery * amount * _amt;
						}
					}
				}

				index += 2;
			}
			vi += sk;
		}
	}

	private void spherize(float cx, float cy, float rad, float angle, float amt, int minx,
												int miny, int maxx, int maxy)
	{
		float orig_verts[] = vertices;

		float rsq = rad * rad;
		// The new distance is d + amt*d*(1 - d/rad), so points at the radius stay fixed. For
		// example, with radius 100 and amount 0.5, a point at 50 moves to 62.5.
		float per = (-(amt) * (1.0f / rad));
		float coef = 1f + amt;
		int vi = miny * ((meshWidth + 1) * 2) + minx * 2;
		int sk = (meshWidth + 1) * 2;
		for (int y = miny; y <= maxy; y++)
		{
			int index = vi;
			for (int x = minx; x <= maxx; x++)
			{
				float dx = orig_verts[index + 0] - cx;
				float dy = orig_verts[index + 1] - cy;
				float d2 = dx * dx + dy * dy;
				if ((d2 < rsq) && (d2 > 0.000001f))
				{
					float d = (float) Math.sqrt(d2);
					d = (coef * d + (per * d2)) / d;
					dy *= d;
					dx *= d;
					orig_verts[index + 0] = cx + dx;
					orig_verts[index + 1] = cy + dy;
				}
				index += 2;
			}
			vi += sk;
		}
	}

	private void bulge(float cx, float cy, float rad, float angle, float _amt, int minx, int miny,
										 int maxx, int maxy)
	{
		float orig_verts[] = vertices;

		// For amounts of 0 or more, the distance maps to (1-a)d + a*sqrt(rad*d), with a =
		// 0.99*|amount|; this pushes points outward and leaves the rim fixed. For example, with
		// radius 100 and amount 1, a point at 25 goes to 49.75. For negative amounts the same map
		// is applied to the distance from the rim, so a point at 75 goes to 50.25.
		boolean isPinch = _amt >= 0.f;
		float amt = isPinch ? _amt : -_amt;

		amt *= 0.99f;
		float rsq = rad * rad;
		float per = ((float) Math.sqrt(rad) * amt);
		float coef = 1f - amt;
		int vi = miny * ((meshWidth + 1) * 2) + minx * 2;
		int sk = (meshWidth + 1) * 2;
		for (int y = miny; y <= maxy; y++)
		{
			if (isPinch)
			{
				int index = vi;
				for (int x = minx; x <= maxx; x++)
				{
					float dx = orig_verts[index + 0] - cx;
					float dy = orig_verts[index + 1] - cy;
					float d2 = dx * dx + dy * dy;
					if ((d2 < rsq) && (d2 > 0.000001f))
					{
						float d = (float) Math.sqrt(d2);
						d = (coef * d + (per * ((float) Math.sqrt(d)))) / d;
						dy *= d;
						dx *= d;
						orig_verts[index + 0] = cx + dx;
						orig_verts[index + 1] = cy + dy;
					}
					index += 2;
				}
			} else
			{
				int index = vi;
				for (int x = minx; x <= maxx; x++)
				{
					float dx = orig_verts[index + 0] - cx;
					float dy = orig_verts[index + 1] - cy;
					float d2 = dx * dx + dy * dy;
					if ((d2 < rsq) && (d2 > 0.000001f))
					{
						float d = (float) Math.sqrt(d2);

						float per2 = (rad) - d;
						per2 = coef * per2 + per * (float) Math.sqrt(per2);
						float bulgeAmount = (((rad) - per2) / d);
						dy *= bulgeAmount;
						dx *= bulgeAmount;
						orig_verts[index + 0] = cx + dx;
						orig_verts[index + 1] = cy + dy;
					}
					index += 2;
				}
			}
			vi += sk;
		}
	}

	@Override
	public void onTextChanged2(String text)
	{
		TransformedFilterTool tr = (TransformedFilterTool) getHost();
		// Fades out the on-image handles when this event fires.
		tr.getOptions().animateAlpha(0, -3);
	}

	@Override
	public int collectOptions(int index, FilterToolBase.LabelValue[] values) 
	{
		// A null array only counts entries. Either way, four mode labels follow the superclass
		// entries in type order, and the total is returned.
		int a = super.collectOptions(index, values);
		int offx;
		Resources res = null;
		if (values != null)
			res = AppSession.getContext().getResources();
		offx = 0;
		int xoff = a + offx;
		if (values != null)
		{
			FilterToolBase.LabelValue value = new FilterToolBase.LabelValue();
			values[xoff] = value;
			int idx = R.string.filter_bulge;
			String choice = res.getString(idx);
			value.label = choice;
		}
		offx += 1;

		xoff = a  + offx;
		if (values != null)
		{
			FilterToolBase.LabelValue value = new FilterToolBase.LabelValue();
			values[xoff] = value;
			int idx = R.string.filter_spherize;
			String choice = res.getString(idx);
			value.label = choice;
		}
		offx += 1;

		xoff = a + offx;
		if (values != null)
		{
			FilterToolBase.LabelValue value = new FilterToolBase.LabelValue();
			values[xoff] = value;
			int idx = R.string.filter_stretch;
			String choice = res.getString(idx);
			value.label = choice;
		}
		offx += 1;

		xoff = a + offx;
		if (values != null)
		{
			FilterToolBase.LabelValue value = new FilterToolBase.LabelValue();
			values[xoff] = value;
			int idx = R.string.filter_twirl;
			String label = res.getString(idx);
			value.label = label;
		}
		offx += 1;

		return a + offx;
	}

	@Override
	public void onAttach(Context context)
	{
		// The label first names spherize, but lastType of -1 makes the first onEnabledChanged set
		// the real mode.
		label = createLabel(context.getString(getTitleResId()) + ": " + context.getString(R.string.filter_spherize) + " ", 0);
		amountSlider = createSlider();
		slider = createValueLink(context);
		slider = configureRow(slider, 0);

		amountSlider.setValueLink(slider);
	}

	@Override
	ValueLabel createValueLink(Context context)
	{
		SignedValueLabel slider = new SignedValueLabel(context, true, false, 100.0f);
		return slider;
	}

	@Override
	Slider createSlider()
	{
		Slider amountSlider = super.createSlider();
		// A minimum of -1 allows negative amounts, which flip the direction of stretch and bulge
		// and invert spherize.
		amountSlider.setMinimumValue(-1.0f);
		return amountSlider;
	}

	@Override
	public float getAmount()
	{
		return 0.75f;
	}
}
