/*
 * Describes how columns of an imported bill file map onto transaction fields: which column holds
 * the type, amount, category, parent category, account, note, date, project and merchant, and how
 * the type is decided. Instances come from the preset factory methods, the field constructor or
 * the JSON constructor, and toJson writes the same keys the JSON constructor reads. equals and
 * hashCode compare only this parsing setup, so templates with different ids or names but the same
 * mapping are equal.
 */
package bravevex.lonicera.importer;

import android.content.Context;

import java.io.Serializable;

import bravevex.lonicera.R;
import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.Timeouts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导入模板定义
 */
public class ImportTemplate implements Serializable {
    public long templateId;
    public String name;

    /**
     * These field defaults apply only through the no-argument constructor, which
     * createSproutsTemplate relies on; the other constructors overwrite each of them.
     */
    public ParsePolicy parsePolicy = ParsePolicy.FOLLOW_AMOUNT;
    public int typeColumn = 1;
    public String expenseLabel;
    public String incomeLabel;
    public int amountColumn = 4;
    public int categoryColumn = 7;
    public int parentCategoryColumn = 8;
    public int accountColumn = 9;
    /**
     * The Alipay and Weixin presets fill this with a name string alongside accountColumn 0; the
     * custom template leaves it null.
     */
    public String fixedAccountName = null;
    public int noteColumn = 15;
    public int datePostedColumn = 14;
    public int projectColumn = 6;
    public int merchantColumn = 12;

    /**
     * Both flags are saved to JSON but ignored by equals and hashCode.
     */
    public boolean deleted = false;
    public boolean hasUsed = false;


    public ImportTemplate() {
    }

    public ImportTemplate(String name,
                          ParsePolicy parsePolicy,
                          int typeColumn,
                          String expenseLabel,
                          String incomeLabel,
                          int amountColumn,
                          int categoryColumn,
                          int parentCategoryColumn,
                          int accountColumn,
                          String fixedAccountName,
                          int noteColumn,
                          int datePostedColumn,
                          int projectColumn,
                          int merchantColumn) {
        // Every template built through this constructor gets a fresh id; createCustomTemplate
        // overrides it afterwards.
        this.templateId = Timeouts.getDefaultTimeout();
        this.name = name;
        this.parsePolicy = parsePolicy;
        this.typeColumn = typeColumn;
        this.expenseLabel = expenseLabel;
        this.incomeLabel = incomeLabel;
        this.amountColumn = amountColumn;
        this.categoryColumn = categoryColumn;
        this.parentCategoryColumn = parentCategoryColumn;
        this.accountColumn = accountColumn;
        this.fixedAccountName = fixedAccountName;
        this.noteColumn = noteColumn;
        this.datePostedColumn = datePostedColumn;
        this.projectColumn = projectColumn;
        this.merchantColumn = merchantColumn;
        deleted = false;
        hasUsed = false;
    }

    /**
     * Missing keys fall back to org.json defaults, not the field defaults: 0 for the id and
     * columns, an empty string for text and FOLLOW_AMOUNT for the policy. toJson writes null
     * strings as absent keys, so a null label or fixedAccountName reads back as an empty string.
     */
    public ImportTemplate(JSONObject json) {
        templateId = json.optLong("id");
        name = json.optString("name");
        parsePolicy = ParsePolicy.fromCode(json.optInt("typeParsePolicy", ParsePolicy.FOLLOW_AMOUNT.code));
        typeColumn = json.optInt("typeColumn");
        expenseLabel = json.optString("expenseLabel");
        incomeLabel = json.optString("incomeLabel");
        amountColumn = json.optInt("amountColumn");
        categoryColumn = json.optInt("categoryColumn");
        parentCategoryColumn = json.optInt("parentCategoryColumn");
        accountColumn = json.optInt("accountColumn");
        fixedAccountName = json.optString("fixedAccountName");
        noteColumn = json.optInt("noteColumn");
        datePostedColumn = json.optInt("datePostedColumn");
        projectColumn = json.optInt("projectColumn");
        merchantColumn = json.optInt("merchantColumn");
        deleted = json.optBoolean("deleted", false);
        hasUsed = json.optBoolean("hasUsed", false);
    }

