package com.ixrerel.picsayfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

import unnamed.ImageSession;
import unnamed.GalleryAdapter;
import unnamed.DeleteFileClickListener;
import unnamed.GalleryItemClickListener;
import unnamed.ImageLoadHandler;
import unnamed.ConfirmDeleteDismissListener2;

/**
 * Application gallery for re-opening previous session images, with a
 * "recent" and a "starred" tab.  Choosing to edit an item returns its
 * file to the caller.
 */
public class SessionGallery extends TabActivity implements TabHost.OnTabChangeListener {
  /**
   * @return Callback handler for updating the grids with newly loaded
   * image thumbnails.
   **/
  public static Handler getHandler(SessionGallery parent) {
    // Exposes the private image-load handler to helper classes that load thumbnails.
    return parent.handler;
  }
  
  // file to select when the tab changes
  File pendingSelectFile;
  // file being deleted while displaying confirmation dialog
  public File pendingDeleteFile;
  // adapter for the recent area
  public GalleryAdapter recentAdapter;
  // currently displayed adapter
  public GalleryAdapter currentAdapter;
  
  // worker thread, quit when the activity stops
  public HandlerThread workerThread;
  // handler of the worker thread
  public Handler workerHandler;

  // Handler for processing image loads in the grids
  private Handler handler = new ImageLoadHandler(this);

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // If the menu info is not adapter info, returning false lets other handlers process the item.
    // Negative positions mean no grid item was chosen.
    AdapterView.AdapterContextMenuInfo info;
    try {
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    } catch (ClassCastException e) {
        return false;
    }
    // ignore invalid positions
    if (info.position < 0) return false;
    
    // Ids must match onCreateContextMenu. Edit returns the file URI to the caller and closes the
    // gallery. Delete keeps the file in pendingDeleteFile because the dialog callback has no
    // position.
    switch (item.getItemId()) {
    case 1: // ADD TO FAVORITES
      getTabHost().setCurrentTabByTag("starred");
      break;
    case 3: // EDIT
      setResult(RESULT_OK, new Intent().setData(Uri.fromFile(currentAdapter.files[info.position])));
      finish();
      break;
    case 4: // DELETE
      boolean showConfirmation = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
          .getBoolean("pref_confirmdelete", true);
      if (showConfirmation) {
        pendingDeleteFile = currentAdapter.files[info.position];
        showDialog(1);
      } else {
        ImageSession.deleteSession(currentAdapter.files[info.position]);
        currentAdapter.removeAt(info.position);
      }
      break;
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Resources res = getResources();

    // create "Recent" and "Favorite" sections
    TabHost tabHost = getTabHost();
    // The top padding is forced to 8 while the other sides are kept.
    tabHost.setPadding(tabHost.getPaddingLeft(), 8, tabHost.getPaddingRight(), tabHost.getPaddingBottom());
    // The listener must be set before the first addTab, which selects the recent tab and runs
    // onTabChanged to create its adapter.
    tabHost.setOnTabChangedListener(this);
    // inflate the tab contents into the tab host
    LayoutInflater
        .from(this)
        .inflate(
            R.layout.session_galley,
            tabHost.getTabContentView(),
            true);

    // tab populated with latest session images
    tabHost.addTab(tabHost.newTabSpec("recent")
        .setIndicator(res.getText(R.string.gallery_tab_recent),
            res.getDrawable(R.drawable.ic_tab_recent))
        .setContent(R.id.gallery_recent));
    // tab for starred images
    tabHost.addTab(tabHost.newTabSpec("starred")
        .setIndicator(res.getText(R.string.gallery_tab_starred),
            res.getDrawable(R.drawable.ic_tab_starred))
        .setContent(R.id.gallery_starred));
    
    // add listeners to the recent grid
    GridView galleryGrid = (GridView)findViewById(R.id.gallery_recent);
    galleryGrid.setSelector(R.drawable.grid_selector_background_none);
    galleryGrid.setOnItemClickListener(new GalleryItemClickListener(this));
    // Only the recent grid gets click handling and a context menu.
    registerForContextMenu(galleryGrid);
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info;
    try {
         info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    } catch (ClassCastException e) {
        return;
    }
    if (info.position < 0) return;
    AdapterView<?> list = (AdapterView<?>) v;
    GalleryAdapter adapter = (GalleryAdapter)list.getAdapter();
    menu.setHeaderTitle(R.string.gallery_item_options);
    menu.add(0, 1, 0, R.string.favorite_add);
    menu.add(0, 3, 0, R.string.edit);
    menu.add(0, 4, 0, R.string.delete);
  }
  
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
      builder.setPositiveButton(R.string.ok, new DeleteFileClickListener(this));
      builder.setNegativeButton(R.string.cancel, null);
      AlertDialog alert = builder.create();
      alert.setOnDismissListener(new ConfirmDeleteDismissListener2(this, checkbox));
      dialog = alert;
    }
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // no options menu
    super.onCreateOptionsMenu(menu);
    // Returning false means the options menu is never shown.
    return false;
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // pick adapter of the current tab
    View current = getTabHost().getCurrentView();
    // Only a tab whose view is an AdapterView is refreshed.
    if (current instanceof AdapterView) {
      GalleryAdapter ga = (GalleryAdapter)((AdapterView<?>)current).getAdapter();
      // reload the adapter
      if (ga != null) ga.refresh();
    }
  }
  
  @Override
  protected void onStop() {
    // Stops the worker looper; clearing the field prevents it from being quit twice.
    if (workerThread != null) {
      workerThread.getLooper().quit();
      workerThread = null;
    }
    super.onStop();
  }
    
  @Override
  public void onTabChanged(String tabId) {
    AdapterView<?> galleryGrid = null;
    // Both grids share one empty view. It is hidden first and then attached to the grid of the
    // chosen tab.
    TextView empty = (TextView)findViewById(R.id.empty);
    empty.setVisibility(View.GONE);

    if ("recent".equals(tabId)) {
        galleryGrid = (GridView)findViewById(R.id.gallery_recent);
        // The recent adapter is created once and reused. The starred tab gets no adapter and
        // leaves currentAdapter unchanged.
        if (recentAdapter == null) {
          recentAdapter = new GalleryAdapter(this, this, "recent");
          ((GridView)galleryGrid).setAdapter(recentAdapter);
        }
        recentAdapter.refresh();
        currentAdapter = recentAdapter;
        empty.setText(R.string.recent_empty);
        galleryGrid.setEmptyView(empty);
      
    } else if ("starred".equals(tabId)) {
        galleryGrid = (GridView)findViewById(R.id.gallery_starred);
        empty.setText(R.string.starred_empty);
        galleryGrid.setEmptyView(empty);
    }
    
    // scroll the pending file into view if we can
    if (pendingSelectFile != null) {
      if (galleryGrid != null && currentAdapter != null) {
        int i = currentAdapter.indexOf(pendingSelectFile);
        if (i >= 0)
          ((GridView)galleryGrid).setSelection(i);
      }
      // The pending file is cleared even when it was not found, so it is tried only on the next
      // tab change.
      pendingSelectFile = null;
    }
  }
}
