/*
 * Result of applying to an activity. cardNumber is null when the response had none.
 */
package bravevex.lonicera.appactivity;

/**
 * 报名活动的结果，礼品活动带有礼品卡号
 */
public class ApplyResult {
    public String cardNumber;
}
