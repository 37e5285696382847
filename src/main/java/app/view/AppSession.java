/*
 * Holds the process-wide session singleton. It keeps the application context and a main-thread
 * handler, picks a storage root that has a writable ".temp" cache directory, and passes activity
 * lifecycle events to the listener set on each ProgressActivity. init must run before the static
 * getters, because they read instance directly. The constructor does metrics, storage, preference
 * migration and resource setup, in that order. Create, resume, pause, save, restore and destroy
 * are forwarded to the activity's listenerCallback when one is set, and a launch intent that
 * carries a shared stream becomes an onOpenUri call.
 */
package app.view;

import app.core.BundleState;
import app.core.CacheFiles;
import app.core.FileNames;
import app.core.FileUtils;
import app.core.MapBase;
import app.core.MapState;
import app.core.ReflectBase;
import app.core.StateStore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ixrerel.PicSayUI.AppEventHandler;
import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.FileLocation;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.picsayfree.R;

import java.io.File;

public class AppSession extends ReflectBase {
	
	/**
	 * Callbacks an activity supplies through listenerCallback; the can* methods act as gates, so
	 * onLoad and onSave run only after canLoad or canSave returns true.
	 */
	public static interface Listener {
		
		public boolean canCreate(AppSession session, MapBase extras);
		public boolean canRestore(AppSession session, MapBase data);
		public boolean canLoad(AppSession session, StateStore state);
		public boolean canSave(AppSession session, StateStore state);
		
		public void onResume(AppSession session);
		public void onPause(AppSession session);
		public void onLoad(AppSession session, StateStore state);
		public void onSave(AppSession session, StateStore state);
		public void onTrimMemory(AppSession session, int level);
		public boolean onOpenUri(AppSession session, Uri uri, FileNames fileNames, Object data);
		public void onActivityResult(Activity activity, int requestCode, int result, Intent data);
		
	}
	
	/**
	 * The constructor assigns this itself, so it is non-null as soon as the first session starts
	 * building.
	 */
	public static AppSession instance;
	
	public final Handler mainHandler;
	public final Thread mainThread;
	
	public static boolean amazonDevice = false;
	
	public static AppSession getInstance() {
		return instance;
	}
	
	/**
	 * Creates the session only on the first call; later calls ignore their arguments and return
	 * the existing instance.
	 */
	public static AppSession init(Context context, String dirName) {
		if (instance == null) {
			instance = new AppSession(context, dirName);
		}
		
		return instance;
	}
	
	/**
	 * These static getters dereference instance, so calling them before init throws
	 * NullPointerException.
	 */
	public static Context getContext() {
		return instance.context;
	}
	
