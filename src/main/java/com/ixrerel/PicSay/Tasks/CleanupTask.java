/*
 * Deletes the file named by the lock's source and, once it no longer exists, clears that source,
 * releases the lock and deletes the image, data and mask files found under the same base name.
 */
package com.ixrerel.PicSay.Tasks;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.Tasks.LockingTask;

import app.core.FileNames;

import java.io.File;

public class CleanupTask extends LockingTask
{
	@Override
	public LockingTask withLock(Dependable backgroundLock)
	{
		backgroundLock.clearTarget();
		return super.withLock(backgroundLock);
	}

	@Override
	public void doInBackground()
	{
		String targetfile = lock.getSourceName();
		if (targetfile==null)
			return;

		File file = new File(targetfile); 
		
		try 
		{ 
			file.delete(); 
		} 
		catch (Exception e) 
		{}

		//once the file is gone, forget its location and remove the files kept beside it
		try
        {
			// This is also true when the file never existed; if the delete failed and the file
			// remains, the source is kept and the lock is not released here.
			if (!file.isFile())
			{
				lock.updateSource(null);
				releaseLock ();
				
				String basePath = FileNames.stripExtension(targetfile);

				File f;
				f = PicDocument.findImageFile(basePath);
				if (f!=null)
					f.delete();
				
				f = PicDocument.findDataFile(basePath);
				if (f!=null)
					f.delete();

				f = PicDocument.findMaskFile(basePath);
				if (f!=null)
					f.delete();
			}
        }
        catch (Exception e)
        {}
	}
}
