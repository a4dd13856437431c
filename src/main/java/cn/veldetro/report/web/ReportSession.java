/*
 * Copies every attribute of an HttpSession into its own map when constructed, then answers gets
 * and puts from that map under the key session.
 */
package cn.veldetro.report.web;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * 获取session中的值
 */
public class ReportSession implements IContextValue{

	Map<String,Object> values = new HashMap<String,Object>();
	public ReportSession(HttpSession session){
		init(session);
	}
	public ReportSession(){
		
	}
	private void init(HttpSession session){
		// A null session leaves the map empty, the same as the no-argument constructor.
		if(session == null)return;
		Enumeration<String> enu = session.getAttributeNames();
		while(enu.hasMoreElements()){
			String name = enu.nextElement();
			values.put(name, session.getAttribute(name));
		}
	}
	
	public Object get(String key) {
		return values.get(key);
	}
	/**
	 * Writes go only to this map, not back to the session.
	 */
	public void put(String key, Object value) {
		values.put(key, value);
	}
	public String getKey() {
		return "session";
	}
	public Map<String, Object> getValues() {
		return values;
	}

}
