/*
 * Holds one report's head and body cells, page size, data source manager, chart configurations,
 * listeners, script and context. Export and stream requests create a new exporter chosen by
 * outType and hand it this report. getChartConfig turns each chart configuration into one JSON
 * string. It either exports a chart file named by path, or fills $F{ds&field} placeholders with
 * data source columns and adds values from the body cells that carry a config id. Every cell set
 * or added here receives the report's context, and close closes each data source the manager
 * holds.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.PageSize;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.chart.ChartConfig;
import cn.veldetro.report.chart.ChartConfigParser;
import cn.veldetro.report.chart.ChartExporter;
import cn.veldetro.report.chart.StyleManager;
import cn.veldetro.report.ds.listeners.ReportCellListener;
import cn.veldetro.report.ds.listeners.ReportListener;
import cn.veldetro.report.exception.ConfigValidateException;
import cn.veldetro.report.export.ExcelExport;
import cn.veldetro.report.export.Exporter;
import cn.veldetro.report.export.HtmlExport;
import cn.veldetro.report.export.PDFExport;
import cn.veldetro.utils.JScript;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class Report{
	private List<Cell> heads = new ArrayList<Cell>();
	private List<Cell> body = new ArrayList<Cell>();
	private PageSize pageSize;
	private List<String> scriptSource;
	private DataSourceManager dsManager;
	public final Map<String, String> attributes = new HashMap<String, String>();
	/**
	 * Only the exact, case-sensitive values "html" and "pdf" pick another exporter, so "HTML" or
	 * any other string still gives an Excel export.
	 */
	private String outType = "excel";
	private List<ChartConfig> charts = new ArrayList<ChartConfig>();
	/**
	 * getChartConfig does not read this map; it reads the charts list, and this map is only stored
	 * and returned.
	 */
	private Map<String, String> chartConfig = new HashMap<String, String>();
	
	private StyleManager styleMar;
	
	private String title;
	
	private String reportid;
	
	private JScript script;
	
	private ReportCellListener cellListener;
	
	private ReportListener reportListener;
	
	private Context context;
	
	public Report(Context context){
		this.context = context;
	}

	public PageSize getPageSize() {
		return pageSize;
	}

	public void setPageSize(PageSize pageSize) {
		this.pageSize = pageSize;
	}
	
	public DataSourceManager getDsManager() {
		return dsManager;
	}

	public void setDsManager(DataSourceManager dsManager) {
		this.dsManager = dsManager;
	}

	public String getOutType() {
		return outType;
	}

	public void setOutType(String outType) {
		this.outType = outType;
	}

	public List<Cell> getHeads() {
		return heads;
	}

	/**
	 * The list passed in is kept, so later addHeadItem calls append to it, and every cell already
	 * in it gets this report's context.
	 */
	public void setHeads(List<Cell> heads) {
		this.heads = heads;
		
		for(Cell c: heads)
			c.setContext(context);
	}

	public List<Cell> getBody() {
		return body;
	}

	public void setBody(List<Cell> body) {
		this.body = body;
		for(Cell c: body)
			c.setContext(context);
	}
	
	public void addHeadItem(Cell item){
		heads.add(item);
		item.setContext(context);
	}
	
	public void addBodyItem(Cell item){
		body.add(item);
		item.setContext(context);
	}

	/**
	 * A fresh exporter is built on each call, so a change to outType between calls takes effect.
	 */
	public void export(String path){
		getExporter().export(path);
	}
	
	public InputStream getInputStream(){
		return getExporter().getInputStream();
	}
	
	/**
	 * 按outType选择导出器：excel、html、pdf
	 */
	private Exporter getExporter(){
		if("html".equals(outType))
			return new HtmlExport(this);
		if("pdf".equals(outType))
			return new PDFExport(this);
		return new ExcelExport(this);
	}
	
	public void setChartCfg(Map<String, String> cfg){
		this.chartConfig=cfg;
	}
	
	public Map<String, String> getChartCfg(){
		return this.chartConfig;
	}
	
	/**
	 * Each chart configuration yields one string, but a file-based chart whose loading throws
	 * IOException adds nothing, so the result can be shorter than charts.
	 */
	public List<String> getChartConfig(){
		List<String> retL = new ArrayList<String>();
		for(ChartConfig chartConfig:charts){
			if(chartConfig.getPath()!=null){
				// The path is resolved as a class path resource, and the file is parsed with a new
				// Context rather than this report's context.
				try (FileInputStream fis = new FileInputStream(new File(ChartExporter.class.getClassLoader().getResource(chartConfig.getPath()).getPath()))) {
					ChartConfigParser parser = new ChartConfigParser(fis,new Context());
					ChartExporter exporter = new ChartExporter(parser.getChart());
					retL.add(exporter.export());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				continue;
			}
			// For inline configurations, each public config value is JSON text whose placeholders
			// are filled before it is parsed into a Map under the same key.
			Map<String, Object> ret = new HashMap<String, Object>();
			Set<String> keys = chartConfig.getPublicConfig().keySet();
			for(String key: keys){
				String value = chartConfig.getPublicConfig().get(key);
				// Group 1 is the whole placeholder and group 2 its inner text, e.g.
				// $F{sales&amount} gives ds "sales" and field "amount"; inner text without "&"
				// throws ArrayIndexOutOfBoundsException.
				Pattern p = Pattern.compile("(\\$F\\{([^\\}]+)\\})");
				Matcher m = p.matcher(value);
				while(m.find()){
					String v = m.group(1);
					String ds = m.group(2).split("&")[0];
					String field = m.group(2).split("&")[1];
					
					// Every row's field becomes a string, null included as "null", so rows 10 and
					// 20 replace the placeholder with ["10","20"], and replace swaps every copy of
					// that placeholder text.
					ReportDataSource rd = dsManager.getDataSource(ds).clone(context,true);
					
					List<Object> l = new ArrayList<Object>();
					
					while(rd.hasNext()){
						l.add(String.valueOf(rd.next().get(field)));
					}
					value = value.replace(v, JSONArray.fromObject(l).toString());
				}
				
				ret.put(key, JSONObject.toBean(JSONObject.fromObject(value), Map.class));
			}
			
			// "elements" is put after the public keys, so it overrides any public key of that
			// name; body cells with a config id add one element each, in body order.
			List<Map> elements = new ArrayList<Map>();
			ret.put("elements", elements);
			
			for(Cell cell:body){
				if(cell.getConfigId()!=null){
					List<Object> data = cell.getChartData();
					//若配置有过滤器，则用过滤器处理数据
					if(cell.getDataFilter()!=null){
						//通过反射执行数据过滤器中的过滤方法
						try {
							// The filter class must have a no-argument constructor and declare the
							// method itself, named "filter" by default and taking one List. Any
							// reflection failure caught here only prints a stack trace and leaves
							// the data unfiltered.
							Class<?> c = Class.forName(cell.getDataFilter());
							Object filter = c.newInstance();
							String method = cell.getFileterName()==null?"filter":cell.getFileterName();
							
							Method m = c.getDeclaredMethod(method, List.class);
							// The declared return type must be exactly List, not a subtype.
							// Otherwise the RuntimeException is not among the caught types and
							// leaves getChartConfig.
							if(m.getReturnType()!=List.class)
								throw new RuntimeException("方法返回值应为List");
							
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
					
					//处理数据，若能转为数字则转为数字，反之则保留原始数据
					List<Object> idata = new ArrayList<Object>();
					if(data!=null)
					for(Object o:data){
						try{
							// Values that parse become Double, e.g. "12.5" becomes 12.5, while
							// "abc" or a null entry, which reads as "null", is kept as is.
							idata.add(Double.parseDouble(String.valueOf(o)));
						}catch(Exception e){
							idata.add(o);
						}
					}
					
					String cfg = chartConfig.getConfig(cell.getConfigId());
					// A cell whose config id is not in this chart is skipped only after its data
					// has been filtered and converted.
					if(cfg==null)
						continue;
					Map<String, Object> m = (Map)JSONObject.toBean(JSONObject.fromObject(cfg), Map.class);
					// The converted data replaces any "values" entry the element's own
					// configuration had.
					m.put("values", idata);
					elements.add(m);
				}
			}
			
			retL.add(JSONObject.fromObject(ret).toString());
		}
		
		return retL;
	}

	public List<ChartConfig> getChartConfigs() {
		return charts;
	}

	/**
	 * A configuration that fails validation is only printed and not added.
	 */
	public void addChartConfig(String chartConfig) {
		try {
			this.charts.add(new ChartConfig(chartConfig));
		} catch (ConfigValidateException e) {
			e.printStackTrace();
		}
	}
	
	public void addChartConfig(ChartConfig chartConfig) {
		this.charts.add(chartConfig);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public StyleManager getStyleMar() {
		return styleMar;
	}

	public void setStyleMar(StyleManager styleMar) {
		this.styleMar = styleMar;
	}

	public ReportCellListener getCellListener() {
		return cellListener;
	}

	public void setCellListener(ReportCellListener cellListener) {
		this.cellListener = cellListener;
	}

	public ReportListener getReportListener() {
		return reportListener;
	}

	public void setReportListener(ReportListener reportListener) {
		this.reportListener = reportListener;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The new context is pushed into every head and body cell already present, but not into cells
	 * outside these lists.
	 */
	public void setContext(Context context) {
		this.context = context;
		
		for(Cell c: heads)
			c.setContext(context);
		for(Cell c: body)
			c.setContext(context);
	}

	public JScript getScript() {
		return script;
	}

	public void setScript(JScript script) {
		this.script = script;
	}
	
	/**
	 * A failure closing one data source is printed and the rest are still closed. Nothing happens
	 * when no manager is set.
	 */
	public void close(){
		if(dsManager!=null){
			Map<String, ReportDataSource> ds = dsManager.getDs();
			for(Map.Entry<String, ReportDataSource> entry: ds.entrySet()){
				try {
					entry.getValue().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public List<String> getScriptSource() {
		return scriptSource;
	}

	public void setScriptSource(List<String> scriptSource) {
		this.scriptSource = scriptSource;
	}
	
	/**
	 * The list is created on first use, so the getter returns null until a source is added or a
	 * list is set.
	 */
	public void addScriptSource(String source){
		if(scriptSource==null)
			scriptSource = new ArrayList<String>();
		
		this.scriptSource.add(source);
	}

	public String getReportid() {
		return reportid;
	}

	public void setReportid(String reportid) {
		this.reportid = reportid;
	}
	
}
