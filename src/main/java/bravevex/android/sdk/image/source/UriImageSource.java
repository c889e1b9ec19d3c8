/*
 * Image source for a Uri, read through the application's ContentResolver, with the Uri's string
 * form as the cache key.
 */
package bravevex.android.sdk.image.source;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class UriImageSource extends AbstractImageSource {

    private final Uri uri;
    private final Context appContext;

    public UriImageSource(Context context, Uri uri) {
        // The application context is kept rather than the caller's, so a stored source does not
        // hold on to an Activity.
        appContext = context.getApplicationContext();
        this.uri = uri;
    }

    @Override
    public final InputStream openStream() throws FileNotFoundException {
        if (this.cancelled) {
            return null;
        } else {
            return appContext.getContentResolver().openInputStream(uri);
        }
    }

    @Override
    public String getCacheKey() {
        return uri.toString();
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
