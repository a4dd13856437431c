/*
 * Mutable holder for one query condition: a field name, a matched name, scope, operator and logic
 * strings, and an int type code.
 */
package cn.veldetro.report;

/**
 * 一个查询条件，type：0 字符串，1 数字，2 日期
 */
public class QueryParam {
	private String name;
	private String matchName;
	private String scope;
	private String operate;
	private String logic;
	/**
	 * setType accepts any int, and nothing here keeps the code within 0 to 2.
	 */
	private int type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMatchName() {
		return matchName;
	}

	public void setMatchName(String matchName) {
		this.matchName = matchName;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
