/*
 * Image source backed by a file path. It opens a FileInputStream unless cancelled, and the path
 * itself serves as the cache key.
 */
package bravevex.android.sdk.image.source;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileImageSource extends AbstractImageSource {

    private final String path;

    public FileImageSource(String path) {
        this.path = path;
    }

    @Override
    public InputStream openStream() throws FileNotFoundException {
        // A cancelled source returns null instead of a stream, so callers must handle null.
        if (this.cancelled) {
            return null;
        } else {
            return new FileInputStream(path);
        }
    }

    @Override
    public String getCacheKey() {
        return this.path;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean needsNetwork() {
        return false;
    }
}
