/*
 * Loads a query definition XML from the classpath, turning its "fields" element into plain maps
 * and its "reports" element into Report objects built through XMLParser. A static block first
 * fills a shared id-to-path table from the "queryMapping" entries of ss-report-config.xml, then
 * from each classpath *.report.xml whose root has a "key" attribute. The constructors and
 * setQueryId set the path and then call init, which appends to the instance collections.
 * getIncludeJS and getButtons re-read the file mapped to an id on every call, independent of the
 * instance path.
 */
package cn.veldetro.report.query;

import cn.veldetro.report.Context;
import cn.veldetro.report.XMLParser;
import cn.veldetro.report.model.Report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class QueryParser {
	public String path;
	private List<Map<String,Object>> querys  = new ArrayList<Map<String,Object>>();
	private Map<String,Object> atts  = new HashMap<String, Object>();
	private List<Report> reports = new ArrayList<Report>();
	private Context context;
	/**
	 * Shared by all instances; maps a query id to a path relative to the classpath root, which
	 * init and the lookup methods pass to getResource.
	 */
	private static Map<String,String> queryMapping = new HashMap<String, String>();
	private static ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
	static{
		SAXReader reader = new SAXReader();
		try {
			FileInputStream fis = new FileInputStream(XMLParser.class.getClassLoader().getResource("ss-report-config.xml").getPath());
			Document doc = reader.read(fis);
			Element qs = doc.getRootElement().element("queryMapping");
			Iterator<Object> iter = qs.elementIterator();
			while(iter.hasNext()){
				Element et = (Element)iter.next();
				// A repeated id in the config file replaces the earlier entry, since this is a
				// plain put.
				queryMapping.put(et.attributeValue("id"),et.attributeValue("path"));
			}
			
			//根据*.report.xml自动扫描path
			Resource[] resources = resolver.getResources("classpath*:**/*.report.xml");
			for(Resource r:resources){
				try{
					Document dd = reader.read(r.getInputStream());
					// Files without a root "key" cannot be looked up by id, so they are not
					// registered.
					if(dd.getRootElement().attributeValue("key") == null)continue;
					// Ids from ss-report-config.xml are filled first, so they take precedence over
					// scanned files; among scanned files, the first one found with a key keeps it.
					if(queryMapping.get(dd.getRootElement().attributeValue("key"))!= null){
						System.out.println("[WARN] 命名重复，已被忽略,path:"+r.getURI().getPath());
						continue;
					}
					else{
						String path = r.getURL().getPath();
						// Drops everything up to and including "classes/" (8 characters), e.g.
						// "/app/target/classes/q/a.report.xml" becomes "q/a.report.xml", a path
						// getResource can resolve.
						path = path.substring(path.indexOf("classes/")+8);
						queryMapping.put(dd.getRootElement().attributeValue("key"), path);
					}
				}catch(Exception e){
					System.out.println("[ERROR] 文件有错，已被忽略,path:"+r.getURI().getPath());
					e.printStackTrace();
				}
			}
			
			fis.close();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public QueryParser(String path){
		this.path = path;
		init();
	}
	public QueryParser(String path,Context context){
		this.path = path;
		this.context = context;
		init();
	}
	/**
	 * Because init appends, calling this on an instance that has already parsed a file adds the
	 * new file's fields and reports to the earlier ones.
	 */
	public void setQueryId(String id,Context context){
		path = queryMapping.get(id);
		this.context = context;
		init();
	}
	private void init(){
		SAXReader reader = new SAXReader();
		InputStream is = null;
		try {
			is = new FileInputStream(new File(QueryParser.class.getClassLoader().getResource(path).getPath()));
			Document doc = reader.read(is);
			
			// The "fields" section is optional; without it, atts and querys stay as they were.
			Element root = doc.getRootElement().element("fields");
			
			if(root!= null){
				// Attributes on the "fields" element itself become the query-level attributes
				// returned by getQueryAttributes.
				Iterator<Object> iter = root.attributeIterator();
				while(iter.hasNext()){
					Attribute attr = (Attribute)iter.next();
					atts.put(attr.getName(), attr.getValue());
				}
				// Each child becomes one map of its attributes. Each nested element is added to a
				// list keyed by its tag, so <field name="a"><opt v="1"/><opt v="2"/></field>
				// yields {name=a, opt=[{v=1},{v=2}]}.
				iter = root.elementIterator();
				while(iter.hasNext()){
					Map<String,Object> m = new HashMap<String, Object>();
					querys.add(m);
					Element e = (Element)iter.next();
					Iterator<Object> ita = e.attributeIterator();
					while(ita.hasNext()){
						Attribute att = (Attribute)ita.next();
						m.put(att.getName(), att.getValue());
					}
					Iterator<Object> it = e.elementIterator();
					while(it.hasNext()){
						Element ee = (Element)it.next();
						// The list is created only for the first nested element with a given tag,
						// so repeated tags share one list.
						if(m.get(ee.getName())==null){
							m.put(ee.getName(), new ArrayList<Map<String,Object>>());
						}
						Map<String,Object> att1 = new HashMap<String,Object>();
						((List<Map<String,Object>>)m.get(ee.getName())).add(att1);
						Iterator it2 = ee.attributeIterator();
						while(it2.hasNext()){
							Attribute attt = (Attribute)it2.next();
							att1.put(attt.getName(), attt.getValue());
						}
					}
				}
			}
			
			Element reportsE = doc.getRootElement().element("reports");
			Iterator<Object> iter = reportsE.elementIterator();
			while(iter.hasNext()){
				Element e = (Element)iter.next();
				// One Context is created lazily and then shared by every report parsed from this
				// file, unless a caller supplied one.
				if(context==null)context= new Context();
				// A "path" attribute points to a separate report file that yields one report;
				// otherwise the element's own XML is parsed inline and may yield several.
				if(e.attributeValue("path")!= null){
					XMLParser parser = new XMLParser(e.attributeValue("path"),context);
					reports.add(parser.getReport());
				}else{
					List<Report> rs = XMLParser.parserReports(context, e.asXML());
					reports.addAll(rs);
				}
			}
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}finally{
			if(is!=null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Returns the live list, so changes by callers are visible to this parser.
	 */
	public List<Map<String, Object>> getQueryData(){
		return querys;
	}
	
	public Map<String,Object> getQueryAttributes(){
		return atts;
	}
	
	public List<Report> getReports(){
		return reports;
	}
	
	
	/**
	 * Reads the file mapped to id rather than this instance's path. Any failure while locating or
	 * parsing it is rethrown as a RuntimeException, and a file without "scripts" gives an empty
	 * list.
	 */
	public List<String> getIncludeJS(String id){
		SAXReader reader = new SAXReader();
		Element root = null;
		InputStream is=null;
		try {
			is = new FileInputStream(new File(QueryParser.class.getClassLoader().getResource(queryMapping.get(id)).getPath()));
			Document doc = reader.read(is);
			is.close();
			root = doc.getRootElement();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		List<String> includes = new ArrayList<String>();
		Element js = null;
		if((js = root.element("scripts"))!= null){
			Iterator<Object> iter = js.elementIterator("script");
			while(iter.hasNext()){
				Element e = (Element)iter.next();
				// The list gets null where a script element has no src attribute.
				includes.add(e.attributeValue("src"));
			}
			return includes;
		}else{
			return includes;
		}
	}
	
	/**
	 * Each button becomes a map with exactly the keys id, text, iconCls and handler; a missing
	 * attribute is stored as null. A file without "buttons" returns an empty list.
	 */
	public List<Map<String,String>> getButtons(String id){
		List<Map<String,String>> buttons = new ArrayList<Map<String,String>>();
		Element button = null;
		SAXReader reader = new SAXReader();
		Element root=null;
		InputStream is = null;
		try {
			is = new FileInputStream(new File(QueryParser.class.getClassLoader().getResource(queryMapping.get(id)).getPath()));
			Document doc = reader.read(is);
			is.close();
			root = doc.getRootElement();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if((button = root.element("buttons"))!= null){
			Iterator<Object> iter = button.elementIterator("button");
			while(iter.hasNext()){
				Element e = (Element)iter.next();
				Map<String,String> m = new HashMap<String, String>();
				buttons.add(m);
				m.put("id",e.attributeValue("id"));
				m.put("text", e.attributeValue("text"));
				m.put("iconCls", e.attributeValue("iconCls"));
				m.put("handler", e.attributeValue("handler"));
			}
			return buttons;
		}else{
			return buttons;
		}
	
	}
	
	
	
	/**
	 * Skips init; only the static mapping setup runs, on first use of the class.
	 */
	public QueryParser(){}
	public static void main(String[] args) {
		new QueryParser();
	}
}
