/*
 * Loads rows from an XML document into memory and iterates over them. init resolves the path
 * attribute as a class-path resource, a URL or a file. It then turns each child element of the
 * root into a map from lower-cased attribute names to values. reset reruns init, which rereads the
 * document and restarts iteration. next and current walk the loaded list, while getValue reads
 * rows by index.
 */
package cn.veldetro.report.ds.impl;

import cn.veldetro.report.Context;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.query.Query;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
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
import org.xml.sax.SAXException;

/**
 * 从XML文件读取数据的数据源
 * <br>参数path可为"classpath:"开头的类路径、"url:"开头的地址或文件路径
 * <br>根节点下每个子节点为一行数据，子节点的属性名（小写）为列名
 */
public class XMLSource extends ReportDataSource {
	/**
	 * Rows in document order, cleared and refilled by each successful init.
	 */
	private List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();
	/**
	 * Assigned only in init, so init must run before hasNext.
	 */
	private Iterator<Map<String,Object>> iter;
	private Map<String,Object> current;
	public XMLSource(Context context) {
		super(context);
	}

	@Override
	public String[] checkValue() {
		return new String[]{"path"};
	}

	@Override
	public ReportDataSource clone(Context context) {
		return super.clone(context);
	}
	
	@Override
	public void close() throws Exception {

	}

	@Override
	public Map<String, Object> current() {
		return current;
	}

	@Override
	public boolean getCaseSensitive() {
		return false;
	}

	@Override
	public Context getContext() {
		return null;
	}

	@Override
	public Object getValue(int i,String col) {
		// The index must lie within data, or the list access throws IndexOutOfBoundsException.
		return data.get(i)==null?null:data.get(i).get(col);
	}

	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

	@Override
	public Map<String,Object> next() {
		if(iter!=null){
			this.current=iter.next();
			return current;
		}else{
			return null;
		}
	}

	@Override
	public Map<Object, Object> query(String queryStr, String keyCol,
			String valueCol, String format) {
		return null;
	}

	@Override
	public Map<String, String> querySingle(String queryStr) {
		return null;
	}

	@Override
	public boolean reset() throws Throwable {
		return reset(false);
	}

	@Override
	public boolean reset(boolean force) throws Throwable {
		// The force flag is ignored, and every reset reloads the XML.
		init();
		return true;
	}

	@Override
	public boolean reset(List<Query> querys) throws Throwable {
		return false;
	}

	@Override
	public void setContext(Context context) {
		
	}

	@Override
	protected void init() {
		// The prefix picks the source, e.g. "classpath:x.xml" strips the prefix and loads x.xml
		// through the class loader.
		String path = this.para.get("path");
		SAXReader reader = new SAXReader();
		InputStream is =null;
		try {
			// 禁止加载外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = null;
			if(path.startsWith("classpath:")){
				is = XMLSource.class.getClassLoader().getResourceAsStream(path.substring("classpath:".length()));
			}else if(path.startsWith("url:")){
				URL url = new URL(path.substring("url:".length()));
				URLConnection conn = url.openConnection();
				is = conn.getInputStream();
			}else{
				is = new FileInputStream(path);
			}
			doc = reader.read(is);
			
			// Cleared only after a successful parse, so a failed read keeps the rows from the
			// previous load.
			data.clear();
			Element ele = doc.getRootElement();
			Iterator<Object> iter = ele.elementIterator();
			while(iter.hasNext()){
				Element e = (Element) iter.next();
				Map<String,Object> d = new HashMap<String, Object>();
				// The row is added before it is filled, so an element with no attributes still
				// becomes an empty row.
				data.add(d);
				Iterator<Object> iter2 = e.attributeIterator();
				while(iter2.hasNext()){
					String att = ((Attribute)iter2.next()).getName();
					// Keys are lower-cased while each value is read by its original name, so
					// attributes that differ only in case share one key and the later one wins.
					d.put(att.toLowerCase(), e.attributeValue(att));
				}
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A fresh iterator restarts iteration from the first row.
		if(data!=null){
			this.iter = data.iterator();
		}
	}

	@Override
	public String getText() {
		return null;
	}

	@Override
	public void setText(String text) {
	}

	@Override
	public ReportDataSource getEmpty() {
		return null;
	}

	@Override
	public int getCount() {
		return 0;
	}
	@Override
	public ReportDataSource clone(Context context, boolean includeQuerys) {
		return this.clone(context);
	}
	@Override
	public ReportDataSource getInstance(Context context) {
		return new XMLSource(context);
	}
}
