/*
 * Runs a media scan for one file and lets another thread wait for the resulting content Uri. run
 * connects the scanner, the connect callback starts the scan of the path, and the completion
 * callback disconnects and stores the Uri, waking any thread blocked in getUri.
 */
package com.ixrerel;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanHelper implements
        MediaScannerConnection.MediaScannerConnectionClient,
        Runnable {

    MediaScannerConnection scanner;
    private String path;
    private String mimeType;
    private Uri uri;

    public MediaScanHelper(Context context, String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
        this.uri = null;
        this.scanner = new MediaScannerConnection(context, this);
    }

    public synchronized Uri getUri() {
        if (this.uri == null) {
            try {
                // Waits once, for up to five seconds, so a caller can get null if the scan is
                // slow; an interruption is swallowed.
                this.wait(5000L);
            } catch (Exception e) { }
        }

        return this.uri;
    }

    public synchronized void setUri(Uri uri) {
        this.uri = uri;
        this.notify();
    }

    public void onMediaScannerConnected() {
        scanner.scanFile(this.path, this.mimeType);
    }

    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
        this.setUri(uri);
    }

    public void run() {
        scanner.connect();
    }
}
