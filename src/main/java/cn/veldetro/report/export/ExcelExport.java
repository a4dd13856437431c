/*
 * Renders a Report, or each Report of a ReportGroup, into an HSSF (.xls) workbook and writes it to
 * a file or an in-memory stream. The export entry points create one sheet per report and call
 * init, which runs fillBody first for the heads and then for the body. fillBody has EngineManager
 * expand the cells into a ReportData grid and a merge list, then writes each value as text,
 * number, formula or reformatted date, with styles, comments, freeze panes, column widths and
 * merges. The workbook, the style cache and the next custom palette index are shared by every
 * sheet, so one instance builds one workbook. query resets data sources and builds a sheet without
 * writing it; export(path, true) then writes that workbook.
 */
package cn.veldetro.report.export;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.Style;
import cn.veldetro.report.ds.listeners.ReportCellListener;
import cn.veldetro.report.ds.listeners.ReportListener;
import cn.veldetro.report.engine.EngineManager;
import cn.veldetro.report.model.Cell;
import cn.veldetro.report.model.CellData;
import cn.veldetro.report.model.Report;
import cn.veldetro.report.model.ReportGroup;
import cn.veldetro.report.query.Query;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 表格类报表导出为Excel文件
 */
public class ExcelExport extends Exporter {
	/**
	 * Workbook that every sheet, style, font and palette colour is created in; a new empty one is
	 * used whenever no template was loaded.
	 */
	private HSSFWorkbook wb;
	/**
	 * Maps a source column index j to the largest number of values a cell in that column has been
	 * written with: 1 for a single value, or the list size for a list value.
	 */
	private Map<Integer, Integer> cellLength = new HashMap<Integer, Integer>();
	/**
	 * Sheet of a single report; set only by the non-group build paths, and setHeader freezes panes
	 * on it.
	 */
	private HSSFSheet sheet;
	/**
	 * Notified before and after each grid cell is written; the single-report paths replace it with
	 * the report's own listener.
	 */
	private ReportCellListener reportCellListener;
	private ReportListener reportListener;
	/**
	 * True when built from a ReportGroup, choosing the one-sheet-per-report path in exportImpl and
	 * getInputStream.
	 */
	private boolean isGroup;
	private ReportGroup group;
	private Report report;

	HSSFPatriarch p;

	/**
	 * Set after export(path) so that getInputStream writes the already built workbook instead of
	 * building the sheets again.
	 */
	boolean hasExport;

	/**
	 * 默认构造器
	 * @param report
	 *            待转换的源
	 */
	public ExcelExport(Report report) {
		// The template-less constructors start from an empty workbook, so each sheet is created by
		// the export paths.
		super(report);
		this.report = report;
		isGroup = false;
		wb = new HSSFWorkbook();
	}

	/**
	 * 使用模板构造导出器
	 * @param report
	 *            待转换的源
	 * @param path
	 *            模板路径
	 */
	public ExcelExport(Report report, String path) {
		super(report);
		this.report = report;
		isGroup = false;
		// Any failure opening or reading the template falls back to an empty workbook rather than
		// failing construction.
		try {
			wb = new HSSFWorkbook(new FileInputStream(path));
		} catch (Exception e) {
			// 不存在模板或者其它错误，使用空EXCEL作为报表模板
			e.printStackTrace();
			wb = new HSSFWorkbook();
		}
	}

	/**
	 * 默认构造器
	 * @param group
	 *            待转换的源
	 */
	public ExcelExport(ReportGroup group) {
		super(group);
		this.group = group;
		isGroup = true;
		wb = new HSSFWorkbook();
	}

	/**
	 * 使用模板构造导出器
	 * @param group
	 *            待转换的源
	 * @param path
	 *            模板路径
	 */
	public ExcelExport(ReportGroup group, String path) {
		super(group);
		this.group = group;
		isGroup = true;
		try {
			wb = new HSSFWorkbook(new FileInputStream(path));
		} catch (Exception e) {
			// 不存在模板或者其它错误，使用空EXCEL作为报表模板
			e.printStackTrace();
			wb = new HSSFWorkbook();
		}
	}

