/*
 * Descriptive statistics over double arrays and Double lists: mean, sample variance and standard
 * deviation (divisor n - 1), median, a dispersion coefficient cd (standard deviation over mean,
 * with fallbacks when the mean is zero), and the change in cd or standard deviation when one value
 * is appended. rcd and rsd build a copy holding the extra value and call cd or sd twice, and sd is
 * the square root of variance. probability instead fits a normal distribution from Apache Commons
 * Math to the data and integrates it over a band around a value. Both median overloads sort their
 * argument in place, and cd reaches median when the mean is zero, so those calls can reorder the
 * caller's data.
 */
package bravevex.lonicera.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

public class MathUtils {
	/**
	 * Standard deviation that probability substitutes when the data give zero, since
	 * NormalDistribution needs a strictly positive one; it is public and not final, so any code
	 * can change it for all later calls.
	 */
	public static double DEFAULT_MIN_SD = 0.000001;

	/**
	 * 正态分布概率密度函数
	 */
	public static double ndpdf(final double x, final double average,
			final double sd) {
		return 1d / (Math.sqrt(2 * Math.PI) * sd)
				* Math.exp(-(x - average) * (x - average) / (2 * sd * sd));
	}

	/**
	 * 正态分布概率计算<br/>
	 * 大于0：取区间 [0.5*value, 1.5*value] 的概率；
	 * 小于0：取区间 [1.5*value, 0.5*value] 的概率；
	 * 等于0：取区间 [-0.5, 0.5] 的概率。
	 * 
	 * @param arr
	 *            一个数值集合
	 * @param value
	 *            一个double值
	 * @return 概率，出错时为0
	 */
	public static double probability(final double arr[], final double value) {
		// Example: arr {1, 2, 3} gives mean 2 and sample standard deviation 1; value 2 selects [1,
		// 3], one deviation either side of the mean, so the result is about 0.683. Any exception
		// from fitting or integrating is swallowed and reported as 0.
		try {
			// 求平均值
			Mean me = new Mean();
			// 求标准差
			StandardDeviation sdev = new StandardDeviation();
			double sd = sdev.evaluate(arr);
			final double aver = me.evaluate(arr);
			// A single value or identical values give a deviation of 0; the tiny substitute makes
			// the fit a narrow spike at the mean, so the result is near 1 when the band covers the
			// mean and near 0 otherwise.
			if (sd <= 0) {
				sd = DEFAULT_MIN_SD;
			}
			NormalDistribution nd = new NormalDistribution(aver, sd);
			// The band is always passed low end first: for -4 the bounds 1.5 * value = -6 and 0.5
			// * value = -2 give [-6, -2], and for 0 a fixed half-width of 0.5 is used.
			return value > 0 ? nd.probability(0.5 * value, 1.5 * value)
					: value < 0 ? nd.probability(1.5 * value, 0.5 * value) : nd
							.probability(-0.5, 0.5);
		} catch (final Exception e) {
			return 0d;
		}
	}

	/**
	 * 相对差异系数：R=cd(x1, x2, x3, x4, x5,......, xnew) - cd(x1, x2, x3, x4,
	 * x5,......)
	 */
	public static double rcd(final double arr[], final double xnew) {
		// 原cv
		final double oldcv = cd(arr);
		// Example: {2, 4} has cd sqrt(2) / 3 ≈ 0.471; appending 6 gives {2, 4, 6} with cd 2 / 4 =
		// 0.5, so the result is about 0.029.
		final double[] newarr = new double[arr.length + 1];
		System.arraycopy(arr, 0, newarr, 0, arr.length);
		newarr[arr.length] = xnew;
		// 新cv
		final double newcv = cd(newarr);
		return newcv - oldcv;
	}

