/*
 * Signals, as an IOException, a backup written with a newer format version than this app can read.
 */
package bravevex.lonicera.backup;

import java.io.IOException;

/**
 * 备份文件的版本高于当前程序支持的版本
 */
public class UnsupportedBackupVersionException extends IOException {
    public UnsupportedBackupVersionException(String message) {
        super(message);
    }
}