	/**
	 * 初始化报表核心区域
	 * @param sheet
	 *            使用的工作空间
	 * @param report
	 *            待转换的源
	 * @param sheetIndex
	 *            报表组指定
	 */
	private void init(HSSFSheet sheet, Report report, int sheetIndex,
			ReportData data, List<MergeData> mdata) {
		// 尝试获取取默认宽度
		if (report.attributes.get("defaultWidth") != null) {
			// This writes the shared default Style, so a width set by one report also applies to
			// any later cell without its own width.
			Style.getDefault().setWidth(report.attributes.get("defaultWidth"));
		}
		// Heads are filled before the body, and both passes use this patriarch for tooltip
		// comments.
		HSSFPatriarch p = sheet.createDrawingPatriarch();
		// 填充表头
		fillBody(report, sheet, report.getHeads(), 0, sheetIndex, data, mdata, p);
		fillBody(report, sheet, report.getBody(), 1, sheetIndex, data, mdata, p);
	}

	/**
	 * 填充表格数据
	 * 
	 * @param report
	 * @param sheet
	 * @param bodys
	 * @param startRow
	 * @param sheetIndex
	 */
	private void fillBody(Report report, HSSFSheet sheet, List<Cell> bodys,
			int startRow, int sheetIndex, ReportData data,
			List<MergeData> mdata, HSSFPatriarch p) {
		// Groups the cells by data source, sets freeze panes from header cells, lets EngineManager
		// expand the cells into data and mdata, and then writes each data row into the sheet
		// starting at row 0, reusing existing rows and cells. Sheet columns can differ from data
		// columns: a disabled cell gives up its column, and a list value spreads over several
		// columns.
		int currentRow = 0;
		Map<ReportDataSource, List<Exporter.InnerCell>> map = this
				.classifyCells(bodys);
		Map<ReportDataSource, List<Cell>> cells = new HashMap<ReportDataSource, List<Cell>>();
		for (Map.Entry<ReportDataSource, List<Exporter.InnerCell>> entry : map
				.entrySet()) {
			List<Cell> cel = new ArrayList<Cell>();
			for (Exporter.InnerCell c : entry.getValue()) {
				cel.add(c.getCell());
			}
			cells.put(entry.getKey(), cel);
		}
		// If several header cells set the same direction, the last one seen wins; for example
		// headerLines() of -2 freezes two columns, while 3 freezes three rows.
		int headH = 0, headV = 0;// 横向跨行和纵向跨列
		for (Cell c : bodys) {
			if (c.isHeader()) {
				if (c.headerLines() > 0) {
					headH = c.headerLines();
				} else if (c.headerLines() < 0) {
					headV = 0 - c.headerLines();
				}
			}
			c.setScript(report.getScript());
		}
		if (headV != 0 || headH != 0) {
			// The arguments are columns first and rows second, matching POI's
			// createFreezePane(colSplit, rowSplit).
			sheet.createFreezePane(headV, headH);
		}
		// 展开查询数据
		EngineManager manager = new EngineManager();
		manager.initReportData(cells, data, mdata, report);
		// The data sources are closed once expansion is done, because every later step reads only
		// data and mdata; a failed close is printed and the loop goes on.
		for (ReportDataSource key : cells.keySet()) {
			try {
				if (key != null) {
					key.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Comparing by reference makes the report listener fire only during the body pass, never
		// the heads pass.
		if (reportListener != null && bodys == report.getBody()) {
			reportListener.ReportCreated(data);
			reportListener.beforeExport(data);
		}
		for (int i = 0; i < data.getRows(); i++) {
			List<CellData> list = data.getRowData(i);
			HSSFRow row = sheet.getRow(currentRow);
			if (row == null)
				row = sheet.createRow(currentRow);
			List<Integer> heights = new ArrayList<Integer>();
			for (int k = 0; k < list.size(); k++) {
				if (data.getStyle(i, k) != null
						&& data.getStyle(i, k).getHeight() != null) {
					heights.add(Integer.parseInt(data.getStyle(i, k)
							.getHeight()));
				}
			}
			// Sorting ascending and then reversing puts the largest height first, so the row gets
			// the tallest height any of its cells asks for; heights of 15, 30 and 20 give 30
			// points.
			if (heights.size() > 0) {
				Collections.sort(heights);
				Collections.reverse(heights);
				row.setHeightInPoints(heights.get(0));
			}
			// colNum is the sheet column and j the data column; a disabled cell decrements colNum
			// so the next cell takes the same column.
			int colNum = -1;
			for (int j = 0; j < list.size(); j++) {
				int maxWidth = 0;
				++colNum;
				HSSFCell cell = row.getCell(colNum);
				if (cell == null)
					cell = row.createCell(colNum);
				CellData o = list.get(j);
				if (reportCellListener != null) {
					reportCellListener.beforeCreate(o, i, j, data);
				}
				// Character references are decoded before the value is checked, so a decoded text
				// that starts with "=" is written as a formula.
				if (o.getValue() instanceof String) {
					String os = (String) o.getValue();
					os = replaceSpecial(os);
					if (!o.isEnable()) {
						colNum--;
						continue;
					} 
					else if ((os.startsWith("="))) {
						// 为公式单元格则插入公式
						cell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
						// The leading "=" is dropped and the formula is upper-cased before it is
						// handed to POI.
						cell.setCellFormula(os.substring(1).toUpperCase());
						setStyle(cell, data.getStyle(i, j));
						if (data.getStyle(i, j) != null
								&& "number".equals(data.getStyle(i, j)
										.getType())) {
							HSSFDataFormat df = wb.createDataFormat();
							cell.getCellStyle().setDataFormat(
									df.getFormat(data.getStyle(i, j)
											.getFormat()));
						} else if (data.getStyle(i, j) != null
								&& "date".equals(data.getStyle(i, j).getType())) {
							// Each timestamp in the text in yyyy-MM-dd HH:mm:ss.S form is
							// rewritten with the style's format; a match that fails to parse stays
							// as it is.
							Pattern pattern = Pattern
									.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d");
							Matcher m = pattern.matcher(os);
							while (m.find()) {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss.S");
								try {
									os = os.replace(
											m.group(),
											new SimpleDateFormat(data.getStyle(
													i, j).getFormat()).format(sdf
													.parse(m.group())));
								} catch (ParseException e) {
								}
							}
							cell.setCellValue(os);
						}
					} else {
						setStyle(cell, data.getStyle(i, j));
						if (data.getStyle(i, j) != null
								&& "number".equals(data.getStyle(i, j)
										.getType())) {
							// Text that does not parse as a double leaves the numeric cell empty
							// instead of failing the export.
							cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
							try {
								cell.setCellValue(Double.parseDouble(os));
							} catch (Exception e) {
								cell.setCellValue("");
							}
							HSSFDataFormat df = wb.createDataFormat();
							cell.getCellStyle().setDataFormat(
									df.getFormat(data.getStyle(i, j)
											.getFormat()));
						} else if (data.getStyle(i, j) != null
								&& "date".equals(data.getStyle(i, j).getType())) {
							Pattern pattern = Pattern
									.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d");
							Matcher m = pattern.matcher(os);
							while (m.find()) {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss.S");
								try {
									os = os.replace(
											m.group(),
											new SimpleDateFormat(data.getStyle(
													i, j).getFormat()).format(sdf
													.parse(m.group())));
								} catch (ParseException e) {
								}
							}
							cell.setCellValue(os);
						} else {
							cell.setCellValue(os);
						}
						if (cellLength.get(j) == null
								|| cellLength.get(j) < 1) {
							cellLength.put(j, 1);
						}
					}
					if (o.getTooltip() != null) { // 如果有备注则添加
						// The comment box is fixed to columns 3 to 5 and rows 3 to 6, whatever the
						// cell's position.
						HSSFComment comment = p.createComment(new HSSFClientAnchor(
								0, 0, 0, 0, (short) 3, 3, (short) 5, 6));
						comment.setString(new HSSFRichTextString(o.getTooltip()));
						comment.setAuthor("report.example");
						cell.setCellComment(comment);
					}
					// Each slash cell gets its own patriarch and a shape anchored from the cell's
					// top-left corner to the next row and column, so it spans the cell's diagonal.
					if (data.getStyle(i, j) != null && data.getStyle(i, j).isSlash()) {
						// 绘制单元格斜线
						HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
						HSSFClientAnchor anchor = new HSSFClientAnchor();
						anchor.setAnchor(cell.getCellNum(), row.getRowNum(), 0,
								0, (short) (cell.getCellNum() + 1),
								row.getRowNum() + 1, 0, 0);
						patriarch.createSimpleShape(anchor);
					}
				} else if (o.getValue() instanceof List<?>) {
					if (!o.isEnable()) {
						colNum--;
						continue;
					} else {
						// The first list value goes into the current cell and each later value
						// into the next column; a list of 3 at colNum 1 fills columns 1, 2 and 3,
						// and the next data cell starts at column 4.
						List<?> t = (List<?>) list.get(j).getValue();
						// An empty or null list writes an empty cell and skips the cell listener's
						// afterCreate and the column width step.
						if (t == null || t.size() == 0) {
							cell.setCellValue("");
							continue;
						}
						setStyle(cell, data.getStyle(i, j));
						if (data.getStyle(i, j) != null
								&& "number".equals(data.getStyle(i, j)
										.getType())) {
							if (!"".equals(String.valueOf(t.get(0)))) {
								cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
								// An empty first value stays as text; any other value must parse
								// as a double, or the whole export throws.
								cell.setCellValue(Double.parseDouble(String
										.valueOf(t.get(0))));
								HSSFDataFormat df = wb.createDataFormat();
								cell.getCellStyle().setDataFormat(
										df.getFormat(data.getStyle(i, j)
												.getFormat()));
							} else {
								cell.setCellValue(String.valueOf(t.get(0)));
							}
						} else if (data.getStyle(i, j) != null
								&& "date".equals(data.getStyle(i, j).getType())) {
							Pattern pattern = Pattern
									.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d");
							String os = String.valueOf(t.get(0));
							os = replaceSpecial(os);
							Matcher m = pattern.matcher(os);
							while (m.find()) {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss.S");
								try {
									os = os.replace(
											m.group(),
											new SimpleDateFormat(data.getStyle(
													i, j).getFormat()).format(sdf
													.parse(m.group())));
								} catch (ParseException e) {
								}
							}
							cell.setCellValue(os);
						} else {
							cell.setCellValue(String.valueOf(t.get(0)));
						}
						// Extra columns get the same style and type handling as the first value,
						// but an empty number value leaves them blank.
						for (int k = 1; k < t.size(); k++) {
							++colNum;
							HSSFCell ctmp = row.createCell(colNum);
							setStyle(ctmp, data.getStyle(i, j));
							if (data.getStyle(i, j) != null
									&& "number".equals(data.getStyle(i, j)
											.getType())) {
								if (!"".equals(String.valueOf(t.get(k)))) {
									ctmp.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
									ctmp.setCellValue(Double
											.parseDouble(String.valueOf(t.get(k))));
									HSSFDataFormat df = wb.createDataFormat();
									ctmp.getCellStyle()
											.setDataFormat(
													df.getFormat(data.getStyle(
															i, j).getFormat()));
								}
							} else if (data.getStyle(i, j) != null
									&& "date".equals(data.getStyle(i, j)
									.getType())) {
								Pattern pattern = Pattern
										.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d");
								String os = String.valueOf(t.get(k));
								os = replaceSpecial(os);
								Matcher m = pattern.matcher(os);
								while (m.find()) {
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss.S");
									try {
										os = os.replace(
												m.group(),
												new SimpleDateFormat(data
														.getStyle(i, j)
														.getFormat())
														.format(sdf
																.parse(m.group())));
									} catch (ParseException e) {
									}
								}
								ctmp.setCellValue(os);
							} else {
								ctmp.setCellValue(String.valueOf(t.get(k)));
							}
							if (data.getStyle(i, j) != null
									&& data.getStyle(i, j).getWidth() != null) {
								// The width of an extra column is width × 35.7, for example 100
								// gives 3570; the first column of the list goes through the width
								// step after the listener instead.
								int width = Integer.parseInt(data.getStyle(i, j)
										.getWidth());
								sheet.setColumnWidth(ctmp.getColumnIndex(),
										(int) (width * 35.7));
							}
						}
						if (cellLength.get(j) == null
								|| cellLength.get(j) < t.size()) {
							cellLength.put(j, t.size());
						}
					}
				} else if (o.getValue() instanceof Double) {
					if (!o.isEnable()) {
						colNum--;
						continue;
					} else {
						cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
						cell.setCellValue((Double) list.get(j).getValue());
						setStyle(cell, data.getStyle(i, j));
						if (cellLength.get(j) == null
								|| cellLength.get(j) < 1) {
							cellLength.put(j, 1);
						}
						if (o.getTooltip() != null) { // 如果有备注则添加
							HSSFComment comment = p
									.createComment(new HSSFClientAnchor(0, 0, 0, 0,
											(short) 3, 3, (short) 5, 6));
							comment.setString(new HSSFRichTextString(o.getTooltip()));
							comment.setAuthor("report.example");
							cell.setCellComment(comment);
						}
					}
				}
				if (reportCellListener != null) {
					reportCellListener.afterCreate(o, i, j, data);
				}
				// 调整列宽
				if (data.getStyle(i, j) != null) {
					// A missing width is written back into the data's style, taken from the
					// default style or else "100".
					if (data.getStyle(i, j).getWidth() == null) {
						data.getStyle(i, j).setWidth(
								Style.getDefault().getWidth() == null ? "100"
										: Style.getDefault().getWidth());
					}
					int width = 0;
					// A percent width is taken relative to the report's page width: "50%" on a
					// page width of 200 gives 200 × 2.8 × 0.5 = 280. Without a page size a percent
					// width goes to parseInt and throws.
					if (data.getStyle(i, j).getWidth().matches("\\d+%")
							&& report.getPageSize() != null) {
						Pattern pattern = Pattern.compile("(\\d+)%");
						Matcher m = pattern.matcher(data.getStyle(i, j)
								.getWidth());
						if (m.matches()) {
							double percent = (double) Integer.parseInt(m
									.group(1)) / 100;
							width = (int) (report.getPageSize().getWidth() * 2.8 * percent);
						}
					} else {
						width = Integer.parseInt(data.getStyle(i, j).getWidth());
					}
					// maxWidth starts at 0 for each cell, so any positive width is applied; the
					// column gets 36.5 units per width point, and a width of 0 is counted as 100.
					if (width > maxWidth) {
						sheet.setColumnWidth(cell.getColumnIndex(), (short) ((36.5) * (width == 0 ? 100
								: width)));
						maxWidth = width;
					}
				} else {
					// A cell without a style only changes a column whose width is still 2048,
					// setting it to 36.5 × 100.
					if (sheet.getColumnWidth(cell.getColumnIndex()) == 2048) {
						sheet.setColumnWidth(cell.getColumnIndex(), (short) (36.5 * 100));
					}
				}
			}
			currentRow++;
		}
		// Merges are added only after every row is written, using the row and column bounds
		// EngineManager put into mdata.
		for (MergeData d : mdata) {
			sheet.addMergedRegion(new CellRangeAddress(d.getStartRow(), d.getEndRow(),
					d.getStartCol(), d.getEndCol()));
		}
	}

	/**
	 * 将&#数字形式的字符引用替换为对应字符
	 * @param os
	 */
	private String replaceSpecial(String os) {
		Pattern p = Pattern.compile("&#(\\d+);?");
		Matcher m = p.matcher(os);
		while (m.find()) {
			os = os.replace(
					m.group(),
					StringEscapeUtils
							.unescapeJava(new StringBuilder("\\u")
									.append(String.format("%04x", Integer
											.parseInt(m.group(1)))).toString()));
		}
		return os;
	}

	/** 下一个自定义颜色的序号 */
	private short customColor = 46;

	/** 样式缓存 Map */
	private Map<Style, HSSFCellStyle> style2cellStyle = new HashMap<Style, HSSFCellStyle>();

	/**
	 * 设置单元格样式
	 * @param cell
	 * @param s
	 */
	private void setStyle(HSSFCell cell, Style s) {
		// A cell without a style gets the default style, which is cached like any other.
		if (s == null) {
			s = Style.getDefault();
		}
		HSSFCellStyle style = style2cellStyle.get(s);
		if (style == null) {
			style = wb.createCellStyle();
			// 设置对齐方式
			try {
				// Alignment names resolve by reflection to HSSFCellStyle constants, so "center"
				// becomes ALIGN_CENTER; an unknown name prints the error and keeps POI's default.
				String align = s.getAlign() == null ? Style.getDefault()
						.getAlign() : s.getAlign();
				style.setAlignment(Short.parseShort(String.valueOf(HSSFCellStyle.class
						.getField("ALIGN_" + align.toUpperCase()).get(null))));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String valign = s.getValign() == null ? Style.getDefault()
					.getValign() : s.getValign();
			try {
				style.setVerticalAlignment(Short.parseShort(String.valueOf(HSSFCellStyle.class
						.getField("VERTICAL_" + valign.toUpperCase()).get(null))));
			} catch (Exception e) {
				e.printStackTrace();
			}
			HSSFFont font = wb.createFont();
			font.setFontName(s.getFamily() == null ? Style.getDefault()
					.getFamily() : s.getFamily());
			font.setFontHeightInPoints((short) (s.getSize() == 0 ? Style
					.getDefault().getSize() : s.getSize()));
			font.setColor(convertColor(
					s.getFontColor() == null ? Style.getDefault().getFontColor()
							: s.getFontColor()).getIndex());
			font.setBoldweight(s.isBold() ? HSSFFont.BOLDWEIGHT_BOLD
					: HSSFFont.BOLDWEIGHT_NORMAL);
			font.setItalic(s.isItalic());
			style.setFont(font);
			style.setBottomBorderColor(HSSFColor.BLACK.index);// 设置下边框颜色
			style.setTopBorderColor(HSSFColor.BLACK.index);// 设置上面边框颜色
			style.setLeftBorderColor(HSSFColor.BLACK.index);// 设置左边框颜色
			style.setRightBorderColor(HSSFColor.BLACK.index);// 设置右边框颜色
			style.setBorderLeft((short) s.getBorderLeft());// 设置左边框样式
			style.setBorderRight((short) s.getBorderRight());// 设置右边框样式
			style.setBorderBottom((short) s.getBorderBottom());// 设置下边框样式
			style.setBorderTop((short) s.getBorderTop());// 设置上边框样式
			// Every cached style wraps text, has black borders and a solid fill in the background
			// colour, while border widths come from the Style.
			style.setWrapText(true);
			style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor(convertColor(
					s.getBackground() == null ? Style.getDefault().getBackground()
							: s.getBackground()).getIndex());
			style2cellStyle.put(s, style);
		}
		cell.setCellStyle(style);
	}

	/**
	 * 转换颜色
	 * @param colorText
	 */
	private HSSFColor convertColor(String colorText) {
		// Expects "#rrggbb": the first character is replaced by "0x", so "#FF0000" decodes to red
		// 255, green 0, blue 0.
		Color color = Color.decode(new StringBuilder("0x").append(
				colorText.substring(1)).toString());
		HSSFPalette palette = wb.getCustomPalette();
		HSSFColor hssfColor = palette.findColor((byte) color.getRed(),
				(byte) color.getGreen(), (byte) color.getBlue());
		// findColor returns null when no palette entry matches exactly, so the colour is written
		// into slot customColor and the counter moves down; the first new colour takes slot 46 and
		// the next takes 45.
		if (hssfColor == null) {
			// 每个新颜色占用一个序号，从46往前
			palette.setColorAtIndex(customColor, (byte) color.getRed(),
					(byte) color.getGreen(), (byte) color.getBlue());
			hssfColor = palette.getColor(customColor--);
		}
		return hssfColor;
	}

	/**
	 * 将转换好的Report或ReportGroup导出为Excel文件
	 * 
	 * @param path
	 *            文件存放地址
	 */
	@Override
	public void export(String path) {
		// Always builds the sheets before writing, then marks the workbook as exported for
		// getInputStream.
		export(path, false);
		hasExport = true;
	}

	@Override
	public void export(String path, boolean query) {
		FileOutputStream fos = null;
		// With query set to false the sheets are built and written; with true only the workbook
		// already built, for example by query, is written.
		if (!query) {
			exportImpl(path);
		} else {
			try {
				fos = new FileOutputStream(path);
				wb.write(fos);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void exportImpl(String path) {
		// Each non-null report of the group gets its own sheet, indexed by its position in the
		// group. An empty title becomes "report.example", and if creating the sheet fails, such as
		// for a duplicate name, the existing sheet with that title is filled.
		if (isGroup) {
			for (int i = 0; i < group.getReports().size(); i++) {
				Report report = group.getReports().get(i);
				if (report != null) {
					// 创建工作空间
					HSSFSheet sheet = null;
					try {
						sheet = wb.createSheet(
								"".equals(report.getTitle()) ? "report.example" : report
										.getTitle());
					} catch (Exception e) {
						sheet = wb.getSheet(report.getTitle());
					}
					ReportData data = new ReportData();
					List<MergeData> mdata = new ArrayList<MergeData>();
					this.init(sheet, report, i, data, mdata);
				}
			}
		} else {
			// 创建工作空间
			try {
				sheet = wb
						.createSheet("".equals(report.getTitle()) ? "report.example"
								: report.getTitle());
			} catch (Exception e) {
				sheet = wb.getSheet(report.getTitle());
			}
			ReportData data = new ReportData();
			List<MergeData> mdata = new ArrayList<MergeData>();
			// Only the single-report path takes its listeners from the report; the group path
			// keeps whatever listeners were set on this exporter.
			reportCellListener = report.getCellListener();
			reportListener = report.getReportListener();
			init(sheet, report, 0, data, mdata);
		}

		try {
			// Wraps file and I/O failures in RuntimeException so callers need not handle checked
			// exceptions.
			wb.write(new FileOutputStream(path));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取到Excel输入流
	 * 
	 * @return Excel文档的InputStream
	 */
	@Override
	public InputStream getInputStream() {
		// When export(path) has already run, the existing workbook is serialized as it is;
		// otherwise the sheets are built first, the same way exportImpl builds them.
		if (!hasExport) {
			if (isGroup) {
				for (int i = 0; i < group.getReports().size(); i++) {
					Report report = group.getReports().get(i);
					if (report != null) {
						// 创建工作空间
						HSSFSheet sheet = null;
						try {
							sheet = wb.createSheet("".equals(report.getTitle()) ? "report.example" : report.getTitle());
						} catch (Exception e) {
							sheet = wb.getSheet(report.getTitle());
						}
						ReportData data = new ReportData();
						List<MergeData> mdata = new ArrayList<MergeData>();
						init(sheet, report, i, data, mdata);
					}
				}
			} else {
				// 创建工作空间
				try {
					sheet = wb.createSheet("".equals(report.getTitle()) ? "report.example" : report.getTitle());
				} catch (Exception e) {
					sheet = wb.getSheet(report.getTitle());
				}
				ReportData data = new ReportData();
				List<MergeData> mdata = new ArrayList<MergeData>();
				reportCellListener = report.getCellListener();
				reportListener = report.getReportListener();
				init(sheet, report, 0, data, mdata);
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ByteArrayInputStream bis = null;
		try {
			// If writing fails the error is printed and null is returned in place of a stream.
			wb.write(bos);
			bis = new ByteArrayInputStream(bos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bis;
	}

	/**
	 * 设置excel 标题栏 冻结窗口
	 * @param row
	 *            冻结的行数
	 * @param col
	 *            冻结的列数
	 */
	@Override
	public void setHeader(int row, int col) {
		// Needs sheet to have been set by a single-report build; the arguments are swapped to
		// POI's column-then-row order.
		sheet.createFreezePane(col, row);
	}

	/**
	 * 返回文件类型
	 * @return 文件类型xls
	 */
	@Override
	public String getExtension() {
		return "xls";
	}

	@Override
	public ReportCellListener getReportCellListener() {
		return reportCellListener;
	}

	@Override
	public ReportListener getReportListener() {
		return reportListener;
	}

	@Override
	public void setReportCellListener(ReportCellListener listener) {
		this.reportCellListener = listener;
	}

	@Override
	public void setReportListener(ReportListener listener) {
		this.reportListener = listener;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		System.out.println("finalize");
	}

	@Override
	public void query(List<Query> querys, Report report) {
		// Groups the queries by data source name so each source is reset once with all of its
		// queries; a source that fails to reset is printed and skipped.
		Map<String, List<Query>> qs = new HashMap<String, List<Query>>();
		for (Query q : querys) {
			List<Query> list = qs.get(q.getDsName());
			if (list == null) {
				list = new ArrayList<Query>();
				qs.put(q.getDsName(), list);
			}
			list.add(q);
		}
		DataSourceManager dsManager = report.getDsManager();
		for (Map.Entry<String, List<Query>> entry : qs.entrySet()) {
			try {
				dsManager.getDataSource(entry.getKey())
						.reset(entry.getValue());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// 创建工作空间
		ReportData data = new ReportData();
		List<MergeData> mdata = new ArrayList<MergeData>();
		reportCellListener = report.getCellListener();
		reportListener = report.getReportListener();
		// Unlike the export paths, sheet creation here is not guarded, so a duplicate title
		// throws. The sheet is only built here; export(path, true) writes it.
		HSSFSheet sheet = wb.createSheet("".equals(report.getTitle()) ? "report.example"
				: report.getTitle());
		init(sheet, report, 0, data, mdata);
	}
}
