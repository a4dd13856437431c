/*
 * A cell that adds nothing to DefaultCell; it only passes the DataSourceManager through.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;

public class ListTotal extends DefaultCell{

	public ListTotal(DataSourceManager dm) {
		super(dm);
	}

}
