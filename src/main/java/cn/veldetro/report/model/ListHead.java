/*
 * A cell that sets the header attribute to true, replacing any value the caller gave, then defers
 * to DefaultCell.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;

import java.util.Map;

public class ListHead extends DefaultCell{

	public ListHead(DataSourceManager dm) {
		super(dm);
	}
	
	public void setAttribute(Map<String,String> para){
		para.put("header", "true");
		super.setAttribute(para);
	}

	
}