	public static double rcd(final List<Double> arr, final double xnew) {
		// 原cv
		final double oldcv = cd(arr);
		// The copy keeps the caller's list at its old length, though cd(arr) above may already
		// have sorted it through median when its mean is zero.
		final List<Double> newarr = new ArrayList<Double>(arr);
		newarr.add(xnew);
		// 新cv
		final double newcv = cd(newarr);
		return newcv - oldcv;
	}

	/**
	 * 求中位数
	 */
	public static double median(final double[] dataArr) {
		if (dataArr == null || dataArr.length <= 0) {
			throw new IllegalArgumentException("values is null.");
		}
		// Sorting changes the caller's array. Even length averages the two middle values: {3, 1,
		// 2, 4} sorts to {1, 2, 3, 4} and gives (3 + 2) / 2 = 2.5; odd length takes the middle
		// element.
		Arrays.sort(dataArr, 0, dataArr.length);
		return dataArr.length % 2 == 0 ? (dataArr[dataArr.length / 2] + dataArr[dataArr.length / 2 - 1]) / 2
				: dataArr[dataArr.length / 2];
	}

	public static double median(final List<Double> dataArr) {
		if (dataArr == null || dataArr.isEmpty()) {
			throw new IllegalArgumentException("values is null.");
		}
		// Collections.sort reorders the caller's list and throws on a null element or an
		// unmodifiable list.
		Collections.sort(dataArr);
		final int count = dataArr.size();
		return count % 2 == 0 ? (dataArr.get(count / 2) + dataArr
				.get(count / 2 - 1)) / 2 : dataArr.get(count / 2);
	}

	// 计算离散系数
	public static double cd(final double[] arr) {
		// Null or empty input throws, so every division by count below has count of at least 1.
		if (arr == null || arr.length <= 0) {
			throw new IllegalArgumentException("values is null.");
		}
		final int count = arr.length;
		double sum = 0d;
		double sqrsum = 0d;
		double average = 0d;
		double sd = 0d;
		for (int i = 0; i < count; i++) {
			sum += arr[i];
		}
		// 平均值
		average = sum / count;
		// Sum of squared deviations from the mean; the deviation below divides it by count - 1 and
		// is forced to 0 for a single value, which would otherwise divide by zero, so cd of one
		// non-zero value is 0.
		for (int i = 0; i < count; i++) {
			sqrsum += (arr[i] - average) * (arr[i] - average);
		}
		// 标准差
		sd = count == 1 ? 0d : Math.sqrt(sqrsum / (count - 1));

		// 均值为0时依次改用中位数、最后一个非0值
		double v = average;
		// With a zero mean the divisor falls back to the median; median sorts arr in place, so the
		// loop below scans sorted values. Example: {-2, 0, 2} has mean 0 and median 0, and the
		// scan from the end stops at 2, giving 2 / 2 = 1.
		if (v == 0) {
			v = median(arr);
		}
		if (v == 0) {
			for (int i = count - 1; i >= 0; i--) {
				if (arr[i] != 0) {
					v = arr[i];
					break;
				}
			}
		}

		// v stays 0 only when every value is 0, and then the result is 0 instead of NaN; abs keeps
		// it non-negative for negative divisors, e.g. {-2, -4} gives sqrt(2) / 3 ≈ 0.471.
		return v == 0 ? 0d : Math.abs(sd / v);
	}

	/**
	 * Same computation as the array overload; when the mean is zero the call to median sorts the
	 * caller's list, so the backward scan also runs over sorted values.
	 */
	public static double cd(final List<Double> dataArr) {
		if (dataArr == null || dataArr.isEmpty()) {
			throw new IllegalArgumentException("values is null.");
		}
		final int count = dataArr.size();
		double sum = 0d;
		double sqrsum = 0d;
		double average = 0d;
		double sd = 0d;
		for (int i = 0; i < count; i++) {
			sum += dataArr.get(i);
		}
		// 平均值
		average = sum / count;
		for (int i = 0; i < count; i++) {
			sqrsum += (dataArr.get(i) - average) * (dataArr.get(i) - average);
		}
		// 标准差
		sd = count == 1 ? 0d : Math.sqrt(sqrsum / (count - 1));

		// 均值为0时依次改用中位数、最后一个非0值
		double v = average;
		if (v == 0) {
			v = median(dataArr);
		}
		if (v == 0) {
			for (int i = count - 1; i >= 0; i--) {
				if (dataArr.get(i) != 0) {
					v = dataArr.get(i);
					break;
				}
			}
		}

		return v == 0 ? 0d : Math.abs(sd / v);
	}

