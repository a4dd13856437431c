/*
 * A DefaultCell whose data source is looked up in the constructor's manager by the name in its
 * "ds" attribute.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.ReportDataSource;

public class StaticDSCell extends DefaultCell {

	private DataSourceManager dsManager;
	
	public StaticDSCell(DataSourceManager dm) {
		super(dm);
		this.dsManager = dm;
	}
	
	@Override
	public ReportDataSource getDataSource(){
		return dsManager.getDataSource(getAttributes().get("ds"));
	}
}
