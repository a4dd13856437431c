package cn.veldetro.report.model;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.chart.StyleManager;
import cn.veldetro.report.ds.listeners.ReportCellListener;
import cn.veldetro.utils.JScript;

import java.util.List;

/**
 * Base of all report cells. The constructor ignores the DataSourceManager; subclasses that need it
 * keep their own reference. Attribute access goes through getAttributes(), which subclasses
 * supply.
 */
public abstract class Cell extends Element {
	protected Context context;
	/** 提示数据时候，显示的信息 */
	protected String tooltip;

	/**单元格的元素*/
	protected org.dom4j.Element self;
	/**单元格的子元素*/
	protected List<org.dom4j.Element> children;
	protected Report report;
	
	/**
	 * 构造方法
	 * 
	 * @param dm
	 *            DataSourceManager
	 */
	public Cell(DataSourceManager dm) {
	}

	/**
	 * 设置上下文
	 * 
	 * @param context
	 *            Context
	 */
	public abstract void setContext(Context context);

	/**
	 * 获取对象的文本内容
	 * 
	 * @return String
	 */
	@Override
	public abstract String getText();

	/**
	 * 设置对象的文本内容
	 * 
	 * @param text
	 *            String
	 */
	@Override
	public abstract void setText(String text);

	/**
	 * 设置在报表中的起始坐标
	 * 
	 * @param row
	 *            int
	 * @param col
	 *            int
	 */
	public abstract void setStart(int row, int col);

	/**
	 * 初始化ReportData中的值
	 * 
	 * @param data
	 *            ReportData
	 * @param mdata
	 *            List
	 * @param sMar
	 *            StyleManager
	 */
	public abstract void initData(ReportData data, List<MergeData> mdata,
			StyleManager sMar);

	/**
	 * 返回该对象引用的数据源对象，如果没有返回null
	 * 
	 * @return DataSource
	 */
	public abstract ReportDataSource getDataSource();

	/**
	 * 如果配置了对应的图表， 返回图表的配置信息，否则返回null
	 * 
	 * @return String
	 */
	public abstract String getConfigId();

	/**
	 * 数据
	 * 
	 * @return List
	 */
	public abstract List<Object> getChartData();

	/**
	 * 过滤
	 * 
	 * @return String
	 */
	public abstract String getDataFilter();

	/**
	 * 获取过滤方法的名称
	 * 
	 * @return String
	 */
	public abstract String getFileterName();

	/*
	 * 获取提示信息
	 */
	public String getTooltip() {
		return tooltip;
	}

	/**
	 * 设置提示信息
	 * 
	 * @param tip
	 *            String
	 */
	public void setTooltip(String tip) {
		tooltip = tip;
	}

	/**
	 * 获取脚本对象
	 * 
	 * @return JScript
	 */
	public abstract JScript getScript();

	/**
	 * 设置脚本对象
	 * 
	 * @param script
	 *            JScript
	 */
	public abstract void setScript(JScript script);

	/**
	 * 该对象是否是表头
	 * 
	 * @return boolean
	 */
	public abstract boolean isHeader();

	/**
	 * 获取表头所占的行数
	 * 
	 * @return int
	 */
	public abstract int headerLines();

	/*
	 * 获取事件代理句柄
	 */
	public abstract ReportCellListener getHandler();

	/**
	 * 空数据的值
	 * 
	 * @return String
	 */
	protected String getNullValue() {
		// Requires attributes to be set. A missing "nullValue" attribute yields "", so callers
		// never get null for empty data.
		String nullValue = getAttributes().get("nullValue");
		return nullValue == null ? "" : nullValue;
	}

	/**
	 * Stores the context without the attribute evaluation that DefaultCell.setContext performs, so
	 * start position and visibility keep their current values.
	 */
	public void setContextOnly(Context context) {
		this.context = context;
	}
	
	@Override
	public void setElement(org.dom4j.Element e){
		// Holds the XML element itself. Children are kept separately and are not derived from it
		// here.
		self = e;
	}
	@Override
	public org.dom4j.Element getElement(){
		return self;
	}
	
	@Override
	public List<org.dom4j.Element> getChildren() {
		return children;
	}
	@Override
	public void setChildren(List<org.dom4j.Element> children) {
		this.children = children;
	}
	public Report getReport() {
		return report;
	}
	public void setReport(Report report) {
		this.report = report;
	}
	
}
