/*
 * Holds one field or dfield of a chart configuration: a name, a map of attributes and an ordered
 * list of values that grows one entry at a time through appendValue.
 */
package cn.veldetro.report.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图表配置中的field或dfield
 */
public class ChartField {
	private String name;
	private Map<String, Object> attributes = new HashMap<String, Object>();
	private List<Object> values = new ArrayList<Object>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	public List<Object> getValues() {
		return values;
	}

	public void setValues(List<Object> values) {
		this.values = values;
	}

	/**
	 * Adds to the same list that getValues returns, so a caller holding that list sees the new
	 * value too.
	 */
	public void appendValue(Object value) {
		values.add(value);
	}
}
