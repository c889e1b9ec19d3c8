/*
 * Lists spreadsheet files known to the device's media store: rows in the external Files collection
 * whose MIME type equals the types MimeTypeMap gives for csv, xls and xlsx, newest modification
 * first. Each row becomes an ExcelFile with a display name, seconds-based modification time, MIME
 * type, content URI, path and size. ExcelFile can also be built directly from a File, and its
 * isCsv, isXls and isXlsx checks compare the stored MIME type against the same map.
 */
package bravevex.lonicera.importer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 查询Excel文件的助手
 */
public class ExcelFileFinder {

    public static List<ExcelFile> queryExcelFiles(Context context) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The selection values come from MimeTypeMap, so the query matches whatever that map
        // reports for each extension on the device.
        String csvMineType = mimeTypeMap.getMimeTypeFromExtension("csv");
        String xlsMineType = mimeTypeMap.getMimeTypeFromExtension("xls");
        String xlsxMineType = mimeTypeMap.getMimeTypeFromExtension("xlsx");
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                new String[]{
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.DATE_MODIFIED,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                },
                MediaStore.Files.FileColumns.MIME_TYPE + "=? or " + MediaStore.Files.FileColumns.MIME_TYPE + "=? or " + MediaStore.Files.FileColumns.MIME_TYPE + "=?",
                new String[]{csvMineType, xlsMineType, xlsxMineType},
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        // A missing cursor yields null rather than an empty list, so callers must handle both.
        if (cursor == null) {
            return null;
        }

        List<ExcelFile> files = new ArrayList<>();
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
            String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
            // MediaStore's DATE_MODIFIED is in seconds, which matches the File-based constructor
            // dividing milliseconds by 1000.
            int modifiedTime = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
            String mineType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
            // The content URI is rebuilt from the row id on the same external Files collection
            // that was queried.
            Uri contentUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);

            // For example, a blank display name with path "/sdcard/a.csv" becomes "a.csv".
            if (TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(filePath)) {//显示名为空时从文件路径中提取文件名
                fileName = new File(filePath).getName();
            }

            files.add(new ExcelFile(
                    fileName,
                    modifiedTime,
                    mineType,
                    contentUri,
                    filePath,
                    size
            ));
        }
        cursor.close();

        return files;
    }

    /**
     * Holds one found file. Every field except mimeType is final. uri is null when the entry is
     * built from a File.
     */
    public static class ExcelFile {
        /**
         * 文件名
         */
        public final String name;

        /**
         * 文件的最近修改时间
         */
        public final int modifiedTime;

        /**
         * 文件类型
         */
        public String mimeType;

        /**
         * 文件的内容的URI
         */
        public final Uri uri;

        /**
         * 文件的真实路径
         */
        public final String path;

        /**
         * 文件大小
         */
        public final int size;

        public ExcelFile(String name, int modifiedTime, String mimeType, Uri uri, String path, int size) {
            this.name = name;
            this.modifiedTime = modifiedTime;
            this.mimeType = mimeType;
            this.uri = uri;
            this.path = path;
            this.size = size;
        }

        /**
         * Describes a local file that did not come from the media store.
         */
        public ExcelFile(File file) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            this.name = file.getName();
            this.modifiedTime = (int) (file.lastModified() / 1000);
            // The extension is the text after the last dot, so "report.xlsx" looks up "xlsx". A
            // name without a dot passes the whole name to the lookup.
            this.mimeType = mimeTypeMap.getMimeTypeFromExtension(name.substring(file.getName().lastIndexOf('.') + 1));
            this.uri = null;
            this.path = file.getAbsolutePath();
            // The file length is narrowed to int.
            this.size = (int) file.length();
        }

        /**
         * Each check repeats the MimeTypeMap lookup on every call and compares without regard to
         * case, so a null stored mimeType gives false.
         */
        public boolean isCsv() {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String csvMineType = mimeTypeMap.getMimeTypeFromExtension("csv");
            return csvMineType.equalsIgnoreCase(mimeType);
        }

        public boolean isXls() {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String xlsMineType = mimeTypeMap.getMimeTypeFromExtension("xls");
            return xlsMineType.equalsIgnoreCase(mimeType);
        }

        public boolean isXlsx() {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String xlsxMineType = mimeTypeMap.getMimeTypeFromExtension("xlsx");
            return xlsxMineType.equalsIgnoreCase(mimeType);
        }

        /**
         * Shows only the name and MIME type.
         */
        @Override
        public String toString() {
            return "ExcelFile{" +
                    "" + name +
                    " , " + mimeType +
                    "}";
        }
    }

}
