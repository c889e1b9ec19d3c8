/*
 * Describes one statistics field together with an optional filter whose concrete class follows
 * valueType. Everything but filter is final. The JSON form carries only the id and the filter, and
 * the JSON constructor restores the other properties from the TransactionStat catalog entry with
 * that id. The JSON constructor, copy and toJson each switch on valueType, so a new StatGroupType
 * value needs a case in all three. Equality and hashing look at the id alone, so attributes with
 * different filters still compare equal.
 */
package bravevex.lonicera.datefilter;

import android.content.Context;

import java.io.Serializable;

import bravevex.lonicera.datefilter.range.HierarchicalFilter;
import bravevex.lonicera.datefilter.range.ListFilter;
import bravevex.lonicera.datefilter.range.ScopeSet;
import bravevex.lonicera.datefilter.range.TitledText;
import bravevex.lonicera.datefilter.range.ValueRange;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.model.AccountBase;
import bravevex.lonicera.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分析统计字段
 */
public class StatAttribute extends AccountBase implements Serializable, Cloneable {

	public final int id;
	/**
	 * 字段名
	 */
	public final String name;

	public final String description;
	/**
	 * 字段值类型
	 */
	public final StatGroupType valueType;
	/**
	 * 字段是否可用来进行数据汇总
	 */
	public final boolean summarizable;
	/**
	 * 字段是否可用来进行搜索
	 */
	public final boolean searchable;
	/**
	 * 字段是否可用来进行排序
	 */
	public final boolean sortable;
	/**
	 * 字段是否可用来进行数据过滤
	 */
	public final boolean filterable;

	public final int group;

	/**
	 * 筛选条件，类型由{@link #valueType}决定：
	 * NAME对应{@link ListFilter}，NAME_EXPAND对应{@link HierarchicalFilter}，
	 * RANGE对应{@link ValueRange}，DATE对应{@link ScopeSet}，TEXT对应{@link TitledText}
	 */
	public Object filter;

	public StatAttribute(int id, String name, String description, StatGroupType valueType, boolean summarizable,
			boolean searchable, boolean sortable, boolean filterable, int group) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.valueType = valueType;
		this.summarizable = summarizable;
		this.searchable = searchable;
		this.sortable = sortable;
		this.filterable = filterable;
		this.group = group;
	}

	public StatAttribute(JSONObject json) throws JSONException {
		this.id = json.getInt("id");

		// An id missing from the catalog throws a RuntimeException, not a JSONException, so
		// callers catching only JSONException will not stop it.
		StatAttribute ta = TransactionStat.findById(id);
		if (ta == null) {
			throw new RuntimeException("Not found stat attr:" + id);
		}
		this.name = ta.name;
		this.description = ta.description;
		this.valueType = ta.valueType;
		this.summarizable = ta.summarizable;
		this.searchable = ta.searchable;
		this.sortable = ta.sortable;
		this.filterable = ta.filterable;
		this.group = ta.group;

		// A missing or non-object "filter" key leaves filter null. For valueType NULL any stored
		// filter is ignored.
		JSONObject jsonFilter = json.optJSONObject("filter");
		Object filter = null;
		if (jsonFilter != null) {
			switch (valueType) {
			case DATE:
				filter = new ScopeSet(jsonFilter);
				break;
			case NULL:
				break;
			case NAME:
				filter = new ListFilter(jsonFilter);
				break;
			case NAME_EXPAND:
				filter = new HierarchicalFilter(jsonFilter);
				break;
			case RANGE:
				filter = new ValueRange(jsonFilter);
				break;
			case TEXT:
				filter = new TitledText(jsonFilter);
				break;
			default:
				throw new RuntimeException("unknown value type:" + valueType);
			}
			this.filter = filter;
		}
	}

	/**
	 * Widens the int id to long; hashCode and equals compare this value.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Returns the description field, while getDisplayName below returns name.
	 */
	@Override
	public String getName() {
		return description;
	}

	@Override
	public String getDisplayName(Context context) {
		return name;
	}

	public boolean isSummarizable() {
		return summarizable;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public boolean isSortable() {
		return sortable;
	}

	@Override
	public int hashCode() {
		// Hashes only the id, matching equals, so a HashSet keeps one attribute per id whatever
		// its filter.
		return CommonUtils.hash(new Object[]{getId()});
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		StatAttribute other = (StatAttribute) obj;
		return getId() == other.getId();
	}

	@Override
	public String toString() {
		return filter == null ? "(" + this.name + ")" : "(" + this.name + ":" + filter.toString() + ")";
	}

	/**
	 * super.clone() gives a shallow copy whose filter is the same object. The switch then replaces
	 * it with the result of that filter's own copy(), so replacing or editing the copy's filter
	 * object does not go through the original. filter must be of the class listed for valueType,
	 * or the cast throws ClassCastException. For NULL the shallow clone is returned as is.
	 */
	public StatAttribute copy() {
		StatAttribute attr = null;
		try {
			attr = (StatAttribute) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}

		if (filter != null) {
			Object newFilter = null;
			switch (valueType) {
			case DATE:
				newFilter = ((ScopeSet) filter).copy();
				break;
			case NULL:
				return attr;
			case NAME:
				newFilter = ((ListFilter) filter).copy();
				break;
			case NAME_EXPAND:
				newFilter = ((HierarchicalFilter) filter).copy();
				break;
			case RANGE:
				newFilter = ((ValueRange) filter).copy();
				break;
			case TEXT:
				newFilter = ((TitledText) filter).copy();
				break;
			default:
				throw new RuntimeException("unknown value type:" + valueType);
			}
			attr.filter = newFilter;
		}
		return attr;
	}

	/**
	 * Delegates to copy so that clone() and copy() share the same filter handling.
	 */
	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * Writes "id" always and "filter" only when a filter is set.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		if (filter != null) {
			JSONObject jsonFilter = null;

			switch (valueType) {
			case DATE:
				jsonFilter = ((ScopeSet) filter).toJson();
				break;
			case NULL:
				break;
			case NAME:
				jsonFilter = ((ListFilter) filter).toJson();
				break;
			case NAME_EXPAND:
				jsonFilter = ((HierarchicalFilter) filter).toJson();
				break;
			case RANGE:
				jsonFilter = ((ValueRange) filter).toJson();
				break;
			case TEXT:
				jsonFilter = ((TitledText) filter).toJson();
				break;
			default:
				throw new RuntimeException("unknown value type:" + valueType);
			}

			// For NULL, jsonFilter stays null, and JSONObject.put with a null value removes the
			// key, so no "filter" entry appears.
			json.put("filter", jsonFilter);
		}

		return json;
	}

}
