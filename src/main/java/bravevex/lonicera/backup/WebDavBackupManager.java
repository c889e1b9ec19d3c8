/*
 * Keeps a per-user local folder of backup archives in step with a WebDAV directory. Uploads send a
 * file to the server and then copy it locally, downloads replace the local folder with the
 * server's .ab files, and pruning deletes the oldest backups in both places. Listing reads only
 * the local folder, so it shows the state after the last upload or download rather than the live
 * server. The local folder path is resolved on every call from the settings and the current user
 * id in the application preferences. All public methods except deleteBackup are synchronized on
 * the manager instance.
 */
package bravevex.lonicera.backup;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.webdav.WebDavFileSystem;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.files.TempFileManager;
import bravevex.lonicera.util.FileUtils;
import bravevex.lonicera.util.IdGenerator;
import bravevex.lonicera.util.LongUtils;
import bravevex.lonicera.util.ZipUtils;

/**
 * WebDAV 远程备份管理
 *
 */
public class WebDavBackupManager {
    /**
     * Created once in the constructor from the server URL, credentials and remote directory read
     * from settings at that moment; every remote call goes through it.
     */
    private final WebDavFileSystem webDav;
    private final Context context;
    private final BackupConfig2 settings;

    /**
     * 构造方法
     *
     * @param context  android.content.Context
     * @param settings WebDAV 设置
     */
    public WebDavBackupManager(Context context, BackupConfig2 settings) {
        this.context = context;
        this.settings = settings;
        this.webDav = new WebDavFileSystem(settings.getServerUrl(), settings.getUsername(), settings.getPassword(), settings.getRemoteDirectory());
    }

    /**
     * 列出本地仓库中的备份分组
     *
     * @return 本地仓库中的备份分组
     */
    public synchronized List<BackupGroupItem> listBackups() {
        // The local repository is per user: the directory comes from the settings combined with
        // the current user id.
        String dstPath = settings.getLocalDirectory(context, LoniceraApplication.from(context).getPreferences().getUserId());
        return BackupFileFinder.listGroups(dstPath);
    }

    /**
     * 列出 本地仓库中的备份文件
     *
     * @param group 分组标识
     * @return 本地仓库中的备份文件
     */
    public synchronized List<BackupFile> listBackupsFor(String group) {
        String dstPath = settings.getLocalDirectory(context, LoniceraApplication.from(context).getPreferences().getUserId());
        return BackupFileFinder.findBackupFiles(dstPath, group);
    }


    /**
     * 删除远程文件和本地仓库中指定的文件
     *
     * @param localFile 本地仓库中的文件
     */
    public void deleteBackup(File localFile) throws IOException {
        // The remote file is addressed by the local file's name, so local and remote copies must
        // share names. The remote delete happens first, so if the local delete then fails, the
        // IOException is thrown with the server copy already gone.
        webDav.deleteFile(localFile.getName());

        if (!localFile.delete()) {
            throw new IOException("Delete failed:" + localFile.getName());
        }
    }


