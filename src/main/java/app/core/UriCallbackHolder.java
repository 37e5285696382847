/*
 * Holds the UriCallback interface, whose onUri method receives a Uri.
 */
package app.core;

import android.net.Uri;

	public class UriCallbackHolder extends ReflectBase {
	public interface UriCallback{
	  public void onUri(Uri uri);
	}
   }
