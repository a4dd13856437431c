/*
 * Renders a report, or each report of a report group, as an HTML table and hands the markup out as
 * a UTF-8 stream or writes it to a file. init drains every data source of one report into cell
 * data and merge ranges, converts each enabled cell into an HtmlTable cell with formatting and
 * CSS, applies row and column spans, and appends the wrapped table to the shared htmlStr buffer.
 * getInputStream builds that buffer only while it is still empty and reuses it afterwards. export
 * rebuilds through init before writing. Values starting with "=" are evaluated by reflectively
 * calling a static method on HtmlFunction over the cells already added.
 */
package cn.veldetro.report.export;

import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.Style;
import cn.veldetro.report.ds.listeners.ReportCellListener;
import cn.veldetro.report.ds.listeners.ReportListener;
import cn.veldetro.report.model.Cell;
import cn.veldetro.report.model.CellData;
import cn.veldetro.report.model.Report;
import cn.veldetro.report.model.ReportGroup;
import cn.veldetro.report.query.Query;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlExport extends Exporter {
	
	/**
	 * Accumulated HTML for every report rendered so far; init appends to it, and the empty string
	 * is what getInputStream treats as not yet built.
	 */
	private String htmlStr = "";
	
	private ReportGroup group;
	
	private Report report;
	
	/**
	 * Chooses which of group or report the rendering methods walk; only the field matching this
	 * flag is set by a constructor.
	 */
	private boolean isGroup;

	public HtmlExport(Report report) {
		super(report);
		this.report = report;
		this.isGroup = false;
	}
	
	public HtmlExport(ReportGroup group) {
		super(group);
		this.group = group;
		this.isGroup = true;
	}

	@Override
	public void setHeader(int startRow, int startCol) {

	}

	/**
	 * Listeners are not kept: the setters ignore their argument and the getters return null.
	 */
	@Override
	public void setReportCellListener(ReportCellListener listener) {

	}

	@Override
	public ReportCellListener getReportCellListener() {
		return null;
	}

	@Override
	public void setReportListener(ReportListener listener) {

	}

	@Override
	public ReportListener getReportListener() {
		return null;
	}

	@Override
	public void query(List<Query> querys, Report report) {
		
	}
	
	/**
	 * Rendering runs in three phases: fill ReportData and merge ranges from the data sources, turn
	 * each row into HtmlTable cells, then apply spans and header classes and append the wrapped
	 * table to htmlStr.
	 */
	private void init(Report report){
		if(report.attributes.get("defaultWidth") != null){
			Style.getDefault().setWidth(report.attributes.get("defaultWidth"));
		}
		ReportData data = new ReportData();
		List<MergeData> mdata = new ArrayList<>();
		// Cells are grouped by the data source that feeds them; cells with no source sit under the
		// null key and are initialised exactly once.
		Map<ReportDataSource, List<InnerCell>> map  = ExcelExport.classifyCells(report.getBody());
		Set<ReportDataSource> keys = map.keySet();
		// A copy of the key set, since the loop below removes sources from the map and its live
		// key view, yet every source must still be closed afterwards.
		Set<ReportDataSource> opened = new HashSet<>(keys);
		int size = keys.size();
		// Each outer pass advances each live source one record and re-initialises its cells; an
		// exhausted source or the null key is removed and the for loop is left at once, which
		// keeps the key view from being iterated after a removal, and size counts the groups left.
		while(size > 0){
			for(ReportDataSource key : keys){
				if(key != null){
					if(!key.hasNext()){
						size--;
						map.remove(key);
						break;
					}
					key.next();
				}
				
				for(InnerCell ce : map.get(key)){
					Cell cel = ce.getCell();
					cel.setScript(report.getScript());
					cel.initData(data, mdata, report.getStyleMar());
				}
				
				if(key == null){
					map.remove(null);
					size--;
					break;
				}
			}
		}
		for(ReportDataSource key : opened){
			try {
				if(key != null) key.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The header height comes from the last header cell in body order that declares a positive
		// line count; zero means no row gets the header class.
		int headH = 0;
		for(Cell c : report.getBody()){
			if(c.isHeader() && c.headerLines() > 0){
				headH = c.headerLines();
			}
		}
		
		
		HtmlTable table = new HtmlTable();
		table.setHeaders(headH);
		table.setTitle(report.getTitle());
		for (int i = 0; i < data.getRows(); i++) {
			table.addRow();
			List<CellData> cells = data.getRowData(i);
			for (int j = 0; j < cells.size(); j++) {
				CellData cd = cells.get(j);
				if (cd.isEnable()) {
					// A list value is spread into one table cell per element, each formatted with
					// the same style.
					if(cd.getValue() instanceof List){
						List<?> list = (List<?>) cd.getValue();
						for(int k = 0; k < list.size(); k++){
							String value = escapeHtml(String.valueOf(list.get(k)));
							value = value.replaceAll("\n", "<br/>");
							if(data.getStyle(i, j) != null){
								if("number".equals(data.getStyle(i, j).getType())){
									// Numeric text is reformatted with the style's DecimalFormat
									// pattern, e.g. pattern "#,##0.00" turns "1234.5" into
									// "1,234.50"; text that does not parse stays as it was.
									DecimalFormat df=new DecimalFormat(data.getStyle(i, j).getFormat());  
									try{
										value = df.format(Double.parseDouble(value));
									}catch(Exception e){
										
									}
								}else if("date".equals(data.getStyle(i, j).getType())){
									// Every timestamp of the form yyyy-MM-dd HH:mm:ss.S found in
									// the text is re-printed with the style's date pattern;
									// matches that fail to parse stay unchanged.
									Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d");
									Matcher m = pattern.matcher(value);
									while(m.find()){
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
										try {
											value = value.replace(m.group(), new SimpleDateFormat(data.getStyle(i, j).getFormat()).format(sdf.parse(m.group())));
										} catch (ParseException e) {
											
										}
									}
								}
								table.addStyleCell(value, toHtmlStyle(data.getStyle(i, j), report));
							}else{
								// An unstyled list element is escaped again from its raw value, so
								// its newlines are not turned into line breaks.
								table.addCell(escapeHtml(String.valueOf(list.get(k))));
							}
							
						}
					}else{
						String value = escapeHtml(String.valueOf(cd.getValue()));
						value = value.replaceAll("\n", "<br/>");
						// A formula is evaluated against the cells already added, so it can only
						// see rows above and cells to the left; its text was already HTML-escaped
						// before evaluation.
						if(value.startsWith("=")){
							value = calcExpress(value.substring(1), table.getCells());
							if(data.getStyle(i, j) != null && "number".equals(data.getStyle(i, j).getType())){
								DecimalFormat df=new DecimalFormat(data.getStyle(i, j).getFormat());  
								try{
									value = df.format(Double.parseDouble(value));
								}catch(Exception e){
									
								}
							}
							// A slashed formula cell is marked with an id of title, while a
							// slashed plain cell gets a slash attribute instead.
							if(data.getStyle(i, j) != null && data.getStyle(i, j).isSlash()){
								HtmlTable.HtmlCell cell = new HtmlTable.HtmlCell();
								cell.setContent(value);
								cell.setStyle(toHtmlStyle(data.getStyle(i, j), report));
								Map<String, String> attribute = new HashMap<>();
								attribute.put("id", "title");
								cell.setAttribute(attribute);
								table.addCell(cell);
							}else{
								table.addStyleCell(value, toHtmlStyle(data.getStyle(i, j), report));
							}
						}else{
							if(data.getStyle(i, j) != null){
								if("number".equals(data.getStyle(i, j).getType())){
									DecimalFormat df=new DecimalFormat(data.getStyle(i, j).getFormat());  
									try{
										value = df.format(Double.parseDouble(value));
									}catch(Exception e){
										e.printStackTrace();
									}
								}else if(data.getStyle(i, j) != null && "date".equals(data.getStyle(i, j).getType())){
									Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d");
									Matcher m = pattern.matcher(value);
									while(m.find()){
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
										try {
											value = value.replace(m.group(), new SimpleDateFormat(data.getStyle(i, j).getFormat()).format(sdf.parse(m.group())));
										} catch (ParseException e) {
											
										}
									}
								}
								HtmlTable.HtmlCell cell = new HtmlTable.HtmlCell();
								cell.setContent(value);
								// The includeWidth external attribute, when present, leaves the
								// width out of the CSS while keeping the height.
								if(cd.getExternalAtts().get("includeWidth") != null){
									cell.setStyle(toHtmlStyle(data.getStyle(i, j), report, false, true));
								}else{
									cell.setStyle(toHtmlStyle(data.getStyle(i, j), report));
								}
								
								if(cd.getTooltip() != null){
									cell.setTooltip(escapeHtml(cd.getTooltip()));
								}
								if(data.getStyle(i, j) != null && data.getStyle(i, j).isSlash()){
									Map<String, String> attribute = new HashMap<>();
									attribute.put("slash", "true");
									cell.setAttribute(attribute);
								}
								table.addCell(cell);
							}else{
								if(cd.getTooltip() != null){
									table.addCell(value, escapeHtml(cd.getTooltip()));
								}else{
									table.addCell(value);
								}
								
							}
						}
					}
				}
			}
		}

		for(MergeData md : mdata){
			// Spans are counts, so a merge covering rows 2 to 4 gives a row span of 4 - 2 + 1 = 3.
			table.setSpan(md.getStartRow(), md.getStartCol(), md.getEndRow() - md.getStartRow() + 1, md.getEndCol() - md.getStartCol() + 1);
		}
		for(int i = 0; i < headH; i++){
			List<HtmlTable.HtmlCell> cells = table.getCells().get(i);
			for(HtmlTable.HtmlCell c : cells){
				c.setClassName("reportHeader");
			}
		}
		
		table.setId(report.getReportid()+"_table");
		
		if(report.attributes.get("style") != null){
			htmlStr += "<div id='"+report.getReportid()+"' style='"+report.attributes.get("style")+"'>"+table.toString()+"</div>";
		}else{
			htmlStr += "<div id='"+report.getReportid()+"'><center>"+table.toString()+"</center></div>";
		}
		// Removes every occurrence of the text null from the accumulated HTML, so values rendered
		// from null references come out empty.
		htmlStr = htmlStr.replaceAll("null", "");
	}

	@Override
	public void export(String path) {
		export(path, false);
	}
	
	/**
	 * Replaces the five HTML-significant characters with entities, e.g. a<b becomes a&lt;b; null
	 * input returns null.
	 */
	private static String escapeHtml(String text){
		if(text == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for(int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Splits name(arg) into a method name and argument text and returns the static HtmlFunction
	 * method's result as a string; on no match, a missing or non-static method or an invocation
	 * error the expression text is returned unchanged, without its leading "=".
	 */
	private String calcExpress(String express, List<List<HtmlTable.HtmlCell>> data){
		// Both groups are greedy, so the name runs up to the last "(" that still leaves a
		// non-empty argument before the closing ")".
		Pattern p = Pattern.compile("(.+)\\((.+)\\)");
		String mname = null;
		String arg = null;
		Matcher m = p.matcher(express);
		if(m.matches()){
			mname = m.group(1);
			arg = m.group(2);
		}
		if(mname == null){
			return express;
		}
		try {
			Method method = HtmlFunction.class.getDeclaredMethod(mname, String.class, List.class);
			if (Modifier.isStatic(method.getModifiers())) {
				return String.valueOf(method.invoke(null, arg, data));
			} else {
				throw new RuntimeException("表达式方法必须为静态方法");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return express;
	}

	@Override
	public String getExtension() {
		return "html";
	}

	@Override
	public InputStream getInputStream() {
		// Markup is built on the first call only; later calls reuse htmlStr without re-reading
		// data sources.
		if("".equals(htmlStr)){
			if(isGroup){
				for(Report r : group.getReports()){
					init(r);
				}
			}else{
				init(report);
			}
		}
		return new ByteArrayInputStream(htmlStr.getBytes(Charset.forName("UTF-8")));
	}
	
	private String toHtmlStyle(Style style, Report report){
		return toHtmlStyle(style, report, true,true);
	}
	
	/**
	 * Returns null for a missing style or one equal to the default, so such cells carry no inline
	 * CSS; otherwise fonts, alignment, colours and the four borders are always written.
	 */
	private String toHtmlStyle(Style style, Report report,boolean includeWidth,boolean includeHeight){
		if(style == null){
			return null;
		}
		if(style.equals(Style.getDefault())){
			return null;
		}
		StringBuilder hstyle = new StringBuilder(100);
		hstyle.append("font-family:").append(style.getFamily()).append(";");
		hstyle.append("font-size:").append(style.getSize()).append("pt;");
		hstyle.append("text-align:").append(style.getAlign()).append(";");
		hstyle.append("vertical-align:").append(style.getValign()).append(";");
		hstyle.append("color:").append(style.getFontColor()).append(";");
		hstyle.append("background:").append(style.getBackground()).append(";");
		hstyle.append("border-top:").append(style.getBorderTop()).append("px solid ").append(style.getBorderColor()).append(";");
		hstyle.append("border-left:").append(style.getBorderLeft()).append("px solid ").append(style.getBorderColor()).append(";");
		hstyle.append("border-right:").append(style.getBorderRight()).append("px solid ").append(style.getBorderColor()).append(";");
		hstyle.append("border-bottom:").append(style.getBorderBottom()).append("px solid ").append(style.getBorderColor()).append(";");
		if(style.isItalic()){
			hstyle.append("font-style:italic;");
		}
		if(style.isBold()){
			hstyle.append("font-weight:bold;");
		}
		if(includeWidth){
			if(style.getWidth() != null){
				// A percentage width is taken of the page width and multiplied by 2.8, e.g. 50% of
				// a page width of 200 gives 100 and then 280.0px; any other width is written as
				// given with px appended.
				if(style.getWidth().matches("\\d+%") && report.getPageSize() != null){
					Pattern p = Pattern.compile("(\\d+)%");
					Matcher m = p.matcher(style.getWidth());
					if(m.matches()){
						double percent = Integer.parseInt(m.group(1))/100.0;
						int width = (int) (report.getPageSize().getWidth()*percent);
						hstyle.append("width:").append(width*2.8).append("px;");
					}
				}else{
					hstyle.append("width:").append(style.getWidth() == null ? "100" : style.getWidth()).append("px;");
				}
			}else{
				// A cell style without its own width falls back to the default style's width,
				// which init may set from the report's defaultWidth attribute, or to 100px.
				hstyle.append("width:").append(Style.getDefault().getWidth() == null ? "100" : Style.getDefault().getWidth()).append("px;");
			}
		}
		
		if(includeHeight){
			// Height follows the same percentage rule as width but is only written when the style
			// sets one.
			if(style.getHeight() != null){
				if(style.getHeight().matches("\\d+%") && report.getPageSize() != null){
					Pattern p = Pattern.compile("(\\d+)%");
					Matcher m = p.matcher(style.getHeight());
					if(m.matches()){
						double percent = Integer.parseInt(m.group(1))/100.0;
						int height = (int) (report.getPageSize().getHeight()*percent);
						hstyle.append("height:").append(height*2.8).append("px;");
					}
				}else{
					hstyle.append("height:").append(style.getHeight()).append("px;");
				}
			}
		}
		
		return hstyle.toString();
	}

	@Override
	public void export(String path, boolean isSync) {
		// Markup is rebuilt through init on each call rather than reusing what getInputStream
		// cached.
		if(isGroup){
			for(Report r : group.getReports()){
				init(r);
			}
		}else{
			init(report);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			if(isGroup){
				// 报表组的每个报表已在init中包在各自的div里
			}else if(report.attributes.get("style") != null){
				// A single report's markup is wrapped once more in a div carrying the report id
				// and, when set, its style attribute.
				htmlStr = "<div id='"+report.getReportid()+"' style='"+report.attributes.get("style")+"'>"+htmlStr + "</div>";
			}else{
				htmlStr = "<div id='"+report.getReportid()+"'>"+htmlStr + "</div>";
			}
			fos.write(htmlStr.getBytes(Charset.forName("UTF-8")));
		} catch (FileNotFoundException e) {
			// Open and write failures surface as unchecked exceptions, while a failure on close is
			// only printed.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
