/*
 * Evaluates an arithmetic expression in two steps. It parses the text with ArithmeticParser, then
 * walks the parse tree in post order, keeping operands on a stack of BigDecimal values. A value
 * leaf pushes its number, a binary E or T rule pops two operands and pushes the result, and an F
 * rule of "-value" negates the top. A well-formed expression leaves exactly one value, which is
 * returned as a double.
 */
package bravevex.android.sdk.math;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Stack;

import bravevex.android.sdk.calculator.ArithmeticParser;
import bravevex.java.syml.parser.LALRParser;
import bravevex.java.syml.parser.NameNode;
import bravevex.math.parser.core.CalculatorException;

/**
 * 算术表达式求值，语法见 ArithmeticParser(+ - * / %，负号，括号，科学计数法)
 */
public class ExpressionEvaluator {

    /**
     * @throws CalculatorException 表达式格式错误
     * @throws ArithmeticException 除数为 0
     */
    public static double evaluate(String expression) throws CalculatorException {
        // Spaces are removed before parsing, and a null expression is treated as empty text.
        String text = expression == null ? "" : expression.replace(" ", "");
        LALRParser parser = new ArithmeticParser();
        parser.reset();
        // The parser must accept the text and must also be able to end on it; if either fails,
        // CalculatorException is raised.
        if (!parser.accept(text) || !parser.end()) {
            throw new CalculatorException("error format: " + expression);
        }

        final Stack<BigDecimal> stack = new Stack<BigDecimal>();
        parser.getTree().postOrder(new NameNode.Visitor() {
            @Override
            public void onVisit(NameNode node, String nodeHeader, String nodeRule, String nodeText) {
                // Only a three-symbol rule whose first symbol repeats the header, such as "E+T" or
                // "T*F", is a binary operation. Other E or T rules just pass their child's value
                // on.
                if ("E".equals(nodeHeader) || "T".equals(nodeHeader)) {
                    if (nodeRule.length() != 3 || nodeRule.charAt(0) != nodeHeader.charAt(0)) {
                        return;
                    }
                    // Post order pushes the right operand last, so it is popped first: for 7-2, r
                    // is 2 and l is 7.
                    BigDecimal r = stack.pop();
                    BigDecimal l = stack.pop();
                    switch (nodeRule.charAt(1)) {
                        case '+':
                            stack.push(l.add(r));
                            break;
                        case '-':
                            stack.push(l.subtract(r));
                            break;
                        case '*':
                            stack.push(l.multiply(r));
                            break;
                        case '/':
                            // Division keeps 10 decimal places, rounded half up, so 1/3 gives
                            // 0.3333333333. A zero divisor throws ArithmeticException.
                            stack.push(l.divide(r, 10, RoundingMode.HALF_UP));
                            break;
                        case '%':
                            // The second element is the remainder, and its sign follows the
                            // dividend: -7 % 3 gives -1.
                            stack.push(l.divideAndRemainder(r)[1]);
                            break;
                        // Any other middle symbol puts both operands back in their original order.
                        default:
                            stack.push(l);
                            stack.push(r);
                    }
                } else if ("F".equals(nodeHeader)) {
                    // F rules other than "-value" leave the stack unchanged.
                    if ("-value".equals(nodeRule)) {
                        stack.push(stack.pop().negate());
                    }
                } else if ("value".equals(nodeHeader)) {
                    // BigDecimal parses the leaf text directly, scientific notation such as 1.5E3
                    // included.
                    stack.push(new BigDecimal(nodeText));
                }
            }
        });

        // Anything other than one value left means the tree did not reduce to a single result.
        if (stack.size() != 1) {
            throw new CalculatorException("error format: " + expression);
        }
        return stack.peek().doubleValue();
    }
}
