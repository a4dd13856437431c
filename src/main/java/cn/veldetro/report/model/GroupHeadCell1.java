/*
 * Builds a multi-level grouped header from a data source. Each record's values for the
 * comma-separated fields in "value" form a path, and the paths are merged into a tree whose nodes
 * are distinct prefixes. The tree is laid out down rows by default, or across columns when
 * "orientation" is "horizontal". Each node spans as many cells as it has leaves, and every span
 * wider than one cell adds a merge region to mdata.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.Style;
import cn.veldetro.report.chart.StyleManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupHeadCell1 extends DefaultCell{

	
	public GroupHeadCell1(DataSourceManager dm) {
		super(dm);
	}

	public synchronized void initData(ReportData data,List<MergeData> mdata,StyleManager sMar){
		ReportDataSource ds=dsManager.getDataSource(this.getAttributes().get("ds"));
		// Records are read from the clone returned here rather than from the instance the manager
		// handed out.
		if(ds!=null) ds=ds.clone();
		// Uses the default style when there is no StyleManager or the "class" has no style; the
		// copy lets the width and height set below stay on this cell.
		Style style=(sMar==null?Style.getDefault():sMar.getStyle(this.getAttributes().get("class"))==null?Style.getDefault():sMar.getStyle(this.getAttributes().get("class"))).copy();
		if(this.getAttributes().get("width")!=null){
			style.setWidth(this.getAttributes().get("width"));
		}
		if(this.getAttributes().get("height")!=null){
			style.setHeight(this.getAttributes().get("height"));
		}
		if(ds!=null){
			// Field order gives the tree levels: "region,city" puts each city under its region.
			String [] names=this.getAttributes().get("value").split(",");
			List<List<String>> nameList=new ArrayList<List<String>>();
			while(ds.hasNext()){
				Map<String, Object> record=ds.next();
				List<String> inner=new ArrayList<String>();
				nameList.add(inner);
				for(int i=0;i<names.length;i++){
					// A field missing from the record becomes the text "null" and still forms a
					// node.
					inner.add(String.valueOf(record.get(names[i])));
				}
			}
			// The root has a null title and is never written; only its children and their
			// descendants become cells.
			GTree tree=initTree(nameList);
			System.out.println(tree);
			boolean horizontal="horizontal".equals(this.getAttributes().get("orientation"));
			if(!horizontal){
				int rows=0;
				for(GTree t:tree.children){
					// Each top-level group starts directly below the previous one, offset by the
					// leaf count returned for it.
					rows+=fillDataV(data,mdata,startRow+rows,startCol, t,style);
				}
				System.out.println(data);
				return;
			}else{
				int cols=0;
				for(GTree t:tree.children){
					cols+=fillDataH(data,mdata,startRow,startCol+cols, t,style);
				}
				return;
			}
			
		}
	}
	
	
	/**
	 * Writes the node title at (startRow, startCol) and merges it over its leaf count of columns,
	 * then places the children one row lower, side by side from startCol. For A with children B
	 * (leaf) and C (children D, E), A spans 3 columns, B lands at startCol and C at startCol+1
	 * spanning 2. Returns the span so the caller can advance.
	 */
	private int fillDataH(ReportData data,List<MergeData> mdata,int startRow,int startCol,GTree t,Style style){
		int colSpan=calcSize(t);
		if(colSpan>1){
			MergeData md=new MergeData();
			md.setStartRow(startRow);
			md.setStartCol(startCol);
			md.setEndRow(startRow);
			md.setEndCol(startCol+colSpan-1);
			mdata.add(md);
		}
		CellData cd=new CellData();
		cd.setValue(t.title);
		cd.setEnable(this.enable);
		
		data.set(startRow, startCol, cd);
		data.setStyle(startRow, startCol, style.copy());
		int cols=0;
		if(t.children.size()>0){
			for(GTree t1:t.children){
				cols+=fillDataH(data,mdata, startRow+1, startCol+cols, t1,style);
			}
			return colSpan;
		}
		return colSpan;
	}
	
	/**
	 * Mirror of fillDataH: the node spans its leaf count of rows, and the children go one column
	 * to the right, stacked from startRow.
	 */
	private int fillDataV(ReportData data,List<MergeData> mdata,int startRow,int startCol,GTree t,Style style){
		int rowSpan=calcSize(t);
		if(rowSpan>1){
			MergeData md=new MergeData();
			md.setStartRow(startRow);
			md.setStartCol(startCol);
			md.setEndRow(startRow+rowSpan-1);
			md.setEndCol(startCol);
			mdata.add(md);
		}
		CellData cd=new CellData();
		cd.setValue(t.title);
		cd.setEnable(this.enable);
		data.set(startRow, startCol, cd);
		
		data.setStyle(startRow, startCol, style.copy());
		int rows=0;
		if(t.children.size()>0){
			for(GTree t1:t.children){
				rows+=fillDataV(data,mdata, startRow+rows, startCol+1, t1,style);
			}
			return rowSpan;
		}
		return rowSpan;
	}
	
	/**
	 * A leaf counts as 1 and an inner node as the sum of its children, so a node's span equals its
	 * leaf count.
	 */
	private int calcSize(GTree t){
		int size=0;
		if(t.children.size()>0){
			for(GTree tree: t.children){
				size+=calcSize(tree);
			}
			return size;
		}
		return 1;
	}
	
	private GTree initTree(List<List<String>> nameList) {
		GTree tree=new GTree(null);
		for(List<String> names: nameList){
			init(names.iterator(),tree);
		}
		return tree;
	}

	/**
	 * Walks one path, reusing a sibling with an equal title (equals compares titles only) and
	 * otherwise appending. Paths [A,X], [B,Y], [A,Z] give root children A(X, Z) and B(Y), in
	 * first-seen order.
	 */
	private void init(Iterator<String> iter,GTree tree){
		if(iter.hasNext()){
			String name=iter.next();
			if(tree.children.indexOf(new GTree(name))!=-1){
				init(iter,tree.children.get(tree.children.indexOf(new GTree(name))));
			}else{
				GTree t=new GTree(name);
				tree.children.add(t);
				init(iter,t);
			}
		}
	}
	
	/**
	 * Returns no source; initData looks up its own source from dsManager using the "ds" attribute.
	 */
	public ReportDataSource getDataSource() {
		return null;
	}
	
	public static class GTree{
		String title;
		List<GTree> children=new ArrayList<GTree>();
		
		public boolean equals(Object obj) {
			if(!(obj instanceof GTree)) return false;
			GTree t=(GTree)obj;
			return title.equals(t.title);
		}
		
		public GTree(String title){
			this.title=title;
		}
		
		@Override
		public String toString() {
			return title+":"+children;
		}
	}
}
