/*
 * Describes one report: the measure and the attribute it aggregates, the attributes that can
 * filter it, its chart type, and its list order and open state. Subclasses supply the defaults,
 * the allowed attributes, the config type and the ChartData builders. Settings round-trip through
 * JSON: toJson writes the fields, leaving some out when they hold defaults, and fromJson rebuilds
 * a TransactionStat for the only known configType through the JSON constructor. Identity rests on
 * the id alone, so copies and reloaded configs compare equal to the configs they came from.
 */
package bravevex.lonicera.datefilter;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.CollectionUtils;
import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.IdGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表配置
 */
public abstract class ReportConfig implements Serializable, Cloneable {
    //报表id
    private final String id;
    //类型
    private ChartType chartType;
    //聚合类型
    private StatMeasure measureType;
    //聚合目标
    private StatAttribute target;
    //搜索项
    private List<StatAttribute> filterAttrs;
    //标题
    private String title;
    //描述
    private String desc;
    //是否启用
    private boolean enabled = false;
    //是否可展开
    private boolean expandable = true;
    //顺序
    private int order;
    //是否打开
    private boolean open;
    //是否使用上一周期的数据
    private boolean fillFromPreData = false;
    //流水明细排序方式
    private TransactionFilter.SortOrder transactionSort = TransactionFilter.SortOrder.DATE_DESC;

    /**
     * Assigns a fresh id. The defaults come from abstract getters called inside the constructor,
     * before a subclass's own field initializers run, so overrides must not rely on subclass
     * instance fields.
     */
    public ReportConfig(int order, boolean open) {
        this.id = IdGenerator.generate();
        this.order = order;
        this.open = open;
        this.measureType = getDefaultMeasureType();
        this.target = getDefaultTarget();
        this.filterAttrs = getDefaultFilterAttrs();
        this.chartType = ChartType.AUTO;
    }

    /**
     * Same as above, but keeps the given id.
     */
    public ReportConfig(String id, int order, boolean open) {
        this.id = id;
        this.order = order;
        this.open = open;
        this.measureType = getDefaultMeasureType();
        this.target = getDefaultTarget();
        this.filterAttrs = getDefaultFilterAttrs();
        this.chartType = ChartType.AUTO;
    }

    /**
     * Uses SUM as the measure.
     */
    public ReportConfig(String title, String desc, int order, boolean open,
                        StatAttribute target,
                        StatAttribute... filterAttrs) {
        this(title, desc, order, open, StatMeasure.SUM, target, filterAttrs);
    }

    /**
     * Chains to the default setup first, so the given filter attributes are appended after the
     * default ones, with duplicates skipped, rather than replacing them. A null target or
     * attribute, or one that is not summarizable or not searchable, throws
     * IllegalArgumentException; the measure is stored without checks.
     */
    public ReportConfig(String title, String desc, int order, boolean open,
                        StatMeasure measureType,
                        StatAttribute target,
                        StatAttribute... filterAttrs) {
        this(order, open);
        this.title = title;
        this.desc = desc;
        setMeasureType(measureType);
        setTarget(target);
        if (filterAttrs != null && filterAttrs.length > 0) {
            for (int i = 0; i < filterAttrs.length; i++) {
                addFilterAttr(filterAttrs[i]);
            }
        }
    }

    public ReportConfig(String id, String title, String desc, int order, boolean open,
                        StatAttribute target,
                        StatAttribute... filterAttrs) {
        this(id, title, desc, order, open, StatMeasure.SUM, target, filterAttrs);
    }

    /**
     * Same as the constructor above, but keeps the given id.
     */
    public ReportConfig(String id, String title, String desc, int order, boolean open,
                        StatMeasure measureType,
                        StatAttribute target,
                        StatAttribute... filterAttrs) {
        this(id, order, open);
        this.title = title;
        this.desc = desc;
        setMeasureType(measureType);
        setTarget(target);
        if (filterAttrs != null && filterAttrs.length > 0) {
            for (int i = 0; i < filterAttrs.length; i++) {
                addFilterAttr(filterAttrs[i]);
            }
        }
    }

