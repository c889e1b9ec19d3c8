/*
 * Holds a serializable transaction merchant with an id, a name and the time it was last used,
 * which hit updates.
 */
package bravevex.lonicera.data.bean;

import java.io.Serializable;

/**
 * 交易商家
 */
public class Merchant implements Serializable {
    private static final long serialVersionUID = 2887638022860991918L;

    public Merchant() {
    }

    public Merchant(String name) {
        this.name = name;
    }

    public Merchant(String name, long lastHitTime) {
        this.name = name;
        this.lastHitTime = lastHitTime;
    }

    /**
     * 商家ID
     */
    public int id;
    /**
     * 商家名字
     */
    public String name;

    /**
     * 最后命中时间，可以用于商家排序等
     */
    public long lastHitTime;

    /**
     * Only overwrites the time, so passing an older value moves the merchant back.
     */
    public void hit(long hitTime) {
        this.lastHitTime = hitTime;
    }
}
