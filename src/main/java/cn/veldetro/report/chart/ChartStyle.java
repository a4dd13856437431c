/*
 * Holds chart text style values and turns them into a style string. toString reads each declared
 * field by reflection except extAtt, copies the non-null ones into extAtt under dashed names, then
 * prints that map. Attributes added through addExtAtt share the map and appear in the same output.
 */
package cn.veldetro.report.chart;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ChartStyle {
	private String font_size;
	private String color;
	private String font_family;
	private String text_align;
	
	/**
	 * Also receives the fixed fields on each toString call, so getExtAtt("color") finds the colour
	 * after rendering.
	 */
	private Map<String, String> extAtt = new HashMap<String, String>();
	
	public String getFont_size() {
		return font_size;
	}
	public void setFont_size(String font_size) {
		this.font_size = font_size;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getFont_family() {
		return font_family;
	}
	public void setFont_family(String font_family) {
		this.font_family = font_family;
	}
	public String getText_align() {
		return text_align;
	}
	public void setText_align(String text_align) {
		this.text_align = text_align;
	}
	public void addExtAtt(String key, String value) {
		this.extAtt.put(key, value);
	}
	
	public String getExtAtt(String key) {
		return this.extAtt.get(key);
	}
	
	@Override
	public String toString() {
		Field[] fields = this.getClass().getDeclaredFields();
		for(Field field : fields) {
			if( "extAtt".equals(field.getName()) ) {
				continue;
			}
			field.setAccessible(true);
			try {
				if( field.get(this) != null ) {
					// field names use '_' where the style attribute uses '-'
					this.extAtt.put(field.getName().replace("_", "-"), String.valueOf(field.get(this)));
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
		}
		// For color red and font_size 12 this gives {color=red; font-size=12}, with entries in
		// HashMap order.
		return this.extAtt.toString().replace(",", ";");
	}
}
