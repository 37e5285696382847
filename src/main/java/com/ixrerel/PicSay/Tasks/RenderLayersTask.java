/*
 * Renders a range of a document's main-layer drawables onto a bitmap sprite, optionally over the
 * document's source image, which is blended in first. createOrReuse sets up the task and enters
 * each layer, then either draws the background, continuing in didRenderBackground, or goes
 * straight to loading layers. onEntryLoaded waits until every sticker layer has content, then
 * prepareLayers records the layers in the canvas's RenderState and scheduleRun draws them in
 * doInBackground; didFinish exits the layers and taggers entered along the way.
 */
package com.ixrerel.PicSay.Tasks;

import IxraRio.CGRect;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.NodeTable;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.RefCounter;
import com.ixrerel.PicSay.RenderState;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSay.sticker.StickerEntry;
import com.ixrerel.PicSay.sticker.StickerManager;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.Shared.Tasks.BitmapDrawTask;

import app.core.ErrorInfo;

import java.lang.reflect.Method;
import java.util.Iterator;

public class RenderLayersTask extends ObjectTask implements StickerManager.EntryListener
{
	/**
	 * True when the layers are drawn over an already rendered background, so doInBackground keeps
	 * the existing bitmap.
	 */
	boolean cached;
	int mode;
	
	/**
	 * Each layer is held with enter() from createOrReuse until didFinish; layerTasks holds the
	 * matching taggers taken in prepareLayers.
	 */
	Drawable2 layers[];
	RefCounter layerTasks[];
	int layerCount;
	int layerOffset;
	float scale;
	boolean clearFirst;
	
	/** Creates a task (or reuses the given one) that renders layers onto the canvas; returns null if there is nothing to do. */
	public static RenderLayersTask createOrReuse(RenderLayersTask reusableTask, PicDocument pic,
				LayoutItem canvas, int layerOffset, int layerCount, boolean clearFirst, int mode,
				Object target, Method completionHandler)
	{
		// When the canvas owner is a RenderState, it is reset on clearFirst, then given the
		// viewport as owner, the source proxies and the layer pairs for this render.
		Object data = canvas.getOwner();
		RenderState state = data instanceof RenderState? (RenderState) data : null;
		boolean hasState = state!=null;
		//a negative offset means drawing over the cached background
		boolean cached = layerOffset<0;
		if( cached )
			layerOffset = 0;
		
		if( clearFirst )
		{
			//reset the image
			if( hasState )
				state.reset();
			
			//the background is redrawn anyway
			if( cached )
				clearFirst = false;
		}
		
		RenderLayersTask task = null;
		// Returns null only when there is no background, no layer and no clearing to do, e.g.
		// offset 0, count 0 and clearFirst false.
		if( cached || layerCount>0 || clearFirst )
		{
			//allocate
			task = reusableTask;
			if( task==null )
				task = (RenderLayersTask) new RenderLayersTask().attach(canvas);
			
			TaskManager manager = TaskManager.getInstance();
			task.addTarget(target, completionHandler);
			manager.addTask(task);

			task.cached = cached;
			task.mode = mode;
			task.clearFirst = clearFirst;
			
	        task.layerOffset = layerOffset;
	        task.layerCount = layerCount;
	        task.scale = pic.getScale();
	        
	        if( hasState )
	        	state.setOwner(pic.getViewport());
	        
	        if( layerCount>0 )
	        {
	            int layerCount2 = layerCount;
	            
	        	NodeTable stickers = pic.getLayers();
	        	// Layer ids come from the main layer's IntList, and position layerOffset + i
	        	// selects each drawable; e.g. offset 2 with count 3 takes positions 2, 3 and 4.
	        	IntList group = (IntList) stickers.get(pic.getMainLayerId());
	            
	            Drawable2[] layers = new Drawable2[layerCount2];
	            task.layers = layers;
	            task.layerTasks = new RefCounter[layerCount2];
	
	            for( int i=0; i<layerCount2; i++ )
	            {
	                //get the layer at this position
	                Drawable2 layer = (Drawable2) stickers.get(group.get(layerOffset + i));
	                layer.enter(); //keep to avoid being released
	                layers[i] = layer;
	            }
	        }
			
			//draw the background first, then the layers
			if( cached && canvas instanceof BitmapSprite )
			{
				TimImageProxy image = pic.sourceImageProxy();
				TimImageProxy alpha = pic.sourceAlphaProxy();
				if( hasState )
				{
					state.setImageProxy(image);
					state.setAlphaProxy(alpha);
				}
				// Paired with endUpdate in didRenderBackground or doInBackground, which clears the
				// background draw's own signal so that the canvas is ready exactly once.
				canvas.reset2();
				BitmapDrawTask.createWithBlend(image, alpha, (BitmapSprite) canvas,
                        mode, task, task.findMethod("didRenderBackground", new Class[] {LayoutItem.class, ErrorInfo.class}));
			}
			else
			{
				// Reached when no background is drawn: a non-cached render, or a negative offset
				// on a canvas that is not a BitmapSprite.
				task.loadLayers();
			}
		}
		
		return task;
	}

