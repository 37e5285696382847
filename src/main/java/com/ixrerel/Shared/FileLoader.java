/*
 * Loads a whole file into a ByteBlob in one read and reports ready once data is present. A failure
 * leaves data unchanged, returns false and puts an ErrorInfo into the holder if one is given.
 */
package com.ixrerel.Shared;

import app.core.ByteBlob;
import app.core.ErrorInfo;
import app.core.ErrorInfo.ErrorHolder;
import app.core.ReflectBase;
import com.ixrerel.Shared.Contracts.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileLoader extends ReflectBase implements Loader {
    public ByteBlob getData() {
        return data;
    }
    
    public void setData(final ByteBlob source) {
        data = source;
    }
    
    public boolean load(final String path, final ErrorHolder errors) {
        FileInputStream input = null;
        boolean readResult = false;
        ErrorInfo info = null;
        try {
            // Read the whole file to a buffer
            input = new FileInputStream(path);
            final long size = (new File(path)).length();
            // Empty files and files larger than Integer.MAX_VALUE bytes fail, since the buffer is
            // a single int-indexed array.
            if ((size > 0) && (size <= Integer.MAX_VALUE)) {
                final int reqLength = (int) size;
                final byte raw[] = new byte[reqLength];
                final int readLength = input.read(raw, 0, reqLength);
                // Save buffer
                if (readLength == reqLength) {
                    data = new ByteBlob(raw, reqLength);
                    readResult = true;
                }
            }
        } catch (final IOException | OutOfMemoryError error1) {
            // Ignore read failures
        } catch (final Throwable error2) {
        }
        // Make sure to close the stream
        if (input != null)
            try { input.close(); } catch (final Exception error) {}
        // Handle error code
        if (!readResult) {
            info = info != null ? info : new ErrorInfo();
            if (errors != null)
                errors.error = info;
        }
        return readResult;
    }

    public boolean isReady() {
        // Ready means some data is present, whether it came from load or from setData.
        return data != null;
    }

    ByteBlob    data;
}
