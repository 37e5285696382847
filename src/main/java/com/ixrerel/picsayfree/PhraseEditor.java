/*
 * Shows a single text-entry dialog, either to add a phrase (ACTION_INSERT) or to edit the phrase
 * at the intent's URI (ACTION_EDIT); any other action finishes at once. When editing, the queried
 * cursor prefills the field and picks the title. The negative button and cancelling both end the
 * activity.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import unnamed.PhraseSaveListener;

public class PhraseEditor extends Activity
    implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
  private static final String[] projection = new String[] {
    "_id",
    "phrase"
  };
  
  public EditText phraseText;
  private Cursor cursor;

  /**
   * Static accessors let code outside the class read or replace the editor's cursor; setCursor
   * returns the cursor it stored.
   */
  public static Cursor getCursor(PhraseEditor editor) {
    return editor.cursor;
  }

  public static Cursor setCursor(PhraseEditor editor, Cursor cursor) {
    editor.cursor = cursor;
    return cursor;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    String action = intent.getAction();
    
    cursor = null;
    if (action.equals(Intent.ACTION_EDIT)) {
      Uri uri = intent.getData();
      cursor = managedQuery(uri, projection, null, null, null);
      if (cursor == null) {
        finish();
        return;
      }
    }
    else if (!action.equals(Intent.ACTION_INSERT)) {
      finish();
      return;
    }
    
    // Shown only on a fresh start; after recreation the managed dialog comes back from the saved
    // state.
    if (savedInstanceState == null) {
      showDialog(1);
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    final LayoutInflater factory = LayoutInflater.from(this);
    final View view = factory.inflate(R.layout.phrase_dialog_text_entry, null);
    
    phraseText = (EditText) view.findViewById(R.id.text1);
    if (cursor != null) {
      // Column 1 is phrase in the projection, so the field starts with the first row's text.
      cursor.moveToFirst();
      phraseText.setText(cursor.getString(1));
    }
    
    AlertDialog dialog =
      new AlertDialog.Builder(this)
        .setIcon(R.drawable.ic_dialog_edit)
        .setTitle(cursor != null ? R.string.phraselist_edit : R.string.phraselist_add)
        .setView(view)
        .setPositiveButton(R.string.ok, new PhraseSaveListener(this))
        .setNegativeButton(R.string.cancel, this)
        .setOnCancelListener(this)
        .create();
    return dialog;
  }

  public void onCancel(DialogInterface dialog) {
    // The negative button and cancelling can both reach finish; the isFinishing check skips a
    // second call.
    if (!isFinishing())
      finish();
  }

  public void onClick(DialogInterface dialog, int which) {
    if (!isFinishing())
      finish();
  }
}
