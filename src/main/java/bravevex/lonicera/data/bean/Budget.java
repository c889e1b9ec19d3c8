/*
 * Holds a budget amount for one category. Only id, categoryId and amount come from JSON; the
 * n-prefixed fields, such as used and left amounts and the category and parent details, keep their
 * defaults in both constructors.
 */
package bravevex.lonicera.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class Budget {
    @FromServer
    public long id;
    @FromServer
    public long categoryId;
    @FromServer
    public double amount;
    public double nUsedAmount;
    public double nLeftAmount;
    public double nUsedRatio;
    public String nCategoryName;
    public Visibility nCategoryVisibility;
    public boolean nCategoryIsDeprecated;
    public String nParentCategoryName;
    public long nParentCategoryId;
    public int nOrderNumber;
    public boolean nHasParentBudget;

    public Budget() {
    }

    public Budget(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getLong("id");
        this.categoryId = jsonObject.getLong("categoryId");
        this.amount = jsonObject.getDouble("amount");
    }
}
