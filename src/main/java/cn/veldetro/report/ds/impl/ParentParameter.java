/*
 * Reads the named key from the context value stored under "parent", so a report can use its parent
 * report's values.
 */
package cn.veldetro.report.ds.impl;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.Parameter;
import cn.veldetro.report.web.IContextValue;

/**
 * 获得父报表指定name的值
 * <br>
 *	通过表达式${parent.name}
 */
public class ParentParameter extends Parameter{

	public ParentParameter(DataSourceManager dsManager, Context context) {
		super(dsManager, context);
	}

	@Override
	public Object getValue(String arg) {
		// Without a context the result is an empty string rather than null.
		if (this.context == null) {
			return "";
		}
		IContextValue v = this.context.getValue("parent");
		return v.get(arg);
	}
}
