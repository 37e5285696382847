/*
 * Models one saved picture: a table of layer nodes, a viewport, an optional source image proxy and
 * mask layer, and a thumbnail render cache. load resolves the sibling files through loadProxies,
 * then readFrom parses a header and then typed, length-prefixed chunks into drawables and a bundle
 * node. save writes the same layout back in main-list order. refresh keeps the thumbnail in step
 * with the version stamp. Changes go through getWritableLayers or getLayerCopy, so tables and
 * nodes still referenced elsewhere are copied first.
 */
package com.ixrerel.PicSay;

import IxraRio.CGRect;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import app.core.ErrorInfo;
import app.core.FileNames;
import app.core.GenericArray;
import app.core.MutableArray;
import app.core.ReflectBase;
import app.view.Graphics;
import app.view.Scale;

import com.ixrerel.BundleWriter;
import com.ixrerel.ChunkedDataOutputStream;
import com.ixrerel.PicSay.Tasks.ContentCopyTask;
import com.ixrerel.PicSay.Tasks.RenderLayersTask;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.Document;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.VersionedFile;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.Shared.Tasks.BitmapDrawTask;
import com.ixrerel.Shared.Tasks.DestinationFileTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;

/** Abstraction to a single picture document. */
public class PicDocument extends Document {
	
	public static String sourceImageKey = "sourceImage";
	
	public static String sourceAlphaKey = "sourceAlpha";
	
	/**
	 * Created lazily and possibly shared with a copy's table, so code that changes it goes through
	 * getWritableLayers.
	 */
	private NodeTable layers;
	
	LayoutItem viewport;
	private TimImageProxy imageProxy;
	private BitmapSprite cachedProxy;
	ImageDocument maskLayer;
	
	protected ErrorInfo history;
	/**
	 * Read from the header's last long on load and written back by save; fitToScreen seeds it from
	 * the stamp for a new document.
	 */
	protected long lastUpdateTime;
	FileImageLoader renderCache;
	
	public PicDocument() {
		super();
	}

