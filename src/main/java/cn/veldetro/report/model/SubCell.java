/*
 * Renders a sub-report named by the "path" attribute into the caller's ReportData. It first stores
 * the "sub" names, paired with the cell message's comma-separated parts, in a "parent" value of
 * the shared context. It then parses the sub-report with that context and fills a local ReportData
 * by stepping its data sources row by row. Finally it copies cells, styles and merge regions into
 * the caller's data, offset by currentrow and currentcol. currentrow grows after each call, so
 * repeated calls place their blocks one below another; initData is synchronized because it updates
 * these fields.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.XMLParser;
import cn.veldetro.report.chart.StyleManager;
import cn.veldetro.report.web.IContextValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubCell extends DefaultCell{
	/**
	 * Zero means unset: the first call takes startRow and startCol from the attributes, or 0 if
	 * they are absent.
	 */
	private int currentrow = 0;
	private int currentcol = 0;
	
	public SubCell(DataSourceManager dm) {
		super(dm);
	}
	
	@Override
	public synchronized void initData(ReportData data, List<MergeData> mdata, StyleManager mar){
		InputStream is = SubCell.class.getClassLoader().getResourceAsStream(this.getAttributes().get("path"));
		
		// The Parent value is created once per context and reused, so later calls overwrite its
		// keys.
		IContextValue p = context.getValue("parent");
		if(p==null){
			p=new Parent();
			context.addValue(p);
		}
		
		// For example, sub "a,b" with message "1" stores a = "1" and b = "", since missing parts
		// become empty strings.
		String[] subs = this.getAttributes().get("sub").split(",");
		String[] value = String.valueOf(this.getMsg()).split(",");
		for(int i=0;i<subs.length;i++)
			p.put(subs[i],i<value.length?value[i]:"");
		
		ReportData rdata = new ReportData();
		List<MergeData> mdata1 = new ArrayList<MergeData>();
		
		if(currentrow==0)
			currentrow = Integer.parseInt(this.getAttributes().get("startRow")==null?"0":this.getAttributes().get("startRow"));
		
		if(currentcol==0)
			currentcol = Integer.parseInt(this.getAttributes().get("startCol")==null?"0":this.getAttributes().get("startCol"));
		
		XMLParser parser = new XMLParser(is,this.context);
		Report report = parser.getReport();
		List<Cell> cells = report.getBody();
		
		
		//scanDS
		Map<ReportDataSource, List<Cell>> cellMap = new HashMap<ReportDataSource, List<Cell>>();
		for(Cell c: cells){
			if(cellMap.get(c.getDataSource())==null){
				List<Cell> list = new ArrayList<Cell>();
				cellMap.put(c.getDataSource(), list);
			}
			cellMap.get(c.getDataSource()).add(c);
			
			// Every sub-report body cell needs numeric startRow and startCol attributes, or
			// parseInt throws.
			int row = Integer.parseInt(c.getAttributes().get("startRow"));
			int col = Integer.parseInt(c.getAttributes().get("startCol"));
			
			c.setStart(rdata.getRows()+row, col);
		}
		
		//reset ds
		for(Map.Entry<ReportDataSource, List<Cell>> entry: cellMap.entrySet()){
			if(entry.getKey()!=null)
				try {
					entry.getKey().reset();
				} catch (Throwable e) {
					e.printStackTrace();
				}
		}
		
		//fill rdata
		int size = cellMap.size();
		Set<ReportDataSource> keys = cellMap.keySet();
		
		// Each pass advances every remaining source one row and renders its cells. When a source
		// is exhausted it is removed, and the break restarts iteration, because keys is a live
		// view of cellMap. Cells without a source are rendered once, and the loop ends when no
		// group is left.
		while(size>0){
			for(ReportDataSource key : keys){
				if(key!=null){
					if(!key.hasNext()){
						size--;
						cellMap.remove(key);
						break;
					}
					
					key.next();
				}
				
				for(Cell ce: cellMap.get(key)){
					ce.initData(rdata,mdata1,report.getStyleMar());
				}
				
				if(key==null){
					cellMap.remove(null);
					size--;
					break;
				}
			}
		}
		
		//fill data
		for(int i=0;i<rdata.getRows();i++){
			List<CellData> list = rdata.getRowData(i);
			for(int j=0;j<list.size();j++){
				// For example, with currentrow 5 and currentcol 2, sub-report cell (0,1) lands at
				// (5,3).
				data.set(currentrow + i, currentcol+j,list.get(j));
				data.setStyle(currentrow + i, currentcol+j,rdata.getStyle(i,j));
			}
		}
		
		//fill mdata
		for(MergeData d : mdata1){
			// Merge regions get the same row and column offset before joining the caller's list.
			d.setStartRow(d.getStartRow()+currentrow);
			d.setEndRow(d.getEndRow()+currentrow);
			d.setStartCol(d.getStartCol()+currentcol);
			d.setEndCol(d.getEndCol()+currentcol);
			mdata.add(d);
		}
		
		// The next call writes directly below this block.
		currentrow+=rdata.getRows();
	}
	
	/**
	 * Registered in the context under the key "parent", mapping each "sub" name to its matching
	 * message part.
	 */
	private class Parent implements IContextValue{
		private Map<String, Object> map = new HashMap<String, Object>();
		
		public Object get(String key) {
			return map.get(key);
		}

		public void put(String key, Object obj) {
			map.put(key, obj);
		}

		@Override
		public String getKey() {
			return "parent";
		}

		@Override
		public Map<String, Object> getValues() {
			return map;
		}
	}
}
