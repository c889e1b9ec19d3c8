/*
 * Signals a backup file that cannot be read or decoded; as an IOException, any IOException handler
 * catches it.
 */
package bravevex.lonicera.backup;

import java.io.IOException;

/**
 * 备份文件已损坏
 */
public class BackupCorruptedException extends IOException {
    public BackupCorruptedException(String message) {
        super(message);
    }

    public BackupCorruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
