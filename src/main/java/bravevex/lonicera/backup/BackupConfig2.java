/*
 * Keeps WebDAV backup settings as a JSON array under one key of the user's key-value store, one
 * object per setting, matched by id. listAll and find rebuild instances from the stored array on
 * every call. Each setter changes its field and then calls write, which reads the whole array,
 * replaces or appends this entry, and stores the array again. An instance holds its own copy of
 * all fields, so any setter stores every field of that instance, not only the one it changes.
 * getLocalDirectory derives a per-user, per-setting folder from the id.
 */
package bravevex.lonicera.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import bravevex.android.sdk.storage.KeyValueStore;
import bravevex.lonicera.settings.ReminderSettings;

/**
 * 一个 WebDAV 备份的设置。所有设置以 JSON 数组保存在用户设置的存储中，每次修改立即保存。
 */
public class BackupConfig2 {
    /**
     * Store key holding the JSON array text; every read and write of the settings goes through it.
     */
    private static final String KEY = "webdav_backup_configs";

    private final ReminderSettings settings;
    private String id;
    private String name;
    private String server;
    private String path;
    private String username;
    private String password;
    private boolean autoBackupEnabled;
    /**
     * Defaults for a new setting. Field initializers run before the constructor body, so these are
     * also the fallbacks when the JSON constructor finds no cycleDays or retainCount key.
     */
    private int backupCycleDays = BackupCycle.DAY_7.days;
    private int retainCount = RetainCount.COUNT_10.count;
    private long lastBackupTime;

    /**
     * 新建一个设置，第一次修改时保存
     */
    public BackupConfig2(ReminderSettings settings) {
        this.settings = settings;
        // A random UUID with its dashes removed, giving 32 hexadecimal characters; write matches
        // stored entries by this value.
        this.id = UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Rebuilds a setting from one stored object. A missing id becomes the empty string, missing
     * text fields stay null, and autoBackup and lastBackupTime read as false and 0.
     */
    private BackupConfig2(ReminderSettings settings, JSONObject json) {
        this.settings = settings;
        id = json.optString("id");
        name = json.optString("name", null);
        server = json.optString("server", null);
        path = json.optString("path", null);
        username = json.optString("username", null);
        password = json.optString("password", null);
        autoBackupEnabled = json.optBoolean("autoBackup");
        backupCycleDays = json.optInt("cycleDays", backupCycleDays);
        retainCount = json.optInt("retainCount", retainCount);
        lastBackupTime = json.optLong("lastBackupTime");
    }

    /**
     * Reads the stored array afresh on each call and skips entries that are not JSON objects;
     * missing or unparsable text gives an empty list.
     */
    public static List<BackupConfig2> listAll(ReminderSettings settings) {
        List<BackupConfig2> configs = new ArrayList<>();
        JSONArray array = readAll(settings.getStore());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                configs.add(new BackupConfig2(settings, json));
            }
        }
        return configs;
    }

    /**
     * Linear search over a freshly read list; returns null when no entry has the id, including
     * when id is null.
     */
    public static BackupConfig2 find(ReminderSettings settings, String id) {
        List<BackupConfig2> configs = listAll(settings);
        for (BackupConfig2 config : configs) {
            if (config.id.equals(id)) {
                return config;
            }
        }
        return null;
    }

    /**
     * An absent or empty value yields an empty array, as does text that fails to parse; the parse
     * error is only printed.
     */
    private static JSONArray readAll(KeyValueStore store) {
        String text = store.get(KEY, null);
        if (!TextUtils.isEmpty(text)) {
            try {
                return new JSONArray(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    /**
     * org.json drops a key whose value is null, so null text fields are left out and are read back
     * as null by the JSON constructor.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("server", server);
        json.put("path", path);
        json.put("username", username);
        json.put("password", password);
        json.put("autoBackup", autoBackupEnabled);
        json.put("cycleDays", backupCycleDays);
        json.put("retainCount", retainCount);
        json.put("lastBackupTime", lastBackupTime);
        return json;
    }

    /**
     * 替换或追加本设置；remove 为 true 时删除本设置
     */
    private synchronized void write(boolean remove) {
        KeyValueStore store = settings.getStore();
        JSONArray array = readAll(store);
        JSONArray result = new JSONArray();
        boolean found = false;
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                if (id.equals(json.optString("id"))) {
                    found = true;
                    if (!remove) {
                        result.put(toJson());
                    }
                } else {
                    result.put(json);
                }
            }
            if (!found && !remove) {
                result.put(toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        store.put(KEY, result.toString());
    }

    public void remove() {
        write(true);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        write(false);
    }

    public String getDescription() {
        return username + "@" + server;
    }

    public void setServer(String server) {
        this.server = server;
        write(false);
    }

    public String getServerUrl() {
        return server;
    }

    public void setPath(String path) {
        this.path = path;
        write(false);
    }

    public String getRemoteDirectory() {
        return path;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        write(false);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        write(false);
    }

    public boolean isAutoBackupEnabled(SQLiteDatabase db) {
        return autoBackupEnabled;
    }

    public void setAutoBackupEnabled(boolean autoBackupEnabled) {
        this.autoBackupEnabled = autoBackupEnabled;
        write(false);
    }

    public int getBackupCycleDays() {
        return backupCycleDays;
    }

    public void setBackupCycleDays(int backupCycleDays) {
        this.backupCycleDays = backupCycleDays;
        write(false);
    }

    public int getRetainCount() {
        return retainCount;
    }

    public void setRetainCount(int retainCount) {
        this.retainCount = retainCount;
        write(false);
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    public void setLastBackupTime(long lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
        write(false);
    }

    /**
     * 本地仓库目录，每个用户、每个设置各一个
     */
    public String getLocalDirectory(Context context, long userId) {
        // For example, user 42 gives filesDir/webdav/42/ followed by this id; the path is only
        // built here, not created.
        return new File(context.getFilesDir(), "webdav/" + userId + "/" + id).getPath();
    }
}
