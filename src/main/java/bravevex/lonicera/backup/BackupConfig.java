package bravevex.lonicera.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import bravevex.android.sdk.storage.KeyValueStore;

/**
 * 本地备份的设置，以 JSON 保存在设置存储中
 */
public class BackupConfig {
    private static final String KEY = "backup_config";

    private String backupPath;
    private boolean autoBackup;
    private int cycle = BackupCycle.DAY_7.days;
    private int retainCount = RetainCount.COUNT_10.count;
    private long lastBackupTime;

    public static BackupConfig load(KeyValueStore store) {
        BackupConfig config = new BackupConfig();
        String text = store.get(KEY, null);
        if (TextUtils.isEmpty(text)) {
            return config;
        }
        try {
            JSONObject json = new JSONObject(text);
            config.backupPath = json.optString("backupPath", null);
            config.autoBackup = json.optBoolean("autoBackup", config.autoBackup);
            config.cycle = json.optInt("cycle", config.cycle);
            config.retainCount = json.optInt("retainCount", config.retainCount);
            config.lastBackupTime = json.optLong("lastBackupTime", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    public void save(KeyValueStore store) {
        try {
            JSONObject json = new JSONObject();
            json.put("backupPath", backupPath);
            json.put("autoBackup", autoBackup);
            json.put("cycle", cycle);
            json.put("retainCount", retainCount);
            json.put("lastBackupTime", lastBackupTime);
            store.put(KEY, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 备份目录：设置的目录，否则是给定的默认位置，否则是应用的外部文件目录下的 backup
     */
    public String getBackupPath(Context context, String defaultLocation) {
        if (!TextUtils.isEmpty(backupPath)) {
            return backupPath;
        }
        if (!TextUtils.isEmpty(defaultLocation)) {
            return defaultLocation;
        }
        File dir = context.getExternalFilesDir("backup");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "backup");
        }
        return dir.getPath();
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public boolean isAutoBackup(SQLiteDatabase db) {
        return autoBackup;
    }

    public void setAutoBackup(boolean autoBackup) {
        this.autoBackup = autoBackup;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getRetainCount() {
        return retainCount;
    }

    public void setRetainCount(int retainCount) {
        this.retainCount = retainCount;
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    public void setLastBackupTime(long lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
    }
}