	/** Renders the given layers into a bitmap canvas. */
	public static RenderLayersTask create (PicDocument pic, BitmapSprite canvas, int layerOffset, int layerCount,
			boolean clearFirst, int renderingMode, Object target, Method completionHandler)
	{
		return createOrReuse (null, pic, canvas, layerOffset, layerCount, clearFirst, renderingMode, target, completionHandler);
	}
	
	static public RenderLayersTask findOrCreate (PicDocument pic, BitmapSprite canvas, int renderingMode,
			Object target, Method completionHandler)
	{
		// find a running task that uses this canvas
		Iterator<ObjectTask> it = TaskManager.getInstance().iterator();
		while (it.hasNext())
		{
			ObjectTask obj = it.next();
			if (obj.isCancelled() || obj.isFinished())
				continue;
			
			if (obj.getResult() != canvas || !(obj instanceof RenderLayersTask))
				continue;
			
			RenderLayersTask task = (RenderLayersTask) obj;
			return task;
		}
		
		//render all layers over the cached background
		IntList selectedEntry = (IntList) pic.getLayer(pic.getMainLayerId());
		int layerCount = selectedEntry.getSize();
		
		// Offset -1 selects the cached path, where clearFirst then only resets the RenderState
		// because the background overwrites the bitmap.
		return create (pic, canvas, -1, layerCount, true, renderingMode, target, completionHandler);
	}

	@Override
	public void onEntryLoaded(StickerEntry entry)
	{
		if (isFinished())
			return;

		// The first call comes with null from loadLayers, which requests every missing sticker and
		// subscribes once; later calls carry one loaded entry, apply it to matching stickers and
		// request nothing more.
		boolean complete = true;
		boolean requestMissing = entry == null;
		StickerManager stickers = null;
		
		Drawable2[] layers = this.layers;
		int layerCount = this.layerCount;

		for( int i=0; i<layerCount; i++ )
		{
			Drawable2 layer = layers[i];
			if (layer instanceof StickerDrawable)
			{
				StickerDrawable sticker = (StickerDrawable) layer;
				
				//take the loaded entry if this sticker is missing or outdated
				if( entry!=null && (!sticker.hasContent() || sticker.isPending()) )
				{
					if( sticker.matchesEntry(entry) )
						sticker.applyEntry(entry);
				}
				
				// A sticker counts as ready only once it has content; layers that are not stickers
				// never hold back completion.
				if( sticker.hasContent() )
					continue;
				
				//still missing: request it and listen for it
				if (requestMissing)
				{
					if( stickers==null )
					{
						stickers = StickerManager.getInstance();
						stickers.addListener (this);
					}
					stickers.loadSticker(sticker.getName(), sticker.getMatrix(), sticker.flags);
				}
				complete = false;
			}
		}
		
		if (complete)
		{
			//unregister from events
			if( entry!=null )
			{
				// When nothing was missing on the first pass no listener was added, so removal is
				// only needed for entry callbacks.
				StickerManager.getInstance().removeListener(this);
			}
			// Taggers and state pairs are recorded before the run is scheduled, so doInBackground
			// finds layerTasks filled.
			prepareLayers ();
			scheduleRun();
		}
	}
	
	@Override
	public void didFinish()
	{
        //release the layers and their render tasks
        Drawable2[] layers = this.layers;
        RefCounter[] layerTasks = this.layerTasks;
        int layerCount = this.layerCount;
        
        if (layerCount>0)
        {
	        for( int i=0; i<layerCount; i++ )
	        {
	            Drawable2 layer = layers[i];
	            if( layer!= null )
	            {
		            layer.exit();
		            layers[i] = null;
	            }
            
	            RefCounter otherTask = layerTasks[i];
	            if( otherTask != null )
	            {
	            	otherTask.exit ();
	            	layerTasks[i] = null;
	            }
	        }
        }
        
        super.didFinish ();
	}