    /**
     * order and isOpen are required, because getInt and getBoolean throw when they are absent;
     * every other field falls back to a default. A missing filterAttrs array gives the subclass
     * defaults, while an empty array gives an empty list. enabled and expandable are not read, so
     * they keep their field defaults.
     */
    public ReportConfig(JSONObject jsonObject) throws JSONException {
        id = jsonObject.optString("id");
        title = jsonObject.optString("title");
        desc = jsonObject.optString("desc");
        order = jsonObject.getInt("order");
        open = jsonObject.getBoolean("isOpen");
        // toJson writes fillFromPreData and transactionSort only when they differ from these
        // defaults, so a missing key restores the same value.
        fillFromPreData = jsonObject.optBoolean("fillFromPreData", false);
        transactionSort = TransactionFilter.SortOrder.fromCode(jsonObject.optInt("transactionSort",
                TransactionFilter.SortOrder.DATE_DESC.code));
        measureType = StatMeasure.fromValue(jsonObject.optInt("measureType", getDefaultMeasureType().value));
        JSONObject targetJson = jsonObject.optJSONObject("target");
        if (targetJson == null) {
            target = getDefaultTarget();
        } else {
            target = new StatAttribute(targetJson);
        }

        JSONArray filterAttrArray = jsonObject.optJSONArray("filterAttrs");
        if (filterAttrArray == null) {
            filterAttrs = getDefaultFilterAttrs();
        } else {
            filterAttrs = new ArrayList<>();
            for (int i = 0; i < filterAttrArray.length(); i++) {
                filterAttrs.add(new StatAttribute(filterAttrArray.getJSONObject(i)));
            }
        }
        this.chartType = ChartType.fromValue(jsonObject.optInt("chartType", ChartType.AUTO.value));
    }

