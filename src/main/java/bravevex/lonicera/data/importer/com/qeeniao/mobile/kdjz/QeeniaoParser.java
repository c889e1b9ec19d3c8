/*
 * Reads an Excel workbook with jxl and turns every data row into a QeeniaoTransaction. The public
 * parser walks each sheet, skips row 0 as a header, copies the cell text of each later row into a
 * string array, and hands it to the private parser. The private parser trims fields, maps the
 * labels to enums and fixes the sign of the amount. Any row with an unknown label or too few
 * columns throws, which aborts the whole file.
 */
package bravevex.lonicera.data.importer.com.qeeniao.mobile.kdjz;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import bravevex.lonicera.util.StringUtils;

public class QeeniaoParser {

	/**
	 * Returns null when the workbook has no sheets, and otherwise a list that may be empty; the
	 * finally block closes the workbook even when a row throws.
	 */
	public static List<QeeniaoTransaction> parser(Context context, File file) throws Exception {
		Workbook book = null;
		try {
			book = Workbook.getWorkbook(file);

			int sheetNumber = book.getNumberOfSheets();
			if (sheetNumber <= 0) {
				return null;
			}

			List<QeeniaoTransaction> transactionList = new ArrayList<QeeniaoTransaction>();

			for (int i = 0; i < sheetNumber; i++) {
				Sheet sheet = book.getSheet(i);
				if (sheet == null) {
					continue;
				}
				int rowCount = sheet.getRows();
				int columnCount = sheet.getColumns();
				// A sheet with only a header row, or with no columns, adds nothing.
				if (rowCount <= 1 || columnCount <= 0) {
					continue;
				}

				for (int row = 1; row < rowCount; row++) {
					// The array is sized by the column count of the whole sheet, so every row of a
					// sheet gets an array of the same length.
					String[] datas = new String[columnCount];
					for (int col = 0; col < columnCount; col++) {
						Cell cell = sheet.getCell(col, row);
						String contents = cell.getContents();
						datas[col] = contents;
					}
					QeeniaoTransaction transaction = parser(context, datas);
					if (transaction == null) continue;
					transactionList.add(transaction);
				}

			}

			return transactionList;
		} finally {
			if (book != null) {
				book.close();
			}
		}

	}

	//日期,时间,账户,账户类型,交易类型,金额,一级类别,二级类别,备注
	private static QeeniaoTransaction parser(Context context, String[] datas) throws DataFormatException {
		// Column 1 (time) and column 7 (second-level category) are never read.
		if (datas == null || datas.length <= 0) return null;

		if (datas.length < 9) {
			throw new DataFormatException("error data");
		}

		QeeniaoTransaction transaction = new QeeniaoTransaction();
		transaction.datePosted = getTime(adjustField(datas[0]));
		transaction.accountName = adjustField(datas[2]);
		transaction.accountType = QeeniaoAccountType.valueOfName(adjustField(datas[3]));

		transaction.transactionType = QeeniaoTransactionType.valueOfName(adjustField(datas[4]));
		transaction.amount = adjustAmount(datas[5]);
		transaction.categoryName = adjustField(datas[6]);
		transaction.note = adjustField(datas[8]);

		//针对不同交易类型，调整金额的符号
		if (transaction.transactionType == QeeniaoTransactionType.EXPENSE) {
			transaction.amount = -Math.abs(transaction.amount);
		} else if (transaction.transactionType == QeeniaoTransactionType.INCOME) {
			transaction.amount = Math.abs(transaction.amount);
		}

		// For a balancing row the category column is treated as a project name, and the category
		// is cleared.
		if (transaction.transactionType == QeeniaoTransactionType.SMOOTH) {
			transaction.projectName = transaction.categoryName;
			transaction.categoryName = null;
		}

		return transaction;
	}

	/**
	 * Only the date is parsed, so the result is midnight of that day in the default time zone; an
	 * unparsable value gives 0.
	 */
	private static long getTime(String time) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		try {
			return dateFormat.parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Keeps only digits, '.', '+', '-', 'E' and 'e' before parsing, so "¥1,234.50" becomes
	 * "1234.50" and then 1234.5; empty or unparsable text gives 0.
	 */
	private static double adjustAmount(String amountString) {
		amountString = adjustField(amountString);
		if (TextUtils.isEmpty(amountString)) return 0;

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < amountString.length(); i++) {
			char c = amountString.charAt(i);
			if (Character.isDigit(c) || c == '.' || c == '+' || c == '-'
					|| c == 'E' || c == 'e') {
				builder.append(c);
			}
		}
		amountString = builder.toString();

		try {
			return Double.valueOf(amountString);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 对字符串进行基础过滤和裁切
	 */
	private static String adjustField(String field) {
		// Trims non-empty text before it is passed to StringUtils.filterEmoji.
		if (!TextUtils.isEmpty(field)) {
			field = field.trim();
		}
		return StringUtils.filterEmoji(field);
	}
}