	/**
	 * Returns null after onActivityDestroy for the tracked activity, until the next create or
	 * pause records one again.
	 */
	public static Context getActivityContext() {
		return instance.activity;
	}
	
	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(instance.context);
	}
	
	/**
	 * Double-checked locking: rootPath is volatile, so a thread that already sees it set skips the
	 * lock, and the second check inside the lock stops the setup from running twice.
	 */
	public void initStorage() {
		if (rootPath == null) {
			synchronized (dirName) {
				if (rootPath == null) {
					
					Context context = this.context;
					String dirName = this.dirName;
					
					// Candidates are tried in order: dirName under external storage, then under
					// the platform's external files directory, then under the app's internal files
					// directory. Each candidate must already be a directory and accept a ".temp"
					// cache.
					File rootDir = Environment.getExternalStorageDirectory();
					if (rootDir != null) rootDir = new File(rootDir, dirName);
					
					File picDir;
					
					if (rootDir != null && rootDir.isDirectory() && prepareTempDir(rootDir)) {
						picDir = rootDir;
					} else {
						rootDir = PlatformCompat.instance.getExternalFilesDir(context);
						if (rootDir != null) rootDir = new File(rootDir, dirName);
						
						if (rootDir == null || !rootDir.isDirectory() || !prepareTempDir(rootDir)) {
							File filesDir = new File(context.getFilesDir(), dirName);
							
							// If the internal directory also fails, on SDK 10 or lower a second
							// prepareTempDir on the external files directory is tried first, and
							// that directory is kept if the call succeeds; otherwise the internal
							// path is used and its cache path is set directly.
							if (filesDir.isDirectory() && prepareTempDir(filesDir)) {
								rootDir = filesDir;
							} else if (PlatformCompat.sdkVersion > 10 || rootDir == null || !prepareTempDir(rootDir)) {
								// Last resort: app-private storage
								CacheFiles.cacheDir = FileNames.withSuffix(filesDir.getPath(), ".temp");
								rootDir = filesDir;
							}
						}
						
						// Outside the first branch, altPath points at dirName under the pictures
						// directory whether or not that exists; in the first branch it equals the
						// root.
						picDir = new File(PlatformCompat.instance.getPicturesDir(), dirName);
						if (picDir.isDirectory()) {
						}
					}
					
					// rootDir cannot be null here, because every route that leaves it null goes
					// through one of the assignments to filesDir.
					String rootPath = rootDir.getPath();
					altPath = picDir.getPath();
					// The volatile rootPath is written after altPath, so a thread that reads it as
					// non-null also sees altPath.
					this.rootPath = rootPath;
					
					// The shared history document sits at rootPath with the ".history" suffix
					// applied by FileNames.withSuffix.
					HistoryDocument.sharedInstance = Dependable.create(
						new FileLocation(FileNames.withSuffix(rootPath, ".history")), 
						null);
				}
			}
		}
	}
	
	public void onActivityCreate(ProgressActivity activity, Bundle state) {
		this.activity = activity;
		
		Listener callback = activity.listenerCallback;
		if (callback != null) {
			MapState extras = new MapState(8);
			boolean haveUri = false, create = true;
			
			Intent intent;
			Uri sendUri = null, uri;
			
			// The do/while(false) lets a restored launch break out before the intent is read, so
			// sendUri stays null and no URI is opened.
			do {
				if (state != null) {
					break;
				}
				
				if ((intent = activity.getIntent()) != null && 
					(sendUri = AppSession.parseSendUri(intent)) != null) {
					extras.setValue(sendUri, "url");
					haveUri = true;
				}
			} while (false);
			
			// canCreate is always consulted, even on restore with empty extras; create is true
			// only when a send URI was also found.
			create = callback.canCreate(this, extras) && haveUri;
			
			// Saved state is restored before any URI is opened, so the listener already has its
			// earlier state when onOpenUri arrives.
			if (state != null) {
				onActivityRestoreState(activity, state);
			}
			
			// canRestore comes first in the condition, so it is called on every create. Example: a
			// fresh ACTION_SEND launch with a stream Uri stores it under "url", and if canCreate
			// and canRestore both return true, onOpenUri gets it with null file names and data.
			if ((uri = (callback.canRestore(this, extras) && create) ? sendUri : null) != null) {
				callback.onOpenUri(this, uri, null, null);
			}
		}
	}
	
	public void onActivityResume(ProgressActivity activity) {
		Listener callback = activity.listenerCallback;
		if (callback != null) {
			callback.onResume(this);
		}
		
		// Runs even when the activity has no listener.
		TaskManager.getInstance().ensureService();
	}
	
	public void onActivityDestroy(ProgressActivity activity) {
		// Only the tracked activity clears the reference, so a late destroy of an older activity
		// leaves a newer one in place.
		if (this.activity == activity) {
			this.activity = null;
		}
	}
	
	public void onActivityPause(ProgressActivity activity) {
		this.activity = activity;
		
		Listener callback = activity.listenerCallback;
		if (callback != null) {
			callback.onPause(this);
		}
	}
	
	/**
	 * Restoring passes the bundle to canLoad/onLoad; onActivitySaveState uses canSave/onSave.
	 */
	public void onActivityRestoreState(ProgressActivity activity, Bundle state) {
		Listener callback = activity.listenerCallback;
		if (callback != null) {
			// Each call wraps the bundle in a fresh BundleState, so the listener reads it through
			// the StateStore interface.
			StateStore store = new BundleState(state);
			if (callback.canLoad(this, store)) {
				callback.onLoad(this, store);
			}
		}
	}
	
	public void onActivitySaveState(ProgressActivity activity, Bundle state) {
		Listener callback = activity.listenerCallback;
		if (callback != null) {
			// Same wrapping as restore, but writing into the outgoing bundle; onSave is skipped
			// when canSave returns false.
			StateStore store = new BundleState(state);
			if (callback.canSave(this, store)) {
				callback.onSave(this, store);
			}
		}
	}
	
	/**
	 * Volatile because initStorage reads it outside the lock.
	 */
	private volatile String rootPath;
	private String altPath;
	
	/* package */ Tracker tracker;
	
	/* package */ final String dirName;
	private final Context context;
	private ProgressActivity activity;
	
	/**
	 * Private, so only init creates sessions. instance is set first, so getInstance() already
	 * returns this object while metrics, storage, preferences and resources are set up below.
	 */
	private AppSession(Context context, String dirName) {
		instance = this;
		
		this.context = context;
		this.dirName = dirName;
		
		Looper looper = Looper.getMainLooper();
		
		this.mainThread = looper.getThread();
		// Posts to the main looper; ProgressActivity schedules its progress display through this
		// handler.
		this.mainHandler = new Handler(looper);
		
		AppSession.amazonDevice = "Amazon".equals(Build.MANUFACTURER);
		
		Graphics.updateMetrics(context);
		
		initStorage();
		
		AppPrefs.migratePreferences(context);
		AppEventHandler.initResources(context);
	}
	
	// Creates a writable ".temp" directory under root and registers it as the cache directory.
	private boolean prepareTempDir(File root) {
		try {
			File tempDir = new File(root, ".temp");
			
			// mkdirs returns false when the directory already exists. In that case the contents
			// are cleared, and if FileUtils.deleteContents reports zero or less, writability is
			// checked by creating and deleting a file named "test".
			if (!tempDir.mkdirs()) {
				if (tempDir.isDirectory()) {
					if (FileUtils.deleteContents(tempDir, true) <= 0) {
						File tempFile = new File(tempDir, "test");
						tempFile.delete();
						
						if (!tempFile.createNewFile()) {
							return false;
						}
						
						tempFile.delete();
					}
				} else {
					// A non-directory file at the path is deleted and replaced with a directory; a
					// missing path that mkdirs could not create fails.
					if (!tempDir.exists()) return false;
					
					tempDir.delete();
					if (!tempDir.mkdirs()) {
						return false;
					}
				}
			}
			
			// Each successful call overwrites the global CacheFiles.cacheDir, so the last root
			// that succeeded decides it.
			CacheFiles.cacheDir = tempDir.getPath();
			return true;
		} catch (Exception ex) {}
		
		// Any exception thrown above ends here with false.
		return false;
	}
	
	/**
	 * Returns altPath, not the cache directory: dirName under the pictures directory, or the root
	 * itself when external storage was chosen.
	 */
	public String getCachePath() {
		return altPath;
	}
	
	public String getRootPath() {
		return rootPath;
	}
	
	/**
	 * Created lazily under the lock. A failure is swallowed and leaves tracker null, so the next
	 * call tries again.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			try {
				tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
			} catch (Exception ex) {}
		}
		
		return tracker;
	}
	
	/**
	 * duration is in seconds, so 0.25 becomes a 250 ms fade. A zero or negative duration clears
	 * any running animation instead, and in both cases the view is then removed from its parent.
	 */
	public static void fadeOutMessage(View parentView, float duration) {
		View messageView = parentView.findViewById(R.id.message);
		if (messageView != null) {
			if (duration > 0f) {
				AlphaAnimation animation = new AlphaAnimation(1f, 0f);
				animation.setDuration(Math.round(duration*1000f));
				messageView.startAnimation(animation);
			} else {
				messageView.clearAnimation();
			}
			
			AbsoluteLayout.removeFromParent(messageView);
		}
	}
	
	/**
	 * For ACTION_SEND, the EXTRA_STREAM extra is accepted as a Uri or as a string parsed into one,
	 * and other types are ignored. Any other action, or a send without a usable stream, falls back
	 * to intent.getData(), which may be null.
	 */
	public static Uri parseSendUri(Intent intent) {
		String action = intent.getAction();
		Uri uri = null;
		
		if (Intent.ACTION_SEND.equals(action)) {
			Bundle extras = intent.getExtras();
			
			if (extras != null) {
				Object serialized = extras.get(Intent.EXTRA_STREAM);
				
				if (serialized != null) {
					if (serialized instanceof Uri) {
						uri = (Uri)serialized;
					} else if (serialized instanceof String) {
						uri = Uri.parse((String)serialized);
					}
				}
			}
		} else if (Intent.ACTION_EDIT.equals(action)) {
		}
		
		return (uri != null) ? uri : intent.getData();
	}
	
}
