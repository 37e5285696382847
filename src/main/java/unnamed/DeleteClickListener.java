/*
 * Deletes the phrase list's selected row when the dialog button is clicked. It appends selectedId
 * to the list intent's content URI and deletes that URI through the content resolver.
 */
package unnamed;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;

import com.ixrerel.picsayfree.PhraseList;

public class DeleteClickListener implements DialogInterface.OnClickListener
{
    final PhraseList phraseList;
    
    public DeleteClickListener(PhraseList pl)
    {
        phraseList = pl;
    }
    
    public void onClick(DialogInterface dialog, int which)
    {
        Uri u = ContentUris.withAppendedId(phraseList.getIntent().getData(), phraseList.selectedId);
        phraseList.getContentResolver().delete(u, null, null);
    }

}
