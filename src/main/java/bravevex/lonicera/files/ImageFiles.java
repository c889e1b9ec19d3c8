/*
 * Keeps account book images in an account_book_images folder under the app's files directory.
 * getImageDir creates the folder on demand. importImage copies a picture into it under a fresh
 * name and returns the copy's file URI. isInImageDir tells whether a path already sits directly in
 * that folder.
 */
package bravevex.lonicera.files;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.util.FileUtils;
import bravevex.lonicera.util.IdGenerator;
import bravevex.lonicera.util.ImageUtils;

public class ImageFiles {

    public static File getImageDir(Context context) {
        File imageDir = new File(context.getFilesDir(), "account_book_images");
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        return imageDir;
    }


    public static File getImageFile(Context context, String imageName) {
        return new File(getImageDir(context), imageName);
    }


    public static String importImage(String imageUrl) {
        Uri uri = Uri.parse(imageUrl);

        LoniceraApplication app = LoniceraApplication.getInstance();
        // The new name is the next IdGenerator id followed by the suffix ImageUtils takes from the
        // URI; the copy reads from uri.getPath(), so the source must be reachable as a local path.
        File dstFile = ImageFiles.getImageFile(app, IdGenerator.nextId() + "" + ImageUtils.getSuffix(uri));
        try {
            FileUtils.copyFile(uri.getPath(), dstFile.getAbsolutePath());
        } catch (IOException e) {
            // A failed copy gives null, not the URI of a file that was never written.
            e.printStackTrace();
            return null;
        }

        return Uri.fromFile(dstFile).toString();
    }

    public static boolean isInImageDir(Context context, String imagePath) {
        File accountImageDir = getImageDir(context);
        // Compares only the direct parent, so a file inside a subfolder of the image folder gives
        // false.
        return accountImageDir.equals(new File(imagePath).getParentFile());
    }


}
