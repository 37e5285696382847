package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixrerel.ui.ImageButton;

import unnamed.UpdateChecker;
import unnamed.UpdateNagClickListener;
import unnamed.ActivityDialogClickListener;
import unnamed.ConfirmDeleteDismissListener;
import unnamed.ChoosePictureClickListener;
import unnamed.EditClickListener;
import unnamed.AboutClickListener;
import unnamed.ImageSession;
import unnamed.LabelView;

/**
 * PicSay main application landing activity, responsible for displaying
 * the latest session, and main application menu.
 */
public class PicSay extends Activity {
  /** currently displayed recent picture button */
  ImageButton prevPictureButton;
  
  /**
   * Static access to {@link #removeRecentPicture()} of the given activity.
   */
  public static void forgetRecentPicture(PicSay app) {
    app.removeRecentPicture();
  }
  
  /** main activity root container */
  FrameLayout rootLayout;
  
  /** tip strip view at the bottom of the screen */
  public LabelView tipBar;
  /** state on whether a tip is currently being shown */
  private boolean tipShown = false;
  
  /**
   * Delete the current session, hide the recent picture and stop
   * showing it.
   */
  private void removeRecentPicture() {
    // Does nothing when there is no session path. Otherwise the session is deleted and
    // "pref_showrecent" is set to false, so onResume keeps the button hidden on later resumes
    // until that preference is true again.
    final String sessionPath = ImageSession.getSessionPath();
    if (sessionPath != null) {
      ImageSession.deleteSessionAt(sessionPath);
      // clean up the recent picture state
      prevPictureButton.setBitmap(null);
      prevPictureButton.setVisibility(View.INVISIBLE);
      // stop showing the recent picture
      SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      SharedPreferences.Editor edit = prefs.edit();
      edit.putBoolean("pref_showrecent", false);
      edit.commit();
    }
  }
  
  /**
   * Clears the strip first, so any earlier text is gone even when no tip is shown. tipShown
   * records that the menu tip is up, and only then does onCreateOptionsMenu reset the strip. The
   * mask 1 tested here is the same TIP_GALLERY flag that onCreateOptionsMenu sets.
   */
  private void showTipIfNeeded() {
    LabelView tip = tipBar;
    tip.reset();
    tipShown = false;
    
    // bit 1 of "pref_tip" is set once the menu tip has been seen
    int tipBits = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_tip", 0);
    if ((tipBits & 1) == 0) {
      tip.setText(getText(R.string.tip_menu));
      tipShown = true;
    }
  }

  private View.OnClickListener aboutListener = new AboutClickListener(this);
  // click action of the choosePicture button
  private View.OnClickListener chooseListener =
    new ChoosePictureClickListener(this);
  // edit the most recent picture
  private View.OnClickListener editListener =
    new EditClickListener(this);
  // click action of the tip strip
  private View.OnClickListener tipClickListener =
    new UpdateNagClickListener(this);
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request code 100 is the EULA started in onResume, and 1 is the session gallery pick from the
    // options menu. The RESULT_OK test comes before intent.getData(), so a cancelled pick never
    // starts the editor.
    if (requestCode == 100)
      MainApp.onSetupResult(this, requestCode, resultCode, intent);
    // edit the picture picked in the session gallery
    else if (resultCode == RESULT_OK && requestCode == 1)
        startActivity(new Intent(
            Intent.ACTION_EDIT,
            intent.getData(),
            this,
            Editor.class));
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Item ids 3 and 4 must match onCreateContextMenu. Delete does nothing without a session path.
    // "pref_confirmdelete" defaults to true, so dialog 1 is shown unless the user turned
    // confirmation off.
    switch (item.getItemId()) {
    case 3: // EDIT
      editListener.onClick(null);
      break;
    case 4: // DELETE
      if (ImageSession.getSessionPath() != null)
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            .getBoolean("pref_confirmdelete", true))
          showDialog(1);
        else
          removeRecentPicture();
      break;
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A FrameLayout root lets both inflated layouts below stack on top of each other in the same
    // area.
    rootLayout = new FrameLayout(this);
    setContentView(rootLayout);
    
    LayoutInflater inflater = getLayoutInflater();
    // put content view in the root layout
    inflater.inflate(R.layout.main, rootLayout);
    // inflate the container for the most recent image
    inflater.inflate(R.layout.prev_picture, rootLayout);
    // set the click listener for the choose picture button
    ((Button)findViewById(R.id.choosePicture)).setOnClickListener(chooseListener);
    
