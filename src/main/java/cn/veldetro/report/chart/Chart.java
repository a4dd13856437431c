/*
 * Holds one chart's settings: a two-level attribute map keyed by group and then by name, a theme,
 * a flat attribute map, the data source manager and context, and an ordered field list; setters
 * swap whole references, while addField and addAttribute change the current collections.
 */
package cn.veldetro.report.chart;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chart {
	/**
	 * The outer key is a group; addAttribute creates each inner map the first time its group is
	 * used.
	 */
	private  Map<String,Map<String,Object>> attributes=new HashMap<String, Map<String,Object>>();
	private String theme;
	private Map<String,Object> att;
	private DataSourceManager dsManager;
	private Context context;
	private List<ChartField> fields=new ArrayList<ChartField>();
	
	
	public Map<String, Map<String, Object>> getAttributes() {
		return attributes;
	}
	public void setAttributes(Map<String, Map<String, Object>> attributes) {
		this.attributes = attributes;
	}
	public List<ChartField> getFields() {
		return fields;
	}
	public void setFields(List<ChartField> fields) {
		this.fields = fields;
	}
	
	public void addField(ChartField field){
		fields.add(field);
	}
	/**
	 * The index must lie in 0..size-1; later fields shift down by one.
	 */
	public ChartField removeField(int index){
		return fields.remove(index);
	}
	/**
	 * A repeated key2 overwrites its value; for example, ("x","color","red") then ("x","size",3)
	 * leaves x mapped to {color=red, size=3}.
	 */
	public void addAttribute(String key1,String key2,Object value){
		if(attributes.get(key1)!=null)
			attributes.get(key1).put(key2, value);
		else{
			Map<String,Object> m=new HashMap<String, Object>();
			m.put(key2, value);
			attributes.put(key1, m);
		}
	}
	public DataSourceManager getDsManager() {
		return dsManager;
	}
	public void setDsManager(DataSourceManager dsManager) {
		this.dsManager = dsManager;
	}
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public String getTheme() {
		return theme;
	}
	public void setTheme(String theme) {
		this.theme = theme;
	}
	public Map<String, Object> getAtt() {
		return att;
	}
	public void setAtt(Map<String, Object> att) {
		this.att = att;
	}
	
}
