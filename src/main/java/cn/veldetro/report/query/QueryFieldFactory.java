/*
 * Builds the HTML markup for a query field, choosing a text input or a select element from the
 * field's type string. Every name, value and option goes through escapeHtml before it is appended.
 * getQueryField dispatches on the type code and casts the markup to the requested class; codes
 * other than HTML yield null.
 */
package cn.veldetro.report.query;

import java.util.List;

public class QueryFieldFactory {
	public static final int SWING = 1;
	public static final int HTML = 2;
	
	public static <T> T getQueryField(QueryField field,int type,Class<T> c){
		switch(type){
		// c.cast throws a ClassCastException if c cannot hold a String.
		case HTML:return c.cast(generateHTMLInput(field));
		}
		return null;
	}
	
	private static String generateHTMLInput(QueryField field){
		if(field == null)throw new NullPointerException();
		StringBuilder sb = new StringBuilder(32);
		if("text".equals(field.getType())){
			sb.append("<input type=\"text\"").append(" name=\"").append(escapeHtml(field.getName())).append("\" ");
			sb.append("value=\"").append(escapeHtml(field.getValue())).append("\" />");
		}else if("select".equals(field.getType())){
			sb.append("<select name=\"").append(escapeHtml(field.getName())).append("\">");
			try{				
				// A List value gives one option per element; any exception here makes the catch
				// retry with the value as a String array.
				List list = (List)field.getValue();
				for(Object o:list){
					sb.append("<option>");
					sb.append(escapeHtml(o));
					sb.append("</option>");
				}
			}catch(Exception e){
				String[] values = (String[])field.getValue();
				for(Object o:values){
					sb.append("<option>");
					sb.append(escapeHtml(o));
					sb.append("</option>");
				}
			}
			
			sb.append("</select>");
		}else if("checkbox".equals(field.getType())){
			
		}
		return sb.toString();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; a null
	 * argument becomes the text null.
	 */
	private static String escapeHtml(Object o){
		String s = String.valueOf(o);
		StringBuilder out = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++){
			char ch = s.charAt(i);
			switch(ch){
			case '&':out.append("&amp;");break;
			case '<':out.append("&lt;");break;
			case '>':out.append("&gt;");break;
			case '"':out.append("&quot;");break;
			case '\'':out.append("&#39;");break;
			default:out.append(ch);
			}
		}
		return out.toString();
	}
}
