/*
 * Writes all transactions from the database to a CSV file at csvDbPath: a UTF-8 byte order mark, a
 * header row from the export_headers string array, then one row per transaction. The stream is
 * closed in the finally block even when a write throws.
 */
package bravevex.lonicera.data.export;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import bravevex.android.sdk.csv.CsvWriter;
import bravevex.lonicera.R;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.db.TransactionDao;
import bravevex.lonicera.utils.FormatUtils;

/**
 * 导出操作工具集
 */
public class ExportUtils {

    public static void exportCSV(Context context, SQLiteDatabase db, String csvDbPath) throws IOException {
        OutputStream os = new FileOutputStream(csvDbPath);
        try {
        os.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}); // 解决csv乱码
        CsvWriter writer = new CsvWriter(os, ',', Charset.forName("utf-8"));
        String[] headers = context.getResources().getStringArray(R.array.export_headers);
        writer.writeValues(headers);
        writer.endRecord();

        List<Transaction> transactionList = TransactionDao.getAll(db);
        // With no transactions the file holds only the byte order mark and the header row.
        if (transactionList == null || transactionList.isEmpty()) {
            writer.close();
            return;
        }

        for (int i = 0; i < transactionList.size(); i++) {
            Transaction t = transactionList.get(i);
            // The first column is the row's zero-based position in the list, not a stored ID.
            writer.write(String.valueOf(i));
            writer.write(t.type.getName(context));
            writer.write(String.valueOf(t.amount));
            writer.write(t.nProjectName);
            writer.write(t.nCategoryName);
            writer.write(t.nParentCategoryName);
            writer.write(t.nAccountName);
            writer.write(t.nOutAccountName);
            writer.write(t.nInAccountName);
            writer.write(t.merchant);
            writer.write(t.address);
            // datePosted is in seconds; multiplying by 1000L gives milliseconds as a long, so
            // large values do not overflow int.
            writer.write(FormatUtils.formatDateTime(t.datePosted * 1000L));
            writer.write(t.note);
            writer.endRecord();
        }
        writer.close();
        } finally {
            os.close();
        }
    }

}
