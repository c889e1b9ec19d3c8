/*
 * Lazily creates and caches a per-installation identifier stored in the file "INSTALLATION" under
 * the app's files directory. The first call writes an IdGenerator value there if the file is
 * missing, then reads the whole file back as the id; later calls return the cached string.
 */
package bravevex.lonicera.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 为应用生成一个唯一的Id
 */
public class InstallationId {

    private static String installationId;

    /**
     * Synchronized on the class so concurrent first calls cannot both create the file; any I/O
     * error is rethrown as an unchecked RuntimeException.
     */
    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                installationId = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = IdGenerator.generate();
        out.write(id.getBytes());
        out.close();
    }
}
