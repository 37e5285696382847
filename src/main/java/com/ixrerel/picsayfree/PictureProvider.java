package com.ixrerel.picsayfree;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import app.core.CacheFiles;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.PrefixFilenameFilter;
import unnamed.ImageSession;

/**
 * Content provider for pictures in the session export directories.
 * Inserting a picture removes all existing files of both directories.
 * 
 * URI format:<br />
 *  content://com.ixrerel.picsayfree/{external|internal}/pictures - directory of all images 
 *  content://com.ixrerel.picsayfree/{external|internal}/pictures/id - single image
 *  
 * Files are named "id_displayname".
 */
public class PictureProvider extends ContentProvider {
  /** Content provider URI used by default for external picture access */
  public static final Uri EXTERNAL_URI = Uri
      .parse("content://com.ixrerel.picsayfree/external/pictures");
  /** Content provider URI used by default for internal picture access */
  public static final Uri INTERNAL_URI = Uri
      .parse("content://com.ixrerel.picsayfree/internal/pictures");
  // columns returned when no projection is given
  private static final String[] DEFAULT_PROJECTION = {
    MediaStore.Images.Media._ID,
    MediaStore.Images.Media.DATA,
    MediaStore.Images.Media.DISPLAY_NAME,
    MediaStore.Images.Media.SIZE,
    MediaStore.Images.Media.MIME_TYPE
  };
  /** Matcher for deciding which URI is matched */
  private final static UriMatcher URI_MATCHER = new UriMatcher(
				UriMatcher.NO_MATCH);
  static {
    // "*" matches any single segment, so resolveFile and insert test for "external" and "internal"
    // themselves. "#" accepts only numeric ids. Code 1 is the directory and 2 is a single picture.
    URI_MATCHER.addURI("com.ixrerel.picsayfree", "*/pictures", 1);
    URI_MATCHER.addURI("com.ixrerel.picsayfree", "*/pictures/#", 2);
  }
  
  /** Map the specified textual mode name into a bitmask. */
  public static int parseFileMode(final Uri uri, final String mode)
      throws FileNotFoundException {
    // "w" and "wt" both truncate. Any other string, including null, throws FileNotFoundException,
    // which openFile passes on to the caller.
    if ("r".equals(mode)) {
      return ParcelFileDescriptor.MODE_READ_ONLY;
    } else if ("w".equals(mode) || "wt".equals(mode)) {
      return ParcelFileDescriptor.MODE_WRITE_ONLY
          | ParcelFileDescriptor.MODE_CREATE
          | ParcelFileDescriptor.MODE_TRUNCATE;
    } else if ("rw".equals(mode)) {
      return ParcelFileDescriptor.MODE_READ_WRITE
          | ParcelFileDescriptor.MODE_CREATE;
    } else if ("rwt".equals(mode)) {
      return ParcelFileDescriptor.MODE_READ_WRITE
          | ParcelFileDescriptor.MODE_CREATE
          | ParcelFileDescriptor.MODE_TRUNCATE;
    } else {
      throw new FileNotFoundException("Bad mode for " + uri + ": " + mode);
    }
  }
  
  /**
   * Resolve the {@link File} that corresponds to the given URI, or return
   * null if no such file is found.
   */
  private File resolveFile(final Uri uri) {
    return findUriFile(getContext(), uri);
  }

  /**
   * Resolve the {@link File} that corresponds to the given URI of this provider, or return null
   * if no such file is found.
   */
  public static File findUriFile(final Context context, final Uri uri) {
    // check to make sure that this URI is supported (see URI_MATCHER)
    if (URI_MATCHER.match(uri) == UriMatcher.NO_MATCH) return null;
    File baseDir = null;
    File targetFile = null;
    String segment = uri.getPathSegments().get(0);
    // figure the directory for the given URI specification
    if ("external".equals(segment))
      baseDir = ImageSession.getExportDir(context, true);
    else if ("internal".equals(segment))
      baseDir = ImageSession.getExportDir(context, false);
    // reject operation if base directory does not exist
    if (baseDir != null && baseDir.exists()) {
      // the last path segment is the image id
      final String fileId = uri.getLastPathSegment();
      // handle the file of the given ID (last path segment)
      if (fileId != null) {
        // find the file that matches this image id (prefix)
        final String[] fileNames = baseDir.list(new PrefixFilenameFilter(null, fileId));
        // select the first matching file
        if (fileNames != null && fileNames.length > 0)
          targetFile = new File(baseDir, fileNames[0]);
      }
    }
    return targetFile;
  }
  
  /**
   * Extract the display name from a file name of the form "id_displayname".
   */
  private static String extractDisplayName(String cleanFileName) {
    // For example, "1300000000_pic.jpg" gives "pic.jpg". A name with no '_' or ending in '_' gives
    // "".
    int idx = cleanFileName.indexOf('_') + 1;
    // idx is > 0 if and only if _ is present
    return (idx > 0) && (idx < cleanFileName.length()) ? cleanFileName.substring(idx) : "";
  }

  /**
   * Returns -1 when there is no '_', when '_' is the first character, or when the prefix is not a
   * number. For example, "1300000000_pic.jpg" gives 1300000000.
   */
  private static long parseIdFromName(String cleanFileName) {
    long result = -1;
    // the id is the part of the file name before the first '_'
    int idx = cleanFileName.indexOf('_');
    // ignore the existence of the display name for computing the ID #
    if (idx > 0) {
      try {
        result = Long.parseLong(cleanFileName.substring(0, idx));
      } catch (NumberFormatException e) { }
    }
    return result;
  }
  
