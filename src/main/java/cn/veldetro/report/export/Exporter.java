/*
 * Abstract base for report exporters. Subclasses write a report or report group to a path,
 * optionally synchronously, expose the output as a stream, and accept cell and report listeners.
 * The static helper groups body cells by data source, and each grouped cell keeps its original
 * column index.
 */
package cn.veldetro.report.export;

import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.ds.listeners.ReportCellListener;
import cn.veldetro.report.ds.listeners.ReportListener;
import cn.veldetro.report.model.Cell;
import cn.veldetro.report.model.Report;
import cn.veldetro.report.model.ReportGroup;
import cn.veldetro.report.query.Query;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *   报表导出接口
 *
 */
public abstract class Exporter {
	
	public Exporter(Report report) {
		
	}
	
	public Exporter(ReportGroup group) {
		
	}
	
	/**
	 * 导出报表,方法内部执行查询操作,无需预查询
	 * @param path  导出路径
	 */
	public abstract void export(String path, boolean isSync);
	
	/**
	 * 导出报表,方法内部执行查询操作,无需预查询
	 * @param path  导出路径
	 */
	public abstract void export(String path);
	
	public abstract InputStream getInputStream();
	
	public abstract void setHeader(int startRow, int startCol);
	
	public abstract String getExtension();
	
	public abstract void setReportCellListener(ReportCellListener reportCellListener);
	
	public abstract ReportCellListener getReportCellListener();
	
	public abstract void setReportListener(ReportListener reportListener);
	
	public abstract ReportListener getReportListener();
	
	public abstract void query(List<Query> querys, Report report);
	
	/**
	 * Walks the body cells in order and wraps each one with its index as the column. Cells that
	 * share a data source end up in one list in column order. For example, sources A, B, A give
	 * A→[0,2] and B→[1]. An empty list gives an empty map.
	 */
	public static Map<ReportDataSource, List<InnerCell>> classifyCells(List<Cell> bodys){
		Map<ReportDataSource, List<Exporter.InnerCell>> cells = new HashMap<>();
		for(int i = 0; i < bodys.size(); i ++){
			Exporter.InnerCell cell = new Exporter.InnerCell();
			cell.setCell(bodys.get(i));
			cell.setColumn(i);
			// Calls setStart on the caller's own cell with 0 and the column index, so the cells in
			// the passed list are changed.
			bodys.get(i).setStart(0, i);
			if(cells.get(bodys.get(i).getDataSource()) == null){
				List<Exporter.InnerCell> cellList = new ArrayList<>();
				cellList.add(cell);
				cells.put(bodys.get(i).getDataSource(), cellList);
			}else{
				cells.get(bodys.get(i).getDataSource()).add(cell);
			}
		}
		
		return cells;
	}
	
	
	/**
	 * Pairs a cell with the index it had in the list given to classifyCells.
	 */
	public static class InnerCell{
		
		private int column;
		
		private Cell cell;

		public int getColumn() {
			return column;
		}

		public void setColumn(int column) {
			this.column = column;
		}

		public Cell getCell() {
			return cell;
		}

		public void setCell(Cell cell) {
			this.cell = cell;
		}
		
		
		
	}
}
