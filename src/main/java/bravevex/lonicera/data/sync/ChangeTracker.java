/*
 * Links change-log commits and their statements to the book rows they touched. A Commit decodes a
 * sync record's JSON array of encoded SQL into one Entry per statement. Each entry takes the role
 * saved under its index, or else the commit's role. The commit also gathers the trackable rows
 * into a "table:id" key list for its DataInfo. A ChangeTracker built on one row's DataInfo
 * attaches that DataInfo to entries whose table and row id match, which lets them be opened. Roles
 * can be edited per entry, snapshotted with backup, rolled back with restore, and written out as a
 * map keyed the same way.
 */
package bravevex.lonicera.data.sync;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.db.init.sqlcoding.SqlCoderDispatcher;
import bravevex.lonicera.db.init.sqlcoding.SqlParser;
import bravevex.lonicera.db.init.sqlcoding.SqlStatement;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * 把变更日志的条目连到账本中它改过的数据上。Commit 是一条同步记录的变更，Entry 是其中的一条语句；
 * 它们的 role 是能看到它们的最低成员角色
 */
public class ChangeTracker {
    /**
     * The synced tables, in the order of R.array.data_names.
     */
    private static final List<String> TABLES = Arrays.asList("UserTransaction", "Account", "Budget", "Category", "Tag",
            "TransactionTag", "Project", "Merchant", "Repayment", "Blender", "AccountBookConfig", "TransactionLink",
            "CycleTransaction", "Installment", "InstallmentPeriod", "InstallmentTransaction", "AttachFile");

    /**
     * The tracked row: key is the table name and id is the row id, both compared as strings with
     * the statement's table and row id.
     */
    public final DataInfo dataInfo;

