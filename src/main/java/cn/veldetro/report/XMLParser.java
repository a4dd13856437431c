/*
 * Turns a report XML definition into a Report. init reads the document and builds one data source
 * for each child of <datasource> through ConfigUtil's data source mapping, registering them all in
 * one DataSourceManager. It then parses charts, script, head, body and print, in that order. Head
 * and body cells are created by reflection from ConfigUtil's cell mapping, each given that
 * manager, and body cells are built recursively down the XML tree. Input comes from a classpath
 * path, a stream, a string, or an id looked up in the mappings read once from
 * ss-report-config.xml.
 */
package cn.veldetro.report;

import cn.veldetro.report.chart.ChartConfig;
import cn.veldetro.report.chart.StyleManager;
import cn.veldetro.report.exception.ConfigValidateException;
import cn.veldetro.report.model.Cell;
import cn.veldetro.report.model.Report;
import cn.veldetro.utils.ConfigUtil;
import cn.veldetro.utils.JScript;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XMLParser {
	
	private InputStream configInput;
	private Element root;
	private Map<String,String> dsMapping;
	private DataSourceManager dsManager;
	private Report report;
	/**
	 * Passed to the Report, to every data source and to every body cell; it stays null with
	 * XMLParser(String path).
	 */
	private Context context;
	
	private static Map<String,String> mappings= new HashMap<String, String>();
	
	static {
		// Fills mappings once per class load with id to path pairs; a parse failure only prints
		// the trace and leaves mappings empty, so parseFromId then fails for every id.
		SAXReader reader = new SAXReader();
		try {
			InputStream fis = XMLParser.class.getClassLoader().getResourceAsStream("ss-report-config.xml");
			Document doc = reader.read(fis);
			Element e = doc.getRootElement().element("mappings");
			Iterator<Object> iter = e.elementIterator();
			while(iter.hasNext()){
				Element et = (Element) iter.next();
				mappings.put(et.attributeValue("id"), et.attributeValue("path"));
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The path is resolved through the class loader and then opened by its URL path with
	 * FileInputStream.
	 */
	public XMLParser(String path) {
		try {
			this.configInput = new FileInputStream(
					new File(XMLParser.class.getClassLoader().getResource(path).getPath()));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		this.init();
	}
	public XMLParser(String path,Context context) {
		try {
			this.configInput = new FileInputStream(
					new File(XMLParser.class.getClassLoader().getResource(path).getPath()));
			this.context = context;
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		this.init();
	}
	
	/**
	 * Does not parse anything; call parseFromId afterwards to load a report.
	 */
	public XMLParser(Context context) {
		this.context = context;
	}
	
	public XMLParser(InputStream is){
		this.configInput = is;
		this.context = new Context();
		this.init();
	}
	
	public XMLParser(InputStream is,Context context){
		this.configInput = is;
		this.context = context;
		this.init();
	}

	/**
	 * Opens the mapped path the same way as the path constructors, then runs init, which builds a
	 * new Report and DataSourceManager in place of any earlier ones.
	 */
	public void parseFromId(String id) {
		String path = mappings.get(id);
		if(path==null){
			throw new RuntimeException("未找到对应的id或者对应的标签下无path属性。");
		}
		try {
			FileInputStream fis = new FileInputStream(XMLParser.class.getClassLoader().getResource(path).getPath());
			this.configInput = fis;
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		this.init();
	}
	
	private void init(){
		this.report = new Report(context);
		dsMapping = ConfigUtil.getDsMapping();
		SAXReader reader = new SAXReader();
		// report content may come from outside, so external entities are not resolved
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// A reader that rejects one of these features only logs it, and parsing goes on.
			e.printStackTrace();
		}
		try {
			Document doc = reader.read(configInput);
			root = doc.getRootElement();
			// The id is set as the report id and is also copied, along with every other root
			// attribute, into report.attributes.
			report.setReportid(root.attributeValue("id"));
			Iterator<?> atts = root.attributeIterator();
			while (atts.hasNext()) {
				Attribute att = (Attribute) atts.next();
				report.attributes.put(att.getName(),att.getValue());
			}
			dsManager = new DataSourceManager();
			Element dss = root.element("datasource");
			Iterator<?> iter = dss.elementIterator();
			while (iter.hasNext()) {
				Element e = (Element) iter.next();
				// The child's tag name is mapped to a class name, and that class must be a
				// ReportDataSource with a public (Context) constructor.
				Class<?> c = Class.forName(dsMapping.get(e.getName()));
				Constructor<?> cons = c.getConstructor(Context.class);
				ReportDataSource rd = (ReportDataSource)cons.newInstance(context);
				 // The element and child list are set before addAttributes runs at the end of the
				 // loop, because setAttribute triggers the subclass init.
				 rd.setElement(e);
				 List<Element> subs = new ArrayList<Element>();
				 Iterator<?> iter1 = e.elementIterator();
				 while(iter1.hasNext()){
					 subs.add((Element) iter1.next());
				 }
				 rd.setChildren(subs);
				// Registered under its id attribute; a later source with the same id replaces the
				// earlier one.
				dsManager.addDataSource(e.attributeValue("id"), rd);
				Element query = e.element("querys");
				if(query != null){
					Querys querys = new Querys();
					rd.setQuerys(querys);
					querys.setScope(query.attributeValue("scope"));
					Iterator<?> it1 = query.elementIterator("field");
					while(it1.hasNext()){
						Element p = (Element) it1.next();
						QueryParam param = new QueryParam();
						param.setName(p.attributeValue("name"));
						param.setMatchName(p.attributeValue("matchName"));
						param.setScope(p.attributeValue("scope"));
						// op defaults to "=" and logic to "and" when the attribute is absent.
						param.setOperate(p.attributeValue("op") == null?"=":p.attributeValue("op"));
						param.setLogic(p.attributeValue("logic") == null?"and":p
								.attributeValue("logic"));
						// The type is its index in this list: varchar 0, number 1, date 2, and -1
						// for a missing or other value.
						param.setType(Arrays.asList(new String[]{"varchar","number","date"}).indexOf(p.attributeValue("type")));
						querys.addParam(param);
					}
				}
				// Runs last for each source, so the required-attribute check and init happen after
				// the querys are attached.
				addAttributes(rd,e);
			}
			 report.setDsManager(dsManager);
			 report.setStyleMar(new StyleManager(root.elementText("style")));
			 // The title falls back to an empty string when there is no <title> element.
			 report.setTitle(root.element("title") == null ? "" : root.elementText("title"));
			 parseChartConfig();
			 parseScript();
			 parseHead();
			 parseBody();
			 parsePrint();
		} catch (DocumentException e) {
			// Every checked failure from parsing or reflection is rethrown unchecked.
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void parsePrint(){
		Element print = root.element("print");
		if(print!=null){
			Element page = print.element("page");
			// Page text is trimmed and upper-cased before the lookup, so " a4 " and "A4" select
			// the same entry.
			report.setPageSize(PageSize.pages.get(page.getTextTrim().toUpperCase()));
		}
	}


	/**
	 * 解析脚本标签
	 */
	private void parseScript() {
		// root.element returns only the first <script>, so any later script elements are ignored.
		Element script = root.element("script");
		if(script!=null){
			JScript js = new JScript(script.getText(), false);
			report.setScript(js);
		}
	}


	/**
	 * 解析图表配置标签
	 */
	private void parseChartConfig() {
		Element config = root.element("charts");
		if(config!=null){
			Iterator<Object> iter = config.elementIterator();
			while(iter.hasNext()){
				Element e = (Element) iter.next();
				// A <config> child holds chart-wide settings as attributes; every other child is a
				// chart definition whose text is passed to ChartConfig.
				if(e.getName().equals("config")){
					Map<String,String> att = new HashMap<String, String>();
					Iterator<Object> ii = e.attributeIterator();
					while(ii.hasNext()){
						Attribute a = (Attribute) ii.next();
						att.put(a.getName(), a.getValue());
					}
					report.setChartCfg(att);
				}else{
					try {
						ChartConfig cfg = new ChartConfig(e.getText());
						// width, height, id and path are set only when present, and all attributes
						// are also kept in a separate map.
						if(e.attributeValue("width") != null){
							cfg.setWidth(e.attributeValue("width"));
						}
						if(e.attributeValue("height") != null){
							cfg.setHeight(e.attributeValue("height"));
						}
						if(e.attributeValue("id") != null){
							cfg.setChartid(e.attributeValue("id"));
						}
						if(e.attributeValue("path") != null){
							cfg.setPath(e.attributeValue("path"));
						}
						Map<String,String> attA = new HashMap<String, String>();
						Iterator<Object> itA = e.attributeIterator();
						while(itA.hasNext()){
							Attribute at = (Attribute) itA.next();
							attA.put(at.getName(), at.getValue());
						}
						cfg.setAttributes(attA);
						report.addChartConfig(cfg);
					} catch (ConfigValidateException e1) {
						// A chart that fails validation is logged and left out, while the other
						// charts still load.
						e1.printStackTrace();
					}
				}
			}
		}
		
	}
	
	
	/**
	 * 解析表头标签
	 * 
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	private void parseHead() throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException {
		// Head cells get only their text and attributes: no report, element, children or context
		// is set, and no nested cells are built.
		List<Cell> heads = new ArrayList<Cell>();
		Element head = root.element("head");
		if(head == null){
			return;
		}
		Map<String, String> cellMapping = ConfigUtil
				.getCellMapping();
		Iterator<?> iter = head.elementIterator();
		while (iter.hasNext()) {
			Element ce = (Element) iter.next();
			String cellClass = cellMapping.get(ce.getName());
			// A tag missing from the cell mapping aborts the whole parse.
			if (cellClass == null) {
				throw new RuntimeException("未知标签");
			}
			Class<?> cc = Class.forName(cellClass);
			Constructor<?> constr = cc.getConstructor(DataSourceManager.class);
			Cell cell = (Cell) constr.newInstance(dsManager);
			cell.setText(ce.getText());
			addAttributes(cell, ce);
			heads.add(cell);
		}
		report.setHeads(heads);
	}

	/**
	 * 解析报表体标签
	 * 
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	private void parseBody() throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException {
		List<Cell> body = new ArrayList<Cell>();
		Element bodyElement = root.element("body");
		Map<String, String> cellMapping = ConfigUtil
				.getCellMapping();
		if(bodyElement==null){
			return;
		}
		Iterator<?> iter = bodyElement.elementIterator();
		while (iter.hasNext()) {
			Element ce = (Element) iter.next();
			String cellClass = cellMapping.get(ce.getName());
			if (cellClass == null) {
				throw new RuntimeException(new StringBuilder("未知标签<").append(ce.getName()).append(">").toString());
			}
			Class<?> cc = Class.forName(cellClass);
			Constructor<?> constr = cc.getConstructor(DataSourceManager.class);
			Cell cell = (Cell) constr.newInstance(dsManager);
			// Report, element, children and context are set before addAttributes, and nested cells
			// are added afterwards by addChildren.
			cell.setReport(report);
			cell.setElement(ce);
			List<Element> subs = new ArrayList<Element>();
			Iterator<?> iter1 = ce.elementIterator();
			while (iter1.hasNext()) {
				subs.add((Element) iter1.next());
			}
			cell.setChildren(subs);
			cell.setContextOnly(this.context);
			addAttributes(cell, ce);
			addChildren(cell,ce);
			body.add(cell);
		}
		report.setBody(body);
	}

	/**
	 * Recursively turns each nested element of ele into a Cell added to e, so the Cell tree
	 * mirrors the XML tree level for level. Each new cell is attached to its parent before its own
	 * attributes and children are set, and every nested tag must also be in the cell mapping.
	 */
	private void  addChildren(cn.veldetro.report.model.Element e,Element ele) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException{
		if(ele.elements()==null||ele.elements().size()<=0){
			return;
		}
		Iterator<Object> iter = ele.elementIterator();
		while (iter.hasNext()) {
			Element ce = (Element) iter.next();
			String cellClass = ConfigUtil.getCellMapping().get(ce.getName());
			if (cellClass == null) {
				throw new RuntimeException("未知标签");
			}
			Class<?> cc = Class.forName(cellClass);
			Constructor<?> constr = cc.getConstructor(DataSourceManager.class);
			Cell cell = (Cell) constr.newInstance(dsManager);
			e.addChild(cell);
			cell.setReport(report);
			cell.setElement(ce);
			List<Element> subs = new ArrayList<Element>();
			Iterator<?> iter1 = ce.elementIterator();
			while (iter1.hasNext()) {
				subs.add((Element) iter1.next());
			}
			cell.setChildren(subs);
			cell.setContextOnly(this.context);
			addAttributes(cell, ce);
			addChildren(cell,ce);
		}
	}
	
	/**
	 * 为指定元素设置属性
	 * 
	 * @param e
	 * @param ele
	 */
	private void addAttributes(cn.veldetro.report.model.Element e, org.dom4j.Element ele) {
		// Text is set first and setAttribute last; for a data source, that last call runs the
		// required-attribute check and init.
		Map<String, String> para = new HashMap<String, String>();
		Iterator<?> iter = ele.attributeIterator();
		while (iter.hasNext()) {
			Attribute att = (Attribute) iter.next();
			para.put(att.getName(), att.getText());
		}
		e.setText(ele.getText());
		e.setAttribute(para);
	}

	/**
	 * Null until init has run.
	 */
	public DataSourceManager getDsManager() {
		return dsManager;
	}

	public Report getReport() {
		return this.report;
	}
	
	/**
	 * Parses each string with the same context, in order; one definition that throws aborts the
	 * call, and no list is returned.
	 */
	public static List<Report> parserReports(Context context,String...contents){
		List<Report> reports = new ArrayList<Report>();
		for(String content: contents){
			reports.add(parserReport(context,content));
		}
		return reports;
	}
	
	/**
	 * Returns null only when UTF-8 encoding fails; XML and reflection errors from init still
	 * propagate as RuntimeException.
	 */
	public static Report parserReport(Context context,String content){
		Report report = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(content.getBytes("UTF-8"));
			XMLParser parser = new XMLParser(bis,context);
			report = parser.getReport();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return report;
	}
}