  /**
   * The selection arguments are ignored. The result is 1 only when a regular file was actually
   * removed.
   */
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    File fileToDelete = resolveFile(uri);
    return fileToDelete != null &&
        fileToDelete.exists() &&
        fileToDelete.isFile() &&
        fileToDelete.delete() ? 1 : 0; 
  }

  /**
   * A single item is always reported as JPEG, whatever the file holds.
   */
  public String getType(Uri uri) {
    String result = null;
    switch (URI_MATCHER.match(uri)) {
    case 1:
      result = "vnd.android.cursor.dir/images";
      break;
    case 2:
      result = "image/jpeg";
      break;
    }
    return result;
  }

  /**
   * Both export directories are emptied before the segment is checked, so even a URI rejected
   * below has already cleared them. Only top-level entries are deleted.
   */
  public Uri insert(Uri uri, ContentValues values) {
    // check to make sure that this URI is supported (see URI_MATCHER)
    if (URI_MATCHER.match(uri) == UriMatcher.NO_MATCH) return null;
    String segment = uri.getPathSegments().get(0);
    Uri result = null;
    Context context = getContext();
    // remove all existing files of both directories
    File internalDir = ImageSession.getExportDir(context, false);
    trimOldFiles(internalDir);
    File targetDir = ImageSession.getExportDir(context, true);
    trimOldFiles(targetDir);
    
    // figure the directory for the given URI specification
    if ("internal".equals(segment))
      targetDir = internalDir;
    else if (!"external".equals(segment))
      return null; // unknown URI received
    // create the directory if needed
    targetDir.mkdirs();
    String displayName = null;
    // extract the display name from ContentValues if present
    if (values != null && values.containsKey(MediaStore.Images.Media.DISPLAY_NAME))
      displayName = values.getAsString(MediaStore.Images.Media.DISPLAY_NAME);
    // use the first free timestamp as unique path ID
    long timestamp = uniqueTimestamp(targetDir.getPath());
    // supply the filename template if needed
    if (displayName == null)
      displayName = "picsay-" + timestamp + ".jpg";
    String cleanFileName = String.valueOf(timestamp);
    File targetFile = new File(targetDir, cleanFileName + "_" + displayName);
    try {
      // create the empty file, and notify content of new result
      if (targetFile.createNewFile()) {
        result = ContentUris.withAppendedId(uri, timestamp);
        getContext().getContentResolver().notifyChange(result, null);
      }
    } catch (Exception e) { }
    return result;
  }

  /** Where a picker that takes a photo is asked to write it. */
  public static File getCaptureFile() {
    return new File(CacheFiles.getCacheDir(), "capture.jpg");
  }

  /** Removes the files directly in dir. */
  public static void trimOldFiles(File dir) {
    File[] files = dir.listFiles();
    if (files != null)
      for (int i = 0; i < files.length; i++)
        files[i].delete();
  }

  /**
   * The current time in seconds, counted up until no file in dir has it as its id prefix.
   */
  public static long uniqueTimestamp(String dir) {
    long timestamp = System.currentTimeMillis() / 1000L;
    File targetDir = new File(dir);
    String[] fileNames;
    while ((fileNames = targetDir.list(new PrefixFilenameFilter(null, String.valueOf(timestamp)))) != null
        && fileNames.length > 0)
      ++timestamp;
    return timestamp;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    final File targetFile = resolveFile(uri);
    if (targetFile == null) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(targetFile, parseFileMode(uri, mode));
  }

  /**
   * Returns null when the URI does not resolve to an existing regular file. Otherwise it returns
   * one row, with null for unknown columns and -1 for an unparsable _ID.
   */
  public Cursor query(Uri uri, final String[] projection, String selection,
      String[] selectionArgs, String orderBy) {
    MatrixCursor result = null;
    // open the specified file and build the cursor for it
    File targetFile = resolveFile(uri);
    if (targetFile != null && targetFile.exists() && targetFile.isFile()) {
      final Context context = getContext();
      // use default projection if none specified
      final String[] outputProjection =
          (projection == null || projection.length == 0 ? DEFAULT_PROJECTION : projection);
      String fileName = targetFile.getName();
      // single row cursor for the file
      result = new MatrixCursor(outputProjection, 1);
      MatrixCursor.RowBuilder row = result.newRow();
      // iterate over the projection we want to return
      for (int i = 0; i < outputProjection.length; i++) {
        // figure out file id for special ID field
        if (MediaStore.Images.Media._ID.equals(outputProjection[i]))
          row.add(parseIdFromName(fileName));
        else if (MediaStore.Images.Media.DATA.equals(outputProjection[i]))
          // the file path
          row.add(targetFile.getPath());
        else if (MediaStore.Images.Media.DISPLAY_NAME.equals(outputProjection[i]))
          // include the display name
          row.add(extractDisplayName(fileName));
        else if (MediaStore.Images.Media.SIZE.equals(outputProjection[i]))
          row.add(targetFile.length());
        else if (MediaStore.Images.Media.MIME_TYPE.equals(outputProjection[i]))
          row.add("image/jpeg");
        else // unknown column
          row.add(null);
      }
      // notify any changes in content to the keyed content URI
      result.setNotificationUri(context.getContentResolver(), uri);
    }
    return result;
  }

  /**
   * Updates are not supported; the result is always 0 rows.
   */
  public int update(Uri uri, ContentValues values, String selection,
				String[] selectionArgs) {
		return 0;
	}
}
