/*
 * Builds a grid of cells row by row for PDF export. addRow opens a new row and every addCell
 * appends to the last opened row, so addRow must come before the first cell. setSpan gives the
 * anchor cell its spans and hides the cells it covers. Covered cells stay in the grid, so row and
 * column indexes do not shift.
 */
package cn.veldetro.report.export;

import cn.veldetro.report.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * PDFExport使用的表格，与HtmlTable对应，单元格带Style对象
 */
public class PDFTable {
	/**
	 * Rows can differ in length, and nothing pads them.
	 */
	private List<List<HtmlCell>> cells = new ArrayList<List<HtmlCell>>();
	
	private String title;
	
	public List<List<HtmlCell>> getCells() {
		return cells;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void addRow() {
		this.cells.add(new ArrayList<HtmlCell>());
	}

	public void addCell(HtmlCell cell) {
		// With no row added yet, size() - 1 is -1 and get throws IndexOutOfBoundsException.
		this.cells.get(this.cells.size() - 1).add(cell);
	}
	
	public void addCell(String content) {
		addCell(content, null);
	}
	
	public void addCell(String content, String tooltip) {
		HtmlCell cell = new HtmlCell();
		cell.setContent(content);
		cell.setTooltip(tooltip);
		addCell(cell);
	}
	
	public void addStyleCell(String content, Style style) {
		HtmlCell cell = new HtmlCell();
		cell.setContent(content);
		cell.setStyle(style);
		addCell(cell);
	}
	
	/**
	 * 合并单元格，被覆盖的单元格不再显示
	 */
	public void setSpan(int row, int col, int rowspan, int colspan) {
		// An anchor outside the grid is ignored without error; negative row or col are not
		// checked.
		if(row >= this.cells.size() || col >= this.cells.get(row).size()) {
			return;
		}
		// Both loops stop at the existing rows and row lengths, so a span that runs past the grid
		// hides only cells that exist. Example: row 0, col 1, rowspan 2, colspan 2 hides (0,2),
		// (1,1) and (1,2).
		for(int i = row; i < row + rowspan && i < this.cells.size(); i++) {
			List<HtmlCell> list = this.cells.get(i);
			for(int j = col; j < col + colspan && j < list.size(); j++) {
				if(i != row || j != col) {
					list.get(j).setDisplay(false);
				}
			}
		}
		HtmlCell cell = this.cells.get(row).get(col);
		// The anchor keeps the requested spans even when the hidden area was clipped.
		cell.setRowspan(rowspan);
		cell.setColspan(colspan);
	}
	
	public static class HtmlCell {
		private String content;
		private Style style;
		private String tooltip;
		/**
		 * rowspan and colspan stay 0 on cells that setSpan never anchored.
		 */
		private int rowspan;
		private int colspan;
		/**
		 * setSpan clears this on covered cells so renderers can skip them.
		 */
		private boolean display = true;
		
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public Style getStyle() {
			return style;
		}
		public void setStyle(Style style) {
			this.style = style;
		}
		public String getTooltip() {
			return tooltip;
		}
		public void setTooltip(String tooltip) {
			this.tooltip = tooltip;
		}
		public int getRowspan() {
			return rowspan;
		}
		public void setRowspan(int rowspan) {
			this.rowspan = rowspan;
		}
		public int getColspan() {
			return colspan;
		}
		public void setColspan(int colspan) {
			this.colspan = colspan;
		}
		public boolean isDisplay() {
			return display;
		}
		public void setDisplay(boolean display) {
			this.display = display;
		}
	}
}
