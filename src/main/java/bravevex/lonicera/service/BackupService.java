package bravevex.lonicera.service;

import java.io.File;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.backup.BackupConfig;
import bravevex.lonicera.backup.BackupFileFinder;
import bravevex.lonicera.backup.BackupFileFinder2;

/**
 * Automatic local backup when the app goes to the background: when automatic backup is on and
 * its cycle of days has passed since the last backup, it makes the backup files, trims the backup
 * directory to the retained count and copies the new files in, as the manual backup does.
 */
public class BackupService {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final LoniceraApplication app;
    private boolean running;

    public BackupService(LoniceraApplication app) {
        this.app = app;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        final BackupConfig config = app.getSyncSettings().getBackupConfig();
        if (!config.isAutoBackup(app.getDatabase())) {
            return;
        }
        if (System.currentTimeMillis() - config.getLastBackupTime() < config.getCycle() * DAY_MILLIS) {
            return;
        }

        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<File> files = BackupFileFinder2.createBackupFiles(app, true);
                    if (files == null || files.isEmpty()) {
                        return;
                    }
                    String dir = config.getBackupPath(app, app.getPreferences().getBackupLocation());
                    BackupFileFinder.trimToRetainCount(dir, config.getRetainCount());
                    for (File file : files) {
                        BackupFileFinder.copyToDir(dir, file);
                        file.delete();
                    }
                    config.setLastBackupTime(System.currentTimeMillis());
                    app.getSyncSettings().updateBackupConfig(config);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    synchronized (BackupService.this) {
                        running = false;
                    }
                }
            }
        }).start();
    }
}
