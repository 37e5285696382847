/*
 * Records what a cached render holds: its viewport, optional image and alpha proxies, and (layer
 * id, timestamp) pairs for the layers drawn into it. drawInto appends a pair per layer drawn, and
 * copyStateFrom moves pairs between sprite states. scoreFor, matches and isCompatible compare the
 * pairs with the document's main layer list to decide whether the cached output still fits.
 */
package com.ixrerel.PicSay;

import IxraRio.CGRect;

import android.graphics.Canvas;

import app.core.ReflectBase;

import com.ixrerel.Shared.BinaryPredicate;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.LayoutItem;

public class RenderState extends ReflectBase implements BinaryPredicate {

    /**
     * scoreFor and matches fail unless this is the document's current viewport.
     */
    LayoutItem owner;
    LayoutItem alphaProxy;
    
    /**
     * Two ints per entry: the layer id at 2i and the timestamp at 2i+1. Only the first count
     * entries are meaningful.
     */
    int[] pairs;
	int count;
	
	
	private LayoutItem imageProxy;
	
	// Scores pack a start position in the high 16 bits and a pair count in the low 16 bits.
	private static int NO_MATCH = (-1 << 17); // (-2, 0)

	
	/**
	 * An item whose owner is not a RenderState scores (-1, 0) when it can handle the document's
	 * source proxies, the same value as a proxy state with no layers.
	 */
	public static int matchScore(Object obj, PicDocument doc) {
		if (obj instanceof LayoutItem) {
			LayoutItem layoutItem = (LayoutItem)obj;
			obj = layoutItem.getOwner();
			if (obj instanceof RenderState) {
				return ((RenderState)obj).scoreFor(doc);
			}
			else if (layoutItem.canHandle(doc.sourceImageProxy(), doc.sourceAlphaProxy())) {
				return (-1 << 16); // (-1, 0)
			}
			return NO_MATCH;
		}
		else if (obj instanceof RenderState) {
			return ((RenderState)obj).scoreFor(doc);
		}
		return NO_MATCH;
	}


	public static boolean drawInto(Drawable2 layer, float scale, CanvasSprite outSprite) {
		boolean success = false;
		
		Canvas canvas = outSprite.getCanvas();
		if (canvas != null) {
			canvas.save();
			
			CGRect bounds = outSprite.bounds;
			// A single factor serves both axes. The offset is applied after scaling, so it is in
			// unscaled units; for example, bounds at x 100 with scale 2 shift the layer by -50.
			float scaleX = outSprite.scale * scale;
			float ofsX   = -bounds.x / scale;
			float ofsY   = -bounds.y / scale;
		    
		    canvas.scale(scaleX, scaleX);
		    canvas.translate(ofsX, ofsY);
		    
		    layer.draw(canvas);
			canvas.restore();
			
			Object obj = outSprite.getOwner();
		    if (obj instanceof RenderState) {
		    	RenderState state = (RenderState)obj;
		    	// Appends one pair for the layer just drawn, so pairs follow drawing order; with 2
		    	// stored pairs, the new one goes to index 2 and count becomes 3.
		    	int pos = state.count;
		    	state.setCount(pos + 1);
		    	state.setPair(pos, layer.id, layer.timestamp);
		    }
		    
			success = true;
		}
	    return success;
	}
	
	
	/**
	 * Without an image proxy on A, A's pairs are appended after B's. With one, both states must
	 * share it and have equal counts, and B's pairs are overwritten. A missing bitmap or canvas,
	 * an A with no pairs, or a mismatch returns false; sprites without RenderState owners succeed
	 * with nothing copied.
	 */
	public static boolean copyStateFrom(BitmapSprite spriteA, CanvasSprite spriteB) {
		boolean success = false;
		
		if (spriteA.getBitmap() != null) {
			if (spriteB.getCanvas() != null) {
				Object obj = spriteB.getOwner();
				if (obj instanceof RenderState) {
					RenderState stateB = (RenderState)obj;
					obj = spriteA.getOwner();
					if (obj instanceof RenderState) {
						RenderState stateA = (RenderState)obj;
						int count = stateA.count;
						int[] pairsA = stateA.pairs;
						if (stateA.imageProxy == null) {
							if (count > 0) {
					    		int pos = stateB.count, n = count;
					    		stateB.setCount(pos + n);
					    		for (int i = 0; i < n; i++, pos++) {
					    			int i2 = i * 2; stateB.setPair(pos, pairsA[i2], pairsA[i2 + 1]);
					    		}
							}
							else {
								success = false;
								return success;
							}
						}
						else {
							if (stateA.imageProxy != stateB.imageProxy) {
								success = false;
								return success;
							}
							if (count > 0) {
								if (count != stateB.count) {
									success = false;
									return success;
								}
					    		int pos = 0, n = count;
					    		for (int i = 0; i < n; i++) {
					    			int i2 = i * 2; stateB.setPair(pos + i, pairsA[i2], pairsA[i2 + 1]);
					    		}
							}
							else {
								success = false;
								return success;
							}
						}
					}
				}
				success = true;
			}
		}
		
	    return success;
	}
	
	
	/**
	 * An offset of -1 asks for a render that begins with the source proxies, and length is the
	 * number of layer pairs expected; a non-RenderState owner qualifies only for offset -1 with no
	 * layers.
	 */
	public static boolean isCompatible(Object obj, PicDocument doc, int offset, int length) {
		boolean result = false;
		if (obj instanceof LayoutItem) {
			LayoutItem layoutItem = (LayoutItem)obj;
			obj = layoutItem.getOwner();
			if (obj instanceof RenderState) {
				RenderState state = (RenderState)obj;
				result = state.matches(doc, offset, length);
			}
			else {
				if (offset == -1 && length <= 0) {
					result = layoutItem.canHandle(doc.sourceImageProxy(), doc.sourceAlphaProxy());
				}
			}
		}
		else if (obj instanceof RenderState) {
			result = ((RenderState)obj).matches(doc, offset, length);
		}
		return result;
	}
	
	
	public static boolean isCompatibleAny(Object obj, PicDocument doc) {
		int count = ((IntList)doc.getLayers().get(doc.getMainLayerId())).getSize();
		return isCompatible(obj, doc, -1, count);
	}
	
	
	public int getCount() {
		return count;
	}
	
	
	/**
	 * Returns NO_MATCH unless the pairs equal a contiguous run of the main layer list with
	 * matching timestamps. For example, a start of 1 with 2 layers packs to 0x00010002, and a
	 * proxy state with 3 layers packs to 0xFFFF0003.
	 */
	public int scoreFor(PicDocument doc) {
		int result = NO_MATCH;
		if (doc.getViewport() == owner) {
			NodeTable layers = doc.getLayers();
			IntList   layerIDs = (IntList)layers.get(doc.getMainLayerId());
			int docCount  = layerIDs.getSize();
			int liveCount = count;
			if (liveCount <= docCount) {
				int[] ids = pairs;
				// pivot stays -2 only with no proxy and no pairs, giving (-2, 0), which equals
				// NO_MATCH.
				int pivot = -2;
				int pos = -1;
				if (imageProxy != null) {
					if (doc.sourceImageProxy() != imageProxy) return NO_MATCH;
					if (doc.sourceAlphaProxy() != alphaProxy) return NO_MATCH;
					pos = 0;
					pivot = -1;
				}
				else if (liveCount > 0) {
					// Find origin layer.
					int layerID = ids[0];
					for (int pos2 = 0, n = docCount; pos2 < n; pos2++) {
						if (layerIDs.get(pos2) != layerID) continue;
						pos = pos2;
						break;
					}
					if (pos >= 0) {
						if (pos + liveCount <= docCount) {
							pivot = pos;
						}
						else {
							return NO_MATCH;
						}
					}
					else {
						return NO_MATCH;
					}
				}
				// Every stored pair must match the document's layer ID and timestamp.
				for (int i = 0, n = liveCount; i < n; i++) {
					int docLayerID = layerIDs.get(pos + i);
					if (docLayerID != ids[i * 2]) return NO_MATCH;
					// A layer whose current timestamp differs from the recorded one fails the
					// match even when its id is in place.
					if (((Drawable2)layers.get(docLayerID)).timestamp != ids[i * 2 + 1]) return NO_MATCH;
				}
				// High half: start position (-1 for an image proxy), low half: pair count.
				return ((pivot << 16) | liveCount);
			}
		}
		return result;
	}
	

