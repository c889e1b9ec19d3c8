package bravevex.lonicera.importer;

/**
 * 从文本中提取出金额和币种失败了
 */
public class AmountFormatException extends Exception {
}
