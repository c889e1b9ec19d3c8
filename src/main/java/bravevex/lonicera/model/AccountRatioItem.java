/*
 * Immutable snapshot of one account's start and end balances and its share of the group, as
 * AccountStats.create builds it; the end balance is exposed as the balance and the account id as
 * text.
 */
package bravevex.lonicera.model;

import bravevex.lonicera.LoniceraApplication;

/**
 * 账户占比中的一个账户：期末余额、占组内余额的比例、期间的余额变化率
 */
public class AccountRatioItem {
    private final Account account;
    private final double startBalance;
    private final double endBalance;
    private final double ratio;

    public AccountRatioItem(Account account, double startBalance, double endBalance, double ratio) {
        this.account = account;
        this.startBalance = startBalance;
        this.endBalance = endBalance;
        this.ratio = ratio;
    }

    public String getId() {
        return String.valueOf(account.id);
    }

    public String getName() {
        return account.name;
    }

    public double getBalance() {
        return endBalance;
    }

    public double getRatio() {
        return ratio;
    }

    /**
     * 期末相对期初的变化率；期初为 0 时为 0。负的期初余额按绝对值计，使变好为正
     *
     * @param reversed 为 true 时取反
     */
    public double getBalanceRate(boolean reversed) {
        // For a start of -200 and an end of -100 the rate is (-100 + 200) / 200 = 0.5, a gain;
        // reversed gives -0.5. A start within 1e-6 of zero counts as zero, so the division never
        // runs on it.
        if (Math.abs(startBalance) < 1e-6) {
            return 0;
        }
        double rate = (endBalance - startBalance) / Math.abs(startBalance);
        return reversed ? -rate : rate;
    }

    /**
     * 账户的金额和占比只对会员显示：未付费时为 true，列表显示占位并打开会员页
     */
    public boolean isVip() {
        return !LoniceraApplication.getInstance().getPreferences().isPremium();
    }
}
