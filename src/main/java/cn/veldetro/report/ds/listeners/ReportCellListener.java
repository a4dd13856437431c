package cn.veldetro.report.ds.listeners;

import cn.veldetro.report.ReportData;

/**
 * cell节点解析监听器，可以解析cell时插入自定义方法
 */
public interface ReportCellListener {
	
	/**
	 * 解析前触发
	 */
	void beforeCreate(Object cell, int row,
			int col,ReportData data);
	
	/**
	 * 解析后触发
	 */
	void afterCreate(Object cell, int row,
			int col,ReportData data);
}
