/*
 * Stores one calculator expression together with its result text and a creation time.
 */
package bravevex.lonicera.data.bean;

public class CalculatorHistory {

    public int id;

    public long createTime;

    public String exp;
    public String expValue;

    public CalculatorHistory() {

    }

    /**
     * Stamps createTime with the current epoch milliseconds.
     */
    public CalculatorHistory(String exp, String expValue) {
        super();
        this.exp = exp;
        this.expValue = expValue;
        this.createTime = System.currentTimeMillis();
    }

}
