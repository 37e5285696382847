/*
 * Holds the content URI that addresses the phrases collection of the textprovider content
 * authority.
 */
package com.ixrerel.picsayfree;

import android.net.Uri;
import android.provider.BaseColumns;

public class PhraseContract {
	public PhraseContract() {}
	
	public static final class Phrases implements BaseColumns {
		public static final Uri CONTENT_URI = 
			Uri.parse("content://com.ixrerel.textprovider/phrases");
	}
}
