/*
 * Holds exchange rates for one base currency, parsed from a CSV. The first record names the base,
 * and each later record gives base+CODE+"=X" and a rate. getLocalExchangeRate prefers a cached
 * copy in the app's files directory and falls back to a bundled asset. updateRate fetches fresh
 * rates over the network and overwrites that cache. The cache is read and written under the
 * ExchangeRate.class lock so that a read never sees a half-written file. setCurrencyExchangeRate
 * then uses getRate to convert each rate to a chosen base.
 */
package bravevex.lonicera.bean;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.csv.CsvReader;
import bravevex.android.sdk.csv.CsvWriter;
import bravevex.android.sdk.http.ResponseListener;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.request.currency.ExchangeRateRequest;
import bravevex.lonicera.util.KeyboardUtils;

/**
 * 汇率
 * 
 */
public class ExchangeRate {
	public String base;

	public Map<String, Double> rateMap = new HashMap<String, Double>();

	/**
	 * Consumes the reader and always closes it, even when parsing fails. The base is trimmed and
	 * upper-cased. Each later first column must contain '=': for base "USD", the text "USDEUR=X"
	 * yields the key "EUR".
	 */
	public ExchangeRate(CsvReader reader) throws IOException {
		try {
			if (!reader.readRecord()) {
				throw new IOException("Missing base currency!");
			}
			String record = reader.get(0);
			if (TextUtils.isEmpty(record)) {
				throw new IOException("Missing base currency!");
			}
			record = record.trim().toUpperCase();
			base = record;

			while (reader.readRecord()) {
				record = reader.get(0).trim();
				record = record.substring(base.length(), record.indexOf('='));
				String rateStr = reader.get(1);
				// Unparseable rates are stored as -1, which getRate treats as invalid only when
				// the -1 is the divisor.
				double rate = getDouble(rateStr);
				rateMap.put(record, rate);
			}
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	public static ExchangeRate createFromFile(String filePath)
			throws IOException {
		CsvReader reader = new CsvReader(filePath, ',',
				Charset.forName("utf-8"));
		return new ExchangeRate(reader);
	}

	public static ExchangeRate createFromInputStream(InputStream is)
			throws IOException {
		CsvReader reader = new CsvReader(is, ',', Charset.forName("utf-8"));
		return new ExchangeRate(reader);
	}

	public static ExchangeRate createFromString(String raw) throws IOException {
		CsvReader reader = CsvReader.parse(raw);
		return new ExchangeRate(reader);
	}
	
	/**
	 * 获取本地汇率
	 * @param context
	 * @return 一定不会为null
	 * @throws IOException
	 */
	public static ExchangeRate getLocalExchangeRate(Context context) throws IOException {
		// A cache that is missing or unreadable yields null here, so the bundled asset is used
		// instead. Only an asset failure throws.
		ExchangeRate exchangeRate = getCacheExchangeRate(context);
		if (exchangeRate == null) {
			exchangeRate = getAssetsExchangeRate(context);
		}
		return exchangeRate;
	}
	
	/**
	 * 将汇率信息应用到货币列表中
	 * 
	 * @param currencies
	 * @param exchangeRate
	 */
	public static void setCurrencyExchangeRate(List<Currency> currencies,
			ExchangeRate exchangeRate, String defaultBaseCurrencyCode) {
		if (currencies == null || currencies.isEmpty()) {
			return;
		}
		if (exchangeRate == null) {
			return;
		}
		// A missing base, or one absent from rateMap, falls back to "USD". Each currency gets -1
		// when no valid rate exists.
		if (TextUtils.isEmpty(defaultBaseCurrencyCode)
				|| !exchangeRate.rateMap.containsKey(defaultBaseCurrencyCode)) {
			defaultBaseCurrencyCode = "USD";
		}
		for (int i = 0; i < currencies.size(); i++) {
			Currency currency = currencies.get(i);
			currency.rate = exchangeRate.getRate(defaultBaseCurrencyCode,
					currency.code);
		}
	}
	
	/**
	 * Synchronized on the class, the same lock that updateRate holds while saving, so this read
	 * never overlaps a write of the same file.
	 */
	private static synchronized ExchangeRate getCacheExchangeRate(Context context) {
		File file = getLocalRateFile(context);
		if (!file.exists()) {
			return null;
		}
		try {
			return ExchangeRate.createFromFile(file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static ExchangeRate getAssetsExchangeRate(Context context)
			throws IOException {
		InputStream in = context.getAssets().open("ExchangeRate.csv");
		return ExchangeRate.createFromInputStream(in);
	}

	public static File getLocalRateFile(Context context) {
		return new File(context.getFilesDir(), "ExchangeRate.csv");
	}

	/**
	 * 获取base对于code的兑换率
	 * 
	 * @param base
	 * @param code
	 * @return 返回-1表示汇率非法
	 */
	public double getRate(String base, String code) {
		// Rates are stored relative to the file's base, so converting divides one by the other.
		// With EUR = 0.5 and JPY = 100, getRate("EUR", "JPY") returns 100 / 0.5 = 200. A divisor
		// of zero or below returns -1 rather than dividing.
		if (!rateMap.containsKey(base)) {
			return -1;
		}
		double distRate = rateMap.get(base);
		if (distRate <= 0) {
			return -1;
		}
		if (!rateMap.containsKey(code)) {
			return -1;
		}
		
		return rateMap.get(code) / distRate;
	}
	
	/**
	 * 获取code货币的汇率
	 * @param code
	 */
	public double getRate(String code) {
		// The code must be present in rateMap, because a missing key yields null, which cannot
		// unbox to double.
		return rateMap.get(code);
	}

	/**
	 * Writes the same layout the constructor reads, so a saved file parses back to the same map.
	 */
	public void saveToCSV(String filePath) throws IOException {
		OutputStream out = new FileOutputStream(filePath);
		CsvWriter csv = new CsvWriter(out, ',', Charset.forName("utf-8"));
		boolean saved = false;
		try {
			csv.write(base);
			csv.endRecord();
			for (Map.Entry<String, Double> entrySet : rateMap.entrySet()) {
				csv.write(base + entrySet.getKey() + "=X");
				csv.write(String.valueOf(entrySet.getValue()));
				csv.endRecord();
			}
			csv.close();
			saved = true;
		} finally {
			// Only reached on failure: the writer is closed and the partial file is deleted, so
			// that a later read of the cache finds no truncated file.
			if (!saved) {
				csv.close();
				new File(filePath).delete();
			}
		}
	}

	/**
	 * Keeps only digits, '.', '+', '-', 'E' and 'e', so "1,234.5" becomes "1234.5". Empty text or
	 * a text that still cannot be parsed gives -1.
	 */
	private double getDouble(String text) {
		double ret = -1;
		if (TextUtils.isEmpty(text)) {
			return ret;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isDigit(c)
					|| (c == '.' || c == '+' || c == '-' || c == 'E' || c == 'e')) {
				sb.append(c);
			}
		}
		String valueStr = sb.toString();
		try {
			ret = Double.valueOf(valueStr);
		} catch (NumberFormatException ex) {
			ret = -1;
			ex.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 更新汇率表，更新完毕会存到本地文件
	 * 
	 * @param context
	 * @param base
	 *            基准货币，即与该货币为基准
	 */
	public static void updateRate(final Context context, final String base) {
		List<Currency> data = Currencies.getCurrencies(context);
		ExchangeRateRequest req = new ExchangeRateRequest();
		req.setCurrencies(base, data);
		req.setResponseListener(new ResponseListener<String>() {

			@Override
			public void onResponse(int responseCode, String result, Exception e) {
				// The response is ignored when no network is available.
				if (!KeyboardUtils.isNetworkAvailable(context)) {
					return;
				}
				if (e == null && responseCode == 200) {
					try {
						ExchangeRate exchangeRate = ExchangeRate
								.createFromString(base + "\n" + result);
						synchronized (ExchangeRate.class) {
							exchangeRate.saveToCSV(getLocalRateFile(context)
									.getAbsolutePath());
						}
					} catch (Exception ex) {
						new Exception("result:" + result).printStackTrace();
					}
				}
			}
		});

		Transport.send(req);
	}

}
