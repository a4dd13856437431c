package cn.veldetro.report.ds.listeners;

import cn.veldetro.report.ReportData;

/**
 * 报表数据解析完成后。单个单元格数据解析完成后，监听器
 *
 */
public interface ReportListener {
	
	/**
	 * 解析所有完成后触发
	 */
	void ReportCreated(ReportData data);
	
	/**
	 * 导出前触发
	 */
	void beforeExport(ReportData data);
}
