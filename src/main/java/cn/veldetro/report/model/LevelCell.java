/*
 * Lays out a cross header from the data source's current record, so each initData call handles one
 * record and the source must already be positioned. Each comma-separated field in "level" gets one
 * cell. With "verticality" the levels fill one row per call across columns; otherwise they fill
 * one column per call down rows. For each level an open merge region is kept for the current
 * value. When the value changes, the region is closed at the previous position, added to mdata and
 * replaced. When the source has no next record, the open regions are closed at the current
 * position. currentRow, currentCol and mergeDataMap carry over between calls on the same instance.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.Style;
import cn.veldetro.report.chart.StyleManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 做交叉式表头，计算mergeData时稍微有点麻烦
 * */
public class LevelCell extends DefaultCell{
	/**
	 * Set in the constructor; getDataSource reads it.
	 */
	protected DataSourceManager dsManager;
	
	private int currentRow;
	private int currentCol;
	
	/**
	 * Level index to a map of value to open merge region; the inner map is cleared whenever a new
	 * value starts, so it holds one region at a time.
	 */
	private Map<Integer,Map<String,MergeData>> mergeDataMap=new HashMap<Integer,Map<String,MergeData>>();
	
	public LevelCell(DataSourceManager dm) {
		super(dm);
		this.dsManager=dm;
	}

	

	/**
	 * 进行初始化.
	 */
	public void initData(ReportData data,List<MergeData> mdata,StyleManager sMar){
		
		
		Style style=sMar==null?Style.getDefault():sMar.getStyle(this.getAttributes().get("class"))==null?Style.getDefault():sMar.getStyle(this.getAttributes().get("class"));

		// "level" must be present; its order gives the column order (vertical) or row order
		// (horizontal).
		String []levels=this.getAttributes().get("level").split(",");
		ReportDataSource rd=this.getDataSource();
		
		if(levels.length>0){
			String orientation=this.getAttributes().get("orientation");
			if("verticality".equals(orientation)){
				for(int i=0;i<levels.length;i++){
					CellData d=new CellData();
					d.setValue(rd.current().get(levels[i]));
					data.set(startRow+currentRow, startCol+i, d);
					data.setStyle(startRow+currentRow, startCol+i, style);
					if(mergeDataMap.get(i)==null){
						Map<String,MergeData> map=new HashMap<String,MergeData>();
						MergeData dat=new MergeData();
						
						dat.setStartCol(data.getCurrentColumnNumber(startRow+currentRow,startCol+i));
						dat.setStartRow(startRow+currentRow);
						
						map.put(String.valueOf(rd.current().get(levels[i])), dat);
						mergeDataMap.put(i, map);
					}else{
						Map<String,MergeData> map=mergeDataMap.get(i);
						// Values A, A, B in rows 0–2: A's region opens at row 0, and when B
						// appears at row 2 it closes with endRow 1 and B's opens at row 2.
						if(map.get(String.valueOf(rd.current().get(levels[i])))==null){
							Set<String> keys=map.keySet();
							for(String key:keys){
								MergeData dat=map.get(key);
								dat.setEndCol(data.getCurrentColumnNumber(startRow+currentRow,startCol+i));
								dat.setEndRow(startRow+currentRow-1);
								mdata.add(dat);
							}
							map.clear();
							MergeData dat=new MergeData();
							dat.setStartCol(data.getCurrentColumnNumber(startRow+currentRow,startCol+i));
							dat.setStartRow(startRow+currentRow);
							map.put(String.valueOf(rd.current().get(levels[i])), dat);
						}
						// On the last record the open region ends at the current row and is
						// emitted.
						if(!rd.hasNext()){
							Set<String> keys=map.keySet();
							for(String key:keys){
								MergeData dat=map.get(key);
								
								dat.setEndCol(data.getCurrentColumnNumber(startRow+currentRow,startCol+i));
								dat.setEndRow(startRow+currentRow);
								mdata.add(dat);
							}
						}					
					}			
				}
				currentRow++;
			}else{
				for(int i=0;i<levels.length;i++){
					CellData d=new CellData();
					d.setValue(rd.current().get(levels[i]));
					data.set(startRow+i, startCol+currentCol, d);
					data.setStyle(startRow+i, startCol+currentCol, style);
					if(mergeDataMap.get(i)==null){
						Map<String,MergeData> map=new HashMap<String,MergeData>();
						MergeData dat=new MergeData();
						
						dat.setStartCol(data.getCurrentColumnNumber(startRow+i,startCol+currentCol));
						dat.setStartRow(startRow+i);
						
						map.put(String.valueOf(rd.current().get(levels[i])), dat);
						mergeDataMap.put(i, map);
					}else{
						Map<String,MergeData> map=mergeDataMap.get(i);
						if(map.get(String.valueOf(rd.current().get(levels[i])))==null){
							Set<String> keys=map.keySet();
							for(String key:keys){
								MergeData dat=map.get(key);
								// On a value change the closed region ends one column before the
								// current one.
								dat.setEndCol(data.getCurrentColumnNumber(startRow+i,startCol+currentCol-1));
								dat.setEndRow(startRow+i);
								mdata.add(dat);
							}
							map.clear();
							MergeData dat=new MergeData();
							dat.setStartCol(data.getCurrentColumnNumber(startRow+i,startCol+currentCol));
							dat.setStartRow(startRow+i);
							map.put(String.valueOf(rd.current().get(levels[i])), dat);
						}
						if(!rd.hasNext()){
							Set<String> keys=map.keySet();
							for(String key:keys){
								MergeData dat=map.get(key);
								
								dat.setEndCol(data.getCurrentColumnNumber(startRow+i,startCol+currentCol));
								dat.setEndRow(startRow+i);
								mdata.add(dat);
							}
						}					
					}				
				}
				currentCol++;
			}
		}
	}
	
	

	public ReportDataSource getDataSource() {
		return this.dsManager.getDataSource(this.getAttributes().get("ds"));
	}
	
	
	
	public void setAttribute(Map<String, String> para) {
		super.setAttribute(para);
	}
	
	public int headerLines() {
		// Counts the levels only when the cell is a header; "verticality" returns the negative of
		// levels plus startCol.
		int headerSize=this.isHeader()?this.getAttributes().get("level").split(",").length:0;
		return "verticality".equals(this.getAttributes().get("orientation"))?-1*(headerSize+startCol):headerSize+startRow;
	}
	
	
}
