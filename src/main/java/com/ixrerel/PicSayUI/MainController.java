/*
 * Keeps the editor's default styles as a singleton document backed by a file named preferences
 * under the session root. A speech balloon, a caption and two paint styles live as layers with ids
 * 3 to 6, listed in the main layer's id list, and color swatches go in the bundle. Each setter
 * stashes a copy in a pending field while the document is loading or in scope; otherwise it writes
 * into the layer and sets dirty. flushLayers replays the pending fields once that is over, and
 * commitChanges follows it with a write when dirty.
 */
package com.ixrerel.PicSayUI;

import android.content.SharedPreferences;
import android.net.Uri;

import app.core.ErrorInfo;
import app.core.FileNames;
import app.view.AppSession;

import com.ixrerel.PicSay.ArcTextSticker;
import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.Node;
import com.ixrerel.PicSay.NodeTable;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.Shared.ContentLocation;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.UriLocation;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.Shared.Tasks.DestinationFileTask;
import com.ixrerel.Shared.Tasks.UriLoadTask;
import com.ixrerel.picture.StrokeStyle.PaintStyle;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;

public class MainController extends PicDocument
{
	static final MainController INSTANCE= new MainController();
	
	Dependable preferencesSource;
	
	/**
	 * Set whenever a layer or the swatches change; commitChanges clears it before writing.
	 */
	boolean dirty;
	
	/**
	 * Pending values held while the document cannot take writes. The getters prefer them over the
	 * layers, and flushLayers moves them in.
	 */
	ShapeElement speech;
	ArcTextSticker caption;	
	PaintStyle drawing;
	PaintStyle secondaryDrawing;
	int[] colorSwatches;
	boolean swatchesChanged;
	
	/**
	 * Cache of the recent file name; null means it has not been read yet or was cleared.
	 */
	static String recentPath= null;
	
	public static String getRecentPath()
	{
		String path= recentPath;
		if (path == null)
		{
			path= loadRecent(AppSession.getPreferences());
		}
		return path;
	}
	
