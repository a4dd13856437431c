/*
 * Builds a grouped summary table from the rows of the data source named by the ds attribute. The
 * rows are grouped into a header tree by the comma-separated level columns, and that tree is
 * written as merged header cells. Then each GCol child gets one line of aggregated values, one per
 * leaf. The rows are kept in maindata and scanned by both buildHeader and getMatches; initData
 * sets the style field first, and fillHead and fillData then copy it. For each child, leaf values
 * are computed first, then total nodes, then cells are written, so totals read finished leaf
 * values.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.Style;
import cn.veldetro.report.chart.StyleManager;
import cn.veldetro.utils.JScript;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.ScriptException;

import junit.framework.Assert;

public class GroupCell1 extends DefaultCell {
	
	public GroupCell1(DataSourceManager dm) {
		super(dm);
	}
	
	/**
	 * Header tree node: name is one distinct level value or a total label, subs holds children in
	 * first-seen order, and value holds the aggregate for the GCol being filled; total nodes are
	 * created without children.
	 */
	private static class Item {

		private String name;
		
		private double value;
		
		private boolean sumNode;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public double getValue() {
			return value;
		}
		
		public void setValue(double value) {
			this.value = value;
		}
		
		public Item(String name){
			this.name = name;
		}

		private List<Item> subs = new ArrayList<>();

		public List<Item> getSubs() {
			return subs;
		}

		public void setSubs(List<Item> subs) {
			this.subs = subs;
		}

		public boolean isSumNode() {
			return sumNode;
		}

		public void setSumNode(boolean sumNode) {
			this.sumNode = sumNode;
		}
		
	}
	
	/**
	 * Every row read from the data source as a column-to-value map; buildHeader and getMatches
	 * both scan it.
	 */
	private List<Map<String,Object>> maindata = new ArrayList<>();
	
	@Override
	public synchronized void initData(ReportData data, List<MergeData> mdata, StyleManager sMar) {
		// Falls back to the default style when there is no style manager or it has no style for
		// the class parameter.
		style = sMar==null?Style.getDefault():sMar.getStyle(para.get("class"))==null?Style.getDefault():sMar.getStyle(para.get("class"));
		if(!validateChildren()){
			throw new RuntimeException("非法的子元素");
		}
		ReportDataSource rd = this.dsManager.getDataSource(this.getAttributes().get("ds")).clone(context);
		Assert.assertNotNull("数据源为空", rd);
		while (rd.hasNext()) {
			this.maindata.add(rd.next());
		}
		try {
			rd.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		List<Item> items = buildHeader(this.getAttributes().get("level"));
		boolean hor = "horizontal".equals(this.getAttributes().get("orientation"));
		fillHead(data, mdata, sMar, items, 0, 0, hor);
		
		
		
		// Data starts just past the header. For example, level "region,city" gives depth 2, so the
		// first GCol lands two cells past the origin, in columns when vertical and in rows when
		// horizontal; each further GCol moves one step on.
		AtomicInteger newStartCol = new AtomicInteger(startCol+calcHeight(items));
		if(hor) newStartCol = new AtomicInteger(startRow+calcHeight(items));
		for(Element e:getChildrenElements()){
			// The leaf position counter restarts at the header origin for each GCol; fillData
			// advances it once per leaf.
			AtomicInteger row = new AtomicInteger(startRow);
			if(hor) row = new AtomicInteger(startCol);
			for(Item it:items){
				fillItemValue(it,new ArrayList<Object>(),e);
			}
			if("true".equals(this.getAttributes().get("sum"))){
				Item sumNode = null;
				List<Double> nums = new ArrayList<>();
				for(Item it:items){
					if(it.isSumNode()) {
						sumNode = it;
						continue;
					}
					calcSum(it,e,nums);
				}
				if(sumNode!=null){
					// The grand total aggregates the leaf values of every non-total branch; count
					// is summed because each leaf already holds a count, e.g. leaf counts 3 and 4
					// give 7.
					sumNode.setValue(calcValue(nums, "count".equals(e.getAttributes().get("method"))?"sum":e.getAttributes().get("method")));
				}
			}
			// In horizontal mode the arguments are swapped, so the GCol counter becomes the row
			// and the leaf counter the column.
			for(Item it:items){
				if(hor) fillData(data,it,newStartCol,row,hor,e);
				else fillData(data,it,row,newStartCol,hor,e);
			}
			newStartCol.incrementAndGet();
		}
	}

	/**
	 * Collects leaf values below item into nums and sets each nested total node from its siblings'
	 * leaves. It aggregates leaf results, not raw rows, so avg over leaves 2 and 4 gives 3
	 * whatever the row count behind each.
	 */
	private void calcSum(Item item, Element e, List<Double> nums) {
		if(item.getSubs().size()!=0 || item.isSumNode()){
			List<Double> num = new ArrayList<>();
			Item sumNode = null;
			for(Item it:item.getSubs()){
				if(it.isSumNode()){
					sumNode = it;
					continue;
				}
				calcSum(it, e,num);
			}
			if(sumNode!=null){
				sumNode.setValue(calcValue(num, "count".equals(e.getAttributes().get("method"))?"sum":e.getAttributes().get("method")));
			}
			nums.addAll(num);
		}else{
			nums.add(item.getValue());
		}
	}

	/**
	 * row and col are AtomicIntegers so that an advance made in a nested call is seen by the
	 * caller, and the next sibling lands in the next cell.
	 */
	private void fillData(ReportData data, Item it, AtomicInteger row, AtomicInteger col, boolean horizontal, Element e) {
		if(it.getSubs().size()!=0){
			for(Item i:it.getSubs()){
				fillData(data, i, row, col, horizontal,e);
			}
		}else{
			CellData cd = new CellData();
			cd.setValue(it.getValue());
			data.set(row.intValue(), col.intValue(), cd);
			Style st = style.copy();
			st.setWidth(e.getAttributes().get("width")==null?"100":e.getAttributes().get("width"));
			if(e.getAttributes().get("type")!=null){
				st.setType(e.getAttributes().get("type"));
			}
			if(e.getAttributes().get("format")!=null){
				st.setFormat(e.getAttributes().get("format"));
			}
		
			// The GCol handler is first invoked as a script function with value and position; if
			// that throws, its text is evaluated with data, row, col and value bound, and a script
			// error there is only printed.
			if (e.getAttributes().get("handler")!=null&&this.script != null) {
			try {
				this.script.invoke(e.getAttributes().get("handler"), it.getValue(), row, col,data);
			} catch (Exception e1) {
				Map<String, Object> binds = new HashMap<String, Object>();
				binds.put("data", data);
				binds.put("row", row);
				binds.put("col", col);
				binds.put("value", this.getMsg());
				try {
					JScript.eval(e.getAttributes().get("handler"), binds);
				} catch (ScriptException e2) {
					e2.printStackTrace();
				}
			}
		}
			// Height is applied only when this cell has a height attribute, but the value is taken
			// from the GCol, defaulting to 100.
			if(this.getAttributes().get("height")!=null)st.setHeight(e.getAttributes().get("height")==null?"100":e.getAttributes().get("height"));
			data.setStyle(row.intValue(), col.intValue(), st);
			if(horizontal) col.incrementAndGet();
			else row.incrementAndGet();
		}
	}

	/**
	 * Carries the path of names from the root; each child gets its own copy so siblings don't
	 * share it. At a non-total leaf the path has one entry per level column, e.g. [North, Oslo]
	 * for "region,city".
	 */
	private void fillItemValue(Item item, List<Object> values, Element e) {
		values.add(item.getName());
		if(item.getSubs().size()!=0){
			for(Item it:item.getSubs()){
				List<Object> vnew = new ArrayList<>();
				vnew.addAll(values);
				fillItemValue(it, vnew, e);
			}
		}else{
			if(!item.isSumNode()){
				List<Double> nums = getMatches(this.maindata,this.getAttributes().get("level").split(","), values.toArray(), e.getAttributes().get("value"));
				item.setValue(calcValue(nums,e.getAttributes().get("method")));
			}
		}
	}
	
	
	/**
	 * Method names are case-insensitive, and null or any unknown name means sum. On an empty list
	 * avg yields NaN, max and min throw, and count and sum give 0.
	 */
	private double calcValue(List<Double> nums,String method) {
		Assert.assertNotNull("数据不能为空", nums);
		if(method==null) method = "sum";
		if ("avg".equals(method.toLowerCase())) {
			return calcValue(nums, "sum") / nums.size();
		} else if ("max".equals(method.toLowerCase())) {
			return Collections.max(nums);
		} else if ("min".equals(method.toLowerCase())) {
			return Collections.min(nums);
		} else if ("count".equals(method.toLowerCase())) {
			return nums.size();
		} else {
			double sum = 0;
			for (Number num : nums) {
				sum += num.doubleValue();
			}
			return sum;
		}
	}
	
	/**
	 * Matches compare String.valueOf of each column with the path value, so a null column matches
	 * only the text "null". A missing mcol counts as 0, and a non-numeric one makes Double.valueOf
	 * throw.
	 */
	private List<Double> getMatches(List<Map<String, Object>> data,String[] cols, Object[] values, String mcol) {
		Assert.assertEquals("<条件列名>数组与<条件值>数组长度不相等", cols.length, values.length);
		List<Double> nums = new ArrayList<>();
		for (Map<String, Object> map : data) {
			boolean eq = true;
			for (int i = 0; i < cols.length; i++) {
				String col = cols[i];
				eq = eq & String.valueOf(map.get(col)).equals(values[i]);
			}
			if (eq) {
				nums.add(Double.valueOf(String.valueOf(map.get(mcol)==null?"0":map.get(mcol))));
			}
		}
		return nums;
	}
	
	/**
	 * Depth of the forest: 0 when empty, else one more than the deepest child list; two level
	 * columns give 2.
	 */
	private int calcHeight(List<Item> items) {
		if(items.size()==0) return 0;
		List<Integer> le = new ArrayList<>();
		for(Item i:items){
			le.add(calcHeight(i.getSubs())+1);
		}
		return Collections.max(le);
	}

	/**
	 * Recurses one step along the depth direction per level and moves along the breadth by each
	 * item's leaf count. Every item gets a merge record, even a single cell. A region with cities
	 * Oslo, Bergen and a subtotal spans 3. Total nodes instead span the depth of their sibling
	 * list, so they reach the last header line.
	 */
	private void fillHead(ReportData data, List<MergeData> mdata, StyleManager mar, List<Item> items, int prerow, int precol, boolean horizontal) {
		for (Item item : items) {
			CellData cd = new CellData();
			cd.setValue(item.getName());
			data.set(startRow + prerow, startCol + precol, cd);
			Style st = style.copy();
			st.setWidth(this.getAttributes().get("width")==null?"100":this.getAttributes().get("width"));
			if(this.getAttributes().get("height")!=null)st.setHeight(this.getAttributes().get("height")==null?"100":this.getAttributes().get("height"));
			data.setStyle(startRow + prerow, startCol + precol, st);
			int span = calcSubs(item);
			MergeData md = new MergeData();
			md.setStartRow(startRow+prerow);
			md.setStartCol(startCol+precol);
			if(item.isSumNode()){
				int height = calcHeight(items);
				if(horizontal){
					md.setEndRow(startRow+prerow+height-1);
					md.setEndCol(startCol+precol);
				}else{
					md.setEndRow(startRow+prerow);
					md.setEndCol(startCol+precol+height-1);
				}
			}else{
				if(horizontal){
					md.setEndRow(startRow+prerow);
					md.setEndCol(startCol+precol+span-1);
				}else{
					md.setEndRow(startRow+prerow+span-1);
					md.setEndCol(startCol+precol);
				}
			}
			
			mdata.add(md);
			if(item.getSubs()!=null&&item.getSubs().size()>0){
				if(horizontal) {
					fillHead(data, mdata, mar, item.getSubs(), prerow+1, precol,horizontal);
				}else{
					fillHead(data, mdata, mar, item.getSubs(), prerow, precol+1,horizontal);
				}
			}
			if(horizontal) {
				precol += span;
			}else{
				prerow += span;
			}
		}
	}

	/**
	 * The item's leaf count, which is the breadth its header takes.
	 */
	private int calcSubs(Item item) {
		int sum = 0;
		if(item.getSubs().size()==0) return 1;
		else for(Item sub:item.getSubs()){
			sum += calcSubs(sub);
		}
		return sum;
	}

	private List<Item> buildHeader(String level) {
		List<Item> items = new ArrayList<>();
		for (Map<String, Object> map : maindata) {
			List<Object> values = new ArrayList<>();
			for (String s : level.split(",")) {
				values.add(map.get(s));
			}
			appendItem(items,values);
		}
		if("true".equals(this.getAttributes().get("sum"))){
			// One total label per depth, defaulting to a single label.
			String[] ns = (this.getAttributes().get("totalNames")==null?"合计":this.getAttributes().get("totalNames")).split(",");
			appendSum(items,Arrays.asList(ns));
		}
		return items;
	}

	/**
	 * Uses one name per level and keeps the last name once only one remains; two names put the
	 * first at the top and the second at every deeper level. With sumPosition top the total goes
	 * first, else last.
	 */
	private void appendSum(List<Item> items, List<String> names) {
		Item item = new Item(names.get(0));
		item.setSumNode(true);
		if("top".equals(this.getAttributes().get("sumPosition"))){
			Collections.reverse(items);
			items.add(item);
			Collections.reverse(items);
		}else{
			items.add(item);
		}
		for(Item i:items){
			if(i.getSubs().size()>0) appendSum(i.getSubs(),names.size()==1?names:names.subList(1, names.size()));
		}
	}

	/**
	 * Finds or creates the child named by the first value, compared as strings, then recurses with
	 * the rest, so rows sharing a prefix share nodes.
	 */
	private void appendItem(List<Item> items, List<Object> values) {
		if (values.size() > 0) {
			Item hit = null;
			for (Item item : items) {
				if (item.getName().equals(String.valueOf(values.get(0)))) {
					hit = item;
				}
			}
			if (hit == null) {
				hit = new Item(String.valueOf(values.get(0)));
				items.add(hit);
			}
			this.appendItem(hit.getSubs(), values.subList(1, values.size()));
		}
	}

	@Override
	public ReportDataSource getDataSource() {
		return null;
	}
	
	private Style style = null;
	
	/**
	 * Accepts no children or only GCol children.
	 */
	private boolean validateChildren(){
		if (this.getChildrenElements().size() > 0) {
			for (Element e : this.getChildrenElements()) {
				if (!(e instanceof GCol)) {
					return false;
				}
			}
			return true;
		}
		return true;
	}
}
