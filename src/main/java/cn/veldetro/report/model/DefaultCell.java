/*
 * Turns one configured cell into values in a ReportData grid, driven by the attribute map in para.
 * getMsg builds the cell's value: it substitutes $Name{arg} parameter references and $C{row,col}
 * references to cells already filled, optionally evaluates the result as script, and applies
 * display and nullValue handling. initData places that value according to the orientation
 * attribute, styles the anchor and runs a listener or script handler. setAttribute must come
 * before setContext, which evaluates the start position and visibility from the attributes.
 * initData leaves startRow unchanged except for the one-row advance made by verticality and both
 * layouts.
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
import cn.veldetro.report.ds.impl.DSParameter;
import cn.veldetro.report.ds.listeners.ReportCellListener;
import cn.veldetro.report.function.FunctionUtil;
import cn.veldetro.utils.ConfigUtil;
import cn.veldetro.utils.JScript;

import java.lang.reflect.Constructor;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

public class DefaultCell extends Cell {

	/**
	 * Supplies named data sources, and is passed to every FunctionUtil call and parameter
	 * constructor.
	 */
	protected DataSourceManager dsManager;

	/**
	 * Resolved lazily from the message's first parameter reference and then cached; getChartData
	 * replaces it with a clone.
	 */
	private ReportDataSource rd;
	/**
	 * Overwritten on each initData call from the orientation attribute, defaulting to none.
	 */
	private String orientation = "none";// 布局
	/** 默认的起始坐标 */
	protected int startRow = 0;

	/**
	 * The start coordinates are the current write position; verticality and both layouts move
	 * startRow down by one on each initData call.
	 */
	protected int startCol = 0;
	/** 脚本对象 */
	protected JScript script;
	/** 判断是否first */
	private boolean first = false;
	/** 元素的内容 */
	private String text;
	/** 内部数据 */
	private List<Object> innerData;
	/**
	 * Grid from the last initData call; until it is set, getMsg skips $C references and the type
	 * and format styling.
	 */
	private ReportData data;// 报表数据

	/**
	 * Cached on first use from the value attribute, or from text if that attribute is absent;
	 * later changes to either are not picked up.
	 */
	private String msg;// 解析text，获得基本信息

	/**
	 * Held by reference as given to setAttribute; addAttribute writes into this same map.
	 */
	protected Map<String, String> para;

	public DefaultCell(DataSourceManager dm) {
		super(dm);
		dsManager = dm;
	}

	/**
	 * Copied onto each CellData this cell writes.
	 */
	protected boolean enable = true;

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#setContext(cn.veldetro.report.Context)
	 */
	public void setContext(Context context) {
		// Each coordinate may be a function expression; the result is parsed as a double and
		// truncated, so 3.9 gives 3, and a missing attribute gives 0.
		this.context = context;
		startRow = (int) Double
				.parseDouble(getAttributes().get("startRow") == null ? "0"
						: String.valueOf(FunctionUtil.invokeFunction(getAttributes()
								.get("startRow"), null, dsManager, context)));
		startCol = (int) Double
				.parseDouble(getAttributes().get("startCol") == null ? "0"
						: String.valueOf(FunctionUtil.invokeFunction(getAttributes()
								.get("startCol"), null, dsManager, context)));
		// Only an evaluated result of true, in any letter case, keeps the cell visible; any other
		// result hides it.
		enable = Boolean.parseBoolean(String.valueOf(getAttributes().get(
				"visible") == null ? "true" : FunctionUtil.invokeFunction(
				getAttributes().get("visible"), null, dsManager, context)));
	}

	/**
	 * 获得抽取的消息
	 * 
	 * @return Object
	 */
	public Object getMsg() {
		// The template is fixed on the first call; with no template, an empty string is returned
		// before any substitution.
		if (msg == null) {
			msg = para.get("value") == null ? text : para.get("value");
		}
		if (msg == null) {
			return "";
		}
		String value = msg;

		// #row takes the current startRow, so it follows vertical advances.
		value = value.replace("#row", startRow + "");

		Parameter p = null;
		// The first pattern matches $Name{arg} where Name contains no C or brace, which leaves
		// $C{...} for the second pattern. Group 2 picks a parameter class from ConfigUtil's
		// mapping and group 3 is the argument passed to it.
		Pattern pattern = Pattern.compile("(\\$([^C\\{]+)\\{([^\\}]+)\\})");

		Pattern pattern1 = Pattern.compile("(\\$C\\{(\\d+),(\\d+)\\})");

		Matcher m = pattern.matcher(value);

		boolean flag = Boolean.parseBoolean(para.get("calc"));
		while (m.find()) {
			// Resolves the data source here so that it is already cached for later calls.
			if (rd == null) {
				rd = getDataSource();
			}
			p = null;
			// A missing mapping or constructor leaves p null, so the reference becomes an empty
			// string, which calc mode quotes as ''.
			try {
				Class<?> c = ConfigUtil.getParaMapping().get(
						m.group(2));
				Constructor<?> cons = c.getConstructor(DataSourceManager.class,
						Context.class);
				p = (Parameter) cons.newInstance(dsManager, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String value1 = "";
			if (p != null) {
				Object paraValue = p.getValue(m.group(3));
				// Dates are formatted as yyyy-MM-dd HH:mm:ss.S. Other values go through
				// String.valueOf, so null becomes the text null, which the final step replaces.
				if (paraValue instanceof java.sql.Date
						|| paraValue instanceof java.util.Date) {
					java.util.Date date = (java.util.Date) paraValue;
					value1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S")
							.format(new Date(date.getTime()));
				} else {
					value1 = String.valueOf(paraValue);
				}
			}
			// In calc mode, non-numeric text is escaped and wrapped in single quotes so the script
			// sees a string literal, while values such as 12 or 3.5 are inserted bare. replace
			// swaps every identical occurrence at once.
			if (!value1.matches("\\d+(\\.\\d*)?")
					&& flag) {
				value = value.replace(m.group(1), "\'" + InnerCell.escapeScriptString(value1) + "\'");
			} else {
				value = value.replace(m.group(1), value1);
			}
		}
		// 单元格取值
		m = pattern1.matcher(value);

		// Reads the grid cell at the given row and column; an empty position is inserted as null.
		// Without a grid the references are left in place.
		while (m.find()) {
			if (data != null) {
				int row = Integer.parseInt(m.group(2));
				int col = Integer.parseInt(m.group(3));
				String value1 = data.get(row, col) + "";
				value = value.replace(m.group(1), !value1.matches("\\d+(\\.\\d*)?") && flag
						? "\'" + InnerCell.escapeScriptString(value1) + "\'" : value1);
			}
		}
		// If script evaluation fails, the substituted text is kept as the result.
		try {
			if (flag) {
				value = String.valueOf(JScript.eval(value));
			}
		} catch (ScriptException e) {
		}
		// The display function receives the computed value as its input.
		if (para.get("display") != null) {// 判断是不是需要格式化
			value = String.valueOf(FunctionUtil.invokeFunction(
					para.get("display"), value, dsManager, context));
		}
		// Stores type and format on the style at the start position, creating the style if it is
		// missing.
		if (para.get("type") != null) {
			String type = para.get("type");
			String format = para.get("format");
			if (format != null && data != null) {
				Style style = data.getStyle(startRow, startCol);
				if (style == null) {
					style = new Style();
					data.setStyle(startRow, startCol, style);
				}
				style.setType(type);
				style.setFormat(format);
			}
		}
		// Every occurrence of null in the text, even inside a longer word, becomes nullValue or an
		// empty string, so null% becomes %.
		return value == null ? (para.get("nullValue") == null ? "" : para
				.get("nullValue"))
				: value
						.replaceAll("null", para.get("nullValue") == null ? ""
								: para.get("nullValue"));
	}

	@Override
	public void addAttribute(String key, String value) {
		// Until a map has been set, added attributes are dropped.
		if (para != null) {
			para.put(key, value);
		}
	}

	@Override
	public Map<String, String> getAttributes() {
		return para;
	}

	@Override
	public void setAttribute(Map<String, String> para) {
		this.para = para;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#getDataSource()
	 */
	public ReportDataSource getDataSource() {
		// Uses a broader pattern than getMsg, so the first $Name{arg} of any name counts. Only a
		// DSParameter yields a data source, and once found it stays cached in rd.
		if (msg == null) {
			msg = para.get("value") == null ? text : para.get("value");
		}
		if (msg == null) {
			return null;
		}
		Pattern pattern = Pattern.compile("(\\$([^\\{]+)\\{([^\\}]+)\\})");

		Matcher m = pattern.matcher(msg);
		if (m.find()) {
			if (rd == null) {
				Parameter p = null;
				try {
					Class<?> c = ConfigUtil
							.getParaMapping().get(m.group(2));
					Constructor<?> cons = c.getConstructor(
							DataSourceManager.class, Context.class);
					p = (Parameter) cons.newInstance(dsManager, context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (p != null && p instanceof DSParameter) {
					rd = ((DSParameter) p).getDataSource(m.group(3));
				}

			}
		}
		return rd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#initData(cn.veldetro.report.ReportData,
	 * java.util.List, cn.veldetro.report.chart.StyleManager)
	 */
	public synchronized void initData(ReportData data, List<MergeData> mdata, StyleManager sMar) {
		// Takes the style named by the class attribute, falling back to the default when there is
		// no manager or no match.
		Style style = sMar == null ? Style.getDefault() : sMar.getStyle(para.get("class")) == null ? Style.getDefault() : sMar.getStyle(para.get("class"));
		
		String width = null;
		String height = null;
		if(getAttributes().get("width") != null){
			width =String.valueOf(getAttributes().get("width")); 
		}
		if(getAttributes().get("height") != null){
			height =String.valueOf(getAttributes().get("height")); 
		}
		
		// Stored so that getMsg can resolve $C references during this call and later ones.
		this.data = data;
		// Keeps the position as it was on entry; the handler and format steps use it.
		int row = startRow;
		int col = startCol;
		orientation = para.get("orientation") == null ? "none" : para
				.get("orientation");

		// Chart cells append one message to innerData on each call.
		if (para.get("chartCfg") != null) {
			if (innerData == null) {
				innerData = new ArrayList<Object>();
			}
			innerData.add(getMsg());
		}

		if (getHandler() != null) {
			// 执行事件代理的方法
			getHandler().beforeCreate(getMsg(), row, col, data);
		}

		// Horizontal: an empty anchor gets a new list holding the message, and later calls append
		// to it, so repeated calls build one row of values. An existing value that is not a list
		// is left untouched.
		if ("horizontal".equals(orientation)) {
			if (data.get(startRow, startCol) == null
					|| "".equals(data.get(startRow, startCol))) {
				List<Object> dl = new ArrayList<Object>();
				CellData d = new CellData();
				d.setEnable(enable);
				dl.add(getMsg());
				d.setValue(dl);
				data.set(startRow, startCol, d);
				// An existing style is updated through copyWithoutType; otherwise style.copy() is
				// stored. In both cases width and height are then set on the style at the anchor.
				if (data.getStyle(startRow, startCol) != null) {
					data.getStyle(startRow, startCol).copyWithoutType(style);
				} else {

					data.setStyle(startRow, startCol, style.copy());
				}
				data.getStyle(startRow, startCol).setWidth(width);
				data.getStyle(startRow, startCol).setHeight(height);
			} else {
				if (data.get(startRow, startCol).getValue() instanceof List) {
					@SuppressWarnings("unchecked")
					List<Object> list = (List<Object>) data.get(startRow,
							startCol).getValue();
					list.add(getMsg());
				}
			}
		} else if ("verticality".equals(orientation)) {
			CellData d = new CellData();
			d.setValue(getMsg());
			d.setEnable(enable);
			data.set(startRow, startCol, d);
			if (data.getStyle(startRow, startCol) != null) {
				data.getStyle(startRow, startCol).copyWithoutType(style);
			} else {

				data.setStyle(startRow, startCol, style.copy());
			}
			data.getStyle(startRow, startCol).setWidth(width);
			data.getStyle(startRow, startCol).setHeight(height);
			startRow = startRow + 1;
		} else if ("none".equals(orientation)) {
			// With no orientation, only the first call on an instance writes; the first flag stops
			// later calls from overwriting it.
			if (!first) {
				Object value = getMsg();
				CellData d = new CellData();
				d.setValue(value);
				d.setEnable(enable);
				data.set(startRow, startCol, d);
				if (data.getStyle(startRow, startCol) != null) {
					data.getStyle(startRow, startCol).copyWithoutType(style);
				} else {

					data.setStyle(startRow, startCol, style.copy());
				}
				data.getStyle(startRow, startCol).setWidth(width);
				data.getStyle(startRow, startCol).setHeight(height);
				first = true;
			}
		} else if ("both".equals(orientation)) {// 主要是针对列也是从数据源中拉取
			// Both: colKey and data are source.field names. The colKey source's cursor is drained
			// to list the column keys, and the data source is queried with rowMatch equal to this
			// cell's message.
			Object key = getMsg();
			ReportDataSource rdata = dsManager.getDataSource(para.get("data")
					.split("\\.")[0]);
			ReportDataSource colData = dsManager.getDataSource(para.get("colKey")
					.split("\\.")[0]);
			ReportDataSource colData1 = colData.clone(context);
			String colMatch = para.get("colMatch");
			String rowMatch = para.get("rowMatch");
			List<String> colList = new ArrayList<String>();
			try {
				while (colData1.hasNext()) {
					colList.add(String.valueOf(colData1.next()
							.get(para.get("colKey").split("\\.")[1])));
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// If the data source is missing, nothing is written and startRow does not advance.
			if(rdata != null){
			Map<Object, Object> dtmp = rdata.query(rowMatch + "='" + key + "'",
					colMatch, para.get("data").split("\\.")[1], para
							.get("dateFormat"));
			
			List<String> dList = new ArrayList<String>();
			// Builds one value per column key in order; a missing key gets nullValue, so keys
			// [A,B] with map {A=5} give [5, empty].
			for (String key1 : colList) {
				dList.add(dtmp.get(String.valueOf(key1)) == null ? (para
						.get("nullValue") == null ? "" : para.get("nullValue"))
						: String.valueOf(dtmp.get(key1)));
			}
			CellData d = new CellData();
			d.setValue(dList);
			d.setEnable(enable);
			data.set(startRow, startCol, d);
			if (data.getStyle(startRow, startCol) != null) {
				data.getStyle(startRow, startCol).copyWithoutType(style);
			} else {

				data.setStyle(startRow, startCol, style.copy());
			}
			data.getStyle(startRow, startCol).setWidth(width);
			data.getStyle(startRow, startCol).setHeight(height);
			startRow = startRow + 1;
			}
		}
		// tr and tc keep the position after the advance; the original position is restored so the
		// handler and format steps address the cell just written, and the advance is reapplied at
		// the end.
		int tr = startRow;
		int tc = startCol;
		startRow = row;
		startCol = col;
		// A listener class takes priority. Otherwise the same handler attribute is tried as a
		// script function name, and if that call fails it is evaluated as script text with data,
		// row, col and value bound.
		if (getHandler() != null) {
			// 执行事件代理的方法
			getHandler().afterCreate(this.getMsg(), row, col, data);
		} else if (para.get("handler") != null && script != null) {
			try {
				script.invoke(para.get("handler"), getMsg(), row, col, data);
			} catch (Exception e) {
				Map<String, Object> binds = new HashMap<String, Object>();
				binds.put("data", data);
				binds.put("row", row);
				binds.put("col", col);
				binds.put("value", getMsg());
				try {
					JScript.eval(para.get("handler"), binds);
				} catch (ScriptException e1) {
					
					e1.printStackTrace();
				}
			}
		}
		if (para.get("type") != null) {// 添加格式
			String type = para.get("type");
			String format = para.get("format");
			if (format != null && data != null) {
				Style style1 = data.getStyle(startRow, startCol);
				if (style1 == null) {
					style1 = new Style();
					data.setStyle(startRow, startCol, style1);
				}
				style1.setType(type);
				style1.setFormat(format);
			}
		}
		startRow = tr;
		startCol = tc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#setStart(int, int)
	 */
	public void setStart(int row, int col) {
		// Explicit startRow and startCol attributes win; the given position only fills the
		// coordinates that are not configured.
		if (para.get("startRow") == null) {
			startRow = row;
		}
		if (para.get("startCol") == null) {
			startCol = col;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#getConfigId()
	 */
	public String getConfigId() {
		return para.get("chartCfg");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#getChartData()
	 */
	public List<Object> getChartData() {
		// Computed once when chart data is collected: initData runs once per row of a cloned data
		// source into a throwaway grid. innerData stays null when chartCfg is absent, so each call
		// repeats this work. getDataSource must not return null here.
		if (innerData == null) {
			rd = getDataSource().clone(context);
			ReportData data = new ReportData();
			List<MergeData> mdata = new ArrayList<MergeData>();
			StyleManager sMar = new StyleManager();
			while (rd.hasNext()) {
				rd.next();
				initData(data, mdata, sMar);
			}
		}
		return innerData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#getDataFilter()
	 */
	public String getDataFilter() {
		return para.get("chartFilter");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#getFileterName()
	 */
	public String getFileterName() {
		return para.get("filterMethod");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#headerLines()
	 */
	public int headerLines() {
		// Vertical cells report a negative column extent, -(1+startCol), so startCol 2 gives -3;
		// other cells give 1+startRow.
		return "verticality".equals(getAttributes().get("orientation")) ? 0
				- (1 + startCol) : 1 + startRow;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#isHeader()
	 */
	public boolean isHeader() {
		// Only the value true, in any letter case, marks the cell as a header.
		return Boolean.parseBoolean(para.get("header"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#getHandler()
	 */
	public ReportCellListener getHandler() {
		// Creates a new instance of the named class on every call through its no-argument
		// constructor; any failure, including a class that is not a listener, gives null.
		String hname = para.get("handler");
		if (hname == null) {
			return null;
		}
		try {
			return (ReportCellListener) Class.forName(hname).newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public JScript getScript() {
		return this.script;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.veldetro.report.model.Cell#setScript(cn.veldetro.utils.JScript)
	 */
	public void setScript(JScript script) {
		this.script = script;
	}

	public static void main(String[] args) {
	}

	
}
