/*
 * Turns a parsed Chart into output, either an OFC JSON string or an iChart drawing script. export
 * runs in a fixed order: field value expressions are registered per data source, each dfield is
 * expanded into one field per category, chart attribute expressions are resolved, then every
 * registered source is read in one pass to fill field values. The resulting map then receives
 * theme defaults and colours, the root attributes, a background colour and a y-axis maximum before
 * serialization. The rds registry is instance state filled during export and not cleared by it.
 */
package cn.veldetro.report.chart;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.Parameter;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.utils.ConfigUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ChartExporter {
	private Chart chart;
	private DataSourceManager dsManager;
	/**
	 * Maps a config field type to the iChart constructor name used by exportIChart.
	 */
	private static Map<String,String> ichartTypes=new HashMap<String, String>();
	static{
		ichartTypes.put("line", "LineBasic2D");
		ichartTypes.put("bar", "ColumnMulti2D");
		ichartTypes.put("bar3d", "Column3D");
		ichartTypes.put("pie", "Pie2D");
		ichartTypes.put("pie3d", "Pie3D");
		ichartTypes.put("area", "Area2D");
	}
	public ChartExporter(Chart chart){
		this.chart=chart;
		dsManager=chart.getDsManager();
	}
	/**
	 * 生成OFC使用的JSON
	 * @return
	 */
	public String export(){
		return export("ofc");
	}
	/**
	 * @param type ofc|iChart
	 * @return
	 */
	public String export(String type){
		// dfields are held back because expanding one adds fields to the chart's list and
		// re-registers every field.
		List<ChartField> dFields=new ArrayList<ChartField>();
		
		
		for(ChartField field:this.chart.getFields()){
			try {
				if("dfield".equals(field.getName())){
					dFields.add(field);
				}else{
					parseValues(field);
				}
			} catch (Exception e) {
				// A field whose expression throws, e.g. an unmapped $X prefix, is logged and
				// skipped; the other fields still export.
				e.printStackTrace();
			}
		}
		for(ChartField f:dFields){
			parseDyValue(f);
		}
		// Must run after parseDyValue, which reads x_axis.labels.labels as an unresolved $F{...}
		// string; resolving turns that string into a list.
		try {
			parseAttribute(this.chart.getAttributes());
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// One pass per registered source: each row appends the named column to every field reading
		// that source, so values follow row order and a missing column appends null.
		for(Map.Entry<ReportDataSource, List<FieldWrapper>> entry:this.rds.entrySet()){
			ReportDataSource rd=entry.getKey();
			while(rd.hasNext()){
				Map<String,Object> curr=rd.next();
				for(FieldWrapper f:entry.getValue()){
					f.getField().appendValue(curr.get(f.getFieldName()));
				}
			}
			try {
				rd.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Map<String,Object> json=new HashMap<String, Object>();
		json.putAll(this.chart.getAttributes());
		List<Map<String,Object>> elements=new ArrayList<Map<String,Object>>();
		json.put("elements", elements);
		// Each field becomes one JSON element: resolved attributes, minus the raw value
		// expression, plus the collected values.
		for(ChartField field:this.chart.getFields()){
			Map<String,Object> att=new HashMap<String, Object>();
			parseFieldAttribute(field.getAttributes());
			att.putAll(field.getAttributes());
			att.remove("value");
			att.put("values", field.getValues());
			elements.add(att);
		}
		// Theme sections only fill null or absent keys in sections the JSON already has; a section
		// the chart lacks is not added.
		if(this.chart.getTheme()!=null){
			Map<String,Map<String,Object>> theme=Themes.themes.get(this.chart.getTheme());
			if(theme!=null){
				for(Map.Entry<String, Map<String,Object>> entry:theme.entrySet()){
					if(entry.getKey().equals("elements"))continue;
					Map<String,Object> map=(Map<String, Object>) json.get(entry.getKey());
					if(map!=null){
						for(Map.Entry<String, Object> entry1:entry.getValue().entrySet()){
							putIfNull(entry.getValue(),map, entry1.getKey());
						}
					}
				}
				
				// The theme needs an elements map with a non-empty colours list. Pie elements take
				// the whole list; others cycle by position, so with three colours elements 0 to 4
				// get 0,1,2,0,1. Configured colours are kept.
				List<Map<String,Object>> ele=(List<Map<String,Object>>) json.get("elements");
				List<Object> eleS=(List<Object>) ((Map<String,Object>)theme.get("elements")).get("colours");
				for(int i=0;i<ele.size();i++){
					Map<String,Object> e=ele.get(i);
					if("pie".equals(e.get("type"))){
						if(e.get("colours")==null){
							e.put("colours", eleS);
						}
					}else if(e.get("colour")==null){
						e.put("colour", eleS.get(i % eleS.size()));
					}
				}
			}
		}
		// Root attributes go in last and replace any top-level entry of the same name, including
		// theme-filled sections.
		if(this.chart.getAtt()!=null){
			json.putAll(this.chart.getAtt());
		}
		
		if(json.get("bg_colour")==null){
			json.put("bg_colour", "#FFFFFF");
		}
		// Gathers every plotted number: plain numbers, or objects whose value or top entry is
		// numeric; anything else is skipped.
		if(json.get("elements")!=null){
			List<?> es=(List<?>)json.get("elements");
			List<Float> newList=new ArrayList<Float>();
			for(Object o1:es){
				Map<String,Object> map=(Map<String,Object>) o1;
				List<Object> lo=(List<Object>) map.get("values");
				for(Object oo:lo){
					try{
					newList.add(Float.valueOf(oo.toString()));
					}catch(Exception e){
						try{
							newList.add(Float.valueOf(JSONObject.fromObject(oo).get("value").toString()));
						}catch(Exception e1){
							try{
								newList.add(Float.valueOf(JSONObject.fromObject(oo).get("top").toString()));
							}catch(Exception e2){
								
							}
						}
					}
				}
			}
			// Places the highest value at 80% of the axis, e.g. max 8 gives 10.0; a maximum of 0
			// gives 10.
			if(json.get("y_axis")!=null&&newList.size()>0){
				((Map)json.get("y_axis")).put("max", Collections.max(newList)==0?10:Collections.max(newList)/0.8);
			}
		}
		String jsons;
		System.out.println(json);
		// Any type other than iChart, including ofc, yields the OFC JSON.
		if("iChart".equals(type)){
			jsons=exportIChart(json);
		}else{
			jsons=JSONObject.fromObject(json).toString();
		}
		return jsons;
	}
	/**
	 * 生成iChart的绘图脚本
	 * @param json
	 */
	private String exportIChart(Map<String, Object> json) {
		StringBuilder sb=new StringBuilder(100);
		// The first element's type picks the chart class for the whole chart; the JSON needs at
		// least one element and a title section.
		String type=(String)((Map<String,Object>)((List<Map>)json.get("elements")).get(0)).get("type");
		sb.append("new iChart.").append(ichartTypes.get(type)).append("(");
		Map<String,Object> param=new HashMap<String, Object>();
		Map<String,Object> tip=new HashMap<String, Object>();
		tip.put("enable", true);
		tip.put("animation", true);
		tip.put("fade_duration", 500); 
		param.put("tip", tip);
		List<Map<String,Object>> dataF=(List<Map<String, Object>>) json.get("elements");
		List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();
		
		
		// Each element becomes an iChart series: text as name, colour as color, collected values
		// as value.
		for(Map<String,Object> d:dataF){
			Map<String,Object> dd=new HashMap<String, Object>();
			dd.put("name", d.get("text"));
			dd.put("color", d.get("colour"));
			dd.put("value", d.get("values"));
			data.add(dd);
		}
		param.put("render", "canvasDiv");
		param.put("data", JSONArray.fromObject(data));
		Map<String,Object> legend=new HashMap<String, Object>();
		legend.put("enable", true);
		param.put("legend", legend);
		
		param.put("title", ((Map<String,Object>)json.get("title")).get("text"));
		param.put("width", 800);
		param.put("height", 400);
		param.put("shadow", true);
		param.put("shadow_color", "#c7c7c7");
		
		
		// Labels come from x_axis.labels.labels, which parseAttribute has already resolved into a
		// list; without x_axis they are omitted.
		Map<String,Object> xAxis=(Map<String, Object>) json.get("x_axis");
		Map<String,Object> labels=xAxis==null?null:(Map<String, Object>) xAxis.get("labels");
		if(labels!=null)param.put("labels",labels.get("labels"));
		
		sb.append(JSONObject.fromObject(param).toString()).append(").draw();");
		return sb.toString();
	}
	/**
	 * 将dfield的数据加入到field对象中
	 * @param field
	 */
	private void parseDyValue(ChartField field){
		// category and value must be $F{source.column} expressions; default fills labels with no
		// matching row, falls back to 0 and must parse as a double.
		String category=(String) field.getAttributes().get("category");
		String value=(String) field.getAttributes().get("value");
		String defaultValue=(String) (field.getAttributes().get("default")==null?"0":field.getAttributes().get("default"));
		Assert.assertNotNull("dfiled标签的category属性不能为空", category);
		Assert.assertNotNull("dfiled标签的value属性不能为空", value);
		// Stricter than parseValues: only $F with word-character names, and the whole attribute
		// must be one expression.
		Pattern pattern=Pattern.compile("\\$F\\{(\\w+)\\.(\\w+)\\}"); 
		Matcher m1=pattern.matcher(category);
		Matcher m2=pattern.matcher((String) ((Map<String,Object>)((Map<String,Object>)this.chart.getAttributes().get("x_axis")).get("labels")).get("labels"));
		String ds1=null;
		String col1=null;
		String ds2=null;
		String col2=null;
		if(m1.matches()){
			ds1=m1.group(1);
			col1=m1.group(2);
		}
		if(m2.matches()){
			ds2=m2.group(1);
			col2=m2.group(2);
		}
		List<Map<String,Object>> datas=new ArrayList<Map<String,Object>>();
		// The value source is read fully from a clone, leaving the registered instance unread for
		// export's row pass.
		Matcher m21=pattern.matcher(value);
		String valueCol=null;
		if(m21.matches()){
			valueCol=m21.group(2);
			ReportDataSource rdd=dsManager.getDataSource(m21.group(1))==null?null:dsManager.getDataSource(m21.group(1)).clone(this.chart.getContext());
			if(rdd!=null){
				while(rdd.hasNext()){
					datas.add(rdd.next());
				}
				try {
					rdd.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		ReportDataSource rd=dsManager.getDataSource(ds1);
		// The value source's rows must carry columns named like the label column and the category
		// column, since containsValue matches on those names.
		ReportDataSource labelRd=dsManager.getDataSource(ds2).clone(this.chart.getContext());
		List<String> labels=new ArrayList<String>();
		while(labelRd.hasNext()){
			labels.add((String)labelRd.next().get(col2));
		}
		try {
			labelRd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// One field per distinct category value as String.valueOf. Example: labels Jan,Feb; value
		// row {month=Jan,name=A,amount=5}; categories A,B; col2=month, col1=name: A gets [5, 0.0],
		// B gets [0.0, 0.0].
		List<String> names=new ArrayList<String>();
		if(rd!=null){
			while(rd.hasNext()){
				String text=String.valueOf(rd.next().get(col1));
				if(!names.contains(text)){
					names.add(text);
					ChartField f=new ChartField();
					f.setName("field");
					List<Object> values=new ArrayList<Object>();
					for(String label:labels){
						Object valueIn=containsValue(datas,col2,label,col1,text,valueCol);
						if(valueIn!=null){
							values.add(valueIn);
							
						}else{
							values.add(Double.parseDouble(defaultValue));
						}
					}
					f.setValues(values);
					// New fields default to type line and take the category value as their text.
					String type=(String)field.getAttributes().get("type");
					f.getAttributes().put("type", type==null?"line":type);
					f.getAttributes().put("text", text);
					chart.getFields().add(f);
				}
			}
			try {
				rd.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The dfield is dropped, then every remaining field is registered again.
		chart.getFields().remove(field);
		for(ChartField f:chart.getFields()){
			try {
				parseValues(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns valueCol of the first row whose label and category columns equal the given strings,
	 * or null; a non-String cell never matches.
	 */
	private Object containsValue(List<Map<String, Object>> datas,
			String labelMatch, String label, String textmatch, String text, String valueCol) {
		for(Map<String,Object> data:datas){
			if(label.equals(data.get(labelMatch))&&text.equals(data.get(textmatch))){
				return data.get(valueCol);
			}
		}
		return null;
	}
	/**
	 * parseValue only replaces existing keys, so iterating the entry set while it writes stays
	 * valid.
	 */
	private void parseFieldAttribute(Map<String, Object> attributes) {
		for(Map.Entry<String, Object> entry1:attributes.entrySet()){
			parseValue(entry1.getValue(),attributes, entry1.getKey());
		}
	}
	/**
	 * Copies the theme value only when the chart has none for that key, so configured values win.
	 */
	private void putIfNull(Map<String, Object> source,Map<String, Object> dest, String key) {
		if(dest.get(key)==null)
			dest.put(key, source.get(key));
	}
	private void parseAttribute(Map<String, Map<String, Object>> attributes) throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		for(Map.Entry<String, Map<String, Object>> entry:attributes.entrySet()){
			Map<String,Object> map=entry.getValue();
			for(Map.Entry<String, Object> entry1:map.entrySet()){
					parseValue(entry1.getValue(),map, entry1.getKey());
			}
		}
	}
	/**
	 * Resolves one value in place: nested maps recursively; a bracketed string as a JSON array
	 * into a List; a $X{source.column} expression into that column's values from a cloned source;
	 * a plain numeric string into a Double. Values must be non-null.
	 */
	@SuppressWarnings("unchecked")
	private void parseValue(Object value,Map<String, Object> map,String key){
		if(value instanceof Map){
			Map<String,Object> m=(Map<String, Object>) value;
			for(Map.Entry<String, Object> entry:m.entrySet()){
				parseValue(entry.getValue(),m, entry.getKey());
			}
			return;
		}
		if(String.valueOf(value).startsWith("[")&&String.valueOf(value).endsWith("]")){

			map.put(key, JSONArray.toCollection(JSONArray.fromObject(value),List.class));
			return ;
		}
		
		// Groups are greedy: in $F{a.b.c} the source is a.b and the column c. An unregistered
		// source leaves the value as written.
		Pattern pattern=Pattern.compile("\\$(\\w+)\\{(.+)\\.(.+)\\}");
		Matcher matcher=pattern.matcher(value.toString());
		while(matcher.find()){
			String dsName=matcher.group(2);
			String fieldName=matcher.group(3);
			ReportDataSource rd=dsManager.getDataSource(dsName)==null?null:dsManager.getDataSource(dsName).clone(this.chart.getContext());
			if(rd!=null){
				List<Object> values=new ArrayList<Object>();
				while(rd.hasNext()){
					Map<String,Object> m=rd.next();
					// String.valueOf turns a null cell into the string null.
					value=String.valueOf(m.get(fieldName));
					values.add(value);
				}
				try {
					rd.close();
				} catch (Exception e1) {
				}
				// With several matches, the last one found sets the value.
				map.put(key, values);
				System.out.println("values:"+key+"------------"+values);
			}
		}
		// Only unsigned digits with an optional fraction convert: 12 and 12. do, while -3 and .5
		// stay strings.
		if(map.get(key) instanceof String&&((String)map.get(key)).matches("\\d+(\\.\\d*)?"))
		map.put(key, Double.parseDouble(String.valueOf(value)));
		
	}
	
	/**
	 * Ties a field to the column it reads from one registered source during export's row pass.
	 */
	private class FieldWrapper{
		private ChartField field;
		private String fieldName;
		private Parameter para;
		public ChartField getField() {
			return field;
		}
		public void setField(ChartField field) {
			this.field = field;
		}
		public String getFieldName() {
			return fieldName;
		}
		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}
		public Parameter getPara() {
			return para;
		}
		public void setPara(Parameter para) {
			this.para = para;
		}
		
	}
	
	/**
	 * Registered source instances mapped to the fields that read them; filled by parseValues, read
	 * once in export.
	 */
	private Map<ReportDataSource, List<FieldWrapper>> rds=new HashMap<ReportDataSource, List<FieldWrapper>>();
	/**
	 * Registers each $X{source.column} in the field's value attribute; X selects a Parameter class
	 * built with the manager and context. An unregistered source is skipped, and a missing value
	 * attribute registers nothing.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void parseValues(ChartField field) throws Exception{
		Object value=field.getAttributes().get("value");
		Pattern pattern=Pattern.compile("\\$(\\w+)\\{(.+)\\.(.+)\\}");
		Matcher matcher=pattern.matcher(String.valueOf(value));
		Parameter p =null;
		//已登记过的字段先移除，避免重复取值
		for(List<FieldWrapper> list:rds.values()){
			list.removeIf(w->w.getField()==field);
		}
		while(matcher.find()){
			Class c=ConfigUtil.getParaMapping().get(matcher.group(1));
			Constructor cons = c.getConstructor(DataSourceManager.class,Context.class);
			p=(Parameter) cons.newInstance(dsManager,this.chart.getContext());
			String dsName=matcher.group(2);
			String fieldName=matcher.group(3);
			ReportDataSource rd=dsManager.getDataSource(dsName);
			FieldWrapper f=new FieldWrapper();
			f.setField(field);
			f.setFieldName(fieldName);
			f.setPara(p);
			if(rd!=null){
				// One list per source; a field with two expressions on one source gets two
				// wrappers.
				if(rds.get(rd)==null){
					List<FieldWrapper> list=new ArrayList<ChartExporter.FieldWrapper>();
					rds.put(rd, list);
				}
				rds.get(rd).add(f);
			}
		}
	}
	public static void main(String[] args) {
		System.out.println(new ArrayList());
	}
	
}
