/*
 * Lists stored phrases from a content provider and lets the user pick one, returning its text to
 * the caller as a text/plain result. When the query finds no rows, it first inserts the default
 * phrases from resources. A context menu on each row opens PhraseEditor to edit the phrase or asks
 * to confirm deletion, and the options menu opens PhraseEditor to add one. All of these build
 * their URIs from the intent's data, which onCreate fills in when absent.
 */
package com.ixrerel.picsayfree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import unnamed.DeleteClickListener;
import unnamed.PhraseUris;

public class PhraseList extends ListActivity {
  private static final String[] projection = new String[] {
    "_id",
    "phrase"
  };
  
  /**
   * Row id of the last context-menu choice. It is written before the edit or delete branch runs
   * and remains readable after the dialog is shown.
   */
  public long selectedId;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
    
    Intent intent = getIntent();
    Uri uri = intent.getData();
    // The default URI is written back into the intent because both menu handlers later read
    // getIntent().getData().
    if (uri == null) {
      uri = PhraseUris.CONTENT_URI;
      intent.setData(uri);
    }
    
    Cursor cursor = managedQuery(uri, projection, null, null, null);
    
    // Seeding reuses one ContentValues, overwriting its phrase key before each insert. Inserts
    // always target PhraseUris.CONTENT_URI, and the list is queried again afterwards so the
    // adapter sees the new rows.
    if (cursor == null || cursor.getCount() == 0) {
      ContentValues values = new ContentValues(1);
      ContentResolver cr = getContentResolver();
      String[] phrases = getResources().getStringArray(R.array.default_phrases);
      if (phrases != null) {
        int i = 0;
        int len = phrases.length;
        while (i < len) {
          String phrase = phrases[i];
          ++i;
          
          values.put("phrase", phrase);
          cr.insert(PhraseUris.CONTENT_URI, values);
        }
        
        cursor = managedQuery(uri, projection, null, null, null);
      }
    }
    
    setListAdapter(
        new SimpleCursorAdapter(this,
            android.R.layout.simple_list_item_1,
            cursor,
            new String[] {"phrase"},
            new int[] {android.R.id.text1}));
    
    registerForContextMenu(getListView());
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info;
    try {
      info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    }
    catch (ClassCastException e) {
      return;
    }
    
    // The adapter returns its cursor moved to the chosen row; column 1 is the phrase text, which
    // becomes the menu header.
    Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
    if (cursor != null) {
      menu.setHeaderTitle(cursor.getString(1));
      menu.add(0, 1, 0, R.string.phraselist_edit);
      menu.add(0, 2, 0, R.string.phraselist_delete);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info;
    try {
      info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    }
    catch (ClassCastException e) {
      return false;
    }
    selectedId = info.id;
    
    switch (item.getItemId()) {
      case 1: {
        // The row id is appended to the list URI, so id 7 gives .../7, and that URI is sent with
        // ACTION_EDIT.
        Uri url = ContentUris.withAppendedId(getIntent().getData(), info.id);
        Intent i = new Intent(Intent.ACTION_EDIT, url);
        i.setClass(this, PhraseEditor.class);
        startActivity(i);
        break;
      }

      case 2: { // Delete
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        if (cursor != null) {
          new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.delete)
            .setMessage(getString(R.string.phraselist_delete_warning, cursor.getString(1)))
            .setPositiveButton(R.string.ok, new DeleteClickListener(this))
            .setNegativeButton(R.string.cancel, null)
            .create().show();
        }
        break;
      }
    }
    // Returns true for any item id, including ids this menu did not add.
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    
    menu.add(0, 1, 0, R.string.phraselist_add)
      .setIcon(android.R.drawable.ic_menu_add);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 1: {
        Intent i = new Intent(Intent.ACTION_INSERT, getIntent().getData());
        i.setClass(this, PhraseEditor.class);
        startActivity(i);
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Tapping a row ends the activity with RESULT_OK and the phrase text in EXTRA_TEXT.
    Cursor cursor = (Cursor) getListAdapter().getItem(position);
    if (cursor != null) {
      Intent intent = new Intent();
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, cursor.getString(1));
      setResult(RESULT_OK, intent);
      finish();
    }
  }
}