    /**
     * Alipay preset: type from column 11 with the localized expense and income labels, amount from
     * 10, date from 4, note from 15 and merchant from 8. The category, parent category, account
     * and project columns are all set to 0.
     */
    public static ImportTemplate createAlipayTemplate(Context context) {
        String name = context.getResources().getString(R.string.import_alipay_bills);
        return new ImportTemplate(name,
                ParsePolicy.COLUMN_LABEL,
                11,
                context.getString(R.string.app_expense),
                context.getString(R.string.app_income),
                10,
                0,
                0,
                0,
                context.getString(R.string.app_alipay),
                15,
                4,
                0,
                8);
    }

    /**
     * Same shape as the Alipay preset with type 5, amount 6, date 1, note 11 and merchant 3.
     */
    public static ImportTemplate createWeixinTemplate(Context context) {
        String name = context.getResources().getString(R.string.import_weixin_bills);
        return new ImportTemplate(name,
                ParsePolicy.COLUMN_LABEL,
                5,
                context.getString(R.string.app_expense),
                context.getString(R.string.app_income),
                6,
                0,
                0,
                0,
                context.getString(R.string.app_weixin),
                11,
                1,
                0,
                3);
    }

    /**
     * Unlike the other presets it uses the no-argument constructor, so it keeps every field
     * default, including the FOLLOW_AMOUNT policy and null labels.
     */
    public static ImportTemplate createSproutsTemplate(Context context) {
        String name = context.getResources().getString(R.string.import_sprouts_transactions);
        ImportTemplate importTemplate = new ImportTemplate();
        importTemplate.templateId = Timeouts.getDefaultTimeout();
        importTemplate.name = name;
        return importTemplate;
    }

    /**
     * Every column is -1 and no labels are set. The id is then replaced by -1 and hasUsed is set
     * to true, unlike the presets, which start unused with a generated id.
     */
    public static ImportTemplate createCustomTemplate(Context context) {
        String name = context.getResources().getString(R.string.import_custom);
        ImportTemplate importTemplate = new ImportTemplate(name,
                ParsePolicy.FOLLOW_AMOUNT,
                -1,
                null,
                null,
                -1,
                -1,
                -1,
                -1,
                null,
                -1,
                -1,
                -1,
                -1);
        importTemplate.hasUsed = true;
        importTemplate.templateId = -1;
        return importTemplate;
    }


    /**
     * Key names, including typeParsePolicy for parsePolicy and id for templateId, must stay in
     * step with the JSON constructor.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", templateId);
        json.put("name", name);
        json.put("typeParsePolicy", parsePolicy.code);
        json.put("typeColumn", typeColumn);
        json.put("expenseLabel", expenseLabel);
        json.put("incomeLabel", incomeLabel);
        json.put("amountColumn", amountColumn);
        json.put("categoryColumn", categoryColumn);
        json.put("parentCategoryColumn", parentCategoryColumn);
        json.put("accountColumn", accountColumn);
        json.put("fixedAccountName", fixedAccountName);
        json.put("noteColumn", noteColumn);
        json.put("datePostedColumn", datePostedColumn);
        json.put("projectColumn", projectColumn);
        json.put("merchantColumn", merchantColumn);
        json.put("deleted", deleted);
        json.put("hasUsed", hasUsed);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImportTemplate that = (ImportTemplate) o;

        // templateId, name, fixedAccountName, deleted and hasUsed are left out here, matching the
        // fields that hashCode combines.
        if (typeColumn != that.typeColumn) return false;
        if (amountColumn != that.amountColumn) return false;
        if (categoryColumn != that.categoryColumn) return false;
        if (parentCategoryColumn != that.parentCategoryColumn) return false;
        if (accountColumn != that.accountColumn) return false;
        if (noteColumn != that.noteColumn) return false;
        if (datePostedColumn != that.datePostedColumn) return false;
        if (projectColumn != that.projectColumn) return false;
        if (merchantColumn != that.merchantColumn) return false;
        if (parsePolicy != that.parsePolicy) return false;
        if (!CommonUtils.equal((Object) expenseLabel, that.expenseLabel)) return false;
        return CommonUtils.equal((Object) incomeLabel, that.incomeLabel);
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(parsePolicy,
                typeColumn,
                expenseLabel,
                incomeLabel,
                amountColumn,
                categoryColumn,
                parentCategoryColumn,
                accountColumn,
                noteColumn,
                datePostedColumn,
                projectColumn,
                merchantColumn);
    }
}
