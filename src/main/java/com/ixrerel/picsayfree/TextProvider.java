/*
 * Exposes a single SQLite table of phrases through the content provider interface, for the
 * authority registered in the matcher. A URI ending in phrases addresses the whole table (code 1)
 * and phrases/<id> addresses a single row (code 2); each operation branches on that code and
 * rejects any other URI with IllegalArgumentException. The database comes from the helper created
 * in onCreate. Each write notifies the URI it touched, which reaches cursors that query registered
 * against that URI.
 */
package com.ixrerel.picsayfree;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import unnamed.PhraseDatabaseHelper;
import unnamed.PhraseUris;

public class TextProvider extends ContentProvider {

    private SQLiteOpenHelper dbHelper;
    
    private static final UriMatcher uriMatcher;
    /**
     * Maps each exposed column to itself; it is applied only to whole-table queries, where it
     * limits which projection columns the query builder accepts.
     */
    private static HashMap projectionMap;

    static {
        uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
        uriMatcher.addURI( "com.ixrerel.textprovider", "phrases", 1 );
        uriMatcher.addURI( "com.ixrerel.textprovider", "phrases/#", 2 );

        projectionMap = new HashMap();
        projectionMap.put( "_id", "_id" );
        projectionMap.put( "phrase", "phrase" );
        projectionMap.put( "catagory", "catagory" );
    }

    @Override
    public int delete( Uri uri, String where, String[] selectionArgs ) {
    		SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        switch( uriMatcher.match( uri ) ) {
        	case 1:
        			count = db.delete( "phrases", where, selectionArgs );
        			break;
        			
        	case 2:
        			// Path segment 1 is the row id; for example, phrases/7 with where "catagory=2"
        			// deletes with "_id=7 AND (catagory=2)", and an empty where leaves just
        			// "_id=7".
        			String noteId = uri.getPathSegments().get(1);
        			count = db.delete(
        					"phrases",
        					"_id=" + noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    selectionArgs);
        			break;

        	default:
        			throw new IllegalArgumentException( "Unknown URL " + uri );
        }

        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }

    
    @Override
    public String getType( Uri uri ) {
        switch( uriMatcher.match( uri ) ) {
        case 1:
            return "vnd.android.cursor.dir/vnd.ixrerel.phrase";
        case 2:
            return "vnd.android.cursor.item/vnd.ixrerel.phrase";
        default:
            throw new IllegalArgumentException( "Unknown URL " + uri );
        }
    }

    @Override
    public Uri insert( Uri uri, ContentValues initialValues ) {
        ContentValues values;
        if( initialValues != null ) {
            // The values are copied so that adding defaults below does not alter the caller's
            // object.
            values = new ContentValues( initialValues );
        } else {
            values = new ContentValues();
        }

        // only the phrase collection accepts inserts
    		switch( uriMatcher.match( uri ) ) {
        case 1:
            break;
        default:
            throw new IllegalArgumentException( "Unknown URL " + uri );
    		}

        // Missing columns get defaults, catagory 0 and an empty phrase, so every inserted row has
        // both.
        if( !values.containsKey( "catagory" ) ) {
            values.put( "catagory", Integer.valueOf( 0 ) );
        }
        if( !values.containsKey( "phrase" ) ) {
            values.put( "phrase", "" );
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
        // success; anything else falls through to the SQLException.
        long rowId = db.insert( "phrases", "phrase", values );
        if( rowId > 0 ) {
            // The new URI is PhraseUris.CONTENT_URI with the row id appended (row 12 gives that
            // URI plus /12), and observers of that URI, not the request URI, are notified.
            Uri newUri = ContentUris.withAppendedId( PhraseUris.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange( newUri, null );
            return newUri;
        }

        throw new SQLException( "Failed to insert row into " + uri );
    }

    @Override
    public boolean onCreate() {
        dbHelper = new PhraseDatabaseHelper( getContext() );
        // Returning true reports a successful start; the database is opened later, on the first
        // call to getWritableDatabase or getReadableDatabase.
        return true;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
    		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        switch( uriMatcher.match( uri ) ) {
        case 1:
        		qBuilder.setTables( "phrases" );
        		qBuilder.setProjectionMap( projectionMap );
            break;
        case 2:
        		qBuilder.setTables( "phrases" );
        		// Single-row queries are restricted to the id from the path, combined with any
        		// selection the caller passes, and use no projection map.
        		qBuilder.appendWhere( "_id=" + uri.getPathSegments().get(1) );
        		break;
        default:
            throw new IllegalArgumentException( "Unknown URL " + uri );
        }

        // the default sort order is alphabetic
        String orderBy = TextUtils.isEmpty( sortOrder ) ? "phrase ASC" : sortOrder;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qBuilder.query(
        		db, projection, selection, selectionArgs, null, null, orderBy );
        // Registers the request URI so that notifyChange calls from the write methods signal this
        // cursor.
        c.setNotificationUri( getContext().getContentResolver(), uri );
        return c;
    }

    @Override
    public int update( Uri uri, ContentValues values, String where, String[] selectionArgs ) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch( uriMatcher.match( uri ) ) {
        case 1:
        		count = db.update( "phrases", values, where, selectionArgs );
            break;
        case 2:
        	// The id and where clause are combined as in delete; for example, phrases/3 with no
        	// where updates only _id=3.
        	String phraseId = uri.getPathSegments().get( 1 );
        	count = db.update(
        			"phrases", values, "_id=" + phraseId
        			+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
        			selectionArgs);
        	break;
        default:
            throw new IllegalArgumentException( "Unknown URL " + uri );
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
