/*
 * Resolves an argument such as "orders.amount" to the total of that column in the named data
 * source, read through getTotal on a ListDataSource.
 */
package cn.veldetro.report.ds.impl;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.Parameter;
import cn.veldetro.report.ReportDataSource;

/**
 * 求数据库数据指定列的和<br>
 * 获取数据源的全部数据结果集中某一列的合计值<br>
 */
public class SumParameter extends Parameter {

	public SumParameter(DataSourceManager dsManager, Context context){
		super(dsManager, context);
	}
	@Override
	public Object getValue(String arg) {
		String[] args = arg.split("\\.");
		ReportDataSource rd = null;
		if(args.length==2){
			rd = this.dsManager.getDataSource(args[0]);
			if(rd==null){
				throw new RuntimeException("数据源("+args[0]+") 未定义.");
			}
			if(rd instanceof ListDataSource){
				ListDataSource lds = (ListDataSource) rd;
				return lds.getTotal(args[1]);
			}
		}
		// Returns null when the argument has no dot or more than one, or when the named source is
		// not a ListDataSource.
		return null;
	}
}
