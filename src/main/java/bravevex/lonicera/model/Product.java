/*
 * A plain data holder for a membership product: an id, a store id, localized names, a price, and a
 * discount price that hasDiscount marks as applying.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

/**
 * 会员套餐商品
 */
public class Product implements Serializable {
    public long productId;
    //应用商店中的商品id
    public String outerId;
    //显示顺序
    public int displayLevel;
    public String chineseName;
    public String englishName;
    public String currencyCode;
    public double price;
    public double discountPrice;
    public boolean hasDiscount;
}
