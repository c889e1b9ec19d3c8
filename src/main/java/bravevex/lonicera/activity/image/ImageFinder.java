/*
 * Queries MediaStore for external images with a non-zero size, newest modification first, and
 * groups them by folder for a picker. listImageFolders walks the cursor once and skips rows whose
 * path is null, ends in ".downloading" or has no file on disk. folderNameOf turns each remaining
 * path into a group key. Every kept image goes into the catch-all list stored first under the
 * R.string.com_whole text and also into its folder's list, so the map's key order is that entry
 * followed by folders in the order their newest image appears.
 */
package bravevex.lonicera.activity.image;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.util.StringUtils;

public class ImageFinder {

    /**
     * The key is the parent directory's absolute path, or "" when the path is empty or has no
     * parent; every directory whose name passes StringUtils.isHexString shares the single
     * R.string.com_other key.
     */
    private static String folderNameOf(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        File parentFile = new File(path).getParentFile();
        if (parentFile == null) {
            return "";
        }

        if (StringUtils.isHexString(parentFile.getName())) {
            return context.getResources().getString(R.string.com_other);
        }
        return parentFile.getAbsolutePath();
    }

    /**
     * 获取图片的所有目录
     *
     * @param context 用于获取图片信息的必要参数
     * @return 返回的结果中必存在key为R.string.com_whole对应文字的元素，该元素下的图片列表是手机上所有的图片；查询失败时返回null
     */
    public static LinkedHashMap<String, List<ImageItem>> listImageFolders(final Context context) {
        String order = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        // The DESC sort on DATE_MODIFIED sets the order inside every list and, through first
        // insertion into the LinkedHashMap, the order of the folder keys.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media._ID, "mime_type"},
                MediaStore.Images.Media.SIZE + ">0", null, order);
        if (cursor == null) {
            return null;
        }

        LinkedHashMap<String, List<ImageItem>> folderImages = new LinkedHashMap<>();

        String wholeFolder = context.getString(R.string.com_whole);
        List<ImageItem> totalImages = new ArrayList<>();
        // Put in before the loop so the whole-library entry stays first, even when no row survives
        // the filters.
        folderImages.put(wholeFolder, totalImages);
        try {
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            //判断文件是否正在下载
            if (path == null || path.endsWith(".downloading")) {
                continue;
            }

            // MediaStore rows can outlive their files, so entries without a file on disk are
            // dropped here.
            if (!new File(path).exists()) {
                continue;
            }
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            int lastModify = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
            String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));

            String folderPath = folderNameOf(context, path);
            List<ImageItem> images = folderImages.get(folderPath);
            if (images == null) {
                images = new ArrayList<>();
                folderImages.put(folderPath, images);
            }

            // Two separate ImageItem instances with equal values go into the whole list and the
            // folder list.
            totalImages.add(new ImageItem(uri, path, lastModify, name, mimeType));
            images.add(new ImageItem(uri, path, lastModify, name, mimeType));
        }
        } finally {
            // The cursor is closed even if a column lookup throws partway through.
            cursor.close();
        }
        return folderImages;
    }

}
