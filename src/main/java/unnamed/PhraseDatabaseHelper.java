/*
 * Opens phrases.db at schema version 2 and creates its one phrases table, with an id, the phrase
 * text and an integer catagory column.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhraseDatabaseHelper extends SQLiteOpenHelper
{
    public PhraseDatabaseHelper(final Context context)
    {
        super(context, "phrases.db", null, 2);
    }
    
    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE phrases (" +
                "_id INTEGER PRIMARY KEY," +
                "phrase TEXT," +
                "catagory INTEGER);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // Any version change drops the table and recreates it empty, so stored phrases are lost.
        db.execSQL("DROP TABLE IF EXISTS phrases");
        this.onCreate(db);
    }
}
