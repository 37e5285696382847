/*
 * File helpers: a comparator that orders files newest first, deleting a directory's contents,
 * deleting a file or tree, and copying a file with a sync to storage.
 */
package app.core;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Comparator;

public class FileUtils extends ReflectBase{
	public static final class FileAgeComparator implements Comparator{		

		/**
		 * Positive when B is newer, so sorting puts the most recently modified file first; the
		 * long difference is reduced to its sign instead of being cast to int.
		 */
		public int compareFiles(File fileA, File fileB) {
	        long diff = fileB.lastModified() - fileA.lastModified();
	        return (diff > 0 ? 1 : (diff < 0 ? -1 : 0));

		}
		public int compare(Object a, Object b) {
			return compareFiles((File)a, (File) b);
		}		
	}
	
	/**
	 * Returns the number of direct entries deleted, -2 when listing fails, or -1 if any deletion
	 * failed even though others went through; without recursion, subdirectories are skipped and
	 * don't count as failures.
	 */
	public static int deleteContents(File contentsOf, boolean recursive) {
	  File[] files = contentsOf.listFiles();
	  if (files == null)
	    return -2;
	  int deleted = 0;
	  boolean success = true;
	  for (File file : files) {
	    if (file.isDirectory()) {
	      if (recursive) {
	        // The nested count is discarded, so a directory holding one subdirectory with three
	        // files returns 1.
	        if (deleteContents(file, true) < 0)
	          success = false;
	        if (file.delete())
	          deleted++;
	        else
	          success = false;
	      }
	    } else if (file.delete()) {
	      deleted++;
	    } else {
	      success = false;
	    }
	  }
	  if (!success)
	    return -1;
	  return deleted;
	}


	/**
	 * True only when the file itself is deleted and, for a directory, all its contents were
	 * deleted; the final delete is tried even after the contents failed.
	 */
	public static boolean deleteRecursively(File file){
		boolean success = false;
		try{
		  if(file.isDirectory())
			  success = (deleteContents(file, true) >= 0);
		}catch (Exception e){
			return false;
		}
		try{
		  success = file.delete() && success;
		}catch (Exception e){}
		return success;
	}
	
	public static boolean copyFile(File src, File dst){
		boolean success = false;
		FileOutputStream outputStream = null;
		FileInputStream inputStream = null;
		
		try{
		   inputStream = new FileInputStream(src);
		   outputStream = new FileOutputStream(dst);
		   byte buf[] = new byte[4096];
		   // read returns -1 at the end of the stream, which ends the loop.
		   for(int c; (c = inputStream.read(buf)) > 0; )
			   outputStream.write(buf, 0, c);
		   FileDescriptor fd = outputStream.getFD();
		   // Forces the written data to storage before the copy is reported as successful.
		   fd.sync();
		   // Closed inside the try so that a failing close makes the result false; closing it
		   // again in the finally block has no effect.
		   outputStream.close();
		   success = true;
		}catch (Throwable e){
		}finally{
		 if(inputStream != null)
		  try{inputStream.close();}catch (Exception e){}
		 if(outputStream != null)
		  try{outputStream.close();}catch (Exception e){}
		}
		return success;
	}
}
