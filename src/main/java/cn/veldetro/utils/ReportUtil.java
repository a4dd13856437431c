/*
 * Turns a query id and a Context into data for a web front end. Each entry point that takes a
 * report id builds a fresh QueryParser, resolves one or more Report objects from it, and then
 * either renders HTML through HtmlExport, builds grid metadata and rows (rows keyed "colN",
 * headers carrying a "colN" dataIndex), produces chart JSON, or streams Excel or PDF output. Calls
 * share no state. getReports describes every sheet of a query, and its output feeds the chart id
 * format read by getChart and the list mode of getDataFromReport.
 */
package cn.veldetro.utils;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.chart.ChartConfig;
import cn.veldetro.report.chart.ChartConfigParser;
import cn.veldetro.report.chart.ChartExporter;
import cn.veldetro.report.ds.impl.ListDataSource;
import cn.veldetro.report.engine.EngineManager;
import cn.veldetro.report.export.ExcelExport;
import cn.veldetro.report.export.HtmlExport;
import cn.veldetro.report.export.PDFExport;
import cn.veldetro.report.model.Cell;
import cn.veldetro.report.model.CellData;
import cn.veldetro.report.model.CrossCell;
import cn.veldetro.report.model.ListCell;
import cn.veldetro.report.model.ListCell2;
import cn.veldetro.report.model.ListHead;
import cn.veldetro.report.model.ListTotal;
import cn.veldetro.report.model.Report;
import cn.veldetro.report.model.ReportGroup;
import cn.veldetro.report.query.QueryParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ReportUtil {

	/**
	 * Returns either grid rows (type "list") or a map whose only key is "html". An id like
	 * "sales.r1" splits into query "sales" and report "r1". An id with one part, or with three or
	 * more parts, is used whole as the query id, and the first report is taken.
	 */
	public static Map<String,Object> getDataFromReport(String reportid,String type,Context context){
		String reportid1 = null;
		if(reportid.split("\\.").length==2){
			String[] rs = reportid.split("\\.");
			reportid = rs[0];
			reportid1 = rs[1];
		}
		QueryParser parser = new QueryParser();
		parser.setQueryId(reportid, context);
		Report report = null;
		if(reportid1!=null){
			// The loop does not break, so if several reports share the id, the last match is used.
			for(Report r : parser.getReports()){
				if(reportid1.equals(r.getReportid()))
					report = r;
			}
		}else
			report = parser.getReports().get(0);
		if("list".equals(type))
			return getReportDataImpl(report);
		Map<String,Object> m = new HashMap<String,Object>();
		HtmlExport exporter = new HtmlExport(report);
		InputStream is = exporter.getInputStream();
		StringBuilder sb = new StringBuilder(100);
		try {
			// Lines are joined without separators, so line breaks in the rendered HTML are
			// dropped.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = null;
			while((line=reader.readLine())!=null){
				sb.append(line);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		m.put("html", sb.toString());
		System.out.println("======================"+m.get("html"));
		return m;
	}
	/**
	 * Lays body cells out by column, fills a ReportData through EngineManager, and turns each data
	 * row into a map of "colN" to display text. For a ListDataSource master it then appends a
	 * subtotal row and a total row. "total" holds the master source's record count.
	 */
	private static Map<String,Object> getReportDataImpl(Report report){
		Map<String,Object> result = new HashMap<String,Object>();
		List<Map<String,Object>> ret = new ArrayList<Map<String,Object>>();
		List<Cell> cells = report.getBody();
		Map<Integer,HeadCell> cellmap = new HashMap<Integer,HeadCell>();
		int colInit = 0;
		for(Cell c : cells){
			// Uses the startCol attribute when present. Otherwise a running counter is used, and
			// it advances only for cells without startCol, so three such cells get columns 0, 1
			// and 2 in body order.
			int col = Integer.parseInt((c.getAttributes().get("startCol")==null)?colInit+++"":c.getAttributes().get("startCol"));
			if(cellmap.get(col)==null){
				HeadCell cell = new HeadCell();
				cellmap.put(col, cell);
			}
			// A header cell and a data cell in the same column share one HeadCell. A later cell of
			// the same kind replaces the earlier one.
			if(c instanceof ListHead){
				cellmap.get(col).setHead((ListHead) c);
			}else
				cellmap.get(col).setCell(c);
		}
		// Cells are grouped by data source so the engine can fill each source's cells together.
		Map<ReportDataSource, List<Cell>> cellSource = new HashMap<ReportDataSource, List<Cell>>(); 
		for(Cell c:cells){
			ReportDataSource ds = c.getDataSource();
			if(cellSource.get(ds) ==null){
				List<Cell> cs = new ArrayList<Cell>();
				cellSource.put(ds, cs);
			}
			cellSource.get(ds).add(c);
		}
		ReportData data = new ReportData();
		List<MergeData> mdata = new ArrayList<MergeData>();
		EngineManager manager = new EngineManager();
		manager.initReportData(cellSource, data, mdata,report);	
		// Needs a column-0 entry with a non-head cell. Data starts at that cell's startRow, or at
		// 0 when the attribute is absent.
		int startRow = Integer.parseInt(cellmap.get(0).getCell().getAttributes().get("startRow")==null?"0":cellmap.get(0).getCell().getAttributes().get("startRow"));
		for(int i=startRow;i<data.getRows();i++){
			Map<String,Object> tmp = new HashMap<String,Object>();
			List<CellData> cds = data.getRowData(i);
			// A row with fewer cells than mapped columns is skipped whole. With three columns
			// mapped, a two-cell row is dropped.
			if(cds.size()<cellmap.keySet().size()) continue;
			for(Map.Entry<Integer, HeadCell> entry:cellmap.entrySet()){
				// Guards sparse column numbers, for example a startCol of 5 in a row of four
				// cells.
				if(cds.size()<=entry.getKey())
					continue;
				CellData cd = cds.get(entry.getKey());
				if(cd==null)
					continue;
				// Cells whose external attributes set show_in_grid to false are left out of the
				// row map.
				if(cd.getExternalAtts()!=null && cd.getExternalValueWithType("show_in_grid", Boolean.class) != null && cd.getExternalValueWithType("show_in_grid", Boolean.class)==false)
					continue;
				// String.valueOf turns a null value into the text "null".
				String value = String.valueOf(cd.getValue());
				if(data.getStyle(i,entry.getKey())!=null){
					if("number".equals(data.getStyle(i,entry.getKey()).getType())){
						// A number style parses the text as a double and applies the style
						// pattern, so "1234.5" with "#,##0.00" becomes "1,234.50". If parsing
						// fails, the raw text is kept.
						DecimalFormat df = new DecimalFormat(data.getStyle(i,entry.getKey()).getFormat());
						try{
							value = df.format(Double.parseDouble(value));
						}catch(Exception e){
						}
					}else if("date".equals(data.getStyle(i,entry.getKey()).getType())){
						// A date style rewrites each substring shaped as a date-time with one
						// fractional digit into the style's pattern. Substrings that fail to parse
						// are left unchanged.
						Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d");
						Matcher m = pattern.matcher(value);
						while(m.find()){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
							try {
								value = value.replace(m.group(), new SimpleDateFormat(data.getStyle(i,entry.getKey()).getFormat()).format(sdf.parse(m.group())));
							} catch (ParseException e) {
							}
						}
					}
				}
				tmp.put("col"+entry.getKey(), value);
			}
			// Rows that produced no entries are not added.
			if(tmp.size()!=0)
				ret.add(tmp);
		}
		DataSourceManager dsManager = report.getDsManager();
		int count = 0;
		ReportDataSource master = null;
		// The first source marked master="true", in map iteration order, supplies the count. If
		// none is marked, the count stays 0.
		for(Map.Entry<String, ReportDataSource> entry:dsManager.getDs().entrySet()){
			if("true".equals(entry.getValue().getAttributes().get("master"))){
				count = entry.getValue().getCount();
				master = entry.getValue();
				break;
			}
		}
		Map<String,Object> sub = new HashMap<String,Object>();
		Map<String,Object> total = new HashMap<String,Object>();
		// Subtotal and total rows are built only when the master is a ListDataSource.
		if(master instanceof ListDataSource){
			ListDataSource lds = (ListDataSource) master;
			for(Cell c:report.getBody()){
				if(c instanceof ListTotal){
					Format format = null;
					if("number".equals(c.getAttributes().get("type"))){
						format = new DecimalFormat(c.getAttributes().get("format"));
					}else if("date".equals(c.getAttributes().get("type"))){
						format = new SimpleDateFormat(c.getAttributes().get("format"));
					}
					// Takes the field name after the last dot of a "$T{...}" value, because the
					// first group is greedy: "$T{a.b.c}" yields "c". With no match, f stays null.
					Pattern p = Pattern.compile("\\$T\\{.+\\.(.+)\\}");
					Matcher m = p.matcher(c.getAttributes().get("value"));
					String f = null;
					if(m.matches()){
						f = m.group(1);
					}
					// Cells with subTotal="true" feed both the subtotal row and the total row.
					// Other ListTotal cells feed only the total row.
					if("true".equals(c.getAttributes().get("subTotal"))){
						Object value = lds.getSubTotal(f);
						if(format!=null&&value!=null){
							if(format instanceof DecimalFormat){
								// The number format reparses the value's text as a double. The
								// date format applies only when the value is a Date.
								value = format.format(Double.parseDouble(String.valueOf(value)));
							}else if(value instanceof Date){
								value = format.format((Date)value);
							}
						} 
						// Keyed by startCol so the entry lines up with the data rows' "colN" keys.
						sub.put("col"+c.getAttributes().get("startCol"), value);
					}
					Object value = lds.getTotal(f);
					if(format!=null&&value!=null){
						if(format instanceof DecimalFormat){
							value = format.format(Double.parseDouble(String.valueOf(value)));
						}else if(value instanceof Date){
							value = format.format((Date)value);
						}
					} 
					total.put("col"+c.getAttributes().get("startCol"), value);
				}
			}
		}
		// The subtotal row goes after all data rows and before the total row.
		if(sub.size()>0)
			ret.add(sub);
		if(total.size()>0)
			ret.add(total);
		result.put("rows", ret);
		result.put("total", count);
		return result;
	}
	/**
	 * Only the first report of the query is described.
	 */
	public static Map<String,Object> getListStructure(String reportid,Context context){
		
		QueryParser parser = new QueryParser();
		parser.setQueryId(reportid, context);
		Report report = parser.getReports().get(0);
		return getListStructureImpl(report);
	}
	/**
	 * Builds the grid description for one list report: chart sizes, column headers, the
	 * cross-table layout with spans, and total flags. Headers come from ListCell2 attributes when
	 * any exist. Otherwise they come from the engine-filled ListHead rows.
	 */
	public static Map<String,Object> getListStructureImpl(Report report){
		Map<String,Object> heads = new HashMap<String,Object>();
		Map<String,Object> querys = new HashMap<String,Object>();
		List<Map<String,String>> chartCfg = new ArrayList<Map<String,String>>();
		for(ChartConfig cfg:report.getChartConfigs()){
			Map<String,String> m = new HashMap<String,String>();
			m.put("width", cfg.getWidth()+"");
			m.put("height", cfg.getHeight()+"");
			chartCfg.add(m);
		}
		heads.put("charts",chartCfg);
		// "query" is always an empty map here.
		heads.put("query", querys);
		List<Cell> cells = report.getBody();
		List<Cell> headcell = new ArrayList<Cell>();
		List<Cell> crosscell = new ArrayList<Cell>();
		List<Cell> headcell2 = new ArrayList<Cell>();
		// Cells of any other type take no part in this structure.
		for(Cell c : cells){
			if(c instanceof ListHead)
				headcell.add(c);
			else if(c instanceof CrossCell)
				crosscell.add(c);
			else if(c instanceof ListCell2){
				headcell2.add(c);
			}
		}
		Map<ReportDataSource, List<Cell>> cellSource = new HashMap<ReportDataSource, List<Cell>>(); 
		Map<ReportDataSource, List<Cell>> crossSource = new HashMap<ReportDataSource, List<Cell>>();
		for(Cell c:headcell){
			ReportDataSource ds = c.getDataSource();
			if(cellSource.get(ds) ==null){
				List<Cell> cs = new ArrayList<Cell>();
				cellSource.put(ds, cs);
			}
			cellSource.get(ds).add(c);
		}
		for(Cell c:crosscell){
			ReportDataSource ds = c.getDataSource();
			if(crossSource.get(ds) ==null){
				List<Cell> cs = new ArrayList<Cell>();
				crossSource.put(ds, cs);
			}
			crossSource.get(ds).add(c);
		}
		if(headcell2.size()>0){
			List<Object> head = new ArrayList<Object>();
			heads.put("head", head);
			int col = 0;
			for(Cell c:headcell2){
				Map<String,Object> m = new HashMap<String,Object>();
				m.put("header", c.getAttributes().get("title"));
				m.put("type", c.getAttributes().get("type"));
				m.put("format", c.getAttributes().get("format"));
				m.put("width", c.getAttributes().get("width"));
				// hidden is the inverse of visible, which defaults to true, so visible="false"
				// gives hidden true.
				m.put("hidden", !Boolean.parseBoolean((c.getAttributes().get("visible")==null)?"true":c.getAttributes().get("visible")));
				// dataIndex follows the cell's position in the ListCell2 list, not its startCol.
				m.put("dataIndex", "col"+col);
				head.add(m);
				col++;
			}
		}else{
			ReportData data = new ReportData();
			List<MergeData> mdata = new ArrayList<MergeData>();
			EngineManager manager = new EngineManager();
			manager.initReportData(cellSource, data, mdata, report);
				// This branch needs at least one ListHead. The first ListHead's startRow sets
				// where header rows begin.
				int startRow = Integer.parseInt(headcell.get(0).getAttributes().get("startRow")==null?"0":headcell.get(0).getAttributes().get("startRow"));
				for(int i=startRow;i<data.getRows();i++){
					List<Object> map = new ArrayList<Object>();
					// Each row replaces "head", so only the last filled row's headers remain.
					heads.put("head", map);
					List<CellData> cd = data.getRowData(i);
					int col = 0;
					for(int j=0;j<cd.size();j++){
						Map<String,Object> m = new HashMap<String,Object>();
						m.put("header", cd.get(j).getValue());
						// Missing styles default to type "string", format "string" and width 100.
						m.put("type", data.getStyle(i, j)==null||data.getStyle(i, j).getType()==null?"string":data.getStyle(i, j).getType());
						m.put("format", data.getStyle(i, j)==null||data.getStyle(i, j).getFormat()==null?"string":data.getStyle(i, j).getFormat());
						m.put("width", data.getStyle(i, j)==null||data.getStyle(i, j).getWidth()==null?100:data.getStyle(i, j).getWidth());
						m.put("dataIndex", "col"+col);
						// A disabled cell becomes a hidden column.
						m.put("hidden", !cd.get(j).isEnable());
						map.add(m);
						col++;
					}
				}
		}
		ReportData datac = new ReportData();
		List<MergeData> mdatac = new ArrayList<MergeData>();
		EngineManager managerc = new EngineManager();
		// Cross cells are filled in a separate ReportData so their rows and merges stay apart from
		// the header data.
		managerc.initReportData(crossSource, datac, mdatac, report);
		// Merge regions are indexed by their top-left corner for lookup while walking cells.
		Map<Key, MergeData> mds = new HashMap<Key,MergeData>();
		for(MergeData md :mdatac){
			mds.put(new Key(md.getStartRow(), md.getStartCol()), md);
		}
		List<List<Object>> l = new ArrayList<List<Object>>();
		for(int i=0;i<datac.getRows();i++){
			List<CellData> ldc = datac.getRowData(i);
			List<Object> ltmp = new ArrayList<Object>();
			for(CellData cd:ldc){
				Map<String,Object> m = new HashMap<String,Object>();
				// indexOf returns the first position whose element equals cd. The result is the
				// cell's own position only when no earlier element equals it.
				MergeData mdd = mds.get(new Key(i, ldc.indexOf(cd)));
				if(cd.getValue()==null)
					continue;
				m.put("value", cd.getValue());
				m.put("startCol", ldc.indexOf(cd));
				m.put("startRow", i);
				if(mdd!=null){
					// A merge over rows 2–3 and columns 0–2 gives rowSpan 2 and colSpan 3.
					m.put("rowSpan", mdd.getEndRow()-mdd.getStartRow()+1);
					m.put("colSpan", mdd.getEndCol()-mdd.getStartCol()+1);
				}
				if("".equals(m.get("rowSpan"))||"".equals(m.get("colSpan")))
					continue;
				// Only cells that start a merge region are kept. A cross cell with no MergeData at
				// its position is skipped.
				if(m.get("rowSpan")==null || m.get("colSpan")==null){
					continue;
				}
				ltmp.add(m);
			}
			// Every row list is added, even an empty one, so the outer index matches the data row.
			l.add(ltmp);
		}
		boolean total = false;
		boolean subtotal = false;
		String type = "string";
		String format = "";
		// Any ListTotal sets whetherTotal. totaltype and totalformat come from the last number- or
		// date-typed ListTotal in body order.
		for(Cell c :report.getBody()){
			if(c instanceof ListTotal){
				total=true;
				if("true".equals(c.getAttributes().get("subTotal")))
					subtotal=true;
				if("number".equals(c.getAttributes().get("type"))){
					type = "number";
					format = c.getAttributes().get("format");
				}else if("date".equals(c.getAttributes().get("type"))){
					type = "date";
					format = c.getAttributes().get("format");
				}
			}
		}
		heads.put("totaltype", type);
		heads.put("totalformat", format);
		heads.put("whetherTotal", total);
		heads.put("whetherSubtotal", subtotal);
		heads.put("crosscell", l);
		return heads;
	}
	/**
	 * Value key for a (row, col) pair. Equality and hashing use both fields, so a Key must not be
	 * changed with its setters while it sits in a map.
	 */
	static class Key{
		private int row;
		private int col;
		public Key(int row, int col) {
			this.row = row;
			this.col = col;
		}
		public int getRow() {
			return row;
		}
		public void setRow(int row) {
			this.row = row;
		}
		public int getCol() {
			return col;
		}
		public void setCol(int col) {
			this.col = col;
		}
		@Override
		public int hashCode() {
			// For row 1 and col 2: 31·1+2 = 33, then 31·33+1 = 1024.
			final int prime = 31;
			int result = 1;
			result = prime * result + col;
			result = prime * result + row;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			if (col != other.col)
				return false;
			if (row != other.row)
				return false;
			return true;
		}
		
	}
	/**
	 * Holds, for one column, its ListHead and its data cell, filled in body order.
	 */
	static class HeadCell{
		private ListHead head;
		private Cell cell;
		public ListHead getHead() {
			return head;
		}
		public void setHead(ListHead head) {
			this.head = head;
		}
		public Cell getCell() {
			return cell;
		}
		public void setCell(Cell cell) {
			this.cell = cell;
		}	
	}
	/**
	 * Renders the query's first report to HTML and returns it under "html". Lines are joined
	 * without separators.
	 */
	public static Map<String,Object> getHtmlFromReport(String reportid,Context context){
		Report report;
		Map<String,Object> ret = new HashMap<String, Object>();
		QueryParser parser = new QueryParser();
		parser.setQueryId(reportid, context);
		report = parser.getReports().get(0);
		HtmlExport exporter = new HtmlExport(report);
		InputStream is = exporter.getInputStream();
		StringBuilder sb = new StringBuilder(100);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line = null;
			while((line=reader.readLine())!=null){
				sb.append(line);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ret.put("html", sb.toString());
		System.out.println("========================="+sb.toString());
		return ret;
	}
	/**
	 * 一个查询可能会生成多个sheet全有或者不全有
	 */
	public static Map<String,Object> getReports(String reportid,Context context){
		// Returns the query's form attributes and fields under "querys", plus one description per
		// report under "sheets".
		Map<String,Object> ret = new HashMap<String,Object>();
		Map<String,Object> querys = new HashMap<String,Object>();
		QueryParser parser = new QueryParser();
		parser.setQueryId(reportid, context);
		querys.put("attributes", parser.getQueryAttributes());
		querys.put("fields", parser.getQueryData());
		ret.put("querys", querys);
		List<Report> reports = parser.getReports();
		List<Map<String,Object>> sheets = new ArrayList<Map<String,Object>>();
		for(Report report :reports){
			Map<String,Object> map = new HashMap<String,Object>();
			List<Cell> cells = report.getBody();
			String type = "other";
			// A sheet counts as a list if any body cell is a ListCell or ListCell2. Otherwise it
			// is rendered as HTML.
			for(Cell c :cells){
				if(c instanceof ListCell || c instanceof ListCell2){
					type="list";
					break;
				}
			}
			map.put("type", type);
			map.put("title", report.getTitle());
			if("list".equals(type)){
				// List sheets carry only their structure here. Their rows are fetched through
				// getDataFromReport with type "list".
				map.put("head", getListStructureImpl(report));
			}else{
				HtmlExport exporter = new HtmlExport(report);
				InputStream is = exporter.getInputStream();
				StringBuilder sb = new StringBuilder(100);
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					String line = null;
					while((line=reader.readLine())!=null){
						sb.append(line);
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				map.put("html", sb.toString());
			}
			map.put("reportid", reportid);
			List<Map<String,String>> chartCfg = new ArrayList<Map<String,String>>();
			for(ChartConfig cfg:report.getChartConfigs()){
				Map<String,String> m = new HashMap<String,String>();
				m.put("width", cfg.getWidth()+"");
				m.put("height", cfg.getHeight()+"");
				m.put("id", cfg.getChartid());
				// fullid uses the queryId.reportId.chartId form that getChart splits.
				m.put("fullid", reportid+"."+report.getReportid()+"."+cfg.getChartid());
				// Chart attributes are added after the fixed keys, so they can override width,
				// height or id.
				m.putAll(cfg.getAttributes());
				chartCfg.add(m);
			}
			map.put("charts",chartCfg);
			Map<String,String> cfg = report.getChartCfg();
			// split is capped at the chart count, so split 5 with 3 charts is written back into
			// cfg as "3".
			if(cfg.get("split")!=null){
				int split = Integer.parseInt(cfg.get("split"));
				if(split>report.getChartConfigs().size())
					split = report.getChartConfigs().size();
				cfg.put("split", split+"");
			}
			map.put("chartCfg", cfg);
			map.put("sheetid", report.getReportid());
			sheets.add(map);
		}
		ret.put("sheets", sheets);
		return ret;
	}
	// id has the form queryId.reportId.chartId
	public static String getChart(String id,Context context){
		String retS = "";
		// The id needs at least three dot-separated parts.
		String[] ids = id.split("\\.");
		QueryParser parser = new QueryParser();
		parser.setQueryId(ids[0], context);
		List<Report> reports = parser.getReports();
		for(Report report :reports){
			if(ids[1].equals(report.getReportid())){
				for(ChartConfig config:report.getChartConfigs()){
					if(!config.getChartid().equals(ids[2]))
						continue;
					// A chart with a path loads its definition from that class-path resource and
					// exports it through ChartExporter.
					if(config.getPath()!=null){
						try (FileInputStream fis = new FileInputStream(new File(ChartExporter.class.getClassLoader().getResource(config.getPath()).getPath()))) {
							ChartConfigParser chartParser = new ChartConfigParser(fis,context);
							ChartExporter exporter = new ChartExporter(chartParser.getChart());
							retS = exporter.export();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						// For an inline chart, each public config value is JSON text. Each
						// $F{ds&field} placeholder is replaced by a JSON array of that field's
						// values, as strings, so "{data:$F{s&amt}}" becomes "{data:["1","2"]}".
						Map<String,Object> ret = new HashMap<String,Object>();
						Set<String> keys = config.getPublicConfig().keySet();
						for(String key:keys){
							String value = config.getPublicConfig().get(key);
							Pattern p = Pattern.compile("(\\$F\\{([^\\}]+)\\})");
							Matcher m = p.matcher(value);
							while(m.find()){
								String v = m.group(1);
								// The data source name comes before "&" and the field name after
								// it.
								String ds = m.group(2).split("&")[0];
								String field = m.group(2).split("&")[1];
								ReportDataSource rd = report.getDsManager().getDataSource(ds).clone(context,true);
								List<Object> l = new ArrayList<Object>();
								while(rd.hasNext()){
									l.add(String.valueOf(rd.next().get(field)));
								}
								value = value.replace(v, JSONArray.fromObject(l).toString());
							}
							ret.put(key, JSONObject.toBean(JSONObject.fromObject(value), Map.class));
						}
						List<Map> elements = new ArrayList<Map>();
						ret.put("elements", elements);
						//先填充报表，单元格保存本次填充的图表数据
						new HtmlExport(report).getInputStream();
						for(Cell cell:report.getBody()){
							// Only cells with a chart config id add an element.
							if(cell.getConfigId()==null)
								continue;
							List<Object> data = cell.getChartData();
							if(cell.getDataFilter()!=null){
								try {
									// An optional filter class is built with its no-argument
									// constructor. The method it calls is named by getFileterName,
									// or "filter" by default, and takes one List.
									Class<?> c = Class.forName(cell.getDataFilter());
									Object filter = c.newInstance();
									String method = (cell.getFileterName()==null)?"filter":cell.getFileterName();
									Method m = c.getDeclaredMethod(method, List.class);
									// The declared return type must be exactly List. A method
									// declared to return ArrayList is rejected.
									if(m.getReturnType()!=List.class)
										throw new  RuntimeException("方法返回值应为List");
									data = (List<Object>) m.invoke(filter, data);
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (InstantiationException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (NoSuchMethodException e) {
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}
							}
							List<Object> idata = new ArrayList<Object>();
							if(data!=null){
								for(Object o:data){
									try{
										// Values that parse as numbers become Double, so "12"
										// becomes 12.0. Any other value is kept as it is.
										idata.add(Double.parseDouble(String.valueOf(o)));
									}catch(Exception e){
										e.printStackTrace();
										idata.add(o);
									}
								}
							}
							String cfg = config.getConfig(cell.getConfigId());
							// A cell whose config id has no entry in the chart config is skipped.
							if(cfg==null){
								continue;
							}
							Map<String,Object> m = (Map<String,Object>) JSONObject.toBean(JSONObject.fromObject(cfg),Map.class);
							// The cell's data is added to its element config under "values".
							m.put("values", idata);
							elements.add(m);
						}
						// The loop does not break, so if several configs share the chart id, the
						// last one sets the result.
						retS = JSONObject.fromObject(ret).toString();
					}
				}
			}
		}
		// Returns an empty string when no report and chart match the id.
		return retS;
	}
	/**
	 * Puts every report of the query into one ReportGroup, so each becomes part of a single Excel
	 * output.
	 */
	public static InputStream exportExcel(String reportid,Context context){
		QueryParser parser = new QueryParser();
		parser.setQueryId(reportid,context);
		List<Report> reports = parser.getReports();	
		ReportGroup group = new ReportGroup(context);
		for(Report r : reports){
			group.addReport(r);	
		}	
		ExcelExport ee = new ExcelExport(group);
		return ee.getInputStream();
	}
	/**
	 * Only the first report is exported. Null is returned if building or streaming the PDF throws.
	 */
	public static InputStream exportPdf(String reportid,Context context){
		QueryParser parser = new QueryParser();
		parser.setQueryId(reportid,context);
		List<Report> reports = parser.getReports();		
		try {
			PDFExport ee = new PDFExport(reports.get(0));
			return ee.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Asserts that the list and the filter are non-null, then returns a new list, in the original
	 * order, of the elements for which filter.filter returns true.
	 */
	public static  <T> List<T> filterList(List<T> list,Filter<T> filter){
		Assert.assertNotNull("要过滤的List不能为空", list);
		Assert.assertNotNull("过滤器不能为空", filter);
		List<T> retList = new ArrayList<T>();
		for(T t:list){
			if(filter.filter(t))
				retList.add(t);
		}
		return retList;
	}
}
