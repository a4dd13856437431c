/*
 * Parses a chart configuration string once, in the constructor: validate returns true, so init
 * runs and fills two maps. Entries written as _name={...} go into the public map, and entries
 * written as .name={...} go into the define map. Each value keeps its braces; width and height
 * default to 400 and 300.
 */
package cn.veldetro.report.chart;

import cn.veldetro.report.exception.ConfigValidateException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChartConfig {
	private String config;
	private String chartid;
	private String width="400";
	private String height="300";
	private String path;
	private Map<String,String> attributes;
	public ChartConfig(String config)throws ConfigValidateException{
		this.config=config;
		if(validate())init();
		else throw new ConfigValidateException();
	}
	private boolean validate(){
		return true;
	}
	/**
	 * Field initializers run before the constructor body, so both maps exist when init fills them.
	 */
	private Map<String,String> publicAttribute=new HashMap<String, String>();
	public Map<String, String> defineAttribue=new HashMap<String, String>();
	private void init(){
		// For example, "_title={Sales}" stores title -> "{Sales}"; a value holding "=" does not
		// match, and a repeated name keeps its last value.
		Pattern p=Pattern.compile("_([^=\\{]+)\\=(\\{[^=]+\\})"); 
		Matcher m=p.matcher(this.config);
		while(m.find()){
			publicAttribute.put(m.group(1), m.group(2));
		}
		Pattern p2=Pattern.compile("\\.([^=\\{]+)\\=(\\{[^=]+\\})");
		Matcher m2=p2.matcher(this.config);
		while(m2.find()){
			defineAttribue.put(m2.group(1), m2.group(2));
		}
	}
	/**
	 * Gives null for a name with no dot entry.
	 */
	public String getConfig(String id){
		return defineAttribue.get(id);
	}
	public Map<String,String> getPublicConfig(){
		return publicAttribute;
	}
	public String getWidth() {
		return width;
	}
	public void setWidth(String width) {
		this.width = width;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public String getChartid() {
		return chartid;
	}
	public void setChartid(String chartid) {
		this.chartid = chartid;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public Map<String, String> getAttributes() {
		return attributes;
	}
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
}
