/*
 * Drives an arithmetic-expression parser one key press at a time, then evaluates the finished
 * expression. Each input method reads the parser's last one or two characters, where -1 means
 * nothing is there, and rewrites the key into text the parser can accept, such as an implicit "*",
 * a leading "0." or a sign toggle. eval first forces the expression to a valid end, then walks the
 * parse tree in post-order with a BigDecimal stack. The single parser instance holds all
 * expression state, so callers share one expression through the singleton.
 */
package bravevex.android.sdk.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Stack;

import bravevex.java.syml.parser.LALRParser;
import bravevex.java.syml.parser.NameNode;
import bravevex.java.syml.parser.ParseException;

/**
 * Android算术计算器类，单例模式
 */
public class Calculator {
    // 单例
    private static volatile Calculator calculator;
    // 算术表达式解析器
    private LALRParser parser;

    /**
     * 获取Calculator的实例
     *
     * @return 返回单例
     */
    public static Calculator getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see only a
        // fully constructed instance, and the second check inside the lock stops two threads from
        // both creating one.
        if (calculator == null) {
            synchronized (Calculator.class) {
                if (calculator == null) {
                    calculator = new Calculator();
                }
            }
        }
        return calculator;
    }

    /**
     * 私有构造函数
     */
    private Calculator() {
        parser = new ArithmeticParser();
        // Reset puts the new parser into its empty starting state before any input arrives.
        parser.reset();
    }

    /**
     * 获取算术运算表达式的字符串表示
     *
     * @return 运算表达式
     */
    public String getText() {
        return parser.getText();
    }

    /**
     * 清空算术运算表达式
     */
    public void clear() {
        parser.reset();
    }

    /**
     * 退回一个字符（即退格键）
     */
    public void rollback() {
        parser.rollback();
    }

    /**
     * 算术表达式是否为空（即什么都没有）
     *
     * @return true，表示为空，false，表示非空
     */
    public boolean isEmpty() {
        return parser.isEmpty();
    }

    /**
     * 输入运算符（加、减、乘、除、取余）
     *
     * @param c 运算符
     * @return true，表示输入合法，false，表示输入非法
     */
    public boolean inputOperator(char c) {
        // After finish(), an operator reopens the ended expression by rolling back one step, so
        // the result keeps being used; digit and dot keys reset instead and start a new
        // expression.
        if (parser.isEnded()) {
            parser.rollback();
        }

        int last = parser.getLastChar();
        // A trailing operator or dot is replaced rather than stacked, e.g. "3+" then '*' becomes
        // "3*", and "3." then '+' becomes "3+".
        if (last == '+' || last == '-' || last == '*' || last == '/' || last == '.') {
            return parser.rollbackAndAccept(c);
        } else if (parser.getLastChar() == '0' && parser.getLastChar(1) == -1 && c == '-') {
            return parser.rollbackAndAccept(c);
        }

        return parser.accept(c);
    }

    /**
     * 输入"+/-"符号
     *
     * @return true，表示输入合法，false，表示输入非法
     */
    public boolean inputPlusMinus() {
        if (parser.isEnded()) {
            parser.rollback();
        }

        String text = parser.getText();
        int last = parser.getLastChar();
        int beforeLast = parser.getLastChar(1);
        // With no operand to negate yet, the key opens a negated group, e.g. "5*" becomes "5*(-".
        if (last == -1 || last == '+' || last == '*' || last == '/' || last == '(') {
            return parser.accept("(-");
        } else if (last == ')') {
            return false;
        } else if (last == '-') {
            // A preceding "(-" means the sign is already toggled on, so both characters are
            // removed to toggle it off.
            if (beforeLast == '(') {
                parser.rollback(2);
                return true;
            } else {
                return parser.accept("(-");
            }
        } else if (Character.isDigit(last) || '.' == last || last == 'E' || last == 'e') {
            // Scans backwards to collect the current number, including a sign that directly
            // follows an exponent. For "3+1.5E-3" the '-' is kept because the character before it
            // is 'E', and the scan stops at '+', giving "1.5E-3".
            StringBuilder number = new StringBuilder();
            for (int i = text.length() - 1; i >= 0; i--) {
                char c = text.charAt(i);
                int lookahead = -1;
                if (i - 1 >= 0) {
                    lookahead = text.charAt(i - 1);
                }
                if (Character.isDigit(c) || '.' == c || c == 'E' || c == 'e'
                        || ((c == '+' || c == '-') && (lookahead == 'E' || lookahead == 'e'))) {
                    number.insert(0, c);
                } else {
                    break;
                }
            }

            if (number.length() > 0) {
                String leftText = text.substring(0, text.length() - number.length());
                // Toggling an already negated number unwraps it, e.g. "3+(-12" rolls back 4
                // characters and becomes "3+12".
                if (leftText.endsWith("(-")) {
                    parser.rollback(number.length() + 2);
                    return parser.accept(number.toString());
                } else if (leftText.equals("-")) {
                    parser.rollback(number.length() + 1);
                    return parser.accept(number.toString());
                } else {
                    parser.rollback(number.length());
                    return parser.accept("(-" + number.toString());
                }
            }
        }
        return false;
    }

    /**
     * 输入"(/)"小括号
     *
     * @return true，表示输入合法，false，表示输入非法
     */
    public boolean inputParenthesis() {
        boolean ret = false;

        if (parser.isEnded()) {
            parser.rollback();
        }

        int last = parser.getLastChar();
        // A one-key parenthesis control: a lone "0" is replaced by "(", and after an operator or
        // '(' a new group opens.
        if (last == '0' && parser.getLastChar(1) == -1) {
            ret = parser.rollbackAndAccept("(");
        } else if (last == -1 || last == '+' || last == '-'
                || last == '*' || last == '/' || last == '(') {
            ret = parser.accept('(');
        } else if (last == '.') {
            // A trailing dot is dropped before closing, e.g. "(3." becomes "(3)". If the parser
            // refuses ')', which is presumably when no group is open, the dot is replaced by an
            // implicit multiplication "*(".
            ret = parser.rollbackAndAccept(')');
            if (!ret) {
                ret = parser.rollbackAndAccept("*(");
            }
        } else if (Character.isDigit(last) || last == ')') {
            // Closes a group when the parser allows it, e.g. "(5" becomes "(5)". Otherwise it
            // multiplies into a new group, e.g. "5" becomes "5*(".
            ret = parser.accept(')');
            if (!ret) {
                ret = parser.accept("*(");
            }
        }
        return ret;
    }

    /**
     * 输入文本
     *
     * @param str 文本
     * @return true，表示输入合法，false，表示输入非法
     */
    public boolean accept(String str) {
        // Passes text straight to the parser with none of the key-specific adjustments the input
        // methods make.
        return parser.accept(str);
    }

    /**
     * 输入字符
     *
     * @param c 字符
     * @return true，表示输入合法，false，表示输入非法
     */
    public boolean accept(char c) {
        return parser.accept(c);
    }

    /**
     * 输入1-9的数字
     *
     * @param c 1-9数字
     * @return true，表示输入合法，false，表示输入非法
     */
    public boolean inputNonZeroDigit(char c) {
        // Only the characters '1' to '9' are allowed; '0' goes through inputZero.
        if (!Character.isDigit(c) || c == '0') {
            throw new IllegalArgumentException("c must be 1~9");
        }

        if (parser.isEnded()) {
            parser.reset();
        }

        int last = parser.getLastChar();
        String text = getText();
        // A lone leading "0" is replaced, so "0" then '7' becomes "7" and not "07".
        if (last == '0' && text != null && text.length() == 1) {
            return parser.rollbackAndAccept(c);
        } else if (last == 'e' || last == 'E') {
            // An explicit sign is inserted after an exponent marker, e.g. "2E" then '5' becomes
            // "2E+5".
            return parser.accept("+" + c);
        } else if (last == ')') {
            return parser.accept("*" + c);
        } else {
            return parser.accept(c);
        }
    }

    /**
     * 输入0
     *
     * @return true，表示输入合法，false，表示输入非法
     */
    public boolean inputZero() {
        if (parser.isEnded()) {
            parser.reset();
        }

        int last = parser.getLastChar();
        // After a closing parenthesis, a digit means implicit multiplication, e.g. "(2)" then '0'
        // becomes "(2)*0".
        if (last == ')') {
            return parser.accept("*0");
        }

        if (last == 'e' || last == 'E') {
            return parser.accept("+0");
        } else {
            return parser.accept('0');
        }
    }

    /**
     * 输入小数点.
     *
     * @return true，表示输入合法，false，表示输入非法
     */
    public boolean inputDot() {
        if (parser.isEnded()) {
            parser.reset();
        }

        int last = parser.getLastChar();
        if (last == -1 || last == '+' || last == '-' || last == '*' || last == '/' || last == '(') {
            // A dot with no digits before it gets a leading zero, e.g. "3*" becomes "3*0.".
            return parser.accept("0.");
        } else if (last == ')') {
            return parser.accept("*0.");
        } else {
            return parser.accept('.');
        }
    }

    /**
     * 结束算术运算符表达式
     *
     * @return true，表示输入合法，false，表示输入非法
     */
    public boolean finish() {
        return parser.end();
    }

    /**
     * 判断算术运算符表达式是否已经写完成了（即结束符）
     *
     * @return true，表示已经结束，false，表示没结束
     */
    public boolean isFinished() {
        return parser.isEnded();
    }

    /**
     * 尝试结束表达式：去掉末尾的运算符、小数点和左括号，再补齐右括号；
     * 仍无法结束时恢复原表达式
     */
    private boolean adjustFinish() {
        if (parser.end()) {
            return true;
        }

        // Trailing operators, dots and '(' are popped into a stack in reverse order so they can be
        // put back if the fix fails. For "(3+4*(", the '(' and '*' are removed, the end attempt on
        // "(3+4" fails, one ')' is appended, and "(3+4)" ends.
        Stack<Character> s = new Stack<Character>();
        int last = parser.getLastChar();
        while (last == '+' || last == '-' || last == '*' || last == '/' || last == '.'
                || last == '(') {
            parser.rollback();
            s.push((char) last);
            last = parser.getLastChar();
        }

        if (parser.end()) {
            return true;
        }

        int appendCount = 0;
        // Appends ')' until the parser refuses one, closing every open group.
        while (parser.accept(')')) {
            appendCount++;
        }

        boolean ret = parser.end();
        if (!ret) {
            // On failure, the appended parentheses are rolled back and the stack is popped LIFO,
            // which restores the stripped characters in their original order. On success, the
            // stripped characters stay removed.
            parser.rollback(appendCount);
            while (!s.isEmpty()) {
                parser.accept(s.pop());
            }
        }

        return ret;
    }

    /**
     * 获取运算结果
     *
     * @return 运算结果
     * @throws ParseException      解析异常
     * @throws ArithmeticException 算术异常
     */
    public double eval() throws ParseException, ArithmeticException {
        if (!adjustFinish()) {
            throw new ParseException("error format.");
        }

        NameNode tree = parser.getTree();

        final Stack<BigDecimal> stack = new Stack<BigDecimal>();
        // Post-order visits children before their parent, so both operands are already on the
        // stack when an operator node is reached. The right operand is popped first. Nodes for
        // rules with no operator push nothing and pass the child's value through.
        tree.postOrder(new NameNode.Visitor() {
            @Override
            public void onVisit(NameNode node, String nodeHeader, String nodeRule, String nodeText) {
                if ("E".equals(nodeHeader)) {
                    if ("E+T".equals(nodeRule)) {
                        BigDecimal r = stack.pop();
                        BigDecimal l = stack.pop();
                        stack.push(l.add(r));
                    } else if ("E-T".equals(nodeRule)) {
                        BigDecimal r = stack.pop();
                        BigDecimal l = stack.pop();
                        stack.push(l.subtract(r));
                    }
                } else if ("T".equals(nodeHeader)) {
                    if ("T*F".equals(nodeRule)) {
                        BigDecimal r = stack.pop();
                        BigDecimal l = stack.pop();
                        stack.push(l.multiply(r));
                    } else if ("T/F".equals(nodeRule)) {
                        BigDecimal r = stack.pop();
                        BigDecimal l = stack.pop();
                        // Division keeps 10 decimal places rounded half up, so 1/3 gives
                        // 0.3333333333. BigDecimal throws ArithmeticException on a zero divisor,
                        // both here and for remainder.
                        stack.push(l.divide(r, 10, RoundingMode.HALF_UP));
                    } else if ("T%F".equals(nodeRule)) {
                        BigDecimal r = stack.pop();
                        BigDecimal l = stack.pop();
                        // The remainder takes the sign of the dividend, e.g. -7 % 3 gives -1.
                        stack.push(l.divideAndRemainder(r)[1]);
                    }
                } else if ("F".equals(nodeHeader)) {
                    if ("-value".equals(nodeRule)) {
                        stack.push(stack.pop().negate());
                    }
                } else if ("value".equals(nodeHeader)) {
                    // BigDecimal parses exponent forms such as "2E+5" directly from the node text.
                    stack.push(new BigDecimal(nodeText));
                }
            }
        });

        // A well-formed tree leaves exactly one value. The final conversion to double may lose the
        // BigDecimal precision.
        if (stack.size() != 1) {
            throw new ParseException("error format.");
        }

        return stack.peek().doubleValue();
    }

}