    // set the button view's click to start editing the most recent
    // picture taken
    prevPictureButton = (ImageButton)findViewById(R.id.prevPicture);
    prevPictureButton.setOnClickListener(editListener);
    // register an editor context menu
    registerForContextMenu(prevPictureButton);
    
    
    // The height of 60 is in raw pixels, not density-independent units. R.id.main must be a
    // RelativeLayout for the cast and the ALIGN_PARENT_BOTTOM rule to work.
    tipBar = new LabelView(this);
    RelativeLayout.LayoutParams layoutParams = new
        RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.FILL_PARENT,
            60);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    // show the strip at the bottom of the screen
    RelativeLayout mainView = (RelativeLayout)findViewById(R.id.main);
    mainView.addView(tipBar, layoutParams);
    // handle clicks on the tip strip
    tipBar.setOnClickListener(tipClickListener);
  }
  
  @Override
  public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    menu.setHeaderTitle(R.string.gallery_item_options);
    menu.add(0, 3, 0, R.string.edit);
    menu.add(0, 4, 0, R.string.delete);
  }
  
  /**
   * Dialog id 1 is built once by the activity and reused by later showDialog(1) calls. The dismiss
   * listener receives the checkbox so it can read the "don't warn again" choice.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    // warning on whether a resource should be removed
    if (id == 1) {
      View layout = LayoutInflater.from(this).inflate(R.layout.dialog_checkbox, null);
      final CheckBox checkbox = (CheckBox)layout.findViewById(R.id.checkbox);
      checkbox.setText(R.string.msg_nowarning);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.title_dialog_alert);
      builder.setIcon(android.R.drawable.ic_dialog_alert);
      builder.setMessage(R.string.msg_delete_document_warning);
      builder.setView(layout);
      builder.setPositiveButton(R.string.ok, new ActivityDialogClickListener(this));
      builder.setNegativeButton(R.string.cancel, null);
      AlertDialog alert = builder.create();
      alert.setOnDismissListener(new ConfirmDeleteDismissListener(this, checkbox));
      dialog = alert;
    }
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuItem item;
    
    // set up the menu using system icons where available
    item = menu.add(0, 4, 0, R.string.help);
    item.setIcon(android.R.drawable.ic_menu_help);
    item = menu.add(0, 2, 0, R.string.about);
    item.setIcon(android.R.drawable.ic_menu_info_details);
    item = menu.add(0, 1, 0, R.string.menu_documents);
    item.setIcon(R.drawable.ic_menu_documents);
    item = menu.add(0, 3, 0, R.string.settings);
    item.setIcon(android.R.drawable.ic_menu_preferences);

    // Opening the menu counts as seeing the tip. The bit is written only once, and the strip is
    // cleared only if it shows the menu tip rather than an update config.
    final int TIP_GALLERY = 1 << 0;
    
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    int tipBits = prefs.getInt("pref_tip", 0);
    if ((tipBits & TIP_GALLERY) == 0) {
      SharedPreferences.Editor edit = prefs.edit();
      edit.putInt("pref_tip", tipBits | TIP_GALLERY);
      edit.commit();

      if (tipShown)
        tipBar.reset();
    }
    
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Ids must match onCreateOptionsMenu. Case 1 uses request code 1, which onActivityResult turns
    // into an edit.
    switch (item.getItemId()) {
    case 2: // ABOUT
      aboutListener.onClick(null);
      return true;
    case 1:
      Intent pickIntent = new Intent(this, SessionGallery.class);
      pickIntent.setAction(Intent.ACTION_GET_CONTENT);
      startActivityForResult(pickIntent, 1);
      return true;
    case 3:
      startActivity(new Intent().setClass(this, PicSayPreferences.class));
      return true;
    case 4:
      startActivity(new Intent(
          Intent.ACTION_VIEW,
          Uri.parse("http://www.vendor.example/picsay/help/")));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    final Context context = getApplicationContext();
    // prepare display of the last session
    final SharedPreferences preferences =
      PreferenceManager.getDefaultSharedPreferences(context); 
    // Both preferences default to true; the recent picture is shown only when both are true.
    boolean showRecent = preferences.getBoolean(
        "pref_showrecentonstartup", true) &&
        preferences.getBoolean("pref_showrecent", true);
    // display the recent image if needed
    if (showRecent) {
      // hasSession is checked after openLatestSession. With no session the button stays invisible,
      // which also makes its edit and delete context menu unreachable.
      ImageSession.openRecentSession(this);
      boolean success = ImageSession.hasSession();
      Bitmap bitmap = success ? ImageSession.getThumbnailOrLoad() : null;
      prevPictureButton.setBitmap(bitmap);
      
      // show the latest session button if a session is available
      prevPictureButton.setVisibility(success ? View.VISIBLE : View.INVISIBLE);
    } else {
      // clear up the image button
      prevPictureButton.setBitmap(null);
      prevPictureButton.setVisibility(View.INVISIBLE);
    }
    
    
    // set tip strip configuration if available
    MainApp app = (MainApp)getApplication();
    // A cached update config takes over the tip strip; the menu tip is used only when there is
    // none.
    String newConfig = app.readUpdateCache();
    if (newConfig != null)
      UpdateChecker.applyConfig(context, tipBar, newConfig);
    else
      showTipIfNeeded();

    // Starts the EULA on every resume while MainApp.firstLaunch is true; its result comes back as
    // request 100.
    if (MainApp.firstLaunch) {
      startActivityForResult(
          new Intent().setClass(this, EULA.class), 100);
    }
  }
}
