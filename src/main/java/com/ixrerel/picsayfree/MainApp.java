/*
 * Sets up application-wide state when the process starts and runs a periodic update check.
 * onCreate fills in missing preference defaults and migrates data when the stored version code
 * differs from the installed one, batching all of these edits into one commit. It then calls
 * checkForUpdate, unless no version has ever been stored; in that case onSetupResult writes the
 * version later and starts the check itself. checkForUpdate uses the network type and the elapsed
 * time to decide whether to build a query URI with appendDeviceParams and start an UpdateChecker.
 * The updatecache directory is read by readUpdateCache and emptied by clearUpdateCache, and
 * updateTask or a queued handler message 1 marks a check in progress.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.UpdateChecker;
import unnamed.MenuListAdapter;
import unnamed.ImageSession;
import unnamed.AppHelpers;
import unnamed.UpdatePrefsHandler;

public class MainApp extends Application {
  /**
   * Static, so it is shared across the whole process. onCreate sets it true when no version code
   * is stored, and onSetupResult clears it once request 100 returns success.
   */
  static boolean firstLaunch = false;
  /**
   * Non-null while a check runs. checkForUpdate and readUpdateCache both back off while it is set,
   * or while the handler still has a message 1 queued.
   */
  public UpdateChecker updateTask;
  Handler handler;
  
  public MainApp() {
    handler = new UpdatePrefsHandler(this);
  }
  
  /**
   * Handles only request code 100. On success it stores the identity fallback and the installed
   * version, then starts the update check. On any other result for that code it closes the calling
   * activity.
   */
  public static void onSetupResult(Activity activity,
      int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 100) {
        MainApp app = (MainApp) activity.getApplication();
        Context context = activity.getApplicationContext();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        
        String id = null;
        try {
          id = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
          // An empty ANDROID_ID is treated the same as a missing one.
          if (id != null && id.length() <= 0)
            id = null;
        }
        catch (Exception e) {
          // null id
        }
        
        // Without a usable ANDROID_ID, a nanoTime value is stored as pref_eid, which
        // checkForUpdate later sends as eid in place of id.
        if (id == null)
          prefsEdit.putString("pref_eid", String.valueOf(System.nanoTime()));
        
        int versionCode = 0;
        PackageManager pm = activity.getPackageManager();
        try {
          versionCode = pm.getPackageInfo(activity.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException nnfe) { }
        // If the package lookup fails, 0 is stored. The key must exist, because checkForUpdate
        // returns at once without it.
        prefsEdit.putInt("pref_app_version", versionCode);
        
        // commit writes synchronously, so the version key is already readable when checkForUpdate
        // runs just below.
        prefsEdit.commit();
        
        firstLaunch = false;
        app.checkForUpdate();
      }
    }
    else if (requestCode == 100) {
      activity.finish();
    }
  }
  
  /**
   * Deletes each entry directly inside cacheDir/updatecache but keeps the directory itself. A null
   * cache dir or a null listing is skipped.
   */
  public static void clearUpdateCache(Context context) {
    File rootCache = context.getCacheDir();
    if (rootCache != null) {
      File cache = new File(rootCache, "updatecache");
      if (cache.exists() && cache.isDirectory()) {
        File[] files = cache.listFiles();
        if (files != null) {
          for (int i=0; i < files.length; i++) {
            files[i].delete();
          }
        }
      }
    }
  }
  
  /**
   * Adds locale and device query parameters, each optional one only when non-empty; for example,
   * locale en_US gives cc=US and lc=en. The telephony lookups have their own try, so a failure
   * there drops only nwc and smc. sdk is always appended.
   */
  public static void appendDeviceParams(Uri.Builder builder, Context context) {
    Locale loc = context.getResources().getConfiguration().locale;
    String str = loc.getCountry();
    if (str != null && str.length() > 0)
      builder.appendQueryParameter("cc", str);
    
    str = loc.getLanguage();
    if (str != null && str.length() > 0)
      builder.appendQueryParameter("lc", str);
    
    try {
      TelephonyManager api = (TelephonyManager)
          context.getSystemService(Context.TELEPHONY_SERVICE);
      str = api.getNetworkCountryIso();
      if (str != null && str.length() > 0)
        builder.appendQueryParameter("nwc", str);
      
      str = api.getSimCountryIso();
      if (str != null && str.length() > 0)
        builder.appendQueryParameter("smc", str);
    }
    catch (Exception e) { }
    
    if (android.os.Build.DEVICE != null && android.os.Build.DEVICE.length() > 0)
      builder.appendQueryParameter("dvc", android.os.Build.DEVICE);
    
    builder.appendQueryParameter("sdk", android.os.Build.VERSION.SDK);
  }
  
  /**
   * Returns the cached update text from updatecache/contents. It returns null while a check is in
   * progress, when the file is missing or empty, or on any read error.
   */
  public String readUpdateCache( ) {
    if (updateTask != null || handler.hasMessages(1))
      return null;
    
    String s = null;
    Reader reader = null;
    FileInputStream in = null;
    try {
      File rootCache = getCacheDir();
      if (rootCache == null) {
        return null;
      }
      
      File cache = new File(rootCache, "updatecache");
      File file = new File(cache, "contents");
      
      in = new FileInputStream(file);
      
      if (in.available() > 0) {
        reader = new InputStreamReader(in, "UTF-8");
        // The buffer is sized from available() and filled by a single read, so s holds only what
        // that one call returned.
        char[] buf = new char[in.available()];
        int read = reader.read(buf);
        if (read != -1) {
          s = new String(buf, 0, read);
        }
      }
    }
    catch (Exception e) {
      return null;
    }
    finally {
      try {
        if (reader != null)
          reader.close();
        if (in != null)
          in.close();
      }
      catch (IOException ioe) { }
    }
    return s;
  }
  
  /**
   * Starts a background UpdateChecker only when all of these hold: setup has stored a version, no
   * check is running, the device has an id or eid, a network is connected, and the interval for
   * the current network type has passed since pref_lastcheck.
   */
  public void checkForUpdate( ) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    
    if (!prefs.contains("pref_app_version"))
      return;
    
    if (updateTask != null || handler.hasMessages(1))
      return;
    
    String id = null;
    try {
      id = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
      if (id != null && id.length() <= 0)
        id = null;
    }
    catch (Exception e) {
      // null id
    }
    
    String eid = null;
    if (id == null)
      eid = prefs.getString("pref_eid", null);
    
    try {
      // Skip when neither an ANDROID_ID nor a stored pref_eid can identify the device.
      if (id == null && eid == null)
        return;
      
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo network = cm.getActiveNetworkInfo();
      if (!network.isConnected())
        return;
      
      long currentTime = System.currentTimeMillis();
      // Intervals are in milliseconds: Wi-Fi defaults to 86,400,000 (24 h) and mobile to
      // 172,800,000 (48 h).
      long checkWIFI = prefs.getLong("pref_checkWIFI", 24*60*60*1000);
      long checkMobile = prefs.getLong("pref_checkMobile", 2*24*60*60*1000);
      
      // A stored Wi-Fi interval below 60,000 ms is replaced by 24 h, and a stored mobile interval
      // below 30 days is replaced by 48 h.
      if (checkWIFI < 60*1000) checkWIFI = 24*60*60*1000;
      if (checkMobile < 30L*24*60*60*1000) checkMobile = 2*24*60*60*1000;
      
      long checkTime;
      if (network.getType() == ConnectivityManager.TYPE_WIFI)
        checkTime = checkWIFI;
      else
        checkTime = checkMobile;
      
      long lastCheck = prefs.getLong("pref_lastcheck", 0);
      // Example: on Wi-Fi with the 24 h default and a last check 23 h ago, 82,800,000 is not above
      // 86,400,000, so nothing starts. A lastcheck of 0, which onCreate writes after a version
      // change, always passes.
      if (currentTime - lastCheck > checkTime) {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        
        String lastModified = prefs.getString("pref_update_lastModified", null);
        String ETag = prefs.getString("pref_update_ETag", null);
        int updateCount = prefs.getInt("pref_count", 0);
        
        File rootCache = getCacheDir();
        File cache = new File(rootCache, "updatecache");
        // When the cache directory or its contents file is missing, the stored Last-Modified value
        // is not passed to the checker, while the ETag still is.
        if (!cache.exists()) {
          cache.mkdirs();
          lastModified = null;
        }
        else {
          File file = new File(cache, "contents");
          if (!file.exists())
            lastModified = null;
        }
        
        Uri.Builder builder = new Uri.Builder();
        builder.path("/upd.php");
        String name = prefs.getString("pref_id", null);
        String packageName = pInfo.packageName;
        // Only the last package segment is sent, so com.ixrerel.picsayfree gives a=picsayfree. The
        // version code is sent in hex, so 255 gives v=ff.
        builder.appendQueryParameter("a", packageName.substring(packageName.lastIndexOf('.') + 1));
        builder.appendQueryParameter("v", Integer.toHexString(pInfo.versionCode));
        // id takes precedence; eid is sent only when no ANDROID_ID was found.
        if (id != null)
          builder.appendQueryParameter("id", id);
        else if (eid != null)
          builder.appendQueryParameter("eid", eid);
        if (name != null)
          builder.appendQueryParameter("u", name);
        builder.appendQueryParameter("uc", String.valueOf(updateCount));
        builder.appendQueryParameter("c", String.valueOf(network.getType()));
        appendDeviceParams(builder, this);
        
        // h is sent only when a non-negative pref_resolution_maxHeight is stored.
        int height = prefs.getInt("pref_resolution_maxHeight", -1);
        if (height >= 0)
          builder.appendQueryParameter("h", String.valueOf(height));
        
        // The checker receives the handler, the cache dir, the built URI, the caching headers,
        // currentTime and both effective intervals. updateTask stays set, so later calls return
        // early.
        updateTask = new UpdateChecker(
            handler, cache, builder, lastModified, ETag, currentTime, checkWIFI, checkMobile);
        updateTask.start();
      }
    }
    catch (Exception e) { }
  }
  
  @Override
  public void onCreate( ) {
    super.onCreate();
    ImageSession.setTempDir(this);
    
    // Every preference change in onCreate goes through this one editor, which is created on first
    // need and committed once near the end. If no change is needed it stays null and nothing is
    // written.
    SharedPreferences.Editor prefsEdit = null;
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    
    boolean firstWarningDone = false;
    boolean containsSignature = prefs.contains("pref_signature");
    boolean containsSubject = prefs.contains("pref_subject");
    // Defaults are written only for whichever of signature and subject is absent, so values the
    // user has set survive. With a model name, the model pattern is formatted by MessageFormat, so
    // a {0} placeholder and model X1 give a signature containing X1.
    if (!containsSignature || !containsSubject) {
      String signature;
      if (Build.MODEL != null && Build.MODEL.length() > 0) {
        signature = getResources().getString(R.string.pref_default_signature_model);
        if (signature != null)
          signature = MessageFormat.format(signature, Build.MODEL);
      }
      else {
        signature = getString(R.string.pref_default_signature);
      }
      if (signature == null)
        signature = "";
      
      String subject = getString(R.string.pref_default_subject);
      if (subject == null)
        subject = "";
      
      if (!firstWarningDone) {
        if (prefsEdit == null)
          prefsEdit = prefs.edit();
        if (!containsSignature)
          prefsEdit.putString("pref_signature", signature);
        if (!containsSubject)
          prefsEdit.putString("pref_subject", subject);
      }
    }
    
    Date currentDate = new Date();
    // When this time check passes, the menu adapter flag is enabled and pref_help gets an empty
    // value if absent.
    if (currentDate.getTime() > 1246792874325L) {
      MenuListAdapter.enabled = true;
      if (!prefs.contains("pref_help")) {
        if (prefsEdit == null)
          prefsEdit = prefs.edit();
        prefsEdit.putString("pref_help", "");
      }
    }
    
    // No stored version means setup has not completed. firstLaunch then makes onCreate skip the
    // update check until onSetupResult stores a version.
    if (!prefs.contains("pref_app_version")) {
      firstLaunch = true;
    }
    else {
      int version = prefs.getInt("pref_app_version", 0);
      try {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        // On any version change, zeroing pref_lastcheck forces the next check, and the cached
        // Last-Modified and ETag are dropped. Recording the installed version makes this block run
        // once per change.
        if (pInfo.versionCode != version) {
          if (prefsEdit == null)
            prefsEdit = prefs.edit();
          
          prefsEdit.putLong("pref_lastcheck", 0);
          prefsEdit.remove("pref_update_lastModified");
          prefsEdit.remove("pref_update_ETag");
          prefsEdit.putInt("pref_app_version", pInfo.versionCode);
          
          // Exactly 0x1020500 removes the help and resolution keys. Lower versions instead delete
          // the update cache, the props, sessions and recent dirs and sessions.db.
          if (version == 0x1020500) {
            prefsEdit.remove("pref_help");
            prefsEdit.remove("pref_resolution_maxWidth");
            prefsEdit.remove("pref_resolution_maxHeight");
          }
          else if (version < 0x1020500) {
            prefsEdit.remove("pref_props_reload");
            
            String id = null;
            try {
              id = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
              if (id != null && id.length() <= 0)
                id = null;
            }
            catch (Exception e) {
              // null id
            }
            
            // As in onSetupResult, a fresh pref_eid is written when no ANDROID_ID is available.
            if (id == null)
              prefsEdit.putString("pref_eid", String.valueOf(System.nanoTime()));
            
            clearUpdateCache(this);
            
            File cache = getDir("props", Context.MODE_PRIVATE);
            AppHelpers.deleteRecursively(cache);
            
            cache = getDir("sessions", Context.MODE_PRIVATE);
            AppHelpers.deleteRecursively(cache);
            
            deleteDatabase("sessions.db");
            
            cache = getDir("recent", Context.MODE_PRIVATE);
            AppHelpers.deleteRecursively(cache);
          }
        }
      }
      catch (Exception e) { }
    }
    
    // When this holds, width 480 and height 320 are written on every start, replacing whatever
    // values were stored.
    if (currentDate.getTime() > 1246792874246L || MenuListAdapter.enabled) {
      if (prefsEdit == null)
        prefsEdit = prefs.edit();
      
      prefsEdit.putInt("pref_resolution_maxWidth", 480);
      prefsEdit.putInt("pref_resolution_maxHeight", 320);
    }
    
    if (prefsEdit != null)
      prefsEdit.commit();
    
    // Skipped on first launch, where checkForUpdate would return anyway without pref_app_version;
    // onSetupResult triggers the check after setup.
    if (!firstLaunch) {
      checkForUpdate();
    }
  }
}
