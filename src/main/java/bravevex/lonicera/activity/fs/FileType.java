/*
 * Sorts a File or file name into a coarse type by its last extension; the type picks list icons
 * and the chooser's selection mode.
 */
package bravevex.lonicera.activity.fs;

import java.io.File;

public enum FileType {

    DIRECTORY, FILE, IMAGE, AUDIO, VIDEO, PACKET, APK, PDF, TEXT;

    private static String[] imageExtensions = new String[]{".png", ".gif", ".jpg", ".jpeg", ".bmp"};
    private static String[] audioExtensions = new String[]{".mp3", ".wav", ".ogg", ".midi", ".m4a"};
    private static String[] videoExtensions = new String[]{".mp4", ".rmvb", ".avi", ".flv"};
    private static String[] packetExtensions = new String[]{".jar", ".rar", ".zip", ".gz", ".img"};
    private static String[] apkExtensions = new String[]{".apk"};
    private static String[] pdfExtensions = new String[]{".pdf"};
    private static String[] textExtensions = new String[]{".txt", ".java", ".c", ".cpp", ".xml", ".log", ".json", ".py", ".csv", ".htm", ".html", ".js", ".php", ".jsp", ".asp"};

    /**
     * Only this method can return DIRECTORY; fromFileName judges by the name alone.
     */
    public static FileType fromFile(File file) {
        if (file.isDirectory()) {
            return DIRECTORY;
        }

        return fromFileName(file.getName());
    }

    /**
     * The extension runs from the last dot and keeps the dot, and the lists are tried in order.
     * E.g. Photo.JPG gives .JPG, so IMAGE; backup.tar.gz gives .gz, so PACKET; a name with no dot
     * gives FILE.
     */
    public static FileType fromFileName(String fileName) {
        String ext = null;
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex >= 0) {
            ext = fileName.substring(dotIndex);
        }
        if (matchesExtension(imageExtensions, ext)) {
            return IMAGE;
        } else if (matchesExtension(audioExtensions, ext)) {
            return AUDIO;
        } else if (matchesExtension(videoExtensions, ext)) {
            return VIDEO;
        } else if (matchesExtension(packetExtensions, ext)) {
            return PACKET;
        } else if (matchesExtension(apkExtensions, ext)) {
            return APK;
        } else if (matchesExtension(pdfExtensions, ext)) {
            return PDF;
        } else if (matchesExtension(textExtensions, ext)) {
            return TEXT;
        } else {
            return FILE;
        }
    }

    /**
     * Case-insensitive exact match; a null extension never matches.
     */
    private static boolean matchesExtension(String[] extensions, String extension) {
        if (extension == null) {
            return false;
        }
        for (int i = 0; i < extensions.length; i++) {
            if (extension.equalsIgnoreCase(extensions[i])) {
                return true;
            }
        }
        return false;
    }

}
