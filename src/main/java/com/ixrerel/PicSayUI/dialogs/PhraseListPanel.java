/*
 * Popup list of phrases stored through a content provider, where the user can add, edit or delete
 * entries. On attach it queries the phrases, and if the table is empty it inserts the defaults
 * from a string-array resource and queries again. If anything throws, it falls back to a static
 * adapter over the same resource, and hasCursor then stays false, which turns off the add button
 * and long-press editing. showEditDialog allows one alert dialog at a time, tracked in the dialog
 * field, which every button, cancel and editor-action path clears. Its positive listener inserts,
 * updates or deletes through the ContentResolver, while tapping a phrase to pick it is handled by
 * PopupListController.
 */
package com.ixrerel.PicSayUI.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.view.Graphics;
import app.view.ViewHolder;
import app.view.PlatformCompat;
import app.view.ProgressActivity;

import com.ixrerel.widget.LabeledButton;
import com.ixrerel.picsayfree.PhraseContract;
import com.ixrerel.picsayfree.R;

public class PhraseListPanel extends PopupListController
        implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    /**
     * Column index 1 must stay "phrase", because showEditDialog and
     * PopupListController.onItemClick both read the text with getString(1).
     */
    private static final String[] PHRASE_PROJECTION = {
            "_id",
            "phrase"
    };
    /**
     * True only after the cursor adapter was built without error; it gates the add button and
     * long-press editing.
     */
    boolean hasCursor;

    public PhraseListPanel(ProgressActivity activity) {
        super(activity);
        getTransition().text = activity.getString(R.string.phraselist_title);
        ViewHolder transition = getTransition();
        View addButton = new LabeledButton(activity,
                false,
                R.raw.add,
                0,
                Graphics.defaultTextSize);
        addButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (hasCursor) {
                            // A null cursor tells showEditDialog to add a new phrase, so rowId 0
                            // is never used.
                            showEditDialog(0, null);
                        }
                    }
                });
        transition.secondaryView = addButton;
    }

    /**
     * A non-null cursor means editing row rowId, and a null cursor means adding. Returns early
     * while a dialog is showing, and a reference to a dialog that is no longer showing is dropped.
     */
    void showEditDialog(long rowId, final Cursor cursor) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                return;
            }
            dialog = null;
        }
        Context context = getDocuments().getContext();
        AlertDialog.Builder dialogBuilder = PlatformCompat.instance.createDialogBuilder(context, 0);
        LayoutInflater inflater = LayoutInflater.from(PlatformCompat.instance.getDialogContext(dialogBuilder, context));
        View view = inflater.inflate(R.layout.phrase_dialog_text_entry, null);
        final EditText editText = (EditText)view.findViewById(com.ixrerel.picsayfree.R.id.text1);
        final String original;
        if (cursor != null) {
            // Reads the phrase from the cursor's current row, which is the long-pressed item, and
            // puts the caret after its last character.
            original = cursor.getString(1);
            editText.setText(original);
            if (original != null) {
                editText.setSelection(original.length());
            }
        } else {
            original = null;
        }
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int which) {
                // Cleared before writing so a new dialog can open even if the write throws.
                dialog = null;
                ContentResolver contentResolver = editText.getContext().getContentResolver();
                String string = editText.getText().toString();
                int len = string.length();
                // Editing: non-empty changed text updates the row, unchanged text writes nothing,
                // and text cleared from a non-empty original deletes the row (for example "Hi"
                // edited to "" deletes it). Adding: only non-empty text is inserted.
                if (cursor != null) {
                    Uri uri = ContentUris.withAppendedId(PhraseContract.Phrases.CONTENT_URI, rowId);
                    if (len > 0) {
                        if (!string.equals(original)) {
                            ContentValues values = new ContentValues(1);
                            values.put("phrase", string);
                            contentResolver.update(uri, values, null, null);
                        }
                    } else if (original != null && original.length() > 0) {
                        contentResolver.delete(uri, null, null);
                    }
                } else if (len > 0) {
                    ContentValues values = new ContentValues(1);
                    values.put("phrase", string);
                    Uri uri = contentResolver.insert(PhraseContract.Phrases.CONTENT_URI, values);
                    if (uri != null) {
                    }
                }
            }
        };
        // -- handle the soft keyboard DONE button or the enter key --
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done, IME_NULL or the Enter key commits as if OK were pressed and then dismisses
                // the dialog.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_NULL
                        || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The field is copied into a local first, because listener.onClick sets the
                    // field to null before dismiss is called.
                    Dialog dialog = PhraseListPanel.this.dialog;
                    if (dialog != null) {
                        listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        // The negative button and cancel both go to this panel's own handlers, which only clear
        // the dialog field.
        Dialog builtDialog = dialogBuilder
                .setTitle(cursor != null ? R.string.phraselist_edit : R.string.phraselist_add)
                .setView(view)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, this)
                .setOnCancelListener(this)
                .create();
        // A touch outside cancels the dialog, which also reaches onCancel.
        builtDialog.setCanceledOnTouchOutside(true);
        dialog = builtDialog;
        Window window = builtDialog.getWindow();
        // Opens the soft keyboard together with the dialog.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        builtDialog.show();
    }

    @Override
    public void onContainerAttached() {
        super.onContainerAttached();
        // -- populate the phrase database if it's empty --
        hasCursor = false;
        SimpleCursorAdapter listAdapter = null;
        try {
            Activity activity = getHostContext();
            // managedQuery ties the cursor's lifecycle to the activity.
            Cursor cursor = activity.managedQuery(PhraseContract.Phrases.CONTENT_URI,
                    PHRASE_PROJECTION, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                // One ContentValues is reused, and its "phrase" value is overwritten on each pass
                // of the loop.
                ContentValues values = new ContentValues(1);
                ContentResolver resolver = activity.getContentResolver();
                String[] defaultPhrases = activity.getResources().getStringArray(R.array.default_phrases);
                if (defaultPhrases != null) {
                    for (String phrase : defaultPhrases) {
                        values.put("phrase", phrase);
                        resolver.insert(PhraseContract.Phrases.CONTENT_URI, values);
                    }
                    // -- query again to read the inserted phrases --
                    cursor = activity.managedQuery(PhraseContract.Phrases.CONTENT_URI,
                            PHRASE_PROJECTION, null, null, null);
                }
            }
            listAdapter = new SimpleCursorAdapter(activity,
                    R.layout.list_textitem,
                    cursor,
                    new String[] {
                            "phrase"
                    },
                    new int[] {
                            android.R.id.text1
                    });
            // Reached only if building the adapter did not throw; an exception leaves listAdapter
            // null and hasCursor false.
            hasCursor = true;
        } catch (Exception e) {

        }
        if (listAdapter == null) {
            // -- fall back to a static string adapter if the phrase query failed --
            Context context = getDocuments().getContext();
            // Same default phrases, but read-only: picking still works, and editing stays off.
            ArrayAdapter<CharSequence> arrayAdapter =
                    ArrayAdapter.createFromResource(context, R.array.default_phrases,
                            R.layout.list_textitem);
            setListAdapter(arrayAdapter);
        } else {
            // -- use the cursor adapter --
            setListAdapter(listAdapter);
        }
        if (hasCursor) {
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override public boolean onItemLongClick(
                        AdapterView<?> parent, View view, int position, long id) {
                    // Only cursor-adapter items are Cursors, and the adapter has moved that cursor
                    // to the pressed row; id is that row's _id.
                    Object item = parent.getAdapter().getItem(position);
                    if (item instanceof Cursor) {
						showEditDialog(id, (Cursor)item);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Shared by showEditDialog, the editor action and both dialog handlers; non-null means a
     * dialog may be open.
     */
    Dialog dialog;

    /**
     * Cancel, including a touch outside, just forgets the dialog; nothing is written.
     */
    @Override public void onCancel(DialogInterface dialogInterface) {
        dialog = null;
    }

    /**
     * Only the negative button is wired here; OK uses the listener inside showEditDialog.
     */
    @Override public void onClick(DialogInterface dialogInterface, int which) {
        dialog = null;
    }
}
