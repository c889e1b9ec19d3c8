package bravevex.android.sdk.image.source;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Task;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.http.TaskResult;
import bravevex.lonicera.net.image.DownloadImageRequest;
import bravevex.lonicera.net.image.DownloadImageResponse;
import bravevex.lonicera.util.Base64Utils;

public class NetworkImageSource extends AbstractImageSource {

    private final Context context;
    private final String url;

    public NetworkImageSource(Context context, String url) {
        this.context = context;
        this.url = url;
    }


    @Override
    public InputStream openStream() throws Exception {
        if (this.cancelled) {
            return null;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // A web address (a gallery photo, a campaign cover) is read from its own site.
            TaskResult<byte[]> web = TaskExecutor.execute(new Task<byte[]>() {
                @Override
                public byte[] parseResponse(int status, byte[] data) {
                    // Any status other than 200 leaves content null, which openStream turns into
                    // an exception.
                    return status == 200 ? data : null;
                }

                @Override
                public String getPath() {
                    // No path is given; the full address comes from getUrl.
                    return null;
                }

                @Override
                public String getUrl() {
                    return url;
                }

                @Override
                public int getMethod() {
                    return Method.GET;
                }
            });
            // Checked again after execute returns, because cancel may have been called while the
            // download ran.
            if (this.cancelled) {
                return null;
            }
            if (web.content == null) {
                throw new Exception("download image error resultCode:" + web.code + "," + getCacheKey());
            }
            return new ByteArrayInputStream(web.content);
        } else {
            DownloadImageRequest task = new DownloadImageRequest(context);
            task.setUrl(url);

            TaskResult result = TaskExecutor.execute(task);
            if (this.cancelled) {
                return null;
            } else {
                if (result.code == ResultCode.RC_OK) {
                    DownloadImageResponse content = (DownloadImageResponse) result.content;
                    // The response holds the image as Base64 text, which is decoded here to raw
                    // bytes.
                    byte[] bytes = Base64Utils.decodeBase64(content.data);
                    return new ByteArrayInputStream(bytes);
                } else {
                    throw new Exception("download image error resultCode:" + result.code + "," + getCacheKey());
                }
            }
        }
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public String getCacheKey() {
        return this.url;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean needsNetwork() {
        return true;
    }
}
