/*
 * Groups the small interfaces shared by the document and sprite types: paired begin/end and
 * enter/exit calls, version stamp access, readiness, loading and saving by path with errors
 * reported through an ErrorHolder, and a loader that also exposes its model.
 */
package com.ixrerel.Shared;

import app.core.ErrorInfo.ErrorHolder;

public final class Contracts {    
    public interface Batchable {
        void begin();
        void end();
    }
    
    public interface Scoped {
        void enter();
        void exit();
    }
    
    public interface Versioned {
        VersionStamp getStamp();
        void setStamp(final VersionStamp stamp);
        void setTimestamp(final long stamp);
        void setDuration(final long duration);
    }
    
    public interface Ready {
        boolean isReady();
    }
    
    public interface Loader extends Ready {
        boolean load(final String path, final ErrorHolder errorHolder);
    }
    
    public interface ModelSource extends Loader {
        Dependable getModel();
    }

    public interface Savable {
        boolean save(final String path, final ErrorHolder errorHolder);
    }
}
