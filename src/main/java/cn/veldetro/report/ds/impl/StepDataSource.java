/*
 * Produces a numeric sequence as a one-column data source. init reads integer start and end and an
 * optional step from the attributes. Each next call publishes the current start under the key
 * "value" and then advances it. Iteration runs while start is below end, so end is exclusive.
 */
package cn.veldetro.report.ds.impl;

import cn.veldetro.report.Context;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.query.Query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 快速生成连续的序号
 * <br>普通的demo用法
 * <pre>
 *ds.<br/>
 * --s1::step<br/>
 * 参数：<br/>
 * 	start:序号起始号数<br/>
 * 	end:序号结束号数（不包含）<br/>
 * 	step:序号增长幅员，默认为1<br/>
 * </pre>
 */
public class StepDataSource extends ReportDataSource {

	/**
	 * One map is reused by every next call, so a previously returned row is overwritten in place.
	 */
	private Map<String,Object> current=new HashMap<String,Object>();
	private int start;
	private int end;
	private int step;

	public StepDataSource(Context context) {
		super(context);
		
	}

	@Override
	public void setText(String text) {
		
	}

	@Override
	public String[] checkValue() {
		return new String[]{"start","end"};
	}

	@Override
	public void close() throws Exception {
		
	}

	@Override
	public boolean hasNext() {
		if(start<end){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean getCaseSensitive() {
		return false;
	}

	@Override
	protected void init() {
		// Because String.valueOf turns a missing attribute into "null", an absent start or end
		// makes parseInt throw NumberFormatException.
		this.start=Integer.parseInt(String.valueOf(getAttributes().get("start")));
		this.end=Integer.parseInt(String.valueOf(getAttributes().get("end")));
		// Step defaults to 1 when absent; e.g. start 0, end 5, step 2 yields 0, 2, 4, and hasNext
		// fails once start reaches 6.
		this.step=Integer.parseInt(String.valueOf(getAttributes().get("step")==null?"1":getAttributes().get("step")));
	}

	@Override
	public Object getValue(int i,String col) {
		// Ignores both the row index and the column name and returns the value set by the latest
		// next.
		return current==null?"":current.get("value");
	}

	@Override
	public Map<String,Object> next() {
		this.current.put("value", this.start);
		start=start+step;
		return this.current;
	}

	@Override
	public Map<String, String> querySingle(String queryStr) {
		return null;
	}

	@Override
	public Map<Object, Object> query(String queryStr, String keyCol,
			String valueCol, String format) {
		return null;
	}

	@Override
	public Map<String, Object> current() {
		return current;
	}

	@Override
	public String getText() {
		return null;
	}

	@Override
	public boolean reset() throws Throwable {
		return false;
	}

	@Override
	public boolean reset(boolean force) throws Throwable {
		return false;
	}
	@Override
	public ReportDataSource getInstance(Context context) {
		return new StepDataSource(context);
	}
	@Override
	public boolean reset(List<Query> querys) throws Throwable {
		return false;
	}
	@Override
	public int getCount() {
		return 0;
	}
	@Override
	public ReportDataSource getEmpty() {
		return new StepDataSource(this.context);
	}

}
