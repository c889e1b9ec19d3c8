/*
 * Writes transactions to a CSV file: a byte-order mark, a header row from resources, then one row
 * per transaction picked by a TransactionFilter, sorted by posting time. export is the unfiltered
 * entry point and builds a filter before it delegates to exportFiltered.
 * CloudListSync.removeRemoteItem runs only after at least one transaction row has been written.
 */
package bravevex.lonicera.data.dao;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.csv.CsvWriter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * 交易记录导出为 CSV
 */
public class TransactionExporter {

    public static void export(Activity context, SQLiteDatabase db, File file) throws IOException {
        // The filter carries only its display name, and its other criteria keep their defaults.
        TransactionFilter filter = new TransactionFilter();
        filter.name = context.getString(R.string.app_all_transactions);
        exportFiltered(context, db, file, filter);
    }

    public static void exportFiltered(Activity context, SQLiteDatabase db, File file, TransactionFilter filter) throws IOException {
        OutputStream exportStream = new FileOutputStream(file);
        try {
        // UTF-8 BOM
        exportStream.write(239);
        exportStream.write(187);
        exportStream.write(191);

        CsvWriter csv = new CsvWriter(exportStream, ',', Charset.forName("utf-8"));
        // The header array must list its columns in the same order as the fourteen writes in the
        // loop below.
        String[] headers = context.getResources().getStringArray(R.array.export_headers);
        csv.writeValues(headers);
        csv.endRecord();

        List<Transaction> items = TransactionDao.listUnpaged(db, filter);
        if (items == null || items.isEmpty()) {
            // With no matching transactions the file holds only the BOM and the headers, and the
            // early return skips removeRemoteItem.
            csv.close();
            return;
        }

        Collections.sort(items, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction o1, Transaction o2) {
                // Ascending, so the oldest transaction is written first.
                return Integer.compare(o1.datePosted, o2.datePosted);
            }
        });

        for (int i = 0; i < items.size(); i++) {
            Transaction item = items.get(i);

            Currency currency = CurrencyRepository.getByCode(context, item.currencyCode);

            csv.write(item.type.getName(context));
            csv.write(item.currencyCode);
            // The amount is formatted to 2 decimals with the currency symbol, and baseRate to 4
            // decimals as a plain number.
            csv.write(MoneyFormatter.format(context, item.amount, 2, currency.symbol));
            csv.write(MoneyFormatter.formatNumber(item.baseRate, 4));
            csv.write(item.categoryName);
            csv.write(item.outAccountName);
            csv.write(item.inAccountName);
            csv.write(item.projectName);
            csv.write(item.merchantName);
            csv.write(item.tagNames);
            csv.write(item.summary);
            csv.write(item.address);

            // datePosted is in seconds. The 1000L literal makes the multiplication run in long,
            // since 1,700,000,000 × 1000 would overflow an int.
            csv.write(MoneyFormatter.formatDate(context, item.datePosted * 1000L));
            csv.write(item.note);
            csv.endRecord();
        }

        csv.close();
        } finally {
            // Closes the file stream on every path, including exceptions and the early return.
            exportStream.close();
        }

        CloudListSync.removeRemoteItem("export_transaction");
    }
}
