package bravevex.lonicera.net.image;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.http.TaskResult;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.util.Base64Utils;

/**
 * Moves the user's images (avatars, account book covers and logos) to and from the server. Uploads
 * and downloads block, so they run off the main thread.
 */
public class AvatarLoader {

    /**
     * Returns the id the server gave the image. Throws IllegalStateException when the file cannot
     * be read or the server does not take it.
     */
    public static String uploadImage(Context context, String path) {
        UploadImageRequest request = new UploadImageRequest(context);
        try {
            request.setImagePath(path);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        TaskResult<String> result = TaskExecutor.execute(request);
        if (result == null || result.code != ResultCode.RC_OK || TextUtils.isEmpty(result.content)) {
            throw new IllegalStateException("upload image error resultCode:" + (result == null ? -1 : result.code));
        }
        return result.content;
    }

    /**
     * Deletes the image on the server and its local copy. An empty id is ignored.
     */
    public static void deleteImage(Context context, String imageId) {
        if (TextUtils.isEmpty(imageId)) {
            return;
        }
        ImageStore.remove(context, imageId);
        DeleteImageRequest request = new DeleteImageRequest(context);
        request.setId(imageId);
        TaskExecutor.execute(request);
    }

    /**
     * Returns the file URI of the local copy of an avatar, downloading it first when there is
     * none. Returns null when no user is signed in.
     */
    public static String loadAvatarUri(Context context, String avatarId, AppSettings settings) throws IOException {
        File file = ImageStore.getFile(context, avatarId);
        if (!file.exists()) {
            if (!settings.isLoggedIn()) {
                return null;
            }
            DownloadImageRequest request = new DownloadImageRequest(context);
            request.setUrl(avatarId);
            TaskResult<DownloadImageResponse> result = TaskExecutor.execute(request);
            if (result == null || result.code != ResultCode.RC_OK || result.content == null) {
                throw new IOException("download image error resultCode:" + (result == null ? -1 : result.code));
            }
            OutputStream out = new FileOutputStream(file);
            boolean written = false;
            try {
                out.write(Base64Utils.decodeBase64(result.content.data));
                written = true;
            } finally {
                try {
                    out.close();
                } finally {
                    if (!written) {
                        file.delete();
                    }
                }
            }
        }
        return Uri.fromFile(file).toString();
    }
}