    /**
     * 从 webDav 服务器下载所有备份文件
     *
     * @param listener 进度回调
     * @throws IOException 网络异常, IO异常
     */
    public synchronized void download(final WebDavFileSystem.ProgressListener listener) throws IOException {
        // Files are fetched into a fresh temporary directory named by a generated id, so a failed
        // or partial download never touches the local repository.
        File temp = TempFileManager.getTempDir(context, IdGenerator.generate());
        try {
            // Only names ending in .ab are downloaded.
            webDav.getAllFiles(temp, new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(".ab")) {
                        return true;
                    }
                    return false;
                }
            }, listener);

            String localFilePath = settings.getLocalDirectory(context, LoniceraApplication.from(context).getPreferences().getUserId());
            File localFolder = new File(localFilePath);
            // The local folder is wiped and refilled from the temporary copy, so afterwards it
            // mirrors the server's .ab files and any backups that existed only locally are lost.
            FileUtils.deleteRecursively(localFolder);
            FileUtils.copyDirectory(temp, localFolder);

        } finally {
            // Cleanup failures are only printed, so they cannot replace an exception thrown by the
            // download itself.
            try {
                FileUtils.deleteRecursively(temp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检查服务器能否连接
     *
     * @throws IOException 网络异常
     */
    public synchronized void checkConnection() throws IOException {
        webDav.connect();
    }

    /**
     * 确保远程路径存在
     *
     * @throws IOException 网络异常
     */
    public synchronized void ensureRemoteDirectory() throws IOException {
        webDav.ensureDirectoryExists();
    }

    /**
     * 上传备份文件
     *
     * @param localFile 需要上传的本地备份文件
     * @throws IOException 网络异常, IO异常
     */
    public synchronized void upload(File localFile) throws IOException {
        // The server copy is written first; if that fails, the method throws before any local copy
        // is made.
        webDav.putFile(localFile);

        File dstFolder = new File(settings.getLocalDirectory(context, LoniceraApplication.from(context).getPreferences().getUserId()));
        // A missing folder is created; if creation fails, a FileNotFoundException with no message
        // is thrown.
        if (!dstFolder.exists() && !dstFolder.mkdirs()) {
            throw new FileNotFoundException();
        }
        FileUtils.copyFile(localFile, new File(dstFolder, localFile.getName()));
    }


    /**
     * 按照保留数量修剪旧备份
     */
    public synchronized void pruneOldBackups() throws IOException {
        // Pruning runs only when automatic backup is enabled and the retain count is positive;
        // otherwise all backups are left untouched.
        if (!settings.isAutoBackupEnabled(LoniceraApplication.from(context).getSettingsDatabase())) {
            return;
        }

        int keepCount = settings.getRetainCount();
        if (keepCount <= 0) {
            return;
        }

        String dstPath = settings.getLocalDirectory(context, LoniceraApplication.from(context).getPreferences().getUserId());
        File localFolder = new File(dstPath);
        if (!localFolder.exists()) {
            return;
        }
        File[] localFiles = localFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".ab");
            }
        });

        if (localFiles == null || localFiles.length <= 0) {
            return;
        }

        Map<String, List<BackupFile>> allGrouped = new HashMap<>();
        for (int i = 0; i < localFiles.length; i++) {
            File file = localFiles[i];
            try {
                // Each archive's zip comment carries its metadata. Files whose comment does not
                // parse as valid, or that throw while being read, are skipped and never pruned.
                String backupVersion = ZipUtils.readZipComment(file);
                BackupFile backupFile = BackupFile.parse(backupVersion);
                if (!backupFile.valid) {
                    continue;
                }
                backupFile.file = file;

                // Backups are bucketed by group, so the retain count applies to each group
                // separately.
                List<BackupFile> backupFiles = allGrouped.get(backupFile.group);
                if (backupFiles == null) {
                    backupFiles = new ArrayList<>();
                    allGrouped.put(backupFile.group, backupFiles);
                }
                backupFiles.add(backupFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (allGrouped.isEmpty()) {
            return;
        }

        for (List<BackupFile> backupFiles : allGrouped.values()) {
            if (backupFiles == null || backupFiles.isEmpty()) {
                continue;
            }
            // Sorted ascending by time, so index 0 is always the oldest backup of the group.
            Collections.sort(backupFiles, new Comparator<BackupFile>() {
                @Override
                public int compare(BackupFile backupFile1, BackupFile backupFile2) {
                    return LongUtils.compareLongs(backupFile1.time, backupFile2.time);
                }
            });

            // Removal continues while the group has keepCount or more entries, so it ends with
            // keepCount - 1. For example, with keepCount 3 and five backups, the three oldest are
            // deleted remotely and locally and two remain.
            while (backupFiles.size() >= keepCount) {
                BackupFile oldFile = backupFiles.get(0);
                webDav.deleteFile(oldFile.file.getName());
                oldFile.file.delete();
                backupFiles.remove(0);
            }
        }
    }

}
