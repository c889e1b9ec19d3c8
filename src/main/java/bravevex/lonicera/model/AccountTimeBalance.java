/*
 * Holds one balance checkpoint: its time split into year, month and day, the balance at that time,
 * and income, expense, transfer and adjustment figures. Its visible flag is what report code
 * checks to hide entries.
 */
package bravevex.lonicera.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class AccountTimeBalance implements Serializable {
    public int year = 0;
    public int month = 0;
    public int day = 0;
    public long time = 0;
    public double balance = 0;
    public double income = 0;
    public double expense = 0;
    public double transfer = 0;
    public double extra = 0;
    // 调整
    public double adjustment = 0;
    public long startTime = 0;
    public boolean visible = true;
    /**
     * copy puts these same Account objects into a new list.
     */
    public ArrayList<Account> items = new ArrayList<Account>();
    
	public AccountTimeBalance(long time) {
		// Going through setTime keeps year, month and day consistent with time; assigning time
		// directly would not.
		setTime(time);
	}
	
	public AccountTimeBalance copy() {
		// The constructor recomputes year, month and day from the time, so copy does not set them.
		AccountTimeBalance copy = new AccountTimeBalance(this.time);
		copy.balance = balance;
		copy.income = income;
		copy.expense = expense;
		copy.transfer = transfer;
		copy.extra = extra;
		copy.startTime = startTime;
		copy.visible = visible;
		copy.adjustment = adjustment;
		if (!items.isEmpty()) {
			copy.items.addAll(items);
		}
		return copy;
	}
	
	public void setTime(long time) {
		this.time = time;
		SimpleDate date = new SimpleDate(time);
		this.year = date.year;
		this.month = date.month;
		this.day = date.day;
	}
	
	@Override
	public String toString() {
		return "AccountTimeBalance{" +
				"year=" + year +
				", month=" + month +
				", time=" + new Date(time).toLocaleString() +
				", startTime=" + new Date(startTime).toLocaleString() +
				'}';
	}
}
