/*
 * Tests the Calculator singleton: each case clears it, feeds in a whole expression, then checks
 * what eval returns or throws.
 */
package bravevex.android.sdk.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bravevex.java.syml.parser.ParseException;
import org.junit.Test;

public class CalculatorTest {

    /**
     * The instance is shared, so clear must run before accept, or text from an earlier case would
     * carry over.
     */
    private static Calculator type(String expression) {
        Calculator calculator = Calculator.getInstance();
        calculator.clear();
        calculator.accept(expression);
        return calculator;
    }

    @Test
    public void evaluatesWithPrecedence() throws Exception {
        assertEquals(7.0, type("1+2*3").eval(), 0);
        assertEquals(5.0, type("8-3").eval(), 0);
        // The 1e-12 tolerance is smaller than the gap to the true 1/3 (about 3.3e-11), so this
        // expects eval to round to ten decimal places.
        assertEquals(0.3333333333, type("1/3").eval(), 1e-12);
    }

    @Test
    public void closesOpenBracketsAndDropsATrailingOperator() throws Exception {
        // The open "(3" is closed before evaluation, giving 3*3 = 9. In "3*" the trailing operator
        // is dropped, leaving 3.
        assertEquals(9.0, type("(1+2)*(3").eval(), 0);
        assertEquals(3.0, type("3*").eval(), 0);
    }

    @Test
    public void reportsAnUnbalancedExpression() {
        // An extra closing bracket is not repaired the way a missing one is, so it must raise
        // ParseException.
        assertThrows(ParseException.class, () -> type("1+2)").eval());
    }

    @Test
    public void divisionByZeroIsAnArithmeticError() {
        // This expects a throw rather than the infinity that plain double division would give.
        assertThrows(ArithmeticException.class, () -> type("1/0").eval());
    }
}