    public ChangeTracker(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    /**
     * Attaches the entry when its statement changes the tracked row.
     */
    public boolean track(Entry entry) {
        // The table is checked before the row id. A statement whose row id is null fails the
        // equals and is never attached. Example: a DataInfo with key Account and id 7 matches a
        // statement on Account whose row id is "7".
        if (!dataInfo.key.equals(entry.statement.tableName) || !dataInfo.id.equals(entry.statement.getRowId())) {
            return false;
        }
        // Once this is set, isDataAvailable turns true and openData can route by this key.
        entry.dataInfo = dataInfo;
        return true;
    }

    public static class Commit implements Serializable {
        public SyncOptions record;
        public final DataInfo dataInfo;
        public final long time;
        public final List<Entry> entries = new ArrayList<>();
        /**
         * Stays OBSERVER unless a role saved under the empty key replaces it.
         */
        public MemberRole role = MemberRole.OBSERVER;
        /**
         * True when the record had a role saved under the empty key; LogGroup counts such a record
         * as read.
         */
        public final boolean hasSavedRole;
        /**
         * Role map taken by the last backup call; restore reads it, so backup must run before
         * restore.
         */
        private Map<String, Integer> backup;

        /**
         * Roles are keyed by the statement's index in the record, and "" for the commit; a change
         * without a saved role is seen by everyone.
         */
        public Commit(SyncOptions record, Map<String, Integer> roles) {
            this.record = record;
            this.time = record.updateTime;
            // The empty key holds the commit-wide role, and per-statement roles use the statement
            // index as a string.
            hasSavedRole = roles.containsKey("");
            if (hasSavedRole) {
                role = MemberRole.fromValue(roles.get(""));
            }
            StringBuilder keys = new StringBuilder();
            try {
                // A malformed array is only logged. The entries read before the failure are kept,
                // and the key list is built from them.
                JSONArray array = new JSONArray(record.valuesJson);
                SqlCoderDispatcher coder = new SqlCoderDispatcher();
                for (int i = 0; i < array.length(); i++) {
                    // Each element is decoded and then parsed. The entry is added even when the
                    // parsed statement is null, which the later null checks allow for.
                    Entry entry = new Entry(this, SqlParser.parse(coder.decode(array.getString(i))));
                    Integer level = roles.get(String.valueOf(i));
                    // An index with no saved role inherits the commit role, so a record with no
                    // saved roles has every entry at the commit's role.
                    entry.role = level == null ? role : MemberRole.fromValue(level);
                    entries.add(entry);
                    if (entry.statement != null && entry.statement.isTrackable()) {
                        // Only trackable statements are added, in statement order and without
                        // removing duplicates. Example: two updates of Account row 3 give
                        // "Account:3,Account:3".
                        keys.append(keys.length() == 0 ? "" : ",").append(entry.statement.tableName).append(':').append(entry.statement.getRowId());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The commit's DataInfo uses the record id as id, the record's role (book) id as
            // bookId, and the joined row list as key.
            dataInfo = new DataInfo(String.valueOf(record.id), record.roleId, keys.toString());
        }

        public String getTitle() {
            // Minute-precision text of the record's update time in the default locale.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
        }

        /**
         * Also overwrites every entry's role, so any per-entry roles are lost.
         */
        public void setRole(MemberRole role) {
            this.role = role;
            for (Entry entry : entries) {
                entry.role = role;
            }
        }

        /**
         * Mirrors the keys the constructor reads: the empty key for the commit role and each index
         * for its entry. Saving this map and reloading the record therefore keeps every role.
         */
        public Map<String, Integer> getRoles() {
            Map<String, Integer> roles = new HashMap<>();
            roles.put("", role.level);
            for (int i = 0; i < entries.size(); i++) {
                roles.put(String.valueOf(i), entries.get(i).role.level);
            }
            return roles;
        }

        public void backup() {
            backup = getRoles();
        }

        /**
         * Puts back the roles of the last backup.
         */
        public void restore() {
            // The backup must hold a key for every current entry; calling backup then restore puts
            // back any roles changed in between.
            role = MemberRole.fromValue(backup.get(""));
            for (int i = 0; i < entries.size(); i++) {
                entries.get(i).role = MemberRole.fromValue(backup.get(String.valueOf(i)));
            }
        }

        public int countBySqlType(SqlStatement.SqlType type, AccountBook book) {
            int count = 0;
            for (Entry entry : entries) {
                // A null type counts every entry; an entry counts only if its role is visible in
                // the given book.
                if (entry.matchesSqlType(type) && entry.role.isVisible(book)) {
                    count++;
                }
            }
            return count;
        }

        public int countByDataName(Context context, String dataName, AccountBook book) {
            int count = 0;
            for (Entry entry : entries) {
                // Names are compared in their localized form from getDataName, and only entries
                // whose role is visible in the book are counted.
                if (entry.matchesDataName(context, dataName) && entry.role.isVisible(book)) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Distinct display names in first-seen order; an entry without a statement adds the empty
         * string.
         */
        public List<String> getDataNames(Context context) {
            List<String> names = new ArrayList<>();
            for (Entry entry : entries) {
                String name = entry.getDataName(context);
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
            return names;
        }
    }

    public static class Entry implements Serializable {
        public final Commit commit;
        public final SqlStatement statement;
        public MemberRole role = MemberRole.OBSERVER;
        public boolean selected;
        /**
         * Set only by ChangeTracker.track; null means the entry is not linked to an existing row.
         */
        public DataInfo dataInfo;

        public Entry(Commit commit, SqlStatement statement) {
            this.commit = commit;
            this.statement = statement;
        }

        public void setRole(MemberRole role) {
            this.role = role;
        }

        /**
         * A null type matches every entry.
         */
        public boolean matchesSqlType(SqlStatement.SqlType type) {
            // An entry with a null statement matches only the null type.
            return type == null || (statement != null && statement.type == type);
        }

        /**
         * An empty name matches every entry.
         */
        public boolean matchesDataName(Context context, String dataName) {
            // A null name also matches every entry.
            return dataName == null || dataName.isEmpty() || dataName.equals(getDataName(context));
        }

        public String getDataName(Context context) {
            if (statement == null) {
                return "";
            }
            // TABLES follows the order of R.array.data_names, so the index picks the localized
            // name, and an unknown table falls back to its raw name. Example: Category is at index
            // 3, so it takes the fourth string of data_names.
            int index = TABLES.indexOf(statement.tableName);
            return index < 0 ? statement.tableName : context.getResources().getStringArray(R.array.data_names)[index];
        }

        public long getTime() {
            return commit.time;
        }

        public String getSortName() {
            // Null when there is no statement, so callers sorting by name must allow for null.
            return statement == null ? null : statement.tableName;
        }

        public long getSortId() {
            String id = statement == null ? null : statement.getRowId();
            // A row id that is absent or not numeric sorts as 0.
            try {
                return id == null ? 0 : Long.parseLong(id);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public String getTitle(Context context) {
            if (statement == null) {
                return getDataName(context);
            }
            // The localized table name, a middle dot, then the localized name of the statement
            // type.
            return getDataName(context) + " · " + statement.type.getName(context);
        }

        /**
         * The changed columns with their values, the id last.
         */
        public String getLogText() {
            if (statement == null) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            // Pairs each name with the value at the same index, so paramValues must be at least as
            // long as paramNames. Example: names [name, id] with values [Food, 5] give "name:
            // Food, id: 5".
            for (int i = 0; i < statement.paramNames.size(); i++) {
                text.append(i == 0 ? "" : ", ").append(statement.paramNames.get(i)).append(": ").append(statement.paramValues.get(i));
            }
            return text.toString();
        }

        public String getDateText(Context context) {
            return MoneyFormatter.formatDateTime(context, commit.time);
        }

        public boolean isDataAvailable() {
            return dataInfo != null;
        }

        /**
         * Opens the transaction, account or budget that the entry changed.
         */
        public void openData(BaseActivity activity) {
            // The id comes from the statement's row id, not from dataInfo.id. dataInfo is read
            // without a check, so call this only when isDataAvailable is true. Tables other than
            // these three do nothing.
            long id = getSortId();
            if ("UserTransaction".equals(dataInfo.key)) {
                ActivityNavigator.openEditTransaction(activity, id);
            } else if ("Account".equals(dataInfo.key)) {
                ActivityNavigator.openAccountDetail(activity, id);
            } else if ("Budget".equals(dataInfo.key)) {
                ActivityNavigator.openBudgetDetail(activity, id);
            }
        }
    }
}
