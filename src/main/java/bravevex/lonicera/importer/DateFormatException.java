package bravevex.lonicera.importer;

/**
 * 日期格式化异常
 */
public class DateFormatException extends Exception {
}
