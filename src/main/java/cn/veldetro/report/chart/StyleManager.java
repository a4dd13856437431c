/*
 * Parses a style code string into named Style beans and keeps them by name. The constructor that
 * takes a code runs init, which finds each ".name={json}" entry by regex and converts its JSON to
 * a Style with json-lib. The no-argument constructor starts empty and is filled through addStyle.
 */
package cn.veldetro.report.chart;

import cn.veldetro.report.Style;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

public class StyleManager {
	private String styleCode;
	private Map<String, Style> styles = new HashMap<String, Style>();
	public StyleManager(String styleCode) {
		this.styleCode = styleCode;
		init();
	}
	public StyleManager() {}
	
	private void init() {
		if( this.styleCode == null || "".equals(this.styleCode)) {
			return;
		}
		// entries look like ".name={json}"
		Pattern pattern = Pattern.compile("\\.([^=\\{]+)\\=(\\{[^=]+\\})");
		Matcher m = pattern.matcher(this.styleCode);
		while(m.find()) {
			String json = m.group(2);
			Style style = (Style) JSONObject.toBean(JSONObject.fromObject(json), Style.class);
			// A repeated name replaces the earlier style.
			this.styles.put(m.group(1), style);
		}
	}
	
	public Style getStyle(String key) {
		return this.styles.get(key);
	}
	
	public void addStyle(String key, Style value) {
		this.styles.put(key, value);
	}
}
