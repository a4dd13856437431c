/*
 * Holds a report's grid of cells as a list of row lists, plus a separate sparse map of styles
 * keyed by row and then column. set grows the grid on demand through initCap and pads new cells
 * with empty-string values. get returns null instead of throwing for any position outside the
 * grid.
 */
package cn.veldetro.report;

import cn.veldetro.report.model.CellData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportData{
	
	private List<List<CellData>> data;
	
	
	private Map<Integer,Map<Integer,Style>> styleMap = new HashMap<Integer,Map<Integer,Style>>();
	
	public ReportData(){
		this.data = new ArrayList<List<CellData>>();
	}
	
	public ReportData(int rows,int cols){
		this.data = new ArrayList<List<CellData>>(rows);
		for(int i=0;i<rows;i++){
			List<CellData> tmp = new ArrayList<CellData>(cols);
			for(int j=0;j<cols;j++){
				CellData d = new CellData();
				d.setValue("");
				tmp.add(d);
			}
			data.add(tmp);
		}
	}
	
	/**
	 * Only presizes capacity; the grid has zero rows until set adds some.
	 */
	public ReportData(int rows){
		this.data = new ArrayList<List<CellData>>(rows);
	}
	
	public void set(int row,int col,CellData value){
		initCap(row, col);
		data.get(row).set(col, value);
	}
	
	public int getRows(){
		return data.size();
	}
	
	public int getCols(int row){
		return data.get(row) == null?0:data.get(row).size();
	}
	
	public List<CellData> getRowData(int row){
		return data.get(row);
	}
	
	public CellData get(int row,int col){
		// Any out-of-range row or column throws inside the try, and the catch turns that into
		// null.
		try{
		return data.get(row)==null?null:data.get(row).get(col);
		}catch(Exception e){
			return null;
		}
	}
	
	public void setStyle(int row,int col,Style style){
		if(styleMap.get(row) == null){
			Map<Integer,Style> m = new HashMap<Integer,Style>();
			m.put(col, style);
			styleMap.put(row, m);
		}else{
			styleMap.get(row).put(col, style);
		}
	}
	
	public Style getStyle(int row,int col){
		return styleMap.get(row)==null?null:styleMap.get(row).get(col);
	}
	
	/**
	 * Maps a logical column to a display column by counting each earlier cell that holds a List as
	 * that list's size: with col 3 and a four-element list at column 1, the result is 3 + 3 = 6,
	 * while an empty list pulls it back by one.
	 */
	public int getCurrentColumnNumber(int row,int col){
		int retCol = col;
		if(data.get(row)!=null){
			for(int i=0;i<col;i++){
				if(data.get(row).get(i).getValue() instanceof List){
					List<Object> l = (List<Object>)data.get(row).get(i).getValue();
					retCol += l.size() - 1;
				}
			}
			return retCol;
		}else{
			return col;
		}
	}
	
	
	/**
	 * Ensures that data[rows][cols] exists. For example, initCap(2,1) on an empty grid appends
	 * three rows, but only row 2 gets two empty cells; rows 0 and 1 stay empty lists until set
	 * reaches them.
	 */
	private void initCap(int rows,int cols){
		if(data.size()>rows){
			if(data.get(rows).size()>cols){
				return;
			}else{
				for(int i=data.get(rows).size();i<cols+1;i++){
					CellData d = new CellData();
					d.setValue("");
					data.get(rows).add(d);
				}
				return;
			}
		}else{
			for(int i=data.size();i<rows+1;i++){
				List<CellData> tmp = new ArrayList<CellData>();
				data.add(tmp);
			}
			for(int i=0;i<cols+1;i++){
				CellData d = new CellData();
				d.setValue("");
				data.get(rows).add(d);
			}
		}
	}

	public List<List<CellData>> getData() {
		return data;
	}

}
