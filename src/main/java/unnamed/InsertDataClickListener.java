/*
 * Opens a text-picking activity chosen by the dialog item (time and date, location or phrase
 * list), passes any known photo metadata, and starts it with request code 1.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.PhraseList;
import com.ixrerel.picsayfree.TextLocation;
import com.ixrerel.picsayfree.TextTimeDate;

class InsertDataClickListener implements DialogInterface.OnClickListener {

  final InsertTextClickListener menu;
  
  InsertDataClickListener(final InsertTextClickListener m1)
  {
    menu = m1;
  }
  
  public void onClick(DialogInterface dialog, int which) {
    Intent dataIntent = new Intent(Intent.ACTION_GET_CONTENT);
    dataIntent.setType("text/plain");
    
    final Editor context = (Editor) menu.panel.context;
    final Bundle currentSession;
    
    // For item 2, dateTaken is passed only when the metadata contains it.
    if (which == 2) {
      currentSession = ImageSession.getMetadata();
      if (currentSession != null && currentSession.containsKey("dateTaken"))
        dataIntent.putExtra("time", currentSession.getLong("dateTaken", 0));
      dataIntent.setClass(context, TextTimeDate.class);
    } else if (which == 1) {
      currentSession = ImageSession.getMetadata();
      if (currentSession != null && currentSession.containsKey("latitude")) {
        // Only latitude is checked; 256, which lies outside any valid coordinate, is the fallback
        // for both values, including a missing longitude.
        dataIntent.putExtra("latitude", currentSession.getDouble("latitude", 256));
        dataIntent.putExtra("longitude", currentSession.getDouble("longitude", 256));
      }
      dataIntent.setClass(context, TextLocation.class);
    } else {
      // Any other item, including 0, opens the phrase list.
      dataIntent.setClass(context, PhraseList.class);
    }
    context.startActivityForResult(dataIntent, 1);
  }
  
}
