/*
 * Keeps context values in a hash map, keyed by the key each value reports about itself.
 */
package cn.veldetro.report;

import cn.veldetro.report.web.IContextValue;

import java.util.HashMap;
import java.util.Map;

public class Context {
	
	private Map<String,IContextValue> context = new HashMap<String,IContextValue>();
	
	public void addValue(IContextValue value){
		// A value whose key is already present replaces the earlier entry.
		context.put(value.getKey(), value);
	}
	
	
	public IContextValue removeValue(String key){
		return context.remove(key);
	}
	
	
	public IContextValue getValue(String key){
		return context.get(key);
	}
	
}