	public static File findImageFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file = new File(path + ".imd");
			if (!file.exists()) {
				file = null;
			}
		}
		return file;
	}
	
	public static File findMaskFile(String path) {
		File file = new File(path + ".msk");
		if (!file.exists()) {
			file = null;
		}
		return file;
	}
	
	public static File findDataFile(String path) {
		File file = new File(path + ".dat");
		if (!file.exists()) {
			file = null;
		}
		return file;
	}
	
	/**
	 * Works from the path without its extension and fills only proxies that are still null. The
	 * image proxy's versioned name is '#' followed by the found file's extension with a leading
	 * dot, or '#' alone when that extension is empty. The mask layer is created only when a .dat
	 * sibling exists.
	 */
	private void loadProxies(String basepath) {
		basepath = FileNames.stripExtension(basepath);
		if (imageProxy == null) {
			File file = findImageFile(basepath);
			if (file != null) {
				String ext = FileNames.getExtension(file.getPath());
				if (ext.length() > 0) {
					ext = '.' + ext;
				}
				imageProxy = new TimImageProxy();
				Dependable d = Dependable.create(new VersionedFile(getStore().getSource(), '#' + ext), imageProxy);
				imageProxy.setDependable(d);
			}
		}
		if (maskLayer == null) {
			File file = findDataFile(basepath);
			if (file != null) {
				maskLayer = new ImageDocument();
				Dependable d = Dependable.create(new VersionedFile(getStore().getSource(), "#.dat"), maskLayer);
				maskLayer.setMetadata(d);
			}
		}
	}
	
	/**
	 * Opens the path read-write without truncating it and overwrites its first four bytes; any
	 * failure is swallowed.
	 */
	private void createFile(String path) {
		RandomAccessFile outStream = null;
		try {
			outStream = new RandomAccessFile(path, "rw");
			outStream.writeInt(0x70637364); // "pcsd"
		}
		catch (Exception e1) {
			//
		}
		finally {
			if (outStream != null) {
				try {
					outStream.close();
				}
				catch (IOException e2) {
					//
				}
			}
		}
	}
	
	// id of the layer holding the document bundle.
	private final int getLayerType() {
		return 2;
	}
	
	public Node getLayer(int id) {
		return getLayers().get(id);
	}
	
	/**
	 * The viewport is replaced only when the size differs, so an equal size keeps the existing
	 * scale and bounds.
	 */
	public void setViewport(float width, float height) {
		LayoutItem vp = viewport;
		if (vp == null || vp.width != width || vp.height != height) {
			viewport = new LayoutItem().setSize(width, height);
		}
	}
	
	@Override
	public void onResult(ErrorInfo result) {
		this.history = result;
		super.onResult(result);
	}
	
	/**
	 * Rebinds the proxies found by loadProxies to target dependables under the store's source.
	 * With no uri, the image loads from its destination file; with a uri, a content copy task is
	 * queued and run at once.
	 */
	public void loadSources(Uri uri) {
		Dependable src = getStore().getSource();
		TimImageProxy imageProxy = this.imageProxy;
		if (imageProxy != null) {
			Dependable d = Dependable.createTarget(new VersionedFile(src, "#"), imageProxy);
			imageProxy.setDependable(d);
			if (uri == null) {
				DestinationFileTask.load(imageProxy, d, DestinationFileTask.destinationTag, null, null);
			}
			else {
				ObjectTask task = new ContentCopyTask().bindSource(uri, imageProxy, DestinationFileTask.destinationTag, imageProxy.getModel());
				task.startFirst();
				TaskManager.getInstance().addTask(task);
				((DestinationFileTask) task).tryRun();
			}
		}
		ImageDocument maskLayer = this.maskLayer;
		if (maskLayer != null) {
			Dependable d = Dependable.createTarget(new VersionedFile(src, "#.dat"), maskLayer);
			maskLayer.setMetadata(d);
			DestinationFileTask.load(maskLayer, d, DestinationFileTask.destinationTag, null, null);
		}
	}
	
	//
	// bundle management:
	//
	
	public void setBundle(Bundle bundle) {
		BundleNode node = new BundleNode();
		node.id = getLayerType();
		node.bundle = bundle;
		
		getWritableLayers().add(node);
	}
	
	public void setMaskLayer(ImageDocument maskLayer) {
		if (this.maskLayer != maskLayer) {
			this.maskLayer = maskLayer;
			models = null;
		}
	}
	
	/**
	 * Reads the document from the specified stream.
	 * If the <code>headerOnly</code> parameter is set, only the header is read.
	 * 
	 * @param stream The source stream, not <code>null</code>.
	 * @throws IOException
	 */
	public final void readFrom(InputStream stream, boolean headerOnly) throws IOException {
		final DataInputStream in;
		if (stream instanceof DataInputStream) {
			in = (DataInputStream) stream;
		}
		else {
			if (!(stream instanceof BufferedInputStream)) {
				stream = new BufferedInputStream(stream, headerOnly ? 64 : 8192);
			}
			in = new DataInputStream(stream);
		}
		final int magic = in.readInt();
		if (magic != 0x70637364) { // "pcsd"
			throw new IOException();
		}
		
		int hdrSize = in.readInt();
		int ver = in.readInt();
		if (ver < 256) {
			throw new IOException();
		}
		
		float width = in.readFloat();
		float height = in.readFloat();
		in.readInt();
		
		int viewWidth = in.readInt();
		int viewHeight = in.readInt();
		
		// The header size counts bytes after its own field, and 24 of them have been read by now.
		// save writes 44, which leaves 20: enough for the generator and both longs, bringing it to
		// 0. A generator below 1 instead leaves 16 bytes for the skip further down.
		hdrSize -= 8+4 + 12;
		
		int stGenerator = 0;
		long tickBased = 0;
		if (hdrSize >= 4 + 8+8) {
			stGenerator = in.readInt();
			hdrSize -= 4;
			if (stGenerator >= 0x00000001) {
				long stTimestamp = in.readLong();
				tickBased = in.readLong();
				hdrSize -= 8+8;
				
				VersionStamp vs = new VersionStamp(stGenerator, stTimestamp);
				setStamp(vs);
			}
		}
		// stamp is the inherited field, so a file without stamp data keeps a stamp already set and
		// otherwise gets a default.
		if (stamp == null) {
			setStamp(new VersionStamp(1, 1));
		}
		lastUpdateTime = tickBased;
		
		setViewport(viewWidth, viewHeight);
		// The scale is view width over content width; for example, 640 over 320 gives 2.
		viewport.setScaleAndBounds(viewWidth / width, new CGRect(0, 0, width, height));
		
		if (imageProxy != null) {
			imageProxy.setSize(viewWidth, viewHeight);
			imageProxy.setFlags(3);
		}
		
		// skip additional bytes in the header:
		if (hdrSize > 0) {
			in.skipBytes(hdrSize);
		}
		
		// The main order list is created before any chunk, so each drawable's id is appended in
		// file order, which save later repeats.
		if (!headerOnly) {
			NodeTable table = getLayers();
			IntList order = new IntList();
			order.id = getMainLayerId();
			table.add(order);
			
			// read the body:
			for (;;) {
				// Reading stops once no more than 8 bytes are reported available, so a trailing
				// partial chunk header is ignored.
				final int rem = in.available();
				if (rem <= 2*4) {
					break;
				}
				final int cmd = in.readInt();
				final int len = in.readInt();
				final int avail0 = rem - 2*4;
				
				Drawable2 child = null;
				int objID = 0;
				// Types with no case, such as the thumbnail chunk that save writes, create nothing
				// and are skipped whole below.
				switch (cmd) {
					case 0x77726462: { // "wrdb"
						child = new ShapeElement();
					} break;
					case 0x74657874: { // "text"
						child = new ArcTextSticker();
					} break;
					case 0x70726F70: { // "prop"
						child = new StickerDrawable();
					} break;
					case 0x626E646C: { // "bndl"
						// Reads into a private copy of the bundle node, creating and adding one
						// when the table has none.
						BundleNode bn = (BundleNode) getLayerCopy(getLayerType());
						if (bn == null) {
							bn = new BundleNode();
							bn.id = getLayerType();
							table.add(bn);
						}
						bn.read(in, len);
					} break;
				}
				
				if (child != null) {
					// Each drawable chunk starts with its object id, hence len-4 for the rest. The
					// id is kept only when the header carried a generator of 1 or more; otherwise
					// the child keeps the id it was built with.
					objID = in.readInt();
					if (stGenerator >= 1) {
						child.id = objID;
					}
					child.readFrom(in, len-4);
					table.add(child);
					order.add(child.id);
				}
				
				// skip the unread rest of the chunk:
				final int avail1 = in.available();
				// Example: a 100-byte chunk whose handler consumed 60 bytes skips the remaining
				// 40; a handler that read past the chunk gets no skip.
				final int delta = avail0 - avail1;
				final int adv = len - delta;
				if (adv > 0) {
					in.skipBytes(adv);
				}
			}
		}
	}
	
	@Override
	public boolean save(String filePath, ErrorInfo.ErrorHolder ho) {
		ErrorInfo result = null;
		boolean ready = false;
		
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(filePath);
			ChunkedDataOutputStream out = new ChunkedDataOutputStream(outStream, 8192);
			
			// The content size comes from the viewport bounds and the view size from the
			// viewport's width and height, the same pairing readFrom restores.
			float ssW = viewport.bounds.width;
			float ssH = viewport.bounds.height;
			
			out.writeInt(0x70637364); // "pcsd"
			out.writeInt(44);
			out.writeInt(256);
			out.writeFloat(ssW);
			out.writeFloat(ssH);
			out.writeInt(0);
			out.writeInt((int) viewport.width);
			out.writeInt((int) viewport.height);
			
			VersionStamp stamp = getStamp();
			out.writeInt(stamp.getNumber());
			out.writeLong(stamp.getTimestamp());
			out.writeLong(lastUpdateTime);
			
			FileImageLoader bi = getRenderCache();
			if (bi != null && bi.isReady()) {
				out.writeInt(0x74686D62); // "thmb"
				out.beginChunk();
				Bitmap thmb = bi.getBitmap();
				thmb.compress(Bitmap.CompressFormat.JPEG, 75, out);
				out.endChunk();
			}
			
			// getBundleOrNull gives null before the document is ready, so no bundle chunk is
			// written then.
			Bundle b = getBundleOrNull();
			if (b != null) {
				out.writeInt(0x626E646C); // "bndl"
				out.beginChunk();
				BundleWriter bw = new BundleWriter(out);
				bw.writeBundle(b);
				out.endChunk();
			}
			
			NodeTable table = getLayers();
			// The main order list must exist, as readFrom and fitToScreen create it. Each drawable
			// is written as its type followed by a chunk holding its id and then its own data,
			// matching readFrom's id-first layout.
			IntList order = (IntList) table.get(getMainLayerId());
			final int objCount = order.getSize();
			for (int i = 0; i < objCount; ++i) {
				final int id = order.get(i);
				final Drawable2 child = (Drawable2)table.get(id);
				
				out.writeInt(child.getType());
				out.beginChunk();
				out.writeInt(id);
				child.writeTo(out);
				out.endChunk();
			}
			
			out.flush();
			ready = true;
			outStream.getFD().sync();
		}
		catch (IOException ex) {
			//
		}
		catch (OutOfMemoryError ex) {
			//
		}
		catch (Throwable ex) {
			//
		}
		finally {
			if (outStream != null) {
				try {
					outStream.close();
				}
				catch (Exception e) {
				}
			}
		}
		// Any throwable caught above leaves ready false, and the holder then receives an empty
		// ErrorInfo.
		if (!ready) {
			result = new ErrorInfo();
			if (ho != null) {
				ho.error = result;
			}
		}
		
		return ready;
	}
	
	/**
	 * Copy-on-write for a single node: a node still referenced elsewhere is replaced in the
	 * writable table by its copy, and that copy is returned. Returns null when the id is absent.
	 */
	public Node getLayerCopy(int id) {
		Node child = getLayers().get(id);
		if (child != null && child.isReferenced()) {
			child = child.copy();
			getWritableLayers().store(child);
		}
		return child;
	}
	
	//
	// misc.
	//
	
	public void fitToScreen(float rawW, float rawH) {
		// Caps the shorter side at 320, or 480 on large screens, keeping the aspect ratio.
		// Example: 1600 by 1200 on a small screen gives 426.7 by 320 and scale 3.75; 600 by 900
		// gives 320 by 480 and scale 1.875.
		int width = Graphics.isLargeScreen ? 480 : 320;
		final float vw = rawW, vh = rawH;
		float ssW, ssH;
		if (vw >= vh) {
			if (vh > width) {
				ssH = width;
				ssW = ssH / vh * vw;
			}
			else {
				ssW = vw;
				ssH = vh;
			}
		}
		else if (vw > width) {
			ssW = width;
			ssH = ssW / vw * vh;
		}
		else {
			ssW = vw;
			ssH = vh;
		}
		// Only on the first call: creates the viewport and an empty main order list, which
		// requires stamp to be set already.
		if (viewport == null) {
			setViewport(rawW, rawH);
			IntList order = new IntList();
			order.id = getMainLayerId();
			getLayers().add(order);
			lastUpdateTime = stamp.getTimestamp();
		}
		float sc = rawW / ssW;
		viewport.setScaleAndBounds(sc, new CGRect(0, 0, ssW, ssH));
	}
	
	@Override
	public void checkResult(ErrorInfo result) {
		this.history = result;
		super.checkResult(result);
	}
	
	/**
	 * An IOException and any other exception map to different ErrorInfo codes. The return value is
	 * the inherited ready flag rather than anything derived from result here.
	 */
	@Override
	public boolean load(String filePath, ErrorInfo.ErrorHolder holder) {
		ErrorInfo result = null;
		
		history = null;
		FileInputStream inStream = null;
		try {
			loadProxies(filePath);
			inStream = new FileInputStream(filePath);
			readFrom(inStream, false);
		}
		catch (IOException ex) {
			result = new ErrorInfo(24, 4);
		}
		catch (Exception e) {
			result = new ErrorInfo(24, -1);
		}
		finally {
			if (inStream != null) {
				try {
					inStream.close();
				}
				catch (Exception e) {
				}
			}
		}
		
		// Runs only when reading succeeded, so the file exists and already starts with this magic value.
		if (result == null) {
			createFile(filePath);
		}
		
		onResult(result);
		if (holder != null) {
			holder.error = result;
		}
		
		return ready;
	}
	
	//
	// read accesors.
	//
	
	@Override
	public ErrorInfo getError() {
		return history;
	}
	
	/**
	 * Built once, so whether the model is a target or a plain dependable depends on isReady at the
	 * first call.
	 */
	@Override
	public Dependable getModel() {
		if (usesCachedModel() && cachedModel == null) {
			Dependable src = getStore().getSource();
			VersionedFile loc = new VersionedFile(src, "#.pxy");
			if (isReady()) {
				cachedModel = Dependable.createTarget(loc, this);
			}
			else {
				cachedModel = Dependable.create(loc, this);
			}
		}
		return cachedModel;
	}
	
	@Override
	public ReflectBase copy() {
		return createCopy();
	}
	
	/**
	 * Collects the non-null models of the image proxy, the alpha proxy and the mask layer.
	 * setMaskLayer and setSourceImageProxy clear the cached list.
	 */
	@Override
	public GenericArray<Dependable> getModels() {
		if (usesCachedModel() && models == null) {
			MutableArray<Dependable> list = new MutableArray<Dependable>(4);
			if (imageProxy != null) {
				Dependable mx = imageProxy.getModel();
				if (mx != null) {
					list.add(mx);
				}
			}
			TimImageProxy tiny = sourceAlphaProxy();
			if (tiny != null) {
				Dependable mx = tiny.getModel();
				if (mx != null) {
					list.add(mx);
				}
			}
			if (maskLayer != null) {
				Dependable mx = maskLayer.getModel();
				if (mx != null) {
					list.add(mx);
				}
			}
			models = list;
		}
		return models;
	}
	
	public FileImageLoader getRenderCache() {
		return renderCache;
	}
	
	@Override
	public void refresh() {
		Dependable model = getModel();
		// The model is written wherever it has a place to go, a new document's included.
		if (model != null && model.getTarget() != null) {
			FileImageLoader bi = renderCache;
			boolean create = true;
			// A cached loader is reused only for the same version stamp, and only while it is
			// ready or has a pending task; otherwise a new one is built.
			if (bi != null && VersionStamp.isSame(bi.getStamp(), getStamp())) {
				// same version: keep it if it is ready or still being rendered.
				if (bi.isReady()) {
					create = false;
				}
				else if (TaskManager.getInstance().findPendingFor(bi) != null) {
					create = false;
				}
			}
			if (create) {
				bi = new FileImageLoader();
				final LayoutItem item = getViewport();
				int size = Math.round(143 * Scale.scale);
				bi.fitToBounds(item.width, item.height, size, size);
				bi.setOwner(item);
				bi.setStamp(getStamp());
				bi.setDependable(getStore().getSource());
				renderCache = bi;
				
				// perform fast fallback task: 
				Iterator<CanvasSprite> it;
				ObjectTask fast = null;
				
				// 1. search canonical list:
				it = CanvasSprite.registry.iterator();
				CanvasSprite canvas;
				while (it.hasNext()) {
					canvas = it.next();
					// A candidate must be ready, fit the viewport size and be compatible with this
					// document; the first match becomes a simple bitmap copy task.
					if (canvas != null && canvas.isReady() && canvas.fitsBoundsAt(item.width, item.height)) {
						if (RenderState.isCompatibleAny(canvas, this)) {
							fast = BitmapDrawTask.createSimple(canvas, bi, null, null);
							break;
						}
					}
				}
				
				// 2. search dirty list:
				if (fast == null) {
					it = CanvasSprite.dirtyList.iterator();
					while (it.hasNext()) {
						canvas = it.next();
						if (canvas != null && canvas.isReady() && canvas.fitsBoundsAt(item.width, item.height)) {
							if (RenderState.isCompatibleAny(canvas, this)) {
								fast = BitmapDrawTask.createSimple(canvas, bi, null, null);
								break;
							}
						}
					}
				}
				
				// 3. worst case: create fallback!
				ObjectTask realRender = fast;
				if (fast == null) {
					realRender = RenderLayersTask.findOrCreate(this, bi, 0, null, null);
				}
				
				// add to the preview-cache:
				SavedPicStore pss = SavedPicStore.getInstance();
				// The preview store receives the loader and a callback on the render task only
				// when it has an entry for this source.
				SavedPicStore.CacheEntry entry = pss.findByImage(getStore().getSource());
				if (entry != null) {
					entry.data = bi;
					realRender.addTarget(pss, SavedPicStore.previewCallback);
				}
			}
			
			DestinationFileTask.load(this, bi, model, DestinationFileTask.destinationTag, null, null);
		}
	}
	
	//
	// Property getters:
	//
	
	public LayoutItem getViewport() {
		return viewport;
	}
	
	public ImageDocument getMaskLayer() {
		return maskLayer;
	}
	
	public NodeTable getLayers() {
		if (layers == null) {
			layers = new NodeTable();
		}
		return layers;
	}
	
	/**
	 * Copy-on-write: a table still referenced elsewhere is replaced by its copy before being
	 * returned, so changes never reach other holders.
	 */
	public NodeTable getWritableLayers() {
		if (layers == null) {
			layers = new NodeTable();
		}
		else if (layers.isReferenced()) {
			layers = layers.copy();
		}
		return layers;
	}
	
	public int getMainLayerId() {
		return 1;
	}
	
	public Bundle getBundleOrNull() {
		// The lookup is gated on ready; before then, null is returned even when a bundle node
		// exists.
		if (ready) {
			BundleNode bn = (BundleNode) getLayers().get(getLayerType());
			if (bn != null) {
				return bn.getBundle();
			}
		}
		return null;
	}
	
	public Bundle getOrCreateBundle() {
		// Goes through getLayerCopy, so the caller can change the returned bundle without touching
		// a shared node. A missing node or bundle is created.
		BundleNode bn = (BundleNode) getLayerCopy(getLayerType());
		if (bn == null) {
			bn = new BundleNode();
			bn.id = getLayerType();
			getWritableLayers().add(bn);
		}
		Bundle b = bn.getBundle();
		if (b == null) {
			bn.bundle = (b = new Bundle());
		}
		return b;
	}
	
	// 
	// copy support.
	//
	
	@Override
	public Document createCopy() {
		// References are assigned, not copied, so both documents share the viewport, proxies,
		// table and cache until a writer copies the table.
		final PicDocument copy = (PicDocument) super.createCopy();
		
		copy.viewport = viewport;
		copy.imageProxy = imageProxy;
		copy.cachedProxy = cachedProxy;
		copy.maskLayer = maskLayer;
		copy.layers = layers;
		copy.renderCache = renderCache;
		
		return copy;
	}
	
	/**
	 * The layer table is entered and its nodes retained only after the superclass grants entry,
	 * and leave undoes these in reverse order. layers must already exist.
	 */
	@Override
	public boolean tryEnter() {
		if (!super.tryEnter()) {
			return false;
		}
		final NodeTable lx = layers;
		lx.enter();
		lx.retainNodes();
		return true;
	}
	
	@Override
	public void leave() {
		layers.releaseNodes();
		layers.exit();
		super.leave();
	}
	
	//
	// helpers.
	//
	
	public void setSourceImageProxy(TimImageProxy image) {
		if (imageProxy != image) {
			imageProxy = image;
			cachedProxy = null;
			models = null;
		}
	}
	
	public TimImageProxy sourceAlphaProxy() {
		return null;
	}
	
	public TimImageProxy sourceImageProxy() {
		return (imageProxy);
	}
	
	public float getScale() {
		return viewport.scale;
	}

}
