/*
 * Loads themes.xml from this class's package once, on first use of the class, into a shared static
 * map keyed by theme id. Each theme maps a child element's name to its attributes and skips
 * children named element. The map made from the elements child's attributes is then replaced by
 * one whose colours entry is the JSON array text of elements/colours, parsed into a list. A
 * DocumentException is printed and leaves the map empty.
 */
package cn.veldetro.report.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Themes {
	public static Map<String, Map<String, Map<String, Object>>> themes = new HashMap<String, Map<String, Map<String, Object>>>();
	
	static {
		SAXReader reader = new SAXReader();
		Document doc;
		try {
			doc = reader.read(Themes.class.getResourceAsStream("themes.xml"));
			Element root = doc.getRootElement();
			Iterator<Element> iter = root.elementIterator("theme");
			while( iter.hasNext() ) {
				Element e = iter.next();
				Map<String, Map<String, Object>> theme = new HashMap<String, Map<String, Object>>();
				themes.put(e.attributeValue("id"), theme ) ;
				Iterator<Element> children = e.elementIterator();
				while( children.hasNext() ) {
					Element child = children.next();
					if( child.getName().equals("element") ) {
						continue;
					}
					Map<String, Object> atts = new HashMap<String, Object>();
					theme.put(child.getName(), atts);
					Iterator<Attribute> attIter = child.attributeIterator();
					while( attIter.hasNext() ) {
						Attribute att = attIter.next();
						atts.put(att.getName(), att.getValue());
					}
					
				}
				// the colours element holds a JSON array
				Element element = e.element("elements").element("colours");
				List<String> colours = (List<String>)JSONArray.toCollection(JSONArray.fromObject(element.getText()), ArrayList.class);
				Map<String, Object> elementsMap = new HashMap<String, Object>();
				elementsMap.put("colours", colours);
				theme.put("elements", elementsMap);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
	
}
