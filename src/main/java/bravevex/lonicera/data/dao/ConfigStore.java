/*
 * Stores app settings as rows of one SQLite table, AccountBookConfig, whose id, tableName,
 * configName, configValue and updateTime columns map to a Record's key, tag, name, value and
 * createTime. Rows are addressed in two ways. saveConfig, getConfig and deleteConfig use a
 * tableName plus configName pair and update the row in place. putConfig, getLatestConfigValue and
 * deleteConfigByName use configName alone and replace the row. Typed helpers turn report configs,
 * feature lists and account type orders into JSON or text, fall back to legacy names and built-in
 * defaults when nothing usable is stored, and sort results by order.
 */
package bravevex.lonicera.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.account.AccountInfo;
import bravevex.lonicera.data.account.AccountManager;
import bravevex.lonicera.datefilter.DefaultStatConfigs;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.AdvanceFeature;
import bravevex.lonicera.model.HomeFeature;
import bravevex.lonicera.model.Record;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.Timeouts;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStore {
    /**
     * 生成一个表中尚未使用的id
     */
    public static long generateId(SQLiteDatabase db) {
        long id;
        while (true) {
            // Draws candidate ids from Timeouts.getDefaultTimeout and keeps the first one for
            // which readConfigById finds no row, so the id is unused at the moment it is checked;
            // the loop only ends when such a candidate comes back.
            id = Timeouts.getDefaultTimeout();
            if (ConfigStore.readConfigById(db, id) == null) {
                break;
            }
        }
        return id;
    }


    public static void saveAccountTypeOrder(SQLiteDatabase db, AccountType type, int order) {
        // This is a read-modify-write of the whole map: when nothing is stored yet,
        // getAccountTypeOrders supplies each type's nativeInt as its order, so those defaults are
        // persisted together with the one changed entry.
        Map<AccountType, Integer> accountTypeOrders = getAccountTypeOrders(db);
        accountTypeOrders.put(type, order);
        saveAccountTypeOrders(db, accountTypeOrders);
    }

    public static List<ReportConfig> getDefaultStatConfigs(SQLiteDatabase db) {
        List<ReportConfig> configs = DefaultStatConfigs.getConfigs();
        // Sorts the list returned by DefaultStatConfigs in place, ascending by getOrder; configs
        // with equal order keep their prior order because Collections.sort is stable.
        Collections.sort(configs, new Comparator<ReportConfig>() {
            @Override
            public int compare(ReportConfig o1, ReportConfig o2) {
                return Integer.compare(o1.getOrder(), o2.getOrder());
            }
        });
        return configs;
    }


    public static String getConfigValue(SQLiteDatabase db, String tableName, String configName) {
        // Returns null both when no row matches the pair and when the matching row holds a null
        // value.
        Record record = getConfig(db, tableName, configName);
        if (record == null) {
            return null;
        }
        return record.value;
    }

    public static String getLatestConfigValue(SQLiteDatabase db, String configName) {
        if (TextUtils.isEmpty(configName)) {
            throw new IllegalArgumentException("Name is null.");
        }
        // Matches configName in any tableName and takes the most recently updated row, so a name
        // written under several tables yields the one with the highest updateTime.
        Cursor cursor = db.rawQuery(
                "select * from AccountBookConfig where configName=? order by updateTime desc limit 1",
                new String[]{configName});
        Record result = readFirstConfig(cursor);
        if (result == null) {
            return null;
        }
        return result.value;
    }


    public static String getGuessStatResult(SQLiteDatabase db, String statName) {
        return getConfigValue(db, "guess_stat_results", statName);
    }

    public static ReportConfig getStatConfig(SQLiteDatabase db, String id) {
        // Rows of table StatConfigs_2 are keyed by the report config's id; unparseable JSON is
        // logged and reported as null, the same as a missing row.
        Record record = getConfig(db, "StatConfigs_2", id);
        if (record == null) {
            return null;
        }
        try {
            return ReportConfig.fromJson(new JSONObject(record.value));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<ReportConfig> getStatConfigs(SQLiteDatabase db) {
        // Per-id rows come back oldest updateTime first, so when two rows parse to equal configs
        // the earlier one is kept and the later row is deleted from the database by its key.
        List<Record> configRecordList = getConfigsByTable(db, "StatConfigs_2");
        List<ReportConfig> configList = null;
        if (configRecordList != null && !configRecordList.isEmpty()) {
            configList = new ArrayList<>(configRecordList.size());
            for (Record record : configRecordList) {
                try {
                    ReportConfig config = ReportConfig.fromJson(new JSONObject(record.value));
                    if (configList.contains(config)) {
                        deleteConfigById(db, record.key);
                        continue;
                    }
                    configList.add(config);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // With nothing usable per id, this falls back to an older layout where a whole JSON array
        // was stored under the configName StatConfigs_2, then under StatConfigs_Default, and
        // finally to the built-in defaults.
        if (configList == null || configList.isEmpty()) {
            String string = getLatestConfigValue(db, "StatConfigs_2");
            if (TextUtils.isEmpty(string)) {
                string = getLatestConfigValue(db, "StatConfigs_Default");
            }
            //去除字符串中的Unicode字节顺序标记
            if (string != null && string.startsWith("\uFEFF")) {
                string = string.substring(1);
            }

            if (!TextUtils.isEmpty(string)) {
                try {
                    // Any exception is caught here, not only JSONException; configList then stays
                    // null or empty, so the built-in defaults are used.
                    configList = ReportConfig.fromJsonArray(string);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (configList == null || configList.isEmpty()) {
                configList = DefaultStatConfigs.getConfigs();
            }

            // Migration step: the legacy array rows are removed by configName, and each config is
            // rewritten as its own row under table StatConfigs_2, keyed by its id, so later calls
            // can read them by id.
            deleteConfigByName(db, "StatConfigs_Default");
            deleteConfigByName(db, "StatConfigs_2");
            for (ReportConfig config : configList) {
                try {
                    saveConfig(db, "StatConfigs_2", config.getId(), config.toJson().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Every path ends with an ascending sort by getOrder, so callers get display order
        // whatever the storage order was.
        Collections.sort(configList, new Comparator<ReportConfig>() {
            @Override
            public int compare(ReportConfig o1, ReportConfig o2) {
                return Integer.compare(o1.getOrder(), o2.getOrder());
            }
        });

        return configList;
    }


    /**
     * 功能已开启或强制保存时，保存统计配置
     *
     * @param force  是否强制保存
     */
    public static void saveStatConfigIfEnabled(SQLiteDatabase db, ReportConfig config, boolean force) {
        // force skips the account check entirely; otherwise the write is silently dropped when the
        // current account book has no AccountInfo or that AccountInfo is not enabled.
        if (force) {
            try {
                saveConfig(db, "StatConfigs_2", config.getId(), config.toJson().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        AccountInfo accountInfo = AccountManager.getAccountInfo(LoniceraApplication.getInstance().getCurrentAccountBook());
        if (accountInfo == null || !accountInfo.enabled) {
            return;
        }
        try {
            saveConfig(db, "StatConfigs_2", config.getId(), config.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void saveStatConfig(SQLiteDatabase db, ReportConfig config) {
        // Behaves like saveStatConfigIfEnabled with force set to false.
        AccountInfo accountInfo = AccountManager.getAccountInfo(LoniceraApplication.getInstance().getCurrentAccountBook());
        if (accountInfo == null || !accountInfo.enabled) {
            return;
        }
        try {
            saveConfig(db, "StatConfigs_2", config.getId(), config.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static int getNextStatOrder(SQLiteDatabase db) {
        // getStatConfigs may seed and persist default configs as a side effect before the order is
        // computed.
        List<ReportConfig> configs = getStatConfigs(db);
        if (configs == null || configs.isEmpty()) {
            // 999 is the order returned when no config exists.
            return 999;
        }

        // Returns one less than the smallest order, so a new config sorts ahead of all others; for
        // orders 3, 5 and 10 the result is 2.
        int nextStatOrder = Integer.MAX_VALUE;
        for (int i = 0; i < configs.size(); i++) {
            ReportConfig config = configs.get(i);
            if (config.getOrder() < nextStatOrder) {
                nextStatOrder = config.getOrder();
            }
        }
        return nextStatOrder - 1;
    }

    public static void saveMainFeatures(SQLiteDatabase db, List<HomeFeature> features) {
        // An empty or null list clears the stored value whatever the account state is, while a
        // non-empty list is stored only for an enabled account.
        if (features == null || features.isEmpty()) {
            deleteConfigByName(db, "MainFeatures");
            return;
        }

        AccountInfo accountInfo = AccountManager.getAccountInfo(LoniceraApplication.getInstance().getCurrentAccountBook());
        if (accountInfo == null || !accountInfo.enabled) {
            return;
        }

        // putConfig removes every row named MainFeatures before inserting, so only one copy
        // remains.
        putConfig(db, "MainFeatures", HomeFeature.toJsonArray(features));
    }

    public static List<HomeFeature> getMainFeatures(SQLiteDatabase db) {
        String string = getLatestConfigValue(db, "MainFeatures");
        List<HomeFeature> features = HomeFeature.fromJsonArray(string);
        // When nothing is stored, or the stored JSON yields no items, the sorted built-in list is
        // used instead.
        if (features == null || features.isEmpty()) {
            features = HomeFeature.getSortedFeatures();
        }
        // CALENDAR is always in the result; when it is appended here, the sort that follows moves
        // it to the position given by its own order.
        if (!features.contains(HomeFeature.CALENDAR)) {
            features.add(HomeFeature.CALENDAR);
        }
        Collections.sort(features, new Comparator<HomeFeature>() {
            @Override
            public int compare(HomeFeature o1, HomeFeature o2) {
                return Integer.compare(o1.getOrder(), o2.getOrder());
            }
        });
        return features;
    }


    public static void saveAccountTypeOrders(SQLiteDatabase db, Map<AccountType, Integer> orders) {
        if (orders == null || orders.isEmpty()) {
            deleteConfigByName(db, "AccountTypeOrderNumbers");
            return;
        }
        // Entries are written as nativeInt:order pairs joined by commas; entries with nativeInt
        // 1→3 and 2→0 give "1:3,2:0". The pair order follows HashMap iteration and carries no
        // meaning.
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<AccountType, Integer>> itr = orders.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<AccountType, Integer> entry = itr.next();
            sb.append(entry.getKey().nativeInt);
            sb.append(':');
            sb.append(entry.getValue());
            if (itr.hasNext()) {
                sb.append(',');
            }
        }
        String string = sb.toString();

        putConfig(db, "AccountTypeOrderNumbers", string);
    }

    public static Map<AccountType, Integer> getAccountTypeOrders(SQLiteDatabase db) {
        String string = getLatestConfigValue(db, "AccountTypeOrderNumbers");
        Map<AccountType, Integer> result = new HashMap<>();

        // With nothing stored, each AccountType's nativeInt doubles as its order.
        if (TextUtils.isEmpty(string)) {
            for (AccountType type : AccountType.values()) {
                result.put(type, type.nativeInt);
            }
            return result;
        }

        // Parses the format written by saveAccountTypeOrders: "1:3,2:0" maps
        // AccountType.valueOf(1) to 3 and valueOf(2) to 0. A pair without a colon throws
        // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException;
        // neither is caught here.
        String[] split = string.split(",");
        for (int i = 0; i < split.length; i++) {
            String[] orderTypeNumbers = split[i].split(":");
            int orderNumber = Integer.valueOf(orderTypeNumbers[0]);
            AccountType type = AccountType.valueOf(orderNumber);
            int accountTypeOrder = Integer.valueOf(orderTypeNumbers[1]);
            result.put(type, accountTypeOrder);
        }
        return result;
    }


    public static void saveGuessStatResult(SQLiteDatabase db, String statName, String guessResult) {
        saveConfig(db, "guess_stat_results", statName, guessResult);
    }

    public static void deleteConfigById(SQLiteDatabase db, long id) {
        // Deletes by primary key only; getStatConfigs uses it to drop duplicate rows.
        db.delete("AccountBookConfig", "id=?", new String[]{String.valueOf(id)});
    }

    public static Record readConfigById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("AccountBookConfig", null,
                "id=?", new String[]{String.valueOf(id)},
                null, null, null);

        return readFirstConfig(cursor);
    }

    public static void deleteConfigByName(SQLiteDatabase db, String configName) {
        // Removes rows with this configName in every tableName.
        db.delete("AccountBookConfig", "configName=?", new String[]{configName});
    }


    public static void saveAdvanceFeatures(SQLiteDatabase db, List<AdvanceFeature> features) {
        // Unlike saveMainFeatures, no account check applies here: a non-empty list is always
        // written.
        if (features == null || features.isEmpty()) {
            deleteConfigByName(db, "AdvanceFeatures_2");
            return;
        }

        String string = AdvanceFeature.toJsonArray(features);

        putConfig(db, "AdvanceFeatures_2", string);
    }

    public static List<AdvanceFeature> getAdvanceFeatures(SQLiteDatabase db) {
        // Falls back to the older AdvanceFeatures name when the AdvanceFeatures_2 row is missing
        // or empty; writes only ever go to AdvanceFeatures_2.
        String string = getLatestConfigValue(db, "AdvanceFeatures_2");
        if (TextUtils.isEmpty(string)) {
            string = getLatestConfigValue(db, "AdvanceFeatures");
        }
        List<AdvanceFeature> features = AdvanceFeature.fromJsonArray(string);
        if (features == null || features.isEmpty()) {
            features = AdvanceFeature.getDefaultFeatures();
        }
        // REQUIRED is appended if it is absent, then placed by the sort like any other feature.
        if (!features.contains(AdvanceFeature.REQUIRED)) {
            features.add(AdvanceFeature.REQUIRED);
        }
        Collections.sort(features, new Comparator<AdvanceFeature>() {
            @Override
            public int compare(AdvanceFeature o1, AdvanceFeature o2) {
                return Integer.compare(o1.getOrder(), o2.getOrder());
            }
        });
        return features;
    }


    public static Record getConfig(SQLiteDatabase db, String tableName, String configName) {
        // Only the first matching row is returned; no order is given, so if several rows share the
        // pair, SQLite decides which one comes first.
        Cursor cursor = db.query("AccountBookConfig", null,
                "tableName=? and configName=?", new String[]{tableName, configName},
                null, null, null);
        return readFirstConfig(cursor);
    }

    private static Record readFirstConfig(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // Reads at most one row and closes the cursor on both paths, so callers must not use the
        // cursor afterwards.
        if (cursor.moveToNext()) {
            Record record = readConfig(cursor);
            cursor.close();
            return record;
        }
        cursor.close();
        return null;
    }

    private static List<Record> readConfigs(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<Record> result = new ArrayList<>();
        // Reads every row in cursor order, then closes the cursor; an empty result set yields an
        // empty list, not null.
        while (cursor.moveToNext()) {
            Record config = readConfig(cursor);
            result.add(config);
        }
        cursor.close();
        return result;
    }

    public static List<Record> getConfigsByTable(SQLiteDatabase db, String tableName) {
        // Orders rows by oldest updateTime first, which getStatConfigs relies on to keep the
        // earliest of duplicate configs.
        Cursor cursor = db.query("AccountBookConfig", null,
                "tableName=?", new String[]{tableName},
                null, null, "updateTime asc");
        return readConfigs(cursor);
    }

    public static void deleteConfig(SQLiteDatabase db, String tableName, String configName) {
        // Deletes by the same tableName and configName pair that saveConfig writes.
        db.delete("AccountBookConfig", "tableName=? and configName=?",
                new String[]{tableName, configName});
    }

    public static void updateConfig(SQLiteDatabase db, Record config) {
        ContentValues values = toContentValues(config);
        // Matches on the record's key, and every column is overwritten from the record, including
        // updateTime, which takes the record's createTime.
        db.update("AccountBookConfig", values, "id=?", new String[]{String.valueOf(config.key)});
    }

    public static void updateStatConfig(SQLiteDatabase db, ReportConfig config) {
        // Removes this config's per-id row from table StatConfigs_2, and only when the current
        // account book's AccountInfo exists and is enabled; nothing is written back.
        AccountInfo accountInfo = AccountManager.getAccountInfo(LoniceraApplication.getInstance().getCurrentAccountBook());
        if (accountInfo != null && accountInfo.enabled) {
            deleteConfig(db, "StatConfigs_2", config.getId());
        }
    }

    public static void insertConfig(SQLiteDatabase db, Record config) {
        ContentValues values = toContentValues(config);
        // No id check happens here; callers get a fresh id from generateId before calling it.
        db.insert("AccountBookConfig", null, values);
    }

    public static void saveConfig(SQLiteDatabase db, String tableName, String configName,
                                  String configValue) {
        // The name must be non-empty; tableName is not checked.
        if (TextUtils.isEmpty(configName)) {
            throw new IllegalArgumentException("Name is null.");
        }

        Record config = getConfig(db, tableName, configName);
        if (config != null) {
            // An equal value, compared null-safely, skips the write and leaves the row and its
            // updateTime untouched.
            if (StringUtils.equalsNullSafe(config.value, configValue)) {
                return;
            }
            // An in-place update keeps the row's id and writes back the updateTime that was read
            // from the row.
            config.value = configValue;
            updateConfig(db, config);
            return;
        }
        // No row exists for the pair yet, so a new one is inserted with an unused id.
        long id = generateId(db);
        config = new Record(id, tableName, configName, configValue);
        insertConfig(db, config);
    }

    public static void putConfig(SQLiteDatabase db, String configName, String configValue) {
        if (TextUtils.isEmpty(configName)) {
            throw new IllegalArgumentException("Name is null.");
        }
        // Replace by name: every row with this configName, in any tableName, is removed before one
        // new row is inserted, so getLatestConfigValue then sees only this value.
        deleteConfigByName(db, configName);
        long id = generateId(db);
        Record config = new Record(id, configName, configValue);
        insertConfig(db, config);
    }

    private static Record readConfig(Cursor cursor) {
        Record config = new Record();
        // The updateTime column is read into createTime; toContentValues writes it back to
        // updateTime.
        config.key = cursor.getLong(cursor.getColumnIndex("id"));
        config.tag = cursor.getString(cursor.getColumnIndex("tableName"));
        config.name = cursor.getString(cursor.getColumnIndex("configName"));
        config.value = cursor.getString(cursor.getColumnIndex("configValue"));
        config.createTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        return config;
    }

    private static ContentValues toContentValues(Record config) {
        ContentValues values = new ContentValues();
        values.put("id", config.key);
        values.put("tableName", config.tag);
        values.put("configName", config.name);
        //去除字符串中的Unicode字节顺序标记
        if (config.value != null && config.value.startsWith("\uFEFF")) {
            // Stripping the byte order mark also changes the value on the Record that was passed
            // in, not only the copy that is stored.
            config.value = config.value.substring(1);
        }

        values.put("configValue", config.value);
        values.put("updateTime", config.createTime);

        return values;
    }
}
