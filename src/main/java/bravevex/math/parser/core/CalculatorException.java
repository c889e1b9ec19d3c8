/*
 * Checked exception for a malformed arithmetic expression, so callers must catch or declare it.
 */
package bravevex.math.parser.core;

/**
 * 算术表达式格式错误
 */
public class CalculatorException extends Exception {

    public CalculatorException(String message) {
        super(message);
    }

    public CalculatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
