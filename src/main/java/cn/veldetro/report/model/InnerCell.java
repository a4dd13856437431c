/*
 * A cell whose text comes from the "value" template, evaluated once per record of its data source
 * and joined with "split". The joined text is wrapped with "prefix" and "subfix" and optionally
 * passed through the "display" function. It is then written as one cell merged over colSpan by
 * rowSpan, with the covered cells blanked. getMsg substitutes #row, $name{arg} parameters resolved
 * through classes from ConfigUtil.getParaMapping, and $C{row,col} references to grid values. When
 * "calc" is true it evaluates the result as a script, quoting non-numeric values.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.Parameter;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.Style;
import cn.veldetro.report.chart.StyleManager;
import cn.veldetro.report.function.FunctionUtil;
import cn.veldetro.utils.ConfigUtil;
import cn.veldetro.utils.JScript;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

public class InnerCell extends DefaultCell {
	/**
	 * colSpan and rowSpan are computed in setAttribute and stay 0 until it runs, so it must run
	 * before initData.
	 */
	private int colSpan;
	private int rowSpan;
	private ReportDataSource rd;
	/**
	 * Grid given to initData; while it is null, $C{row,col} references are left unreplaced.
	 */
	private ReportData data;
	
	/**
	 * Template cached from "value" on first use, or "" if the attribute is absent.
	 */
	private String msg ;

	public InnerCell(DataSourceManager dm) {
		super(dm);
	}

	public Object getMsg() {
		String value;
		if(msg==null){
			msg=this.getAttributes().get("value") == null ? ""
				: this.getAttributes().get("value");
		}
		if(msg==null) return null;
		value=msg;
		// "#row" becomes the cell's startRow, e.g. "#row" with startRow 4 gives "4".
		value=value.replace("#row",startRow+"");
		Parameter p = null;
		// Matches $name{arg} where the name contains no 'C' or '{', so $C{...} is left for
		// pattern1.
		Pattern pattern = Pattern.compile("(\\$([^C\\{]+)\\{([^\\}]+)\\})");
		Pattern pattern1 = Pattern.compile("(\\$C\\{(\\d+),(\\d+)\\})");
		Matcher m = pattern.matcher(value);
		boolean flag=Boolean.parseBoolean(this.getAttributes().get("calc"));
		while (m.find()) {
			if(rd==null) rd=this.getDataSource();
			p = null;
			try {
				@SuppressWarnings("unchecked")
				Class<Parameter> c = (Class<Parameter>) ConfigUtil
						.getParaMapping().get(m.group(2));
				Constructor<Parameter> cons = c.getConstructor(
						DataSourceManager.class, Context.class);
				p = cons.newInstance(this.dsManager, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String value1="";
			if(p!=null){
				Object vo=p.getValue(m.group(3));
				if(vo instanceof Date){
					System.out.println("date");
				}
				value1=String.valueOf(vo);
			}
			
			// With calc, a value that isn't an unsigned decimal is quoted: "abc" becomes 'abc',
			// "-3" becomes '-3', and "12.5" stays bare. replace swaps every occurrence of the same
			// placeholder text.
			if(!value1.matches("\\d+(\\.\\d*)?") && flag){
				value=value.replace(m.group(1), "'"+escapeScriptString(value1)+"'");
			}else{
				value=value.replace(m.group(1), value1);
			}
		}
		
		
		m = pattern1.matcher(value);
		while (m.find()) {
			if(data!=null){
				int row=Integer.parseInt(m.group(2));
				int col=Integer.parseInt(m.group(3));
				// A missing grid cell gives the text "null".
				String value1=""+data.get(row, col);
				value=value.replace(m.group(1), !value1.matches("\\d+(\\.\\d*)?") && flag?"'"+escapeScriptString(value1)+"'":value1);
			}
		}
		
		// If evaluation throws ScriptException, the substituted text is returned unevaluated.
		try {
			if(flag){
				value =String.valueOf(JScript.eval(value));
			}
		} catch (ScriptException e) {
		}
		

		if (this.getAttributes().get("type") != null) {
			String type = this.getAttributes().get("type");
			String format = this.getAttributes().get("format");
			// type and format go onto the style at the cell's own position, creating and storing
			// one if none exists.
			if (format != null && data!=null) {
				Style style = data.getStyle(startRow, startCol);
				if (style == null){
					style = new Style();
					data.setStyle(startRow, startCol, style);
				}
				style.setType(type);
				style.setFormat(format);
			}
		}
		return value;
	}
	
	public synchronized void initData(ReportData data,List<MergeData> mdata,StyleManager sMar){
		// The style instance is used as is, without a copy.
		Style style=sMar==null?Style.getDefault():sMar.getStyle(this.getAttributes().get("class"))==null?Style.getDefault():sMar.getStyle(this.getAttributes().get("class"));
		// Calls the parent's lookup because this class's getDataSource returns null.
		rd = super.getDataSource();
		this.data = data;
		StringBuffer sb=new StringBuffer(100);
		while(rd.hasNext()){
			rd.next();
			// getMsg runs once per record, so three records with split "," give "a,b,c," before
			// trimming.
			sb.append(getMsg()).append(this.getAttributes().get("split")==null?"":this.getAttributes().get("split"));
			if(data.getStyle(startRow,startCol)!=null){
				data.getStyle(startRow,startCol).copyWithoutType(style);
			}else{
				data.setStyle(startRow,startCol,style);
			}
			
		}
		// Removes the trailing separator: "a,b,c," becomes "a,b,c".
		if(sb.length()>0&&this.getAttributes().get("split")!=null) sb.setLength(sb.length()-this.getAttributes().get("split").length());
		String value=sb.toString();
		value=(this.getAttributes().get("prefix")==null?"":this.getAttributes().get("prefix"))+value;
		value=value+(this.getAttributes().get("subfix")==null?"":this.getAttributes().get("subfix"));
		
		if(this.getAttributes().get("display")!=null){
			value=String.valueOf(FunctionUtil.invokeFunction(this.getAttributes().get("display"), value, dsManager, context));
		}

		CellData cd=new CellData();
		cd.setValue(value);
		if(this.getAttributes().get("includeWidth")!=null)cd.getExternalAtts().put("includeWidth", this.getAttributes().get("includeWidth"));
		data.set(startRow,startCol,cd);
		// A merge region is added even for a 1-by-1 span.
		MergeData md=new MergeData();
		md.setStartRow(startRow);
		md.setStartCol(startCol);
		md.setEndRow(startRow+rowSpan-1);
		md.setEndCol(startCol+colSpan-1);
		mdata.add(md);
		
		//初始化合并单元的样式，防止空白的地方显示文字
		for(int i=startRow+1;i<=startRow+rowSpan-1;i++){
			for(int j=startCol;j<=startCol+colSpan-1;j++){
				 CellData d=new CellData();
				 d.setValue("");
				 data.set(i, j, d);
			}
		}
		
		// Blanks the rest of the first row; (startRow, startCol) keeps the value.
		if(colSpan>1){
			for(int j=startCol+1;j<=startCol+colSpan-1;j++){
				CellData d=new CellData();
				d.setValue("");
				data.set(startRow, j, d);
			}
		}
	}

	/**
	 * Escapes backslash, both quotes, CR, LF, U+2028 and U+2029 so the text can sit inside the
	 * single-quoted literal built in getMsg without ending or breaking it.
	 */
	static String escapeScriptString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	public ReportDataSource getDataSource() {
		return null;
	}
	public void setAttribute(Map<String, String> para) {
		super.setAttribute(para);
		// The span attribute is called as a function with the template result as input, and the
		// result is parsed as a double and truncated: "2.0" gives 2. Without the attribute the
		// span is 1.
		this.colSpan=(int)Double.parseDouble(this.getAttributes().get("colSpan")==null?"1":String.valueOf(FunctionUtil.invokeFunction(this.getAttributes().get("colSpan"), this.getMsg(), dsManager, context)));
		this.rowSpan=(int)Double.parseDouble(this.getAttributes().get("rowSpan")==null?"1":String.valueOf(FunctionUtil.invokeFunction(this.getAttributes().get("rowSpan"), this.getMsg(), dsManager, context)));
	}
	
	public int headerLines() {
		// A negative result signals columns: "verticality" with colSpan 2 and startCol 1 gives -3.
		// Otherwise rowSpan+startRow, e.g. 3+2=5.
		return "verticality".equals(this.getAttributes().get("orientation"))?-1*(colSpan+startCol):rowSpan+startRow;
	}
}
