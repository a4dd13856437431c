/*
 * Immutable triple naming a data source, a field in it and the value to filter by; the constructor
 * sets all three once.
 */
package cn.veldetro.report.query;

/**
 * 导出时对某个数据源字段的过滤条件
 */
public class Query {
	private String dsName;
	private String fieldName;
	/**
	 * Typed as Object, so users must handle its runtime class and null.
	 */
	private Object fieldValue;

	public Query(String dsName, String fieldName, Object fieldValue) {
		this.dsName = dsName;
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	public String getDsName() {
		return dsName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Object getFieldValue() {
		return fieldValue;
	}
}
