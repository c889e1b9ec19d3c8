package bravevex.lonicera.bean;

/**
 * 账户余额统计
 * 
 *
 */
public class AccountStat {
	//类别
	public AccountType type;
	//余额，折合为基本货币
	public double numBalance;
}
