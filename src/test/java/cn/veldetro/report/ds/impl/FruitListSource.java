/*
 * Parses its rows in init and then serves them by position. hasNext stops at limit, next advances,
 * current looks back one row, and each reset rewinds to the start. The total and the count cover
 * every parsed row, while the subtotal covers only the first limit rows. The query methods and the
 * text hold nothing: reset with queries returns false, and query and querySingle return null.
 */
package cn.veldetro.report.ds.impl;

import cn.veldetro.report.Context;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A caller's list source, registered by test.__report_ext__.xml under the tag fruitList: rows from the
 * rows attribute (product:qty,...), served one page of limit rows at a time; the total is over all rows
 * and the subtotal over the page.
 */
public class FruitListSource extends ListDataSource {
	private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	private int limit;
	private int position;
	/** Set by close, for the exporters' tests. */
	public boolean closed;

	public FruitListSource(Context context) {
		super(context);
	}

	@Override
	public String[] checkValue() {
		return new String[] { "rows" };
	}

	@Override
	protected void init() {
		// Clears the rows and the position first, so running init again parses afresh instead of
		// appending. Each entry is product:qty; for example, "Apples:12,Pears:7.5" gives two rows
		// with qty 12.0 and 7.5.
		rows.clear();
		position = 0;
		for (String row : para.get("rows").split(",")) {
			String[] fields = row.split(":");
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("product", fields[0]);
			m.put("qty", Double.valueOf(fields[1]));
			rows.add(m);
		}
		// Without a limit attribute the page is every row; for example, three rows give a limit of
		// 3.
		limit = para.get("limit") == null ? rows.size() : Integer.parseInt(para.get("limit"));
	}

	private static double sum(List<Map<String, Object>> rows, String column) {
		double sum = 0;
		for (Map<String, Object> row : rows) {
			// The cast holds for qty, which init stores as a Double.
			sum += (Double) row.get(column);
		}
		return sum;
	}

	@Override
	public Object getTotal(String column) {
		return sum(rows, column);
	}

	@Override
	public Object getSubTotal(String column) {
		// With rows Apples:12, Pears:7.5 and Plums:3 and a limit of 2, this sums the first two
		// rows to 19.5, while getTotal gives 22.5.
		return sum(rows.subList(0, limit), column);
	}

	@Override
	public boolean whetherTotal() {
		return true;
	}

	@Override
	public boolean whetherSubTotal() {
		return true;
	}

	@Override
	public boolean hasNext() {
		return position < limit;
	}

	@Override
	public Map<String, Object> next() {
		return rows.get(position++);
	}

	@Override
	public Map<String, Object> current() {
		// position points at the next row to serve, so the current row is the one before it;
		// before the first call to next there is none, and the result is null.
		return position == 0 ? null : rows.get(position - 1);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getValue(int fromRow, String field) {
		return rows.get(fromRow).get(field);
	}

	@Override
	public boolean reset() {
		position = 0;
		return true;
	}

	@Override
	public boolean reset(boolean keepPosition) {
		// keepPosition is ignored: the position always goes back to the first row.
		return reset();
	}

	@Override
	public boolean reset(List<Query> queries) {
		// Returns false without applying the queries; the rows and the position stay as they were.
		return false;
	}

	@Override
	public boolean getCaseSensitive() {
		return false;
	}

	@Override
	public void close() {
		// Releases nothing: the rows stay readable after close.
		closed = true;
	}

	@Override
	public Map<Object, Object> query(String column, String op, String value, String logic) {
		return null;
	}

	@Override
	public Map<String, String> querySingle(String key) {
		return null;
	}

	@Override
	public ReportDataSource getInstance(Context context) {
		// Both this method and getEmpty return a new source that init has not run on, so its rows
		// stay empty until init runs.
		return new FruitListSource(context);
	}

	@Override
	public ReportDataSource getEmpty() {
		return new FruitListSource(context);
	}

	@Override
	public void setText(String text) {
	}

	@Override
	public String getText() {
		return null;
	}
}
