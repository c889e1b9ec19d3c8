/*
 * Pairs a category id with a budget amount in the base currency. Only id, categoryId and amount
 * are stored and read back from JSON. The n-prefixed fields hold values worked out for display,
 * such as the remaining amount and the used ratio.
 */
package bravevex.lonicera.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预算
 * 
 *
 */
public class Budget {
	//id
	public long id;
	//所属类别id
	public long categoryId;
	//预算金额，以基准货币为准
	public double amount;
	
	
	//以下字段用于展示，不持久化
	//类别名称
	public String nCategoryName;
	//父类别id
	public long nParentCategoryId;
	//父类别名
	public String nParentCategoryName;
	//是否有父预算
	public boolean nHasParentBudget;
	//预算类别是否已弃用
	public boolean nCategoryIsDeprecated;
	//类别可见性
	public Visibility nCategoryVisibility;
	//剩余金额
	public double nLeftAmount;
	//已用预算比率
	public double nUsedRatio;	
	//已使用的预算额度
	public double nUsedAmount;

    //类别排序号
    public int nOrderNumber;
	
	public Budget(){
		
	}
	
	public Budget(long id, long categoryId, double amount){
		this.id = id;
		this.categoryId = categoryId;
		this.amount = amount;
	}
	
	
	/**
	 * Any missing key throws JSONException. The display fields keep their defaults.
	 */
	public Budget(JSONObject json) throws JSONException{
		this.id = json.getLong("id");
		this.categoryId = json.getLong("categoryId");
		this.amount = json.getDouble("amount");
	}
}
