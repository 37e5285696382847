package com.ixrerel.Shared;

import app.core.ErrorInfo;
import app.core.ErrorInfo.ErrorHolder;
import app.view.PlatformCompat;
import com.ixrerel.Shared.Contracts.Savable;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileSaver extends FileLoader implements Savable {
    public boolean save(final String path, final ErrorHolder errors) {
        boolean writeResult = false;
        ErrorInfo info = null;
        FileOutputStream output = null;
        try {
            // Refuse to write when the data does not fit into the free space
            final int length = data.getLength();
            // Rejects when the length is equal to or greater than the available bytes. The
            // existing file is then left untouched.
            boolean reject = length >= PlatformCompat.instance.availableBytes(path);
            if (reject) {
                // Nothing is written
            } else {
                // Create file output stream without appending
                output = new FileOutputStream(path);
                // Write data
                if (length > 0) {
                    output.write(data.getBytes(), 0, length);
                    output.flush();
                }
                // Set before the sync, so a failed sync still returns true.
                writeResult = true;
                // Make sure it's written
                output.getFD().sync();
            }
        } catch (final IOException | OutOfMemoryError error1) {
            // Ignore write failures
        } catch (final Throwable error1) {
        }
        // Make sure we close the file
        if (output != null)
            try { output.close(); } catch (final Exception error) {}
        // Handle error code
        if (!writeResult) {
            info = info != null ? info : new ErrorInfo();
            if (errors != null)
                errors.error = info;
        }
        // Return result
        return writeResult;
    }
}
