/*
 * Holds one exchange rate as three public fields; converting an amount from base to quote
 * multiplies it by rate, so 100 at rate 7 gives 700.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

/**
 * 一条汇率报价：1个base货币兑换rate个quote货币
 */
public class RateQuote implements Serializable {
    public String base;
    public String quote;
    public double rate;

    public RateQuote(String base, String quote, double rate) {
        this.base = base;
        this.quote = quote;
        this.rate = rate;
    }
}
