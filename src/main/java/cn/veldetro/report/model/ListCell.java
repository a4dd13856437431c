/*
 * A cell whose orientation defaults to verticality unless the given attributes already name one.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;

import java.util.Map;

public class ListCell extends DefaultCell{

	public ListCell(DataSourceManager dm) {
		super(dm);
	}

	
	public void setAttribute(Map<String, String> para) {
		if(para.get("orientation")==null){
			// This writes into the caller's own map.
			para.put("orientation", "verticality");
		}
		super.setAttribute(para);
	}
}
