/*
 * Mutable holder for one query input item: its name, a type string and an untyped value whose
 * runtime class depends on the type.
 */
package cn.veldetro.report.query;

/**
 * 查询条件输入项：type为text时value为文本，select时为选项的List或String[]
 */
public class QueryField {
	private String name;
	private String type;
	/**
	 * Readers must check the runtime class, since a select value may be a List or a String array.
	 */
	private Object value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
