/*
 * On any message, copies the results of the app's pending update task into the default
 * preferences, then clears the task so the results are written only once. With no task, the
 * message does nothing.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.ixrerel.picsayfree.MainApp;

public class UpdatePrefsHandler extends Handler {

  final MainApp app;
  
  public UpdatePrefsHandler(final MainApp a)
  {
    super();
    app = a;
  }

  @Override
  public void handleMessage(Message msg)
  {
    if (app.updateTask != null) {
      String lastModified = app.updateTask.lastModified;
      String eTag = app.updateTask.etag;
      int count = app.updateTask.clicksMax;
      String help = app.updateTask.infoUrl;
      boolean offline = app.updateTask.updating;
      long lastCheck = app.updateTask.interval;
      long checkWIFI = app.updateTask.weeklyInterval;
      long checkMobile = app.updateTask.monthlyInterval;

      final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit(); 
      if (app.updateTask.infoUrl != null)
        prefs.putString("pref_help", app.updateTask.infoUrl);
      
      // While updating is set, the lastModified, ETag and clicks keys are left as they were.
      if (!offline) {
        if (lastModified != null)
          prefs.putString("pref_update_lastModified", lastModified);
        else
          prefs.remove("pref_update_lastModified");
        if (eTag != null)
          prefs.putString("pref_update_ETag", eTag);
        else
          prefs.remove("pref_update_ETag");
        // A negative count leaves clicks untouched, zero removes the key and a positive count
        // stores it.
        if (count >= 0) {
          if (count > 0)
            prefs.putInt("pref_update_clicks", count);
          else
            prefs.remove("pref_update_clicks");
        }
      }

      // The three interval fields are always written, even while updating.
      prefs.putLong("pref_lastcheck", lastCheck);
      prefs.putLong("pref_checkWIFI", checkWIFI);
      prefs.putLong("pref_checkMobile", checkMobile);
      prefs.commit();
      app.updateTask = null;
    }
  }
}
