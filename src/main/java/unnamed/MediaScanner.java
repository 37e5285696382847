/*
 * Has the system media scanner index one file. scan starts a thread that connects,
 * onMediaScannerConnected requests the scan of path with mimeType, and onScanCompleted
 * disconnects, so each instance ends its connection after that file.
 */
package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient, Runnable
{
    private String path;
    private String mimeType;
    MediaScannerConnection connection;
    
    public MediaScanner(final Context context, final String path, final String mimeType)
    {
        this.path = path;
        this.mimeType = mimeType;
        // The connection holds this object as its client, which is how both callbacks reach this
        // class.
        this.connection = new MediaScannerConnection(context, this);
    }
    
    public void scan()
    {
        // connect() is invoked on a new thread
        new Thread(this).start();
    }
    
    public void onMediaScannerConnected()
    {
        this.connection.scanFile(this.path, this.mimeType);
    }
    
    public void onScanCompleted(final String path, final Uri uri)
    {
        this.connection.disconnect();
    }
    
    public void run()
    {
        this.connection.connect();
    }
}
