/*
 * Builds a multi-level header from the distinct value combinations of some columns of a SQL data
 * source. initDataSource parses the value attribute, wraps the source's SQL in a group by query
 * over those columns and keeps it in rd. initData reads its rows into a title tree with
 * rebuildItems, can add subtotal and grand total items, and writes the tree with fillItemData.
 * Each level moves one row down (horizontal) or one column right (vertical), and each item spans
 * its leaf count the other way, recorded as merge regions.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.Style;
import cn.veldetro.report.chart.StyleManager;
import cn.veldetro.utils.JScript;
import cn.veldetro.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

public class GroupHeadCell extends LevelCell {

	public GroupHeadCell(DataSourceManager dm) {
		super(dm);
	}

	/**
	 * A header node: a title and its children in first-seen order.
	 */
	private class Item {
		private String title;
		private List<Item> subs = new ArrayList<>();

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public List<Item> getSubs() {
			return subs;
		}

		public void setSubs(List<Item> subs) {
			this.subs = subs;
		}
		
		public void addItem(Item i){
			this.subs.add(i);
		}
		
		@Override
		public String toString() {
			return title.toString()+(subs.size()>0?subs.toString():"");
		}
	}

	private List<Item> headers = new ArrayList<>();

	/**
	 * Column names parsed from the value attribute, in level order.
	 */
	private String[] fields;

	/**
	 * Grouped data source, set by the first initDataSource call and reused after.
	 */
	private ReportDataSource rd;
	
	private boolean horizontal;

	@Override
	public void initData(ReportData data, List<MergeData> mdata, StyleManager sMar) {
		// Must run first, since it sets fields and rd, which the loop below reads.
		this.initDataSource();
		Style style = sMar==null?Style.getDefault():sMar.getStyle(this.getAttributes().get("class"))==null?Style.getDefault():sMar.getStyle(this.getAttributes().get("class"));
		horizontal = "horizontal".equals(this.getAttributes().get("orientation"));
		while (rd.hasNext()) {
			Map<String, Object> next = rd.next();
			List<String> ls = new ArrayList<>();
			for (String field : fields) {
				ls.add(String.valueOf(next.get(field)));
			}
			this.rebuildItems(headers, ls);
		}
		int row = this.startRow;
		int col = this.startCol;
		List<String> counts = new ArrayList<>();
		// With sum on, each item that has children gets a 合计 leaf at its end, and one 总计 item is
		// appended after the top-level items.
		if(Boolean.parseBoolean(this.getAttributes().get("sum"))) {
			for(Item item:headers) {
				addCount(item, counts);
			}
			if(headers.size()>0) {
				Item it1 = new Item();
				it1.setTitle("总计");
				headers.add(it1);
			}
		}
		for (Item it : headers) {
			int width = this.getItemWidth(it);
			this.fillItemData(it, data, mdata, sMar, row, col, style);
			// A top-level leaf, such as the grand total, is merged across the full header depth
			// taken from the first item; depth 3 in vertical mode merges col to col+2.
			if(this.getItemDepth(headers.get(0))>1&&this.getItemDepth(it)==1){
				MergeData md = new MergeData();
				md.setStartRow(row);
				md.setStartCol(col);
				if(horizontal){
					md.setEndRow(row+this.getItemDepth(headers.get(0))-1);
					md.setEndCol(col);
				}else{
					md.setEndCol(col+this.getItemDepth(headers.get(0))-1);
					md.setEndRow(row);
				}
				mdata.add(md);
			}
			if (horizontal)
				col += width;
			else
				row += width;
		}
	}

	/**
	 * The new leaf is added before the recursion; the recursion visits it but it has no children,
	 * and counts is passed along unchanged.
	 */
	private void addCount(Item item, List<String> counts) {
		if(item.getSubs().size()>0) {
			Item it = new Item();
			it.setTitle("合计");
			item.addItem(it);
			for(Item it1:item.getSubs()) {
				addCount(it1,counts);
			}
		}
	}

	private void fillItemData(Item it, ReportData data, List<MergeData> mdata, StyleManager mar, int row, int col, Style style) {
		int width = this.getItemWidth(it);
		CellData cd = new CellData();
		cd.setValue(it.getTitle());
		data.set(row, col, cd);
		// A style already at the cell is updated through copyWithoutType from this style;
		// otherwise this style is set on the cell.
		if(data.getStyle(row, col)!=null){
			data.getStyle(row, col).copyWithoutType(style);
		}else{
			data.setStyle(row, col, style);
		}
		// A handler object takes precedence. Otherwise the handler attribute is tried as a script
		// function with the message, and on failure evaluated as text with data, row, col and
		// value bound.
		if (this.getHandler() != null) {
			this.getHandler().afterCreate(this.getMsg(), row, col,data);
		} else if (this.getAttributes().get("handler")!=null&&this.script != null) {
			try {
				this.script.invoke(this.getAttributes().get("handler"), this.getMsg(), row, col,data);
			} catch (Exception e) {
				Map<String, Object> binds = new HashMap<String, Object>();
				binds.put("data", data);
				binds.put("row", row);
				binds.put("col", col);
				binds.put("value", this.getMsg());
				try {
					JScript.eval(this.getAttributes().get("handler"), binds);
				} catch (ScriptException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Breadth merge: width 3 in horizontal mode merges col to col+2 on this row.
		if(width>1){
			MergeData md = new MergeData();
			md.setStartRow(row);
			md.setStartCol(col);
			if(horizontal){
				md.setEndRow(row);
				md.setEndCol(col+width-1);
			}else{
				md.setEndRow(row+width-1);
				md.setEndCol(col);
			}
			mdata.add(md);
		}
		if (it.getSubs().size() > 0) {
			int rowt = 0;
			int colt = 0;
			if (horizontal) {
				rowt = row + 1;
				colt = col;
			} else {
				rowt = row;
				colt = col + 1;
			}
			for (Item item : it.getSubs()) {
				int w = this.getItemWidth(item);
				this.fillItemData(item, data, mdata, mar, rowt, colt, style);
				// A leaf child of an item over 2 levels deep, such as an added 合计, is stretched
				// over the levels below it. A parent of depth 3 merges the child's cell and the
				// next one.
				if(this.getItemDepth(it)>2&&this.getItemDepth(item)==1){
					MergeData md = new MergeData();
					md.setStartRow(rowt);
					md.setStartCol(colt);
					if(horizontal){
						md.setEndRow(rowt+this.getItemDepth(it)-2);
						md.setEndCol(colt);
					}else{
						md.setEndCol(colt+this.getItemDepth(it)-2);
						md.setEndRow(rowt);
					}
					mdata.add(md);
				}
				if (horizontal)
					colt += w;
				else
					rowt += w;
			}
		}
	}

	/**
	 * Levels in the subtree, 1 for a leaf.
	 */
	private int getItemDepth(Item item) {
		int dept = 0;
		if (item.getSubs().size() == 0) {
			return 1;
		} else {
			for (Item it : item.getSubs()) {
				int d = getItemDepth(it);
				if (d > dept)
					dept = d;
			}
			return dept + 1;
		}
	}

	/**
	 * Leaf count, 1 for a leaf; it is the breadth the item takes.
	 */
	private int getItemWidth(Item item) {
		int width = 0;
		if (item.getSubs().size() == 0) {
			return 1;
		} else {
			for (Item it : item.getSubs()) {
				width += getItemWidth(it);
			}
			return width;
		}
	}

	/**
	 * Finds or creates the path of all but the last value by exact title match. It always appends
	 * the last value as a new leaf without checking for an equal one, and a one-value row becomes
	 * a top-level item. For example, [A, x] then [A, y] gives A with leaves x and y.
	 */
	private void rebuildItems(List<Item> items, List<String> s) {
		Item current = null;
		for (int i = 0; i < s.size() - 1; i++) {
			String title = s.get(i);
			if (current == null) {
				for (Item item : items) {
					if (item.getTitle().equals(title)) {
						current = item;
						break;
					}
				}
				if (current == null) {
					current = new Item();
					current.setTitle(title);
					items.add(current);
				}
			} else {
				List<Item> subs = current.getSubs();
				Item tmp = current;
				for (Item it : subs) {
					if (it.getTitle().equals(title)) {
						current = it;
						break;
					}
				}
				if (tmp == current) {
					Item ite = new Item();
					ite.setTitle(title);
					current.addItem(ite);
					current = ite;
				}
			}
		}
		if (current == null) {
			current = new Item();
			items.add(current);
			current.setTitle(s.get(s.size() - 1));
		} else {
			Item t = new Item();
			t.setTitle(s.get(s.size() - 1));
			current.addItem(t);
		}
	}

	// Builds (once) a grouped data source over the referenced fields and registers it with the manager
	private ReportDataSource initDataSource() {
		if (rd == null) {
			final String value = this.getAttributes().get("value");
			// Expects a value like $P{orders.region,city}: group 2 is the prefix, and group 3 is
			// the source name up to the last dot. Group 4 is the field list after it.
			Pattern p = Pattern.compile("(\\$([^C\\{]+)\\{(.+)\\.(.+)\\})");
			Matcher m = p.matcher(value);
			String dsName = null;
			String fName = null, pp = null;
			if (m.matches()) {
				pp = m.group(2);
				dsName = m.group(3);
				fName = m.group(4);
				fields = fName.split(",");
			}
			// A grouped source already registered under this name is reused as it is.
			if (this.dsManager.getDataSource(dsName + "_group_" + fName) != null) {
				rd = this.dsManager.getDataSource(dsName + "_group_" + fName);
				return this.dsManager.getDataSource(dsName + "_group_" + fName);
			}
			ReportDataSource ds = this.dsManager.getDataSource(dsName);
			if (ds != null) {
				ReportDataSource copyDs = ds.getEmpty();
				Map<String, String> atts = Util.copyMap(ds.getAttributes());
				String from = "";
				String group = " group by ";
				String order = " order by ";
				// Fields region,city give "select a.region,a.city from (original) a group by
				// a.region,a.city order by a.region,a.city", once the trailing commas are cut, so
				// each combination comes once and sorted.
				for (String s : fName.split(",")) {
					from += "a." + s + ",";
					group += "a." + s + ",";
					order += "a." + s + ",";
				}
				from = from.substring(0, from.length() - 1);
				group = group.substring(0, group.length() - 1);
				order = order.substring(0, order.length() - 1);
				String newSql = "select " + from + " from (" + ds.getAttributes().get("sql") + ") a " + group + order;
				System.out.println(newSql);
				atts.put("sql", newSql);
				copyDs.setQuerys(ds.getQuerys());
				// The copy keeps the source's queries, is marked not to parse them, and gets the
				// copied attributes with the new SQL.
				copyDs.setParseQuery(false);
				copyDs.setAttribute(atts);
				this.dsManager.addDataSource(dsName + "_group_" + fName, copyDs);
				// Points this cell's value at the grouped source, keeping the same prefix and
				// fields.
				this.getAttributes().put("value", "$" + pp + "{" + dsName + "_group_" + fName + "." + fName + "}");
				rd = copyDs;
				return copyDs;
			}
		}
		return rd;
	}

	@Override
	public ReportDataSource getDataSource() {
		return null;
	}
}
