/*
 * Row linking one generated transaction to an installment and one of its periods, with the part
 * type it was built for.
 */
package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.data.dao.InstallmentTransactionDao;

/**
 * 分期跟流水的联系信息
 *
 */
public class InstallmentLink {

	public long linkId;
	
	/**
	 * 分期期次id
	 */
	public long periodId;
	
	/**
	 * 分期id
	 */
	public long installmentId;
	
	/**
	 * 流水id
	 */
	public long transactionId;
	
	public ChargeType partType; 
	
	public long createTime;
	
	public InstallmentLink() {
	}
	
	/**
	 * Takes a fresh id from InstallmentTransactionDao and stamps the current time, so it needs an
	 * open database.
	 */
	public InstallmentLink(SQLiteDatabase db, long installmentId, long periodId, long transactionId,
                           ChargeType type) {
		this.linkId = InstallmentTransactionDao.generateId(db);
		this.installmentId = installmentId;
		this.periodId = periodId;
		this.transactionId = transactionId;
		this.partType = type;
		this.createTime = System.currentTimeMillis();
	}
	

}
