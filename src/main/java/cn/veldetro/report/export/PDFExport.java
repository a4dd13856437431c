/*
 * Exports a single report to an A4 PDF, either to a file or as an in-memory stream. init groups
 * the body cells by data source, lets EngineManager fill a grid of values and a list of merged
 * ranges, and formats each enabled value into a PDFTable row. Values starting with "=" are
 * evaluated by calcExpress through a static HtmlFunction method. After applying the merges, init
 * sizes the columns from style widths and writes an iText PdfPTable, building each Style's font
 * once through style2font. An exporter built from a ReportGroup renders nothing.
 */
package cn.veldetro.report.export;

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

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFExport extends Exporter {
	/**
	 * True when built from a ReportGroup; export then writes no file and getInputStream returns an
	 * empty stream.
	 */
	private boolean isGroup;
	private Report report;
	private ReportCellListener reportCellListener;
	private ReportListener reportListener;
	/**
	 * Fonts keyed by Style through its equals and hashCode; the map lives as long as this
	 * exporter, so repeated exports reuse them.
	 */
	private Map<Style, Font> style2font = new HashMap<Style, Font>();
	private static final float LEFT_MARGIN = 18;
	private static final float RIGHT_MARGIN = 9;
	private static final float TOP_MARGIN = 10;
	private static final float BOTTOM_MARGIN = 10;
	
	public PDFExport(Report report) {
		super(report);
		this.report = report;
		this.isGroup = false;
	}
	
	public PDFExport(ReportGroup group) {
		super(group);
		this.isGroup = true;
	}

	private void init(Report report, Document doc) throws Exception {
		// The report's defaultWidth is written into Style.getDefault(), which also supplies the
		// fallback column width further down.
		if(report.attributes.get("defaultWidth") != null) {
			Style.getDefault().setWidth(report.attributes.get("defaultWidth"));
		}
		Map<ReportDataSource,List<InnerCell>> map = Exporter.classifyCells(report.getBody());
		Map<ReportDataSource, List<Cell>> cellMap = new HashMap<ReportDataSource, List<Cell>>();
		for(Map.Entry<ReportDataSource,List<InnerCell>> entry : map.entrySet()) {
			List<Cell> cellList = new ArrayList<Cell>();
			for(InnerCell c : entry.getValue()) {
				cellList.add(c.getCell());
			}
			cellMap.put(entry.getKey(), cellList);
		}
		List<MergeData> mdata = new ArrayList<MergeData>();
		ReportData data = new ReportData();
		EngineManager manager = new EngineManager();
		// After this call, data is read as the row and column grid of CellData with styles, and
		// mdata as merge ranges.
		manager.initReportData(cellMap, data, mdata, report);
		
		PDFTable table = new PDFTable();
		table.setTitle(report.getTitle());
		for(int i = 0; i < data.getRows(); i++) {
			table.addRow();
			List<CellData> cells = data.getRowData(i);
			
			for(int j = 0; j < cells.size(); j++) {
				CellData cd = cells.get(j);
				if(cd.isEnable()) {
					// A list value adds one cell per element, each formatted with the same style.
					if (cd.getValue() instanceof List) {
						List<?> list = (List<?>)cd.getValue();
						for(int k = 0;k < list.size();k++) {
							String value = String.valueOf(list.get(k));
							if (data.getStyle(i, j) != null) {
								if(("number".equals(data.getStyle(i, j).getType()))) {
									// Example: format #,##0.00 turns 1234.5 into 1,234.50; text
									// that isn't a number keeps its raw form.
									DecimalFormat df = new DecimalFormat(data.getStyle(i, j).getFormat());
									try {
										value = df.format(Double.parseDouble(value));
									}catch(Exception e) {
									}
								}else if(("date".equals(data.getStyle(i, j).getType()))) {
									// Each substring made of a date, a time and one
									// fractional-second digit is parsed as yyyy-MM-dd HH:mm:ss.S
									// and replaced by its text in the style's format; a failed
									// parse leaves it.
									Pattern pattern = Pattern
											.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d");
									Matcher m = pattern.matcher(value);
									while (m.find()) {
										SimpleDateFormat sdf = new SimpleDateFormat(
												"yyyy-MM-dd HH:mm:ss.S");
										try {
											value = value.replace(m.group(),
													new SimpleDateFormat(data
													.getStyle(i, j).getFormat())
													.format(sdf.parse(m
															.group())));
										} catch (ParseException e) {
										}
									}

								}
								table.addStyleCell(value, data.getStyle(i, j));	
							} else {
								table.addCell(String.valueOf(list.get(k)));
							}
						}
					} else {
						String value = String.valueOf(cd.getValue());
						// The expression, without "=", is evaluated against the cells already in
						// table: rows above plus earlier cells in this row. Only number formatting
						// applies to its result.
						if(value.startsWith("=")) {
							value = calcExpress(value.substring(1), table.getCells());
							if(data.getStyle(i, j) != null && ("number".equals(data.getStyle(i, j).getType()))) {
								DecimalFormat df = new DecimalFormat(data.getStyle(i, j).getFormat());
								try {
									value = df.format(Double.parseDouble(value));
								}catch(Exception e) {
								}
							}
							//增加对斜线的支持
							if(data.getStyle(i, j)!=null&&data.getStyle(i, j).isSlash()) {
								// A slash style adds a cell holding only the content, so that cell
								// carries no Style into the PDF.
								PDFTable.HtmlCell cell = new PDFTable.HtmlCell();
								cell.setContent(value);
								table.addCell(cell);
							}else {
								table.addStyleCell(value, data.getStyle(i, j));	
							}
						}else if(data.getStyle(i, j) != null) {
							if(("number".equals(data.getStyle(i, j).getType()))) {
								DecimalFormat df = new DecimalFormat(data.getStyle(i, j).getFormat());
								try {
									value = df.format(Double.parseDouble(value));
								}catch(Exception e) {
									e.printStackTrace();
								}
							}else if(data.getStyle(i, j) != null && ("date".equals(data.getStyle(i, j).getType()))) {
								Pattern pattern = Pattern
										.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d");
								Matcher m = pattern.matcher(value);
								while (m.find()) {
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss.S");
									try {
										value = value.replace(m.group(),
												new SimpleDateFormat(data
												.getStyle(i, j).getFormat())
												.format(sdf.parse(m
														.group())));
									} catch (ParseException e) {
									}
								}

							}
							PDFTable.HtmlCell cell = new PDFTable.HtmlCell();
							cell.setContent(value);
							cell.setStyle(data.getStyle(i, j));
							if(cd.getTooltip() != null) {
								cell.setTooltip(cd.getTooltip());
							}
							table.addCell(cell);
						}else {
							if(cd.getTooltip() != null) {
								table.addCell(value, cd.getTooltip());
							}else {
								table.addCell(value);
							}
						}
					}
				}
			}
		}
		// Ranges are inclusive; rows 2 to 3 and columns 0 to 2 give the cell at (2,0) rowspan 2
		// and colspan 3.
		for(MergeData md : mdata) {
			table.setSpan(md.getStartRow(), md.getStartCol(), md.getEndRow() - md.getStartRow() + 1, md.getEndCol() - md.getStartCol() + 1);
		}
		// Covered cells are dropped so each row lists only the cells the PdfPTable receives; the
		// spans fill the gaps.
		Iterator<List<PDFTable.HtmlCell>> iter = table.getCells().iterator();
		while(iter.hasNext()) {
			Iterator<PDFTable.HtmlCell> it = iter.next().iterator();
			while(it.hasNext()){
				PDFTable.HtmlCell cell = it.next();
				if(!cell.isDisplay()) {
					it.remove();
				}
			}
		}
		
		List<Float> widths = new ArrayList<Float>();
		// The column count starts from row 0, counting a spanning cell as colspan columns; init
		// needs at least one row.
		List<PDFTable.HtmlCell> cellfirst = table.getCells().get(0);
		for(PDFTable.HtmlCell cell:cellfirst) {
			if(cell.getColspan()>1) {
				for(int i=0;i<cell.getColspan();i++) {
					widths.add(0.0f);
				}
			}else {
				widths.add(0.0f);
			}
		}		
		//寻找每一列的最大列宽
		for(List<PDFTable.HtmlCell> cellrow:table.getCells()) {
			// startCol is the column where the current cell starts, found by adding up the spans
			// of the cells before it in the row.
			int startCol=0;
			for(int i=0;i<cellrow.size();i++) {				
				//比第一行宽的行补足列数
				while(widths.size()<startCol+Math.max(1, cellrow.get(i).getColspan())) {
					widths.add(0.0f);
				}
				String width=cellrow.get(i).getStyle()==null?null:cellrow.get(i).getStyle().getWidth();
				if(width!=null&&width.matches("\\d+%")&&report.getPageSize()!=null) {
					// A percentage width becomes page width * 2.8 * percent / 100; page width 200
					// with 50% gives 280.
					width=String.valueOf(report.getPageSize().getWidth()*2.8*Integer.parseInt(width.substring(0, width.length()-1))/100);
				}
				// Each column keeps the largest width * 1.4 of the cells starting in it; a
				// spanning cell counts only for its first column. Widths 100 and 120 in one column
				// give 168.
				if(width!=null&&(Float.parseFloat(width)*1.4f)>widths.get(startCol)) {
					widths.set(startCol, (Float.parseFloat(width)*1.4f));
				}
				if(cellrow.get(i).getColspan()>1) {
					startCol+=cellrow.get(i).getColspan();
				}else {
					startCol++;
				}				
			}
		}
		
		// Columns with no width take the default width * 1.4. PdfPTable treats these values as
		// relative widths, so only their ratios matter.
		for(int i=0;i<widths.size();i++) {
			if(widths.get(i) == 0.0F) {
				widths.set(i, (Float.parseFloat(Style.getDefault().getWidth())*1.4f));
			}			
		}
		BaseFont bfChinese = BaseFont.createFont("STSong-Light",   
				"UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);  
		Float[] widthObjs = widths.toArray(new Float[widths.size()]);
		float[] widthValues = new float[widthObjs.length];
		for (int i = 0; i < widthObjs.length; i++) {
		    widthValues[i] = widthObjs[i];
		}
		PdfPTable ptable = new PdfPTable(widthValues);		
		for(List<PDFTable.HtmlCell> cellrow:table.getCells()) {
			for(PDFTable.HtmlCell cell:cellrow) {
				PdfPCell cellp=null;
				if (cell.getStyle()!=null) {
					// A font is built once per Style with size, bold, italic, family and colour;
					// substring(1) drops the leading character of a #RRGGBB colour, so #FF0000 is
					// decoded as 0xFF0000.
					if (style2font.get(cell.getStyle())==null) {
						Font font=new Font(bfChinese,cell.getStyle().getSize(),
								cell.getStyle().isBold()?Font.BOLD:Font.NORMAL);
						if(cell.getStyle().isItalic()) 
							font.setStyle(font.getStyle()|Font.ITALIC);
						font.setFamily(cell.getStyle().getFamily());
						if(cell.getStyle().getFontColor()!=null){
							Color fcolor=Color.decode("0x"+cell.getStyle().getFontColor().substring(1));
							font.setColor(fcolor);
						}
						style2font.put(cell.getStyle(), font);
					} 
					if(style2font.get(cell.getStyle()) == null) {
						if ((cell.getStyle().getBorderBottom()|cell.getStyle().getBorderLeft()
								|cell.getStyle().getBorderRight()|cell.getStyle().getBorderTop())==0){
							Paragraph  paragraph = new Paragraph(cell.getContent(),new Font(bfChinese,
								cell.getStyle().getSize(),
								cell.getStyle().isBold()?Font.BOLD:Font.NORMAL));
							paragraph.setAlignment(Element.ALIGN_CENTER);							
							doc.add(paragraph);
						} else {
							cellp=new PdfPCell(new Phrase(cell.getContent()));	
						}
					}else {
						cellp=new PdfPCell(new Phrase(cell.getContent(),style2font.get(cell.getStyle())));						
					}	
					addStyle(cellp, cell.getStyle());
				}else {
					cellp=new PdfPCell(new Phrase(cell.getContent()));	
				}							
				if(cell.getRowspan()>1)
					cellp.setRowspan(cell.getRowspan());
				if(cell.getColspan()>1)
					cellp.setColspan(cell.getColspan());
				if (cellp!=null)
					ptable.addCell(cellp);
			}
			//比表格窄的行补齐，使下一行从第一列开始
			ptable.completeRow();
		}
		doc.add(ptable);							
	}
	
	/**
	 * The align name picks the Element.ALIGN_ constant of the same upper-case name by reflection,
	 * so center gives ALIGN_CENTER, and an unknown name throws NoSuchFieldException out of init.
	 * Border widths are halved, so 2 becomes 1; height is divided by 1.5, so 30 gives a minimum of
	 * 20.
	 */
	private void addStyle(PdfPCell cell,Style style)throws SecurityException, NoSuchFieldException, 
			IllegalArgumentException, IllegalAccessException{
		if(style.getAlign() != null) {
			cell.setHorizontalAlignment(Integer.parseInt(String.valueOf(Element.class.getField("ALIGN_"+style.getAlign().toUpperCase()).get(null))));
		}
		cell.setBorderWidthLeft(style.getBorderLeft()/2.0f);
		cell.setBorderWidthTop(style.getBorderTop()/2.0f);
		cell.setBorderWidthRight(style.getBorderRight()/2.0f);
		cell.setBorderWidthBottom(style.getBorderBottom()/2.0f);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);		
		if (style.getBackground()!=null){
			Color bcolor=Color.decode("0x"+style.getBackground().substring(1));
			cell.setBackgroundColor(bcolor);
		}
		if(style.getHeight() != null) {
			cell.setMinimumHeight(Float.parseFloat(style.getHeight())/1.5f);
		}		
	}
	
	/**
	 * Splits name(arg) with greedy groups: f(x) gives name f and argument x, while f(g(x)) gives
	 * name f(g and argument x). Text without that shape comes back unchanged.
	 */
	private String calcExpress(String express, List<List<PDFTable.HtmlCell>> data) {
		
		Pattern p = Pattern.compile("(.+)\\((.+)\\)");
		Matcher m = p.matcher(express);
		String mname = null;
		String arg = null;
		if(m.matches()) {
			mname = m.group(1);
			arg = m.group(2);
		}
		//防止表达式异常提供默认值
		if(mname==null) {
			return express;
		}
		
		//HtmlFunction读取HtmlTable的单元格内容
		HtmlTable table = new HtmlTable();
		for(List<PDFTable.HtmlCell> row : data) {
			table.addRow();
			for(PDFTable.HtmlCell cell : row) {
				table.addCell(cell.getContent());
			}
		}
		try {
			// The method must be declared in HtmlFunction with (String, List) parameters and be
			// static. A missing method, a non-static one or a failing call prints the trace and
			// returns the expression text; a null result becomes the string null.
			Method method = HtmlFunction.class.getDeclaredMethod(mname, String.class, List.class);
			if(Modifier.isStatic(method.getModifiers())) {
				return String.valueOf(method.invoke(null, arg, table.getCells()));
			}else {
				throw new RuntimeException("表达式方法必须为静态方法");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return express;
	}
	
	@Override
	public void export(String path, boolean query) {
		// With query true nothing is written.
		if(!query) {
			exportImpl(path);
		}
	}
	
	private void exportImpl(String path) {
		if(!isGroup) {
			Document doc = new Document(PageSize.A4,LEFT_MARGIN, RIGHT_MARGIN, 
					TOP_MARGIN, BOTTOM_MARGIN);
			try {
				// The file is opened before rendering; any failure is rethrown as
				// RuntimeException, and the document is closed in every case.
				PdfWriter.getInstance(doc, new FileOutputStream(path));
				doc.open();
				init(this.report, doc);
			}catch(Exception e) {
				throw new RuntimeException(e);
			}finally {
				if(doc != null) {
					doc.close();
				}
			}
		}
	}
	
	@Override
	public void export(String path) {
		this.export(path, false);
	}

	@Override
	public String getExtension() {
		return "pdf";
	}

	@Override
	public InputStream getInputStream() {
		// The whole PDF is buffered in memory, and the document is closed before toByteArray so
		// the bytes are complete.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if(!isGroup) {
			Document doc = new Document(PageSize.A4,LEFT_MARGIN, RIGHT_MARGIN, 
					TOP_MARGIN, BOTTOM_MARGIN);
			try {
				PdfWriter.getInstance(doc, bos);
				doc.open();
				init(this.report, doc);
				doc.close();
			}catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		return new ByteArrayInputStream(bos.toByteArray());
	}

	@Override
	public void query(List<Query> querys,Report report) {
		
	}
	
	@Override
	public void setHeader(int row, int col) {
		return;
	}

	@Override
	public ReportCellListener getReportCellListener() {
		return this.reportCellListener;
	}

	@Override
	public ReportListener getReportListener() {
		return this.reportListener;
	}

	@Override
	public void setReportCellListener(ReportCellListener reportCellListener) {
		this.reportCellListener = reportCellListener;
	}

	@Override
	public void setReportListener(ReportListener reportListener) {
		this.reportListener = reportListener;
	}
	
}
