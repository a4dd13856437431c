/*
 * Holds one report cell's value, an enabled flag that starts true, an optional tooltip, and a map
 * of extra named attributes that can be read back with a typed cast.
 */
package cn.veldetro.report.model;

import java.util.HashMap;
import java.util.Map;

/**
 * ReportData中的一个单元格：value为String、跨多列的List或Double
 */
public class CellData {
	private Object value;
	private boolean enable = true;
	private String tooltip;
	private Map<String, Object> externalAtts = new HashMap<String, Object>();

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public Map<String, Object> getExternalAtts() {
		return externalAtts;
	}

	public void appendExAtt(String key, Object value) {
		// An existing key is overwritten.
		externalAtts.put(key, value);
	}

	public <T> T getExternalValueWithType(String key, Class<T> type) {
		// Returns null for a missing key; a stored value of another class throws
		// ClassCastException here.
		return type.cast(externalAtts.get(key));
	}

	@Override
	public String toString() {
		// A null value prints as "null".
		return String.valueOf(value);
	}
}