	/** Starts the layer rendering code, or finishes. */
	public void didRenderBackground(LayoutItem canvas, ErrorInfo error)
	{
		if( canvas==null )
		{
			//failure
			setResult(error);
			deliverResult(null);
		}
		else if( layerCount<=0 && !clearFirst )
		{
			//nothing else to do
			canvas.reset2();
			canvas.onDone((ErrorInfo) null);
			finish();
		}
		else
		{
			loadLayers();
		}
	}
	
	/** Renders the layers into the canvas bitmap. */
	@Override
	public void doInBackground()
	{
		BitmapSprite canvas = (BitmapSprite) getResult();
		Bitmap bitmap;
		// A cached render keeps the bitmap that holds the blended background; otherwise the sprite
		// is reset and a bitmap ensured.
		if (cached)
		{
			bitmap = canvas.getBitmap();
		}
		else
		{
			canvas.reset2();
			bitmap = canvas.ensureBitmap();
		}
		
		if( bitmap!=null )
		{
			// Erasing with 0 sets every pixel to fully transparent.
			if( clearFirst )
				bitmap.eraseColor(0);
			
			int layerCount = this.layerCount;
			if( layerCount>0 )
			{
		        //get the bitmap canvas
				Canvas bitmapCanvas;
		        if (canvas instanceof CanvasSprite)
		        {
		        	CanvasSprite canvasSprite = (CanvasSprite) canvas;
		        	bitmapCanvas = canvasSprite.getCanvas();
		        }
		        else
		        	bitmapCanvas = new Canvas(bitmap);
		        if (bitmapCanvas==null)
		        	return;
		        
		        //setup render context
		        bitmapCanvas.save();
		        
		        CGRect ds = canvas.bounds;
		        bitmapCanvas.scale(canvas.scale, canvas.scale);
		        bitmapCanvas.translate(-ds.x, -ds.y);

		        // Layer coordinates are first multiplied by the document scale, then shifted by
		        // the bounds origin and multiplied by the sprite scale.
		        float scale = this.scale;
		        bitmapCanvas.scale(scale, scale);
		        
		        Drawable2[] objects = this.layers;
		        RefCounter[] objectTasks = this.layerTasks;
		        for( int i=0; i<layerCount; i++ )
				{
					Drawable2 object = objects[i];
					// Each layer draws with the tagger held for it in prepareLayers, which may be
					// null.
					object.drawContent(bitmapCanvas, objectTasks[i]);
				}
				
		        bitmapCanvas.restore();
			}
			
			canvas.reset2();
			canvas.onDone((ErrorInfo) null);
		}
	}
	
	/** Schedules the run that renders all layers into the canvas. */
	public void renderAll()
	{
		scheduleRun();
	}

	public void loadLayers()
	{
		this.onEntryLoaded(null);
	}
	
	/**
	 * Takes a reference on each layer's tagger for drawing and appends each layer's id and
	 * timestamp to the RenderState after the entries already there; e.g. a state with 3 entries
	 * and 2 layers grows to 5, with pairs at 3 and 4.
	 */
	public void prepareLayers()
	{
		int layerCount = this.layerCount;
		if( layerCount>0 )
		{
			LayoutItem canvas = (LayoutItem) getResult();
			RenderState state = null;
			if (canvas!=null)
			{
				Object data = canvas.getOwner();
				state = data instanceof RenderState? (RenderState) data : null;
			}
			boolean hasState = state!=null;
			
			//append the layers after the ones already in the state
			int stackCount = 0;
			if( hasState )
			{
				stackCount = state.getCount();
				state.setCount(stackCount + layerCount);
			}
			
			Drawable2[] objects = this.layers;
			RefCounter[] objectTasks = this.layerTasks;
			for( int i=0; i<layerCount; i++ )
			{
				Drawable2 object = objects[i];
				// getTagger(true) may return null; a non-null tagger is entered here and exited in
				// didFinish.
				RefCounter otherTask = object.getTagger(true);
				if( otherTask!=null )
				{
					otherTask.enter();
					objectTasks[i] = otherTask;
				}
				
				if( hasState )
				{
					int stackIndex = stackCount + i;
					state.setPair(stackIndex, object.id, object.timestamp);
				}
			}
		}
	}
}
