package bravevex.lonicera.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.backup.BackupConfig;
import bravevex.lonicera.backup.BackupConfig2;
import bravevex.lonicera.backup.BackupFileFinder;
import bravevex.lonicera.backup.BackupFileFinder2;
import bravevex.lonicera.backup.WebDavBackupManager;

/**
 * Automatic backup when the app goes to the background. When the local automatic backup is on and
 * its cycle of days has passed since the last backup, it makes the backup files, trims the backup
 * directory to the retained count and copies the new files in, as the manual backup does. Each
 * WebDAV backup with automatic backup on and its cycle passed gets the same files: its old
 * backups are pruned to the retained count and the new ones uploaded.
 */
public class BackupService {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final LoniceraApplication app;
    private boolean running;

    public BackupService(LoniceraApplication app) {
        this.app = app;
    }

    private static boolean isDue(long lastBackupTime, int cycleDays) {
        return System.currentTimeMillis() - lastBackupTime >= cycleDays * DAY_MILLIS;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        final BackupConfig config = app.getSyncSettings().getBackupConfig();
        final boolean local = config.isAutoBackup(app.getDatabase()) && isDue(config.getLastBackupTime(), config.getCycle());
        final List<BackupConfig2> webDavConfigs = new ArrayList<>();
        for (BackupConfig2 webDavConfig : app.getSyncSettings().getBackupConfigs()) {
            if (webDavConfig.isAutoBackupEnabled(app.getSettingsDatabase())
                    && isDue(webDavConfig.getLastBackupTime(), webDavConfig.getBackupCycleDays())) {
                webDavConfigs.add(webDavConfig);
            }
        }
        if (!local && webDavConfigs.isEmpty()) {
            return;
        }

        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> files = null;
                try {
                    files = BackupFileFinder2.createBackupFiles(app, true);
                    if (files == null || files.isEmpty()) {
                        return;
                    }
                    if (local) {
                        String dir = config.getBackupPath(app, app.getPreferences().getBackupLocation());
                        BackupFileFinder.trimToRetainCount(dir, config.getRetainCount());
                        for (File file : files) {
                            BackupFileFinder.copyToDir(dir, file);
                        }
                        config.setLastBackupTime(System.currentTimeMillis());
                        app.getSyncSettings().updateBackupConfig(config);
                    }
                    for (BackupConfig2 webDavConfig : webDavConfigs) {
                        // One server failing leaves the others to be backed up.
                        try {
                            WebDavBackupManager manager = new WebDavBackupManager(app, webDavConfig);
                            manager.ensureRemoteDirectory();
                            manager.pruneOldBackups();
                            for (File file : files) {
                                manager.upload(file);
                            }
                            webDavConfig.setLastBackupTime(System.currentTimeMillis());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                    synchronized (BackupService.this) {
                        running = false;
                    }
                }
            }
        }).start();
    }
}
