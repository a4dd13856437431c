/*
 * Writes one spreadsheet formula into a cell by rewriting a range template such as SUM(a:b) into
 * A1-style references. The two endpoints are evaluated as functions and combined with the cell's
 * own column or row. CrossCell's initData is replaced, so no merge region is recorded and no cells
 * are blanked. Only a message that matches the range pattern writes anything.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.Style;
import cn.veldetro.report.chart.StyleManager;
import cn.veldetro.report.function.FunctionUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaCell extends CrossCell {

	/**
	 * 构造方法
	 * 
	 * @param dm
	 *            DataSourceManager
	 */
	public FormulaCell(DataSourceManager dm) {
		super(dm);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#initData(cn.veldetro.report.ReportData,
	 * java.util.List, cn.veldetro.report.chart.StyleManager)
	 */
	public void initData(ReportData data, List<MergeData> mdata,
			StyleManager sMar) {
		// Type and format are placed on a new Style filled from the class style, so the class
		// style itself is not modified.
		Style style = sMar == null?Style.getDefault():(sMar.getStyle(getAttributes().get("class"))==null?Style.getDefault():sMar.getStyle(getAttributes().get("class")));
		if (getAttributes().get("type") != null) {// 添加格式
			String type = getAttributes().get("type");
			String format = getAttributes().get("format");
			if (format != null && data != null) {
				Style s = new Style();
				s.copyWithoutType(style);
				s.setType(type);
				s.setFormat(format);
				style = s;
			}
		}
		
		
		// The greedy groups split at the last colon, and the whole message must match, as SUM(x:y)
		// does.
		Pattern p = Pattern.compile(".+\\((.+):(.+)\\)");
		String value = String.valueOf(getMsg());
		Matcher m = p.matcher(value);
		if (m.matches()) {
			String from = m.group(1);
			String to = m.group(2);
			// Verticality fixes the column at startCol and treats the endpoints as 0-based rows,
			// so startCol 2 with endpoints 0 and 4 gives SUM(C1:C5).
			if ("verticality".equals(getAttributes().get("orientation"))) {
				value = value.substring(0, m.start(1)) + int2Column(startCol)
						+ ((int) Double.parseDouble(String
								.valueOf(FunctionUtil.invokeFunction(from,
										value, dsManager, context))) + 1) + value.substring(m.end(1));// 后面比前面大1
				// The to part is replaced by cutting its length plus one character off the end, so
				// the message must end with ) immediately after it. Its function receives the
				// partly rewritten value as input.
				value = value.substring(0, value.length() - to.length() - 1) + int2Column(startCol)
						+ ((int) Double.parseDouble(String
								.valueOf(FunctionUtil.invokeFunction(to, value,
										dsManager, context))) + 1) + ")";// 后面比前面大1
			} else {
				// Otherwise the endpoints are 0-based columns on row startRow+1, so startRow 0
				// with endpoints 1 and 3 gives SUM(B1:D1).
				value = value.substring(0, m.start(1))
						+ int2Column((int) Double.parseDouble(String
										.valueOf(FunctionUtil.invokeFunction(
												from, value, dsManager,
												context)))) + (startRow + 1) + value.substring(m.end(1));// 后面比前面大1
				value = value.substring(0, value.length() - to.length() - 1) + int2Column((int) Double
						.parseDouble(String.valueOf(FunctionUtil
								.invokeFunction(to, value, dsManager, context))))
						+ (startRow + 1) + ")";// 后面比前面大1
			}
			// The leading = marks a formula; the style is set outright, replacing any style
			// already at that position.
			value = "=" + value;
			CellData d = new CellData();
			d.setValue(value);
			d.setEnable(enable);
			data.set(startRow, startCol, d);
			data.setStyle(startRow, startCol, style);
		}
	}

	/**
	 * 将从0开始的列序号转化为列字母（A、B、...、AA）
	 */
	public static String int2Column(int column) {
		// Bijective base 26: column 0 gives A, 25 gives Z, 26 gives AA and 27 gives AB.
		int system = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
		char[] digArr = new char[100];
		int col = column + 1;
		int ind = 0;
		int mod;
		for (; col > 0; col = (col - 1) / system) {
			mod = col % system;
			// A remainder of 0 stands for Z, and (col-1)/26 then carries correctly, so 26 gives a
			// single Z.
			if (mod == 0)
				mod = system;
			digArr[ind++] = dig2Char(mod);
		}
		StringBuffer bf = new StringBuffer(ind);
		for (int i = ind - 1; i >= 0; i--) {
			bf.append(digArr[i]);
		}
		return bf.toString();
	}

	/** 将1到26转化为字母A到Z */
	private static char dig2Char(int dig) {
		// 64 is the character code just before A, so 1 gives A and 26 gives Z.
		return (char) (64 + dig);
	}

}
