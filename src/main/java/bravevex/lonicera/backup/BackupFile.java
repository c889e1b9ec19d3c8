/*
 * Describes one backup file through the JSON text stored as its zip comment. parse reads that text
 * and marks the result valid or not, and toComment writes it back. The file field is not part of
 * the comment; callers set it after parsing.
 */
package bravevex.lonicera.backup;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 一个备份文件（.ab）的描述，来自备份文件的 zip 注释
 */
public class BackupFile {
    /**
     * 当前备份格式的版本
     */
    public static final int FORMAT_VERSION = 1;

    public File file;
    /**
     * 分组标识，即账本 id
     */
    public String group;
    /**
     * 分组名称，即账本名称
     */
    public String name;
    public long time;
    public boolean automatic;
    public int transactionCount;
    public int version;
    public int databaseVersion;
    public boolean valid;

    /**
     * 解析备份文件的注释；注释缺失或不可读时返回 valid 为 false 的对象
     */
    public static BackupFile parse(String comment) {
        // version, group and time are read with the get methods, so a missing one throws and the
        // result is invalid. The other keys fall back to zero, false or null, and an empty group
        // also makes the result invalid.
        BackupFile backupFile = new BackupFile();
        if (TextUtils.isEmpty(comment)) {
            return backupFile;
        }
        try {
            JSONObject json = new JSONObject(comment);
            backupFile.version = json.getInt("version");
            backupFile.group = json.getString("group");
            backupFile.name = json.optString("name", null);
            backupFile.time = json.getLong("time");
            backupFile.automatic = json.optBoolean("automatic");
            backupFile.transactionCount = json.optInt("transactionCount");
            backupFile.databaseVersion = json.optInt("databaseVersion");
            backupFile.valid = !TextUtils.isEmpty(backupFile.group);
        } catch (JSONException e) {
            backupFile.valid = false;
        }
        return backupFile;
    }

    /**
     * valid and file are not written, and a null group or name is left out of the JSON.
     */
    public String toComment() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("group", group);
        json.put("name", name);
        json.put("time", time);
        json.put("automatic", automatic);
        json.put("transactionCount", transactionCount);
        json.put("databaseVersion", databaseVersion);
        return json.toString();
    }
}
