/*
 * Fills one column of a list. The column comes from "startCol", or else from this cell's position
 * among the ListCell2 cells of the report body. A title is written at startRow only if that grid
 * cell is empty, and the getMsg value goes one row below. Styles come from "class" and
 * "headclass", with width, height, type and format applied to the value cell. Each call increments
 * startRow, so later calls write further down the same column.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.Style;
import cn.veldetro.report.chart.StyleManager;
import cn.veldetro.report.function.FunctionUtil;
import cn.veldetro.utils.Filter;
import cn.veldetro.utils.ReportUtil;

import java.util.List;

public class ListCell2 extends DefaultCell{

	public ListCell2(DataSourceManager dm) {
		super(dm);
	}
	
	
	/**
	 * 进行初始化.
	 */
	public synchronized void initData(ReportData data,List<MergeData> mdata,StyleManager sMar){
		// Without "startCol", the third ListCell2 in the body gets column 2.
		String colS=String.valueOf(this.getAttributes().get("startCol")==null?ReportUtil.filterList(this.report.getBody(), new Filter<Cell>(){
			public boolean filter(Cell t){
				return t instanceof ListCell2;
			}}).indexOf(this):this.getAttributes().get("startCol"));
		this.startCol=Integer.parseInt(colS);
		Style style=(sMar==null?Style.getDefault():(sMar.getStyle(para.get("class"))==null?Style.getDefault():sMar.getStyle(para.get("class"))));
		// With no StyleManager the header style stays null and the title is left unstyled.
		Style headerStyle=(sMar==null?null:(sMar.getStyle(para.get("headclass"))==null?Style.getDefault():sMar.getStyle(para.get("headclass"))));
		String width=null;
		String height=null;
		if(this.getAttributes().get("width")!=null){
			width=String.valueOf(this.getAttributes().get("width"));
		}
		if(this.getAttributes().get("height")!=null){
			height=String.valueOf(this.getAttributes().get("height"));
		}
		int row=startRow+1;
		int col=startCol;
		if(data.get(this.startRow, startCol)==null){
			CellData cd=new CellData();
			cd.setValue(this.getAttributes().get("title"));
			cd.appendExAtt("show_in_grid", false);
			cd.setEnable(enable);
			data.set(this.startRow, startCol, cd);
			if(headerStyle!=null)data.setStyle(this.startRow, startCol, headerStyle);
		}
		CellData d=new CellData();
		d.setValue(getMsg());
		d.setEnable(enable);
		data.set(row,col,d);
		if(data.getStyle(row,col)!=null){
			data.getStyle(row, col).copyWithoutType(style);
		}else{
			data.setStyle(row,col, style.copy());
		}
		// Width and height are set even when the attributes are absent, which passes null.
		data.getStyle(row, col).setWidth(width);
		data.getStyle(row, col).setHeight(height);
		// Moves this cell down one row for the next call.
		startRow++;
		if(para.get("type")!=null){
			String type=para.get("type");
			String format=para.get("format");
			if(format!=null && data!=null){
				Style style1=data.getStyle(row, col);
				if(style1==null){
					style1=new Style();
					data.setStyle(row, col, style1);
				}
				style1.setType(type);
				style1.setFormat(format);
			}
		}
	}
	
	public int headerLines(){
		// Evaluates "startRow" through the function utility, truncates it and adds 1 for the title
		// row; without it the result is 1.
		return (int)Double.parseDouble(this.getAttributes().get("startRow")==null?"0":String.valueOf(FunctionUtil.invokeFunction(this.getAttributes().get("startRow"), null, dsManager, context)))+1;
	}
	
	/**
	 * Always reports itself as a header.
	 */
	public boolean isHeader(){
		return true;
	}
	
}