	public void setCount(int count) {
		int[] pairs = this.pairs;
		int   length = pairs != null ? pairs.length : 0;
		// Capacity rounds twice the count up to a multiple of eight, so count 5 needs 10 ints and
		// gets 16. Only the old pairs are copied, and a shrinking count keeps the array.
		int   cap   = ((count * 2) + 7) & ~7;
		if (cap > length) {
			pairs = new int[cap];
			int count0 = this.count;
			if (length > 0) {
				System.arraycopy(this.pairs, 0, pairs, 0, count0 * 2);
			}
			this.pairs = pairs;
		}
		this.count = count;
	}
	

	public void setPair(int i, int layerID, int timestamp) {
		int[] pairs = this.pairs;
		pairs[i * 2 + 0] = layerID;
		pairs[i * 2 + 1] = timestamp;
	}
	
	
	public void setOwner(LayoutItem viewport) {
        this.owner = viewport;
	}
	
	
	/**
	 * A negative offset requires the document's source proxies and compares from layer 0, while a
	 * proxy state rejects a non-negative offset. count must then equal the stored count, and each
	 * pair must match the main layer list from offset.
	 */
	public boolean matches(PicDocument doc, int offset, int count) {
		boolean success = false;
		
		if (doc.getViewport() == owner) {
			if (offset < 0) {
				if (doc.sourceImageProxy() != imageProxy) return success;
				if (doc.sourceAlphaProxy() != alphaProxy) return success;
				offset = 0;
			}
			else if (imageProxy != null) return success;
			if (count == this.count) {
				if (count > 0) {
					NodeTable layers   = doc.getLayers();
					IntList   layerIDs = (IntList)layers.get(doc.getMainLayerId());
					int[]     ids      = pairs;
					for (int i = 0, n = count; i < n; i++) {
						int doc_layerID = layerIDs.get(offset + i);
						if (doc_layerID != ids[i * 2]) {
							return success;
						}
						if (((Drawable2)layers.get(doc_layerID)).timestamp != ids[i * 2 + 1]) {
							return success;
						}
					}
				}
				success = true;
			}
		}
		
		return success;
	}
	
	
	public void reset() {
        this.owner          = null;
        this.count          = 0;  
        this.imageProxy     = null;
        this.alphaProxy     = null;
	}
	
	
	@Override
	public boolean test(Object imgA, Object alphaB) {
		// True only for a state with these exact proxy objects, compared by reference, and no
		// layer pairs.
		return imageProxy == imgA && alphaProxy == alphaB && count == 0;
	}
	
	
	public void setImageProxy(LayoutItem imgProxy) {
		this.imageProxy = imgProxy;
	}
	

	public void setAlphaProxy(LayoutItem alphaProxy) {
		this.alphaProxy = alphaProxy;
	}
	
}