	/**
	 * 计算方差
	 */
	public static double variance(final List<Double> dataArr) {
		if (dataArr == null || dataArr.isEmpty()) {
			throw new IllegalArgumentException("values is null.");
		}
		// Sample variance with divisor n - 1: {2, 4, 6} has mean 4 and squared deviations 4 + 0 +
		// 4 = 8, so the result is 8 / 2 = 4. One value returns 0 before count - 1 could be zero.
		final int count = dataArr.size();
		if (count == 1) {
			return 0d;
		}
		double sum = 0d;
		double sqrsum = 0d;
		double average = 0d;
		for (int i = 0; i < count; i++) {
			sum += dataArr.get(i);
		}
		// 平均值
		average = sum / count;
		for (int i = 0; i < count; i++) {
			sqrsum += (dataArr.get(i) - average) * (dataArr.get(i) - average);
		}
		// 方差
		return sqrsum / (count - 1);
	}

	/**
	 * No guard here: an empty array gives 0 / 0, which is NaN for doubles, and null throws
	 * NullPointerException.
	 */
	public static double average(double[] dataArr) {
		double sum = 0d;
		for (int i = 0; i < dataArr.length; i++) {
			sum += dataArr[i];
		}
		// 平均值
		return sum / dataArr.length;
	}

	/**
	 * An empty list also gives NaN; each element is unboxed, so a null element throws
	 * NullPointerException.
	 */
	public static double average(List<Double> dataArr) {
		double sum = 0d;
		for (int i = 0; i < dataArr.size(); i++) {
			sum += dataArr.get(i);
		}
		// 平均值
		return sum / dataArr.size();
	}

	/**
	 * 计算方差
	 */
	public static double variance(final double[] dataArr) {
		if (dataArr == null || dataArr.length <= 0) {
			throw new IllegalArgumentException("values is null.");
		}
		// Same sample variance as the List overload, on an array.
		final int count = dataArr.length;
		if (count == 1) {
			return 0;
		}
		double sum = 0d;
		double sqrsum = 0d;
		double average = 0d;
		for (int i = 0; i < count; i++) {
			sum += dataArr[i];
		}
		// 平均值
		average = sum / count;
		for (int i = 0; i < count; i++) {
			sqrsum += (dataArr[i] - average) * (dataArr[i] - average);
		}
		// 方差
		return sqrsum / (count - 1);
	}

	/**
	 * 标准差
	 */
	public static double sd(final List<Double> dataArr) {
		// Inherits the checks of variance: null or empty input throws and one value gives 0.
		final double variance = variance(dataArr);
		return Math.sqrt(variance);
	}

	public static double sd(final double[] dataArr) {
		final double variance = variance(dataArr);
		return Math.sqrt(variance);
	}

	/**
	 * 相对标准差：R=sd(x1, x2, x3, x4, x5, ......, xnew) - sd(x1, x2, x3, x4, x5,
	 * ......)
	 */
	public static double rsd(final List<Double> dataArr, final double xnew) {
		// Example: {2, 4} has sd sqrt(2) ≈ 1.414 and {2, 4, 6} has sd 2, so appending 6 returns
		// about 0.586.
		final double sv = sd(dataArr);
		final List<Double> newdata = new ArrayList<Double>(dataArr);
		newdata.add(xnew);
		final double rsv = sd(newdata);
		return rsv - sv;
	}
}
