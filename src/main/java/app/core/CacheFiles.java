/*
 * Holds the small interfaces used by the state-saving code and creates temp files with unique
 * names. createTempFile takes the directory from the given name or falls back to the cache
 * directory, which is set up lazily through the app session. It builds a "tmp_" prefixed name and
 * retries under a class-wide lock until createNewFile succeeds.
 */
package app.core;

import app.view.AppSession;

import java.io.File;
import java.io.IOException;

public final class CacheFiles {

	public interface Accessor{
		public Object get(String key);
		public void set(Object value, String key);
	}
	
	public interface Callback {
		public void copyFrom(Object context);
	}
	
	public interface Saveable {
		public void save(StateStore store);
	}
	/**
	 * getCacheDir calls the session's initStorage while this is null and then returns whatever it
	 * holds.
	 */
	public static String cacheDir;
	// Marker stored in caches for keys whose value is null
    public static final Object NULL_VALUE = new Object();

	public static String getCacheDir() {
		if(cacheDir == null)
   		 	AppSession.getInstance().initStorage();
		return cacheDir;
	}
	public static File createTempFile(String name) throws IOException {
		File file;
		String dir, pattern = null, desc= null, ext= null; 
		boolean template = false;
		if(name != null){
			dir = FileNames.getDirectory(name);
			// A bare file name with no directory part goes into the cache directory.
			if(dir == null || dir.length() == 0)
				dir = getCacheDir();
			pattern = FileNames.getName(name);
			// a '?' in the name is replaced by the current time in hex
			template = (pattern.indexOf('?') >= 0);
			if (template)	
			 desc = pattern.replace("?", Long.toHexString(System.currentTimeMillis()));
			else
			 desc = pattern;
			ext = 	FileNames.getExtension(pattern);				
			// The dot is added only for a non-empty extension, so a name without one gets no
			// trailing dot.
			if(ext.length() > 0)
				ext = "." + ext;
		}else{
		  dir = getCacheDir();
		  desc = Long.toHexString(System.currentTimeMillis());
		  ext = "";
		} 
      File parent = new File(dir);
	  
      synchronized (CacheFiles.class) {
    	  parent.mkdirs();
    	  while (true) {
    		  name = "tmp_"+ desc;	  
	  		  file = new File(parent, name);
	  		  // createNewFile checks and creates in one step and returns false when the file
	  		  // exists, so the loop ends at the first free name.
	  		  if(file.createNewFile())
	  			  break;
	  		  if (template)
	  			  desc = pattern.replace("?", Long.toHexString(System.currentTimeMillis()));
	  		  else	
	  			  desc = Long.toHexString(System.currentTimeMillis()) + ext;
	  	  }
	  }
	  
	  return file;
	}		


}
