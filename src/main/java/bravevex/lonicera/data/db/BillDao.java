/*
 * Reads and writes rows of the Bill table through static methods that take an open SQLiteDatabase,
 * converting between cursor rows or ContentValues and Bill objects with the two translate
 * overloads. Single-row lookups go through obtain and list lookups go through obtainAll, and both
 * close the cursor they are handed. getReminders loads bills whose stored startTime is at most
 * toTime and steps each bill's repeat schedule forward to its first occurrence inside the fromTime
 * to toTime window. addOrUpdate uses find to choose between insert and update, and nextId supplies
 * an id for new rows, since translate writes the id column explicitly.
 */
package bravevex.lonicera.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.data.bean.Bill;

/**
 * Data access of Bill
 *
 */
public class BillDao {

    /**
     * 获取指定时间范围内的所有需要提醒的账单
     *
     * @param database  SQLiteDatabase
     * @param fromTime  时间起点，单位毫秒
     * @param toTime    时间终点，单位毫秒
     * @return 指定时间范围内的所有需要提醒的账单
     */
    public static List<Bill> getReminders(SQLiteDatabase database, long fromTime, long toTime) {
        // The window start is not part of the query; each loaded row is checked against fromTime
        // in the switch below, while rows whose stored startTime exceeds toTime are never loaded.
        Cursor cursor = database.rawQuery("select * from Bill where startTime<=?", new String[]{String.valueOf(toTime)});
        if (cursor == null) {
            // A null cursor gives null rather than an empty list, so callers have to handle both
            // results.
            return null;
        }

        List<Bill> reminderList = new ArrayList<>();
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(toTime);
        // endYear drives the stride below: while an occurrence lies in an earlier year than
        // toTime, each step covers one period per year of gap, and from the end year on a step is
        // a single period.
        int endYear = to.get(Calendar.YEAR);
        Calendar from = Calendar.getInstance();
        // Each bill is added at most once, with mReminderTime set to its first occurrence at or
        // after fromTime; later occurrences inside the same window are not listed.
        while (cursor.moveToNext()) {
            Bill bill = translate(cursor);
            // startTime is held in seconds, hence the factor of 1000 to compare it with the
            // millisecond bounds and Calendar values.
            from.setTimeInMillis(bill.startTime * 1000L);
            // Month steps count from the start date, so a due day clamped in a short month
            // (the 31st to the 28th) comes back in the longer months after it.
            int months = 0;
            switch (bill.repeatType) {
                case 1://不重复
                    // A non-repeating bill is due only at its start time, so it is listed only
                    // when that instant lies inside both bounds, inclusive at each end.
                    if (from.getTimeInMillis() >= fromTime && from.getTimeInMillis() <= toTime) {
                        bill.mReminderTime = from.getTimeInMillis();
                        reminderList.add(bill);
                    }

                    break;
                case 2://每2周
                    // The loop stops once the occurrence passes toTime, so a bill whose next due
                    // time falls after the window is not listed.
                    while (from.compareTo(to) <= 0) {
                        // The break leaves only the while loop; the break after it then ends the
                        // case, and the same shape repeats in every case below.
                        if (from.getTimeInMillis() >= fromTime) {
                            bill.mReminderTime = from.getTimeInMillis();
                            reminderList.add(bill);
                            break;
                        }

                        int year = from.get(Calendar.YEAR);
                        // Adding WEEK_OF_MONTH moves by whole weeks. With the occurrence three
                        // years before endYear the step is 3 × 2 = 6 weeks; in endYear or later
                        // the gap is at most 0, so max gives 1 and the step is 2 weeks.
                        from.add(Calendar.WEEK_OF_MONTH, Math.max(1, endYear - year) * 2);
                    }

                    break;
                case 3://每月
                    while (from.compareTo(to) <= 0) {
                        if (from.getTimeInMillis() >= fromTime) {
                            bill.mReminderTime = from.getTimeInMillis();
                            reminderList.add(bill);
                            break;
                        }

                        int year = from.get(Calendar.YEAR);
                        // months is the total offset from the start date. An occurrence two years
                        // before endYear adds 2 months in one pass; within endYear each pass adds
                        // 1.
                        months += Math.max(1, endYear - year) * 1;
                        from.setTimeInMillis(bill.startTime * 1000L);
                        from.add(Calendar.MONTH, months);
                    }

                    break;
                case 4://每2个月
                    while (from.compareTo(to) <= 0) {
                        if (from.getTimeInMillis() >= fromTime) {
                            bill.mReminderTime = from.getTimeInMillis();
                            reminderList.add(bill);
                            break;
                        }

                        int year = from.get(Calendar.YEAR);
                        // Same scheme as the monthly case with a period of 2 months: one year
                        // behind endYear the step is 2 months, three years behind it is 6.
                        months += Math.max(1, endYear - year) * 2;
                        from.setTimeInMillis(bill.startTime * 1000L);
                        from.add(Calendar.MONTH, months);
                    }

                    break;
                case 5://每季度
                    while (from.compareTo(to) <= 0) {
                        if (from.getTimeInMillis() >= fromTime) {
                            bill.mReminderTime = from.getTimeInMillis();
                            reminderList.add(bill);
                            break;
                        }

                        int year = from.get(Calendar.YEAR);
                        // Quarterly period of 3 months, scaled by the same year gap: two years
                        // behind endYear the step is 6 months.
                        months += Math.max(1, endYear - year) * 3;
                        from.setTimeInMillis(bill.startTime * 1000L);
                        from.add(Calendar.MONTH, months);
                    }

                    break;
                case 6://每半年
                    while (from.compareTo(to) <= 0) {
                        if (from.getTimeInMillis() >= fromTime) {
                            bill.mReminderTime = from.getTimeInMillis();
                            reminderList.add(bill);
                            break;
                        }

                        int year = from.get(Calendar.YEAR);
                        // Half-yearly period of 6 months; two years behind endYear the step is 12
                        // months, within endYear it is 6.
                        months += Math.max(1, endYear - year) * 6;
                        from.setTimeInMillis(bill.startTime * 1000L);
                        from.add(Calendar.MONTH, months);
                    }

                    break;
                case 7://每年
                    while (from.compareTo(to) <= 0) {
                        if (from.getTimeInMillis() >= fromTime) {
                            bill.mReminderTime = from.getTimeInMillis();
                            reminderList.add(bill);
                            break;
                        }

                        int year = from.get(Calendar.YEAR);
                        // Yearly period of 12 months; three years behind endYear a single pass
                        // jumps 36 months.
                        months += Math.max(1, endYear - year) * 12;
                        from.setTimeInMillis(bill.startTime * 1000L);
                        from.add(Calendar.MONTH, months);
                    }

                    break;
                default:
                    // Any repeatType outside 1 to 7 throws, so one unrecognised row ends the whole
                    // call instead of being skipped.
                    throw new InternalError("unknown bill repeat type:" + bill.repeatType);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return reminderList;
    }

    /**
     * 添加持久化对象
     *
     * @param database SQLiteDatabase
     * @param obj      持久化对象
     */
    public static void add(SQLiteDatabase database, Bill obj) {
        // translate writes the id column too, so the row keeps the caller's id; nothing here
        // checks for an existing row with that id.
        database.insert("Bill", null, translate(obj));
    }

    /**
     * 添加列表中的持久化对象
     *
     * @param database SQLiteDatabase
     * @param objList  持久化对象列表
     */
    public static void addAll(SQLiteDatabase database, List<Bill> objList) {
        // A null list is treated as empty; rows are inserted one at a time in list order.
        for (int i = 0; objList != null && i < objList.size(); i++) {
            add(database, objList.get(i));
        }
    }

    /**
     * 修改持久化对象
     *
     * @param database SQLiteDatabase
     * @param obj      持久化对象
     */
    public static void update(SQLiteDatabase database, Bill obj) {
        // Matches the row by obj.id and overwrites every mapped column; if no row has that id
        // nothing changes.
        database.update("Bill", translate(obj), "id=?", new String[]{String.valueOf(obj.id)});
    }

    /**
     * 添加或修改持久化对象
     *
     * @param database SQLiteDatabase
     * @param obj      持久化对象
     */
    public static void addOrUpdate(SQLiteDatabase database, Bill obj) {
        // find reads at most one row by id, and whether it returns a Bill decides between update
        // and insert.
        Bill persistent = BillDao.find(database, obj.id);
        if (persistent != null) {
            BillDao.update(database, obj);
        } else {
            BillDao.add(database, obj);
        }
    }

    /**
     * 删除持久化对象
     *
     * @param database SQLiteDatabase
     * @param id       持久化对象id
     */
    public static void delete(SQLiteDatabase database, long id) {
        // Deleting an id that has no row changes nothing.
        database.delete("Bill", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 删除所有持久化对象
     *
     * @param database SQLiteDatabase
     */
    public static void deleteAll(SQLiteDatabase database) {
        // A null where clause removes every row of the table.
        database.delete("Bill", null, null);
    }

    /**
     * 查询持久化对象
     *
     * @param database SQLiteDatabase
     * @param id       持久化对象id
     */
    public static Bill find(SQLiteDatabase database, long id) {
        Cursor cursor = database.query("Bill", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return obtain(cursor);
    }

    /**
     * 新账单的id：现有最大id加1
     *
     * @param database SQLiteDatabase
     */
    public static long nextId(SQLiteDatabase database) {
        long maxId = 0;
        // max(id) yields a single row; with ids 3 and 7 stored the result is 8. If no row can be
        // read, maxId stays 0 and the id handed out is 1, and deleting the highest row lets its id
        // be handed out again.
        Cursor cursor = database.rawQuery("select max(id) from Bill", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                maxId = cursor.getLong(0);
            }
            cursor.close();
        }
        return maxId + 1;
    }

    /**
     * 查询所有持久化对象
     *
     * @param database SQLiteDatabase
     * @return 所有持久化对象
     */
    public static List<Bill> getAll(SQLiteDatabase database) {
        // Rows come back earliest startTime first.
        Cursor cursor = database.query("Bill", null, null, null, null, null, "startTime asc");
        return obtainAll(cursor);
    }

    /**
     * 数据库中持久化实例的总数
     *
     * @param database SQLiteDatabase
     * @return 数据库中持久化实例的总数
     */
    public static int getCount(SQLiteDatabase database) {
        // The count is read back by its alias, so the alias here and the name passed to
        // getColumnIndex must match.
        Cursor cursor = database.rawQuery("select count(*) as count from Bill", null);
        if (cursor == null) {
            return 0;
        }

        // Stays 0 when the cursor holds no row.
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();

        return count;
    }

    /**
     * 分页查询持久化对象
     *
     * @param database SQLiteDatabase
     * @param pageNo   页号
     * @param pageSize 页面大小
     * @return 指定页面的所有持久化对象
     */
    public static List<Bill> getPage(SQLiteDatabase database, int pageNo, int pageSize) {
        // pageNo is zero-based: the limit clause reads offset,count, so pageNo 2 with pageSize 20
        // skips 40 rows and returns up to 20. No order is given, so page boundaries rest on the
        // order SQLite returns.
        Cursor cursor = database.query("Bill", null, null, null, null, null, null, (pageNo * pageSize) + "," + pageSize);
        return obtainAll(cursor);
    }

    /**
     * 将cursor转换成持久化对象，并会关闭cursor
     * @param cursor 数据游标
     * @return 持久化对象
     */
    private static Bill obtain(Cursor cursor) {
        // Only the first row is converted and any further rows are ignored; null comes back for a
        // null cursor or an empty result.
        Bill bill = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                bill = translate(cursor);
            } else {
                cursor.close();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return bill;
    }

    /**
     * 将cursor转换成持久化对象列表，并会关闭cursor
     * @param cursor 数据游标
     * @return 持久化对象列表
     */
    private static List<Bill> obtainAll(Cursor cursor) {
        // A null cursor gives null, while a query with no rows gives an empty list.
        if (cursor == null) {
            return null;
        }

        List<Bill> objList = new ArrayList<>();
        while (cursor.moveToNext()) {
            objList.add(translate(cursor));
        }

        if (cursor != null) {
            cursor.close();
        }

        return objList;
    }

    /**
     * 将cursor中的数据转化为相应的数据对象
     *
     * @param cursor 数据游标
     * @return 数据对象
     */
    public static Bill translate(Cursor cursor) {
        Bill bill = new Bill();
        // Reads the row the cursor currently points at without moving it; columns are found by
        // name, so the query must include id, name, amount, startTime and repeatType.
        bill.id = cursor.getLong(cursor.getColumnIndex("id"));
        bill.name = cursor.getString(cursor.getColumnIndex("name"));
        bill.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        // startTime is read with getInt and is later treated as seconds by getReminders.
        bill.startTime = cursor.getInt(cursor.getColumnIndex("startTime"));
        bill.repeatType = cursor.getInt(cursor.getColumnIndex("repeatType"));

        return bill;
    }

    /**
     * 将数据对象转换成数据库数据对象
     *
     * @param bill 持久化对象
     * @return 数据库数据
     */
    private static ContentValues translate(Bill bill) {
        ContentValues cv = new ContentValues();

        // Every field is written, the id included, so update also rewrites the id column with the
        // same value it matched on.
        cv.put("id", bill.id);
        cv.put("name", bill.name);
        cv.put("amount", bill.amount);
        cv.put("startTime", bill.startTime);
        cv.put("repeatType", bill.repeatType);

        return cv;
    }

}
