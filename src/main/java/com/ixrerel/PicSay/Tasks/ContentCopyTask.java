/*
 * Copies the bytes behind a content URI into a destination file through the ContentResolver, and
 * falls back to the inherited fetch when the copy fails. bindSource must run first: it returns
 * null if base initialization fails, and otherwise stores the URI that tryFetch reads.
 */
package com.ixrerel.PicSay.Tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import app.view.AppSession;
import app.core.ErrorInfo;
import com.ixrerel.Shared.Contracts;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.Shared.Tasks.DestinationFileTask;

import java.io.FileOutputStream;
import java.io.InputStream;

public class ContentCopyTask extends DestinationFileTask {

    Uri sourceUri;
    
    public ObjectTask bindSource(Uri uri, Contracts.Savable savable, String dest, Dependable dependable) {
        if (super.initialize(savable, dest, dependable) == null)
            return null;
        
        sourceUri = uri;
        
        return this;
    }

    @Override
    protected boolean tryFetch(Contracts.Savable savable, String dest, ErrorInfo.ErrorHolder error) {
        boolean ok = false;
        
        InputStream in = null;
        FileOutputStream out = null;
        
        Uri uri = sourceUri;

        Context context = AppSession.getContext();
        ContentResolver resolver = context.getContentResolver();
        
        try {
            // Reads in 4 KiB chunks until read returns 0 or -1.
            byte[] buffer = new byte[0x1000];
            
            in = resolver.openInputStream(uri);
            out = new FileOutputStream(dest);
            
            int amt;
            while ((amt = in.read(buffer)) > 0) 
                out.write(buffer, 0, amt);
            
            // Syncing to storage before close means the file is fully written by the time ok
            // becomes true. Setting out to null afterwards stops the finally block from closing it
            // a second time.
            out.getFD().sync();
            out.close();
            out = null;
            
            ok = true;
        }
        catch (OutOfMemoryError _e) {
            ok = false;
        }
        catch (Throwable _e) {
            ok = false;
        }
        finally {
            if (in != null) {
                try { in.close(); }
                catch (Exception _e) { }
            }
            if (out != null) {
                try { out.close(); }
                catch (Exception _e) { }
            }
        }
        
        // A successful copy skips the inherited fetch. On failure the same savable, destination
        // and error holder are passed on.
        return ok || super.tryFetch(savable, dest, error);
    }
}
