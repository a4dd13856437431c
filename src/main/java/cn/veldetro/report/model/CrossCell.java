/*
 * Builds a cell that spans several rows and columns. setAttribute parses the spans, which may be
 * function expressions evaluated against the cell's message. initData then records one merge
 * region and blanks the covered positions before the DefaultCell logic writes the anchor value.
 * setAttribute must run before initData, because until then both spans are 0.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.chart.StyleManager;
import cn.veldetro.report.function.FunctionUtil;

import java.util.List;
import java.util.Map;

public class CrossCell extends DefaultCell {
	private int colSpan;// 跨列数
	private int rowSpan;// 跨行数

	/**
	 * 构造方法
	 * 
	 * @param dm
	 *            DataSourceManager
	 */
	public CrossCell(DataSourceManager dm) {
		super(dm);
	}

	/**
	 * 设置数据对象的值
	 * 
	 * @param data
	 *            ReportData
	 * @param mdata
	 *            List
	 * @param sMar
	 *            StyleManager
	 */
	public void initData(ReportData data, List<MergeData> mdata,
			StyleManager sMar) {
		// The merge region is inclusive: a cell at (2,3) with rowSpan 2 and colSpan 3 records rows
		// 2 to 3 and columns 3 to 5.
		MergeData md = new MergeData();
		md.setStartRow(startRow);
		md.setStartCol(startCol);
		md.setEndRow(startRow + rowSpan - 1);
		md.setEndCol(startCol + colSpan - 1);
		mdata.add(md);
		// Each covered row below the anchor gets an empty CellData across the full span width; the
		// anchor row is handled separately so its first column is left for super.initData.
		for (int i = startRow + 1; i <= startRow + rowSpan - 1; i++) {
			for (int j = startCol; j <= startCol + colSpan - 1; j++) {
				CellData d = new CellData();
				d.setValue("");
				data.set(i, j, d);
			}
		}
		if (colSpan > 1) {// 添加偏移信息
			for (int j = startCol + 1; j <= startCol + colSpan - 1; j++) {
				CellData d = new CellData();
				d.setValue("");
				data.set(startRow, j, d);
			}
		}
		// Runs after the blanking so the value DefaultCell writes at the anchor is not overwritten
		// by an empty cell.
		super.initData(data, mdata, sMar);
		// includeWidth goes onto a neighbouring cell: one row up for verticality, one column left
		// for horizontal, otherwise the anchor itself. That position must already hold a CellData.
		if (getAttributes().get("includeWidth") != null) {
			int row = startRow;
			int col = startCol;
			if ("verticality".equals(getAttributes().get("orientation"))) {
				row--;
			} else if ("horizontal".equals(getAttributes().get("orientation"))) {
				col--;
			}

			data.get(row, col).getExternalAtts()
					.put("includeWidth", getAttributes().get("includeWidth"));
		}

	}

	/**
	 * 设置对象的属性
	 * 
	 * @param para
	 *            Map
	 */
	public void setAttribute(Map<String, String> para) {
		super.setAttribute(para);
		// super.setAttribute must come first because getMsg reads the stored map. Results are
		// truncated, so 2.7 gives 2, and a missing attribute gives 1.
		colSpan = (int) Double.parseDouble(getAttributes().get("colSpan") == null ? "1"
				: String.valueOf(FunctionUtil.invokeFunction(getAttributes()
						.get("colSpan"), getMsg(), dsManager, context)));
		rowSpan = (int) Double.parseDouble(getAttributes().get("rowSpan") == null ? "1"
				: String.valueOf(FunctionUtil.invokeFunction(getAttributes()
						.get("rowSpan"), getMsg(), dsManager, context)));
	}

	/*
	 * 返回表头的行数
	 */
	public int headerLines() {
		// Vertical cells return a negative column extent, -(colSpan+startCol). Other cells return
		// the first row after the span, for example startRow 1 with rowSpan 2 gives 3.
		return "verticality".equals(getAttributes().get("orientation")) ? 0
				- (colSpan + startCol) : rowSpan + startRow;
	}

}