	/**
	 * Errors are swallowed, so a failed commit leaves the cache unchanged.
	 */
	public static void clearRecent()
	{
		try
		{
			SharedPreferences preferences= AppSession.getPreferences();
			SharedPreferences.Editor editor= preferences.edit();
			
			editor.putBoolean("pref_showrecent", false);
			editor.remove("pref_recent");
			editor.commit();
			
			recentPath= null;
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Fallback used when load cannot read the file: version 1 stamped now, a 100 by 100 viewport,
	 * and an empty id list as the main layer.
	 */
	private void createDefaultDocument()
	{
		long time= VersionStamp.now();
		this.setStamp(new VersionStamp(1, time));
		lastUpdateTime= time;
		
		this.setViewport(100.0F, 100.0F);
		
		NodeTable objects= getLayers();
		IntList tableLayer= new IntList();
		tableLayer.id= getMainLayerId();
		objects.add(tableLayer);
	}
	
	/**
	 * Once the cache is set, the passed preferences are not consulted.
	 */
	public static String loadRecent(SharedPreferences preferences)
	{
		String path= recentPath;
		if (path == null)
		{
			try
			{
				path = preferences.getString("pref_recent", null);
				recentPath= path;
			}
			catch (Exception e)
			{}
		}
		return path;
	}
	
	public static void saveRecent(PicDocument model)
	{
		try
		{
			ContentLocation location= model.getStore().getSource().getTarget();
			String path= (location != null)
					? FileNames.getName(location.getPath())
					: null;
			// Only the file name is stored, not the full path. A null name clears the entry, and a
			// name matching the cache ignoring case, such as A.JPG after a.jpg, writes nothing.
			if (recentPath == null || path != recentPath)
			{
				if (path == null)
				{
					clearRecent();
				}
				else if (recentPath == null  ||  !recentPath.equalsIgnoreCase(path))
				{
					recentPath= path;
					
					SharedPreferences preferences= AppSession.getPreferences();
					SharedPreferences.Editor editor= preferences.edit();
					
					editor.putString("pref_recent", path);
					editor.putBoolean("pref_showrecent", true);
					editor.commit();
				}
			}
		}
		catch (Exception e)
		{}
	}
	
	public static MainController getLayerType()
	{
		return INSTANCE;
	}
	
	/**
	 * Pending values go in first so that the dirty flag covers them.
	 */
	public void commitChanges()
	{
		flushLayers();
		
		if (dirty)
		{
			dirty= false;
			
			Dependable source= this.resolveModel();
			DestinationFileTask.load(this, source, null, null);
		}
	}
	
	/**
	 * A pending copy wins; otherwise layer 3 is returned if it is a ShapeElement, else null. The
	 * other getters follow the same rule with layers 4, 5 and 6.
	 */
	public ShapeElement getSpeech()
	{
		ShapeElement result;
		
		if (speech != null)
		{
			result= speech;
		}
		else
		{
			Node node= this.getLayer(3);
			result= (node instanceof ShapeElement) ? (ShapeElement)node : null;
		}
		
		return result;
	}
	
	public ArcTextSticker getCaption()
	{
		ArcTextSticker result;
		
		if (caption != null)
		{
			result= caption;
		}
		else
		{
			Node node= this.getLayer(4);
			result= (node instanceof ArcTextSticker) ? (ArcTextSticker)node : null;
		}
		
		return result;
	}
	
	public PaintStyle getDrawing()
	{
		PaintStyle result;
		
		if (drawing != null)
		{
			result= drawing;
		}
		else
		{
			Node node= this.getLayer(5);
			result= (node instanceof StickerDrawable) ? ((StickerDrawable)node).shapeStyle : null;
		}
		
		return result;
	}
	
	public PaintStyle getSecondaryDrawing()
	{
		PaintStyle result;
		
		if (secondaryDrawing != null)
		{
			result= secondaryDrawing;
		}
		else
		{
			Node node= this.getLayer(6);
			result= (node instanceof StickerDrawable) ? ((StickerDrawable)node).shapeStyle : null;
		}
		
		return result;
	}
	
	/**
	 * Removes any layer with the same id from the table and from the main id list, then adds
	 * source and puts its id at the front of the list, so the list never holds the id twice.
	 */
	void replaceLayer(Node source)
	{
		int id= source.id;
		
		IntList tableLayer= 
			(IntList)this.getLayerCopy(this.getMainLayerId());
		if (this.getLayer(id) != null)
		{
			this.getWritableLayers().clearSlot(id);
			int i= tableLayer.indexOf(id);
			if (i >= 0) tableLayer.removeAt(i);
		}
		this.getWritableLayers().add(source);
		tableLayer.insert(source.id, 0);
	}
	
	public void withModel(ArcTextSticker source)
	{
		// tryLock is true when the document was not ready and a load has just been started; in
		// that case the copy waits in caption.
		if (tryLock())
		{
			caption= (ArcTextSticker)source.copy();
			caption.setTag("");
		}
		else
		{
			ArcTextSticker model= this.getCaption();
			// Nothing happens when the current caption already has the same style.
			if (model == null || !model.isSameStyle(source))
			{
				// If a pending copy exists, the source is merged into it rather than into the
				// layer.
				if (caption != null)
				{
					model= caption;
				}
				else if (isInScope())
				{
					caption= (ArcTextSticker)source.copy();
					caption.setTag("");
					return;
				}
				else if (model == null)
				{
					model= new ArcTextSticker();
					model.id= 4;
					replaceLayer(model);
				}
				else
				{
					model= (ArcTextSticker)this.getLayerCopy(model.id);
				}
				
				model.copyFrom((Object)source);
				// Id and tag are forced after copyFrom so the caption keeps slot 4 whatever the
				// source's id.
				model.id= 4;
				model.setTag("");
				dirty= true;
			}
		}
	}
	
	public void setSpeech(ShapeElement source)
	{
		if (tryLock())
		{
			speech= (ShapeElement)source.copy();
			speech.setTag("");
		}
		else
		{
			ShapeElement model= this.getSpeech();
			// A change of shape type alone is enough to count as different.
			if (model == null || model.getShapeType() != source.getShapeType() ||
				!model.sameStyle(source))
			{
				if (speech != null)
				{
					model= speech;
				}
				else if (isInScope())
				{
					speech= (ShapeElement)source.copy();
					speech.setTag("");
					return;
				}
				else if (model == null)
				{
					model= new ShapeElement();
					model.id= 3;
					replaceLayer(model);
				}
				else
				{
					model= (ShapeElement)this.getLayerCopy(model.id);
				}
				
				model.copyFrom((Object)source);
				model.id= 3;
				model.setTag("");
				dirty= true;
			}
		}
	}
	
	public void setDrawing(PaintStyle source)
	{
		if (tryLock())
		{
			drawing= new PaintStyle();
			drawing.copyFrom(source);
		}
		else
		{
			PaintStyle model= this.getDrawing();
			if (model == null || !model.isSameAs(source))
			{
				if (drawing != null)
				{
					model= drawing;
				}
				else if (isInScope())
				{
					drawing= new PaintStyle();
					drawing.copyFrom(source);
					return;
				}
				else if (model == null)
				{
					model= new PaintStyle();
					
					// The paint style is held by a 100 by 100 StickerDrawable in layer 5, and the
					// new model is filled in below through that reference.
					StickerDrawable shape= new StickerDrawable();
					shape.id= 5;
					shape.setSize(100, 100, "");
					shape.shapeStyle= model;
					replaceLayer(shape);
				}
				else
				{
					model= ((StickerDrawable)this.getLayerCopy(5)).shapeStyle;
				}
				
				model.copyFrom(source);
				dirty= true;
			}
		}
	}
	
	public void setSecondaryDrawing(PaintStyle source)
	{
		if (tryLock())
		{
			secondaryDrawing= new PaintStyle();
			secondaryDrawing.copyFrom(source);
		}
		else
		{
			PaintStyle model= this.getSecondaryDrawing();
			if (model == null || !model.isSameAs(source))
			{
				if (secondaryDrawing != null)
				{
					model= secondaryDrawing;
				}
				else if (isInScope())
				{
					secondaryDrawing= new PaintStyle();
					secondaryDrawing.copyFrom(source);
					return;
				}
				else if (model == null)
				{
					model= new PaintStyle();
					
					StickerDrawable shape= new StickerDrawable();
					shape.id= 6;
					shape.setSize(100, 100, "");
					shape.shapeStyle= model;
					replaceLayer(shape);
				}
				else
				{
					model= ((StickerDrawable)this.getLayerCopy(6)).shapeStyle;
				}
				
				model.copyFrom(source);
				dirty= true;
			}
		}
	}
	
	/**
	 * Returns false once the document is ready. Otherwise it starts a UriLoadTask on the
	 * preferences source that calls callback on controller, and returns true.
	 */
	public boolean startTask(Object controller, Method callback)
	{
		if (this.isReady())
		{
			return false;
		}
		
		Dependable source= this.resolveModel();
		UriLoadTask.start(this, source, controller, callback);
		return true;
	}
	
	@Override
	public boolean usesCachedModel()
	{
		return false;
	}
	
	@Override
	public Dependable resolveModel()
	{
		// Built once from the session root path plus preferences, then reused by load,
		// commitChanges and getUri.
		if (preferencesSource == null)
		{
			String path= AppSession.getInstance().getRootPath();
			path= FileNames.joinPath(path, "preferences");
			Uri modelUri= Uri.fromFile(new File(path));
			preferencesSource= Dependable.create(new UriLocation(modelUri), this);
		}
		return preferencesSource;
	}
	
	@Override
	public boolean load(String path, ErrorInfo.ErrorHolder errorInfo)
	{
		FileInputStream pid= null;
		try 
		{
			// Any failure, including a missing file, resets to the default document; the method
			// always reports success with a null error.
			pid= new FileInputStream(path);
			this.readFrom(pid, false);
		}
		catch (Exception e)
		{
			createDefaultDocument();
		}
		
		if (pid != null) {try {pid.close();} catch (Exception e) {}}
		this.onResult((ErrorInfo)null);
		return true;
	}
	
	@Override
	public Uri getUri()
	{
		Dependable source= resolveModel();
		return source.getTarget().getUri();
	}
	
	public boolean tryLock()
	{
		return startTask(null, null);
	}
	
	public void flushLayers()
	{
		// Does nothing while loading or in scope, since the setters would only stash the values
		// again.
		if (!this.isReady() || this.isInScope()) return;
		
		if (speech != null)
		{
			// Each pending field is cleared before its setter runs; otherwise the setter would
			// merge into that same pending object instead of writing the layer.
			ShapeElement model= speech;
			speech= null;
			setSpeech(model);
		}
		if (caption != null)
		{
			ArcTextSticker model= caption;
			caption= null;
			withModel(model);
		}
		if (drawing != null)
		{
			PaintStyle model= drawing;
			drawing= null;
			setDrawing(model);
		}
		if (secondaryDrawing != null)
		{
			PaintStyle model= secondaryDrawing;
			secondaryDrawing= null;
			setSecondaryDrawing(model);
		}
		if (swatchesChanged)
		{
			swatchesChanged= false;
			
			// Swatches go into the bundle under colorSwatches rather than into a layer.
			this.getOrCreateBundle().putIntArray("colorSwatches", colorSwatches);
			
			dirty= true;
		}
	}
}
