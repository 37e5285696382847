/*
 * Copies a document's files to a new location under lock. start takes the background lock and
 * remembers its target location. tryObtainLock builds the list of the document's model and
 * dependent models and links them one by one. doInBackground copies each object's source file to
 * the destination base name with that file's extension. On success the lock's source becomes the
 * new location, and releaseLock unlinks exactly the objects linked so far.
 */
package com.ixrerel.PicSay.Tasks;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.ContentLocation;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.SaveHandler;
import com.ixrerel.Shared.UriDependable;
import com.ixrerel.Shared.Tasks.UriLoadTask;
import com.ixrerel.Shared.Tasks.LockingTask;
import com.ixrerel.Shared.Contracts.Ready;

import app.core.ErrorInfo;
import app.core.FileNames;
import app.core.FileUtils;
import app.core.GenericArray;

import java.io.File;
import java.util.ArrayList;

public class SaveFilesTask extends LockingTask
{
	ArrayList<Dependable> pendingObjects;
	/**
	 * Count of pendingObjects already linked; releaseLock unlinks the entries below it.
	 */
	int nextIndex;
	ContentLocation source;
	
	/** Locks the second object and copies the files of the first one to its location. */
	public SaveFilesTask start(Dependable pic, Dependable backgroundLock)
	{
		withLock(backgroundLock);
		source = backgroundLock.getTarget();
		attachTarget(pic, false);
		return this;
	}
	
	/** Gathers the document's own object and all of its dependencies. */
	public void buildObjectList(PicDocument pic)
	{
		GenericArray<Dependable> deps = pic.getModels();
		ArrayList<Dependable> source_objects = new ArrayList<Dependable>(deps.size() + 1);
		
		source_objects.add(pic.getModel());
		for( Dependable o : deps )
		{
			source_objects.add(o);
		}
		
		pendingObjects = source_objects;
	}
	
	@Override
	public void didLoadObject(Ready obj, ErrorInfo error)
	{
		if( obj instanceof PicDocument )
		{
			if( error!=null )
			{
				releaseLock();
				setResult(error);
				deliverResult(null);
			}
			else
			{
				buildObjectList ((PicDocument) obj);
				tryRun();
			}
		}
		else
		{
			super.didLoadObject(obj, error);
		}
	}
	
	@Override
	public void didObtainLock(Dependable object)
	{
		// A link granted later through the lock callback advances the index only when it is for
		// the next object in order.
		if( pendingObjects!=null && object==pendingObjects.get(nextIndex) )
		{
			++nextIndex;
		}
		super.didObtainLock(object);
	}

	@Override
	public void doInBackground()
	{
		try
		{
			Thread.sleep(5000);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}

		ContentLocation source = this.source;
		String targetfile = FileNames.stripExtension(source.getPath());
		boolean succeeded = true;
		
		for( Dependable o : pendingObjects )
		{
			String fn = o.getSourceName();
			
			String ext = FileNames.getExtension(fn);
			// The destination keeps the source's extension: destination /x/doc.pic and source
			// /y/a.dat give /x/doc.dat, and a source without an extension copies to /x/doc.
			if( ext.length()>0 )
				ext = "." + ext;
			
			File srcFile = new File(fn);
			File destFile = new File(targetfile + ext);
			try { destFile.delete(); } catch (Exception e) {} 
			
			succeeded = FileUtils.copyFile(srcFile, destFile);
			// The first failed copy stops the loop and leaves the lock's source unchanged.
			if( !succeeded )
				break;
		}
		
		if( succeeded )
			lock.updateSource(source);
		releaseLock ();
		deliverResult(succeeded? lock : null);
	}
	
	@Override
	public boolean tryObtainLock()
	{
		boolean ready = super.tryObtainLock();
		if( ready )
		{
			if( pendingObjects==null )
			{
				UriDependable target = (UriDependable) getFirstTarget();
				PicDocument pic;
				// A target owned by a save handler uses that handler's document; otherwise a new
				// document is built around the target.
				if( target.getParentHandler()!=null )
				{
					SaveHandler swapper = (SaveHandler) target.getParentHandler();
					pic = (PicDocument) swapper.getDocument();
				}
				else
				{
					pic = (PicDocument) new PicDocument().withModel(target);
				}
				
				if( pic.isReady() )
				{
					buildObjectList(pic);
				}
				else
				{
					//start loading the document first
					UriLoadTask.start(pic, pic.getModel(), this, didLoadObjectMethod);
					// If the document is not ready yet, didLoadObject builds the list once it
					// loads and calls tryRun again, or fails the task on error.
					ready = false;
				}
			}
			
			//obtain dependencies
			if( pendingObjects!=null )
			{
				while( nextIndex < pendingObjects.size() )
				{
					Dependable obj = pendingObjects.get(nextIndex);
					// Links are taken in list order; a refused link stops the loop and leaves
					// nextIndex at that object until didObtainLock advances it.
					if( obj.addLink(this, lockCallback, 5) )
					{
						++nextIndex;
					}
					else
					{
						ready = false;
						break;
					}
				}
			}
		}
		
		return ready;
	}
	
	@Override
	protected void releaseLock()
	{
		ArrayList<Dependable> target_objects = pendingObjects;

		for( int i=0; i<nextIndex; i++ )
		{
			Dependable obj = target_objects.get(i);
			if( obj!=null )
			{
				target_objects.set(i, null);
				obj.removeLinkSynced (this);
			}
		}
		nextIndex = 0;
		super.releaseLock();
	}
}
