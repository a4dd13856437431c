/*
 * Cell type built like any DefaultCell from a DataSourceManager, but its initData override has an
 * empty body, so it adds nothing to the report data when cells are initialized.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.chart.StyleManager;

import java.util.List;

public class GCol extends DefaultCell {

	/**
	 * 构造方法
	 * 
	 * @param dm
	 *            DataSourceManager
	 */
	public GCol(DataSourceManager dm) {
		super(dm);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.DefaultCell#initData(cn.veldetro.report.ReportData,
	 *      java.util.List, cn.veldetro.report.chart.StyleManager)
	 */
	@Override
	public synchronized void initData(ReportData data, List<MergeData> mdata,
			StyleManager mar) {
		// 不向报表数据写入任何内容
	}

}
