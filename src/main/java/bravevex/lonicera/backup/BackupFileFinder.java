/*
 * Scans a directory for .ab files and reads each one's zip comment into a BackupFile, dropping
 * files that are unreadable or invalid. listGroups and findBackupFiles build on that scan to group
 * or filter by book id. trimToRetainCount deletes older automatic backups per book before a new
 * one is added, and copyToDir places a file into the directory.
 */
package bravevex.lonicera.backup;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.util.FileUtils;
import bravevex.lonicera.util.LongUtils;
import bravevex.lonicera.util.ZipUtils;

/**
 * 查找备份目录中的备份文件（*.ab），按账本分组
 */
public class BackupFileFinder {

    /**
     * 目录中的全部有效备份文件；目录不存在时返回空列表
     */
    private static List<BackupFile> listBackupFiles(String dirPath) {
        List<BackupFile> backupFiles = new ArrayList<>();
        File[] files = new File(dirPath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".ab");
            }
        });
        // listFiles returns null when the path is missing or is not a directory, which gives the
        // empty list.
        if (files == null) {
            return backupFiles;
        }
        // Order follows listFiles and is not sorted; a file whose comment cannot be read is
        // skipped after the error is printed.
        for (File file : files) {
            try {
                BackupFile backupFile = BackupFile.parse(ZipUtils.readZipComment(file));
                if (backupFile.valid) {
                    backupFile.file = file;
                    backupFiles.add(backupFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return backupFiles;
    }

    public static List<BackupGroupItem> listGroups(String dirPath) {
        // LinkedHashMap keeps groups in the order in which their first file was scanned.
        Map<String, BackupGroupItem> groups = new LinkedHashMap<>();
        for (BackupFile backupFile : listBackupFiles(dirPath)) {
            BackupGroupItem item = groups.get(backupFile.group);
            if (item == null) {
                item = new BackupGroupItem();
                item.id = backupFile.group;
                groups.put(backupFile.group, item);
            }
            // The group shows the name and time of its newest backup.
            if (backupFile.time >= item.time) {
                item.time = backupFile.time;
                item.name = backupFile.name;
            }
            item.files.add(backupFile.file);
            item.count = item.files.size();
        }
        return new ArrayList<>(groups.values());
    }

    public static List<BackupFile> findBackupFiles(String dirPath, String group) {
        List<BackupFile> result = new ArrayList<>();
        for (BackupFile backupFile : listBackupFiles(dirPath)) {
            // group is never null here, because the scan keeps only valid files, which have a
            // non-empty group.
            if (backupFile.group.equals(group)) {
                result.add(backupFile);
            }
        }
        return result;
    }

    /**
     * 在放入新备份之前调用：每个账本只保留最新的 retainCount - 1 个自动备份，放入新备份后最多 retainCount 个；
     * 手动备份不删除。retainCount 小于等于 0 时保留全部。
     */
    public static void trimToRetainCount(String dirPath, int retainCount) {
        if (retainCount <= 0) {
            return;
        }
        // Only automatic backups are collected, so manual files are never counted or deleted.
        Map<String, List<BackupFile>> grouped = new LinkedHashMap<>();
        for (BackupFile backupFile : listBackupFiles(dirPath)) {
            if (!backupFile.automatic) {
                continue;
            }
            List<BackupFile> list = grouped.get(backupFile.group);
            if (list == null) {
                list = new ArrayList<>();
                grouped.put(backupFile.group, list);
            }
            list.add(backupFile);
        }
        for (List<BackupFile> list : grouped.values()) {
            Collections.sort(list, new Comparator<BackupFile>() {
                @Override
                public int compare(BackupFile o1, BackupFile o2) {
                    return LongUtils.compareLongs(o2.time, o1.time);
                }
            });
            // Sorted newest first, so every index from retainCount - 1 on is deleted. With
            // retainCount 3 and five automatic backups, the three oldest go and two remain, and
            // the new backup makes three. With retainCount 1, every automatic backup of the book
            // is deleted. Failed deletes are ignored.
            for (int i = retainCount - 1; i < list.size(); i++) {
                list.get(i).file.delete();
            }
        }
    }

    public static void copyToDir(String dirPath, File file) throws IOException {
        File dir = new File(dirPath);
        // If the directory is missing and mkdirs fails, this is reported as FileNotFoundException;
        // the copy keeps the file's name.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new FileNotFoundException(dirPath);
        }
        FileUtils.copyFile(file, new File(dir, file.getName()));
    }
}
