/*
 * Reads an XML chart definition with dom4j and fills the one Chart this parser owns, all inside
 * the constructor. The root's theme attribute becomes the theme and its other attributes a flat
 * map. Each child of datasource becomes a data source built by reflection and registered by its
 * id. Every other root child except fields becomes grouped chart attributes, and each child of
 * fields becomes a ChartField. Any failure is rethrown wrapped in a RuntimeException, so a
 * constructed parser holds a completely parsed chart.
 */
package cn.veldetro.report.chart;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.utils.ConfigUtil;

import java.io.InputStream;
import java.lang.reflect.Constructor;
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

public class ChartConfigParser {
	private InputStream configInput;
	private Context context;
	private Chart chart;
	public ChartConfigParser(InputStream is,Context context) {
		this.configInput=is;
		this.context=context;
		chart=new Chart();
		try {
			init();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	@SuppressWarnings("unchecked")
	private  void init() throws Exception {
		if(configInput==null)throw new RuntimeException("输入流为空");
		SAXReader reader = new SAXReader();
		// Maps each datasource child's tag to a class name; a tag with no entry makes
		// Class.forName fail and aborts the whole parse.
		Map<String,String> dsMapping=ConfigUtil.getDsMapping();
		DataSourceManager dsManager=new DataSourceManager();
		chart.setContext(context);
		try {
			Document doc = reader.read(configInput);
			Element root = doc.getRootElement();
			// Theme is kept apart and skipped below, so it never reaches att, which the exporter
			// copies over its top-level JSON.
			this.chart.setTheme(root.attributeValue("theme"));
			Map<String,Object> att1=new HashMap<String, Object>();
			this.chart.setAtt(att1);
			Iterator<Attribute> it=root.attributeIterator();
			Attribute at=null;
			while(it.hasNext()){
				at=it.next();
				if(at.getName().equals("theme"))continue;
				att1.put(at.getName(), at.getValue());
			}
			// The root must contain a datasource element and a fields element; root.element
			// returns null otherwise and the iterator calls fail.
			Element ds=root.element("datasource");
			Iterator<Element> iter=ds.elementIterator();
			while(iter.hasNext()){
				Element e=iter.next();
				Class c=Class.forName(dsMapping.get(e.getName()));
				// Each data source class needs a public constructor taking only a Context; it then
				// receives its element, child elements, attributes and text to interpret itself.
				Constructor cons=c.getConstructor(Context.class);
				ReportDataSource rd=(ReportDataSource)cons.newInstance(context);
				rd.setElement(e);
				List<Element> subs=new ArrayList<Element>();
				
				Iterator<Element> iter1=e.elementIterator();
				while(iter1.hasNext()){
					subs.add(iter1.next());
				}
				rd.setChildren(subs);
				Map<String,String> atts=new HashMap<String, String>();
				Iterator<Attribute> it1=e.attributeIterator();
				Attribute e1=null;
				while(it1.hasNext()){
					e1=it1.next();
					atts.put(e1.getName(),e1.getValue());
				}
				rd.setText(e.getText());
				rd.setAttribute(atts);
				// Exporter expressions such as $F{sales.amount} find a source by this id.
				dsManager.addDataSource(e.attributeValue("id"), rd);
				this.chart.setDsManager(dsManager);
			}
			// Each remaining child, e.g. <title text="Sales"/>, yields attributes grouped under
			// its tag (title -> text -> Sales).
			Iterator<Element> iter1=root.elementIterator();
			while(iter1.hasNext()){
				Element e=iter1.next();
				if("datasource".equals(e.getName())||"fields".equals(e.getName()))
					continue;
				Iterator<Attribute> it1=e.attributeIterator();
				while(it1.hasNext()){
					Attribute et=it1.next();
					this.chart.addAttribute(e.getName(), et.getName(),  et.getValue());
				}
				// Child elements become nested maps of their attributes, e.g. <x_axis><labels
				// labels="$F{m.name}"/></x_axis> gives x_axis -> labels -> {labels=$F{m.name}};
				// their text is dropped.
				if(e.elements().size()!=0){
					Iterator<Element> it2=e.elementIterator();
					
					while(it2.hasNext()){
						Element et=it2.next();
						Map<String,Object> m=new HashMap<String, Object>();
						this.chart.addAttribute(e.getName(), et.getName(),m);
						Iterator<Attribute> it11=et.attributeIterator();
						while(it11.hasNext()){
							Attribute att=it11.next();
							m.put(att.getName(), att.getValue());
						}
					}
					
				}else{
					
					if(e.getText()!=null&&!"".equals(e.getText()))
						this.chart.addAttribute(e.getName(), "text",  e.getText());
				}
				
			}
			List<ChartField> fields=new ArrayList<ChartField>();
			// A field's child element is put after its attributes, so it replaces an attribute of
			// the same name.
			iter1=root.element("fields").elementIterator();
			while(iter1.hasNext()){
				Element e=iter1.next();
				ChartField field=new ChartField();
				field.setName(e.getName());
				Map<String,Object> atts=new HashMap<String, Object>();
				Iterator<Attribute> it1=e.attributeIterator();
				while(it1.hasNext()){
					Attribute et=it1.next();
					atts.put(et.getName(), et.getValue());
				}
				if(e.elements().size()!=0){
					Iterator<Element> it2=e.elementIterator();
					while(it2.hasNext()){
						Element et=it2.next();
						Map<String,Object> m=new HashMap<String, Object>();
						atts.put(et.getName(), m);
						Iterator<Attribute> it11=et.attributeIterator();
						while(it11.hasNext()){
							Attribute att=it11.next();
							m.put(att.getName(), att.getValue());
						}
					}
				}
				field.setAttributes(atts);
				fields.add(field);
			}
			this.chart.setFields(fields);
			
		} catch (DocumentException e) {
			throw e;
		}
	}
	public Chart getChart() {
		return this.chart;
	}
	
}