    /**
     * Returns null, not an empty array, for a null or empty list; a JSONException is rethrown
     * unchecked.
     */
    public static String toJsonArray(List<ReportConfig> chartConfigs) {
        if (chartConfigs == null || chartConfigs.isEmpty()) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < chartConfigs.size(); i++) {
                ReportConfig chartConfig = chartConfigs.get(i);
                JSONObject jsonObject = chartConfig.toJson();
                jsonArray.put(jsonObject);
            }
            return jsonArray.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for null or empty text. Entries that fromJson cannot build are skipped, so the
     * result may be shorter than the array. Text that is not a JSON array throws RuntimeException.
     */
    public static List<ReportConfig> fromJsonArray(String jsonArrayText) {
        if (TextUtils.isEmpty(jsonArrayText)) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayText);
            List<ReportConfig> chartConfigs = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                ReportConfig chartConfig = ReportConfig.fromJson(jsonArray.getJSONObject(i));
                if (chartConfig == null) {
                    continue;
                }
                chartConfigs.add(chartConfig);
            }

            return chartConfigs;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing configType means TRANSACTION. An unknown code throws IllegalArgumentException from
     * ConfigType.fromValue, which is not caught here. A JSONException while building the report is
     * printed and gives null.
     */
    public static ReportConfig fromJson(JSONObject jsonObject) {
        int configType = jsonObject.optInt("configType", ConfigType.TRANSACTION.value);
        ConfigType type = ConfigType.fromValue(configType);
        if (type == ConfigType.TRANSACTION) {
            try {
                return new TransactionStat(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * 获取聚合目标的候选范围
     *
     * @return 聚合目标的候选范围
     */
    public List<StatAttribute> getTargetCandidates() {
        // Works on copies, so callers can change the candidates without touching the attributes
        // that getAllAttrs returns.
        List<StatAttribute> attrs = new ArrayList<>();
        List<StatAttribute> allAttrs = getAllAttrs();
        for (int i = 0; i < allAttrs.size(); i++) {
            attrs.add(allAttrs.get(i).copy());
        }
        for (int i = 0; i < attrs.size(); i++) {
            if (!attrs.get(i).isSummarizable()) {
                attrs.remove(i);
                // Steps back because the removal shifted the next attribute into slot i; without
                // this, that attribute would be skipped.
                i--;
            }
        }
        return attrs;
    }

    /**
     * 获取搜索项的候选结果
     *
     * @return 搜索项的候选结果
     */
    public List<StatAttribute> getFilterCandidates() {
        // Copies and filters the same way as getTargetCandidates, but keeps searchable attributes.
        List<StatAttribute> attrs = new ArrayList<>();
        List<StatAttribute> allAttrs = getAllAttrs();
        for (int i = 0; i < allAttrs.size(); i++) {
            attrs.add(allAttrs.get(i).copy());
        }
        for (int i = 0; i < attrs.size(); i++) {
            if (!attrs.get(i).isSearchable()) {
                attrs.remove(i);
                i--;
            }
        }
        return attrs;
    }

    /**
     * 副标题
     *
     * @return 副标题
     */
    public String getSubtitle() {
        return null;
    }

    /**
     * Deep-copies the target and the filter attributes, so editing the copy leaves this config
     * alone. The id is kept, so the copy equals this config and hashes the same. target must not
     * be null.
     */
    public ReportConfig copy() {
        try {
            ReportConfig copy = (ReportConfig) super.clone();
            copy.target = this.target.copy();
            copy.filterAttrs = null;
            if (this.filterAttrs != null) {
                copy.filterAttrs = new ArrayList<>();
                for (int i = 0; i < this.filterAttrs.size(); i++) {
                    copy.filterAttrs.add(this.filterAttrs.get(i).copy());
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public String getItemLabel(ChartItem item) {
        return null;
    }

    /**
     * 获取属性的值
     *
     * @param attr 属性
     * @return 属性值
     */
    public abstract Object getAttrValue(StatAttribute attr);

    /**
     * 是否允许使用指定属性
     *
     * @param attr 属性
     * @return 是否允许使用指定属性
     */
    public abstract boolean acceptsAttr(StatAttribute attr);

    /**
     * configType is written so that fromJson can rebuild the right class. A null measure, target
     * or chartType is left out, and the JSON constructor then falls back to the defaults.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("title", title);
        jsonObject.put("desc", desc);
        jsonObject.put("configType", getConfigType().value);
        jsonObject.put("order", order);
        jsonObject.put("isOpen", open);
        if (fillFromPreData) {
            jsonObject.put("fillFromPreData", true);
        }
        if (transactionSort != TransactionFilter.SortOrder.DATE_DESC) {
            jsonObject.put("transactionSort", transactionSort.code);
        }

        if (measureType != null) {
            jsonObject.put("measureType", measureType.value);
        }

        if (target != null) {
            jsonObject.put("target", target.toJson());
        }

        // An empty list is written as an empty array, so on reload the JSON constructor keeps it
        // empty.
        if (this.filterAttrs != null) {
            JSONArray filterAttrArray = new JSONArray();
            for (int i = 0; i < this.filterAttrs.size(); i++) {
                StatAttribute filterAttr = filterAttrs.get(i);
                JSONObject filterAttrJson = filterAttr.toJson();
                filterAttrArray.put(filterAttrJson);
            }
            jsonObject.put("filterAttrs", filterAttrArray);
        }

        if (this.chartType != null) {
            jsonObject.put("chartType", this.chartType.value);
        }
        return jsonObject;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTransactionSort(TransactionFilter.SortOrder transactionSort) {
        this.transactionSort = transactionSort;
    }

    /**
     * Stores a copy, so later changes to the argument do not reach this config.
     */
    public void setTarget(StatAttribute target) {
        if (target == null) {
            throw new IllegalArgumentException("Attr is null.");
        }
        if (!target.isSummarizable()) {
            throw new IllegalArgumentException("Attr is not support target.");
        }
        this.target = target.copy();
    }

    public void setChartType(ChartType chartType) {
        this.chartType = chartType;
    }

    public void setMeasureType(StatMeasure measureType) {
        this.measureType = measureType;
    }

    public void setFillFromPreData(boolean fillFromPreData) {
        this.fillFromPreData = fillFromPreData;
    }

    /**
     * 是否使用上一周期的数据来填补空缺
     *
     * @return 是否使用上一周期的数据来填补空缺
     */
    public boolean isFillFromPreData() {
        return fillFromPreData;
    }

    /**
     * Compares only the target and the filter attributes, in order; id, title, measure and chart
     * type are ignored. target must not be null.
     */
    public boolean isSameAs(ReportConfig other) {
        if (!target.equals(other.target)) {
            return false;
        }

        return CollectionUtils.equalsInOrder(filterAttrs, other.filterAttrs);
    }

    public TransactionFilter.SortOrder getTransactionSort() {
        return transactionSort;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Keeps existing attributes that this report does not accept, removes accepted ones that are
     * absent from the new list, then appends the new ones through addFilterAttr, which skips those
     * already present. Example: current [A, B, X] with X not accepted and a new list [B, C] gives
     * [B, X] after removal and [B, X, C] at the end. A null or empty list removes every accepted
     * attribute.
     */
    public void setFilterAttrs(List<StatAttribute> filterAttrs) {
        if (this.filterAttrs != null && !this.filterAttrs.isEmpty()) {
            for (int i = 0; i < this.filterAttrs.size(); i++) {
                StatAttribute statAttr = this.filterAttrs.get(i);
                if (!acceptsAttr(statAttr)) {
                    continue;
                }
                if (filterAttrs == null || filterAttrs.isEmpty() || !filterAttrs.contains(statAttr)) {
                    this.filterAttrs.remove(i);
                    // Steps back so the attribute shifted into slot i is also checked.
                    i--;
                }
            }
        }

        if (filterAttrs != null && !filterAttrs.isEmpty()) {
            for (int i = 0; i < filterAttrs.size(); i++) {
                addFilterAttr(filterAttrs.get(i));
            }
        }
    }

    /**
     * Stores a copy and ignores an attribute the list already contains, as judged by
     * StatAttribute.equals.
     */
    public void addFilterAttr(StatAttribute filterAttr) {
        if (filterAttr == null) {
            throw new IllegalArgumentException("Attr is null.");
        }

        if (!filterAttr.isSearchable()) {
            throw new IllegalArgumentException("Attr is not support filter.");
        }

        if (filterAttrs == null) {
            filterAttrs = new ArrayList<>();
        }

        if (filterAttrs.contains(filterAttr)) {
            return;
        }
        filterAttrs.add(filterAttr.copy());
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public String getId() {
        return id;
    }

    /**
     * toJson stores this code and fromJson reads it back to choose the class.
     */
    public abstract ConfigType getConfigType();

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public abstract ChartData newChartData();

    public abstract ChartData newListData();

    public abstract List<StatAttribute> getAllAttrs();

    public int getOrder() {
        return order;
    }

    public boolean hasFilterAttr(StatAttribute attr) {
        if (attr == null) {
            throw new IllegalArgumentException("Attr is null.");
        }
        if (filterAttrs == null || filterAttrs.isEmpty()) {
            return false;
        }
        return filterAttrs.contains(attr);
    }

    /**
     * Equal when of the same class and with the same id, whatever the other settings; hashCode
     * also uses the id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ReportConfig other = (ReportConfig) obj;
        return CommonUtils.equal(this.id, other.id);
    }

    /**
     * Returns the stored instance rather than the argument, so changing it changes this config;
     * returns null when absent.
     */
    public StatAttribute findFilterAttr(StatAttribute filterAttr) {
        if (filterAttr == null) {
            throw new IllegalArgumentException("Attr is null.");
        }

        if (filterAttrs == null || filterAttrs.isEmpty()) {
            return null;
        }

        for (int i = 0; i < filterAttrs.size(); i++) {
            StatAttribute statAttr = filterAttrs.get(i);
            if (!statAttr.equals(filterAttr)) {
                continue;
            }
            return statAttr;
        }

        return null;
    }

    public boolean isOpen() {
        return open;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(id);
    }

    public ChartType getChartType() {
        return chartType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public StatMeasure getMeasureType() {
        return measureType;
    }

    /**
     * True when the current measure's hasAmount is true; ChartData.isReversedSign checks it.
     */
    public boolean isPercentMeasure() {
        return getMeasureType().hasAmount();
    }

    public StatAttribute getTarget() {
        return target;
    }

    public boolean isGroupable() {
        return false;
    }

    @Override
    public String toString() {
        return id;
    }

    public abstract StatMeasure getDefaultMeasureType();

    public abstract StatAttribute getDefaultTarget();

    public abstract List<StatAttribute> getDefaultFilterAttrs();

    public ReportConfig getPreviousReport() {
        return null;
    }

    public ReportConfig getNextReport() {
        return null;
    }

    /**
     * Returns the list held by this config, not a copy, or null.
     */
    public List<StatAttribute> getFilterAttrs() {
        return filterAttrs;
    }

    /**
     * Joins the filter attributes' names with commas and no trailing comma: names a and b give
     * "a,b". Returns an empty string when there are none.
     */
    public String getFilterAttrIds() {
        if (this.filterAttrs == null || this.filterAttrs.isEmpty()) {
            return "";
        }

        StringBuilder s = new StringBuilder();
        for (int i = 0; i < this.filterAttrs.size(); i++) {
            s.append(this.filterAttrs.get(i).name);
            if (i < this.filterAttrs.size() - 1) {
                s.append(",");
            }
        }
        return s.toString();
    }

}
