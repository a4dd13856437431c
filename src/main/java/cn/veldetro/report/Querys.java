/*
 * Groups query conditions under one scope string and lets callers walk them with for-each.
 */
package cn.veldetro.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 数据源的查询条件：&lt;querys scope="..."&gt;下的field
 */
public class Querys implements Iterable<QueryParam> {
	private String scope;
	/**
	 * Duplicates are kept, iteration follows addParam order, and the iterator's remove changes
	 * this list directly.
	 */
	private List<QueryParam> params = new ArrayList<QueryParam>();

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void addParam(QueryParam param) {
		params.add(param);
	}

	public Iterator<QueryParam> iterator() {
		return params.iterator();
	}
}
