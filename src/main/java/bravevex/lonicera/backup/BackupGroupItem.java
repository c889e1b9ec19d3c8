/*
 * Holds one group of backup files that share an id, with the newest backup's time, a count and the
 * file list.
 */
package bravevex.lonicera.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 一组备份（同一账本的备份文件）
 */
public class BackupGroupItem {
    /**
     * 分组标识，即账本 id
     */
    public String id;
    public String name;
    /**
     * 最新一个备份的时间
     */
    public long time;
    public int count;
    public List<File> files = new ArrayList<>();
}
