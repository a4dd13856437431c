/*
 * Builds a cross-tab block of report cells from grouped aggregate queries. initDataSource resolves
 * a row-key source and a column-key source from the rowKey and colKey attributes. initGroupData
 * then walks their records, runs one aggregate query per key combination over the value source's
 * SQL, and feeds each result into a tree of Item nodes through rebuildItems. fillItems flattens
 * that tree depth-first into strings, optionally with subtotals and a grand total, and the strings
 * are written into ReportData from startRow/startCol with styles and handler callbacks. With both
 * keys the output is one row per row-key record, with only colKey a single row, and with only
 * rowKey a single column.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.Style;
import cn.veldetro.report.chart.StyleManager;
import cn.veldetro.utils.JScript;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

/**
 * 实现分组统计实体，类似于交叉查询
 */
public class GroupCell extends DefaultCell{
	
	private ReportDataSource rdrow;//横排序的Key的数据源
	private ReportDataSource rdcol;//纵列的Key的数据源
	private String rowField;
	private String colField;
	private boolean rowKeyEnable=true;
	private boolean colKeyEnable=true;
	/**
	 * Result tree used by the colKey-only and rowKey-only branches; because it lives on the cell
	 * rather than in a local, entries from every key record accumulate here before being flattened
	 * once. The combined branch uses a fresh local tree per row instead.
	 */
	private List<Item> items =new ArrayList<>();
	
	public GroupCell(DataSourceManager dm){
		super(dm);
	}
	
	/**
	 * Returns null for this cell; the grouping queries reach the configured source through
	 * super.getDataSource() instead.
	 */
	@Override
	public ReportDataSource getDataSource() {
		return null;
	}
	
	@Override
	public void initData(ReportData data, List<MergeData> mdata,StyleManager sMar) {
		/**
		 * 数据源类型
		 * <ul>
		 * 	<li>$xxx{sqlName.id}：从语句中取得统计的数据的内容，通过数据源名称前点后段获取统计列</li>
		 * </ul>
		 * 
		 * 可配置的属性
		 * <table border='1' cellspacing='0'>
		 * 	 <tr><th>名称</th><th>描述</th><th>值</th></tr>
		 * 	 <tr><td>rowKey</td><td>左边引用的数据源和列名，列名可以是逗号相隔的表示有多个统计行</td><td>String</td></tr>
		 *   <tr><td>colKey</td><td>右边包含的属性值key，列名可以是逗号相隔的表示有多个统计列</td><td>String</td></tr>
		 *   <tr><td>value</td><td>展示的值,通过数据源名称前点后段</td><td>String</td></tr>
		 *   <tr><td>sum</td><td>是否合计行，属性值列的最后，最后一行的最后</td><td>boolean</td></tr>
		 * </table>
		 */
		String value = getAttributes().get("value");
		// Group 4 is the text after the last dot inside the braces, because group 3 is greedy:
		// "$x{orders.amount}" yields "amount", the column fed to the aggregate function. The
		// prefix after "$" may not contain 'C' or '{'. A missing value attribute makes matcher
		// throw.
		Pattern p = Pattern.compile("(\\$([^C\\{]+)\\{(.+)\\.(.+)\\})");
		Matcher m = p.matcher(value);
		// Must run before grouping, since it sets rowField, colField, the enable flags, rdrow and
		// rdcol.
		initDataSource();
		// When value does not match the pattern, no cells are written, but the key sources are
		// still closed below.
		if (m.matches()) {
			initGroupData(data, mdata, sMar, m);
			// Moves one row past the block just written.
			startRow++;
		}
		try {
			if(rdcol!=null)rdcol.close();
			if(rdrow!=null)rdrow.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initGroupData(ReportData data, List<MergeData> mdata,
			StyleManager sMar, Matcher m) {
		// A clone, so rewriting its sql attribute for each key combination does not touch the
		// shared source.
		ReportDataSource rd = super.getDataSource().clone(context);
		// Class style for every written cell: the style named by the class attribute, or the
		// default when there is no StyleManager or no such style.
		Style style1=sMar==null?Style.getDefault():sMar.getStyle(getAttributes().get("class"))==null? Style.getDefault():sMar.getStyle(getAttributes().get("class"));
		if(getAttributes().get("type")!=null){
			String type = getAttributes().get("type");
			String format = getAttributes().get("format");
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
		List<String> list=new ArrayList<String>();
		CellData cd=new CellData();
		cd.setValue(list);
		// Base query; every generated query wraps it as a subquery aliased "a".
		String text=rd.getAttributes().get("sql");
		// Both keys: the outer loop runs once per row-key record and writes one report row, and
		// the inner loop runs once per column-key record.
		if(rowKeyEnable&&colKeyEnable){//两个都配置
			while(rdrow.hasNext()){
				rdrow.next();
				List<String> ltmp=new ArrayList<String>();
				List<Item> itemst=new ArrayList<>();
				while(rdcol.hasNext()){
					// Aggregate function name from the method attribute, default "count", inserted
					// into the SQL as written.
					String func=getAttributes().get("method")==null?"count":getAttributes().get("method");
					String groupC=" group by ";
					String from="select "+func+"(a."+m.group(4)+") tt,";
					String where=" where ";
					Map<String,Object> current=rdcol.next();
					// Builds one equality filter per key field, doubling single quotes in values.
					// Example: rowField "dept" = A, colField "year" = 2020, method "sum" gives
					// "select sum(a.amount) tt,a.year from (...) a  where a.dept='A' and
					// a.year='2020'  group by a.dept,a.year".
					for(String s:rowField.split(",")){//动态拼装sql
						groupC+="a."+s+",";
						where+="a."+s+"='"+String.valueOf(rdrow.current().get(s)).replace("'", "''")+"' and ";
					}
					for(String s:colField.split(",")){//动态拼装sql
						groupC+="a."+s+",";
						where+="a."+s+"='"+String.valueOf(current.get(s)).replace("'", "''")+"' and ";
					}
					for(int i=0;i<colField.split(",").length;i++){//select
						from+="a."+colField.split(",")[i]+",";
					}
					// Drops the trailing comma from group by and select, and the trailing "and "
					// from where, leaving a space before the group clause.
					groupC=groupC.substring(0, groupC.length()-1);
					from=from.substring(0, from.length()-1);
					where=where.substring(0, where.length()-4);
					String newSql=from+" from ("+text+") a "+where+groupC;
					System.out.println(newSql);
					// Copies rd's attributes into a new map so only sql changes while the other
					// settings carry over.
					Map<String,String> atts=new HashMap<>();
					for(Map.Entry<String, String> entry:rd.getAttributes().entrySet()){
						atts.put(entry.getKey(),entry.getValue());
					}
					atts.put("sql", newSql);
					rd.setAttribute(atts);//设置数据源
					Map<String, Object> next = rd.next();
					// Only the first result row is read. vs holds every column field except the
					// last, then the aggregate "tt", giving rebuildItems a path of group titles
					// ending in the value.
					List<String> vs=new ArrayList<String>();
					for(int i=0;i<colField.split(",").length-1;i++){
						Object o1 = next.get(colField.split(",")[i]);
						// Only java.sql.Date values get the "yyyy-MM-dd HH:mm:ss" form; any other
						// type, including null, goes through String.valueOf.
						if (o1 instanceof Date){
							vs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)o1));
						} else {
							vs.add(String.valueOf(o1));
						}
					}
					Object o1 = next.get("tt");
					if (o1 instanceof Date){
						vs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)o1));
					} else {
						vs.add(String.valueOf(next.get("tt")));
					}
					// Example: fields "year,month" with results (2020,1)=5 and (2020,2)=7 give vs
					// [2020,5] and [2020,7], so one node "2020" with leaves 5 and 7.
					rebuildItems(itemst,vs);
				}
				// Flattens this row's tree into ltmp, one entry per output column.
				fillItems(itemst,ltmp);
				for(int i=0,len=ltmp.size(); i<len;i++){
					CellData cd1=new CellData();cd1.setValue(ltmp.get(i));
					data.set(startRow, startCol+i, cd1);
					if(getAttributes().get("type")!=null){
						String type=getAttributes().get("type");
						String format=getAttributes().get("format");
						if(format!=null&&data!=null){
							Style style =  data.getStyle(startRow, startCol+i);
							if(style==null) {
								style=new Style();
								data.setStyle(startRow, startCol+i, style);
							}
							style.setType(type);style.setFormat(format);
						}
					}
					// The type and format above are set first, then the class style is merged in.
					// A cell with no style receives the style1 instance itself, so such cells
					// share one Style object.
					if(data.getStyle(startRow, startCol+i)!=null){
						data.getStyle(startRow, startCol+i).copyWithoutType(style1);
					}else{
						data.setStyle(startRow, startCol+i, style1);
					}
					// A handler object takes precedence. Otherwise the handler attribute is called
					// as a script function with (value, row, col, data).
					if (getHandler() != null){
						getHandler().afterCreate(ltmp.get(i), startRow, startCol+i, data);
					} else if (getAttributes().get("handler") != null && script != null){
						try {
						script.invoke(getAttributes().get("handler"), ltmp.get(i),startRow, startCol+i, data);
						} catch (Exception e) {
							// If the function call fails, the attribute text is evaluated as a
							// script with data, row, col and value bound.
							Map<String, Object> binds = new HashMap<String, Object>();
							binds.put("data", data);
							binds.put("row", startRow);
							binds.put("col", startCol+i);
							binds.put("value", ltmp.get(i));
							try {
								JScript.eval(getAttributes().get("handler"), binds);
							} catch (ScriptException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
				System.out.println(itemst);
				startRow++;
				try {
					// Rewinds the column keys so the inner loop walks all of them again for the
					// next row-key record.
					rdcol.reset();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}else if(colKeyEnable){//只配置纵向的
			// colKey only: one query per column-key record, all results collected in the items
			// field and written across a single row.
			while(rdcol.hasNext()){
				String func=getAttributes().get("method")==null?"count":getAttributes().get("method");
				String groupC=" group by ";
				String where=" where ";
				String from="select "+func+"(a."+m.group(4)+") tt,";
				Map<String,Object> current=rdcol.next();
				for(String s:colField.split(",")){//动态拼装sql
					groupC+="a."+s+",";
					where+="a."+s+"='"+String.valueOf(current.get(s)).replace("'", "''")+"' and ";
				}
				// Selects every column field except the last, the same fields read back into vs.
				for(int i=0;i<colField.split(",").length-1;i++){//select
					from+="a."+colField.split(",")[i]+",";
				}
				groupC=groupC.substring(0, groupC.length()-1);
				from=from.substring(0, from.length()-1);
				where=where.substring(0, where.length()-4);
				String newSql=from+" from ("+text+") a "+where+groupC;
				// Edits rd's own attribute map in place, then sets it back.
				Map<String,String> atts=rd.getAttributes();
				atts.put("sql", newSql);
				rd.setAttribute(atts);
				Map<String, Object> next = rd.next();
				List<String> vs=new ArrayList<String>();
				for(int i=0;i<colField.split(",").length-1;i++){
					Object o1 = next.get(colField.split(",")[i]);
					if (o1 instanceof Date){
						vs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)o1));
					} else {
						vs.add(String.valueOf(o1));
					}
				}
				Object o1 = next.get("tt");
				if (o1 instanceof Date){
					vs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)o1));
				} else {
					vs.add(String.valueOf(next.get("tt")));
				}
				rebuildItems(items,vs);
			}
			// Flattened once after all column keys, so subtotals cover every key.
			fillItems(items,list);
			System.out.println(items);
			try {
				rdcol.reset();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Values go left to right from startCol on the current row.
			for(int i=0,len=list.size(); i<len;i++){
				CellData cd1=new CellData();cd1.setValue(list.get(i));
				data.set(startRow, startCol+i, cd1);
				if(getAttributes().get("type")!=null){
					String type=getAttributes().get("type");
					String format=getAttributes().get("format");
					if(format!=null&&data!=null){
						Style style =  data.getStyle(startRow, startCol+i);
						if(style==null) {
							style=new Style();
							data.setStyle(startRow, startCol+i, style);
						}
						style.setType(type);style.setFormat(format);
					}
				}
				if(data.getStyle(startRow, startCol+i)!=null){
					data.getStyle(startRow, startCol+i).copyWithoutType(style1);
				}else{
					data.setStyle(startRow, startCol+i, style1);
				}
				if (getHandler() != null){
					getHandler().afterCreate(list.get(i), startRow, startCol+i, data);
				} else if (getAttributes().get("handler") != null && script != null){
					try {
					script.invoke(getAttributes().get("handler"), list.get(i),startRow, startCol+i, data);
					} catch (Exception e) {
						Map<String, Object> binds = new HashMap<String, Object>();
						binds.put("data", data);
						binds.put("row", startRow);
						binds.put("col", startCol+i);
						binds.put("value", list.get(i));
						try {
							JScript.eval(getAttributes().get("handler"), binds);
						} catch (ScriptException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			
		}else if(rowKeyEnable&&rdrow!=null){
			// rowKey only: one query per row-key record, built like the column case but from
			// rowField.
			while(rdrow.hasNext()){
				rdrow.next();
				String func=getAttributes().get("method")==null?"count":getAttributes().get("method");
				Map<String,String> atts=rd.getAttributes();
				String groupC=" group by ";
				String where=" where ";
				String from="select "+func+"(a."+m.group(4)+") tt,";
				for(String s:rowField.split(",")){//动态拼装sql
					groupC+="a."+s+",";
					where+="a."+s+"='"+String.valueOf(rdrow.current().get(s)).replace("'", "''")+"' and ";
				}
				for(int i=0;i<rowField.split(",").length-1;i++){//select
					from+="a."+rowField.split(",")[i]+",";
				}
				groupC=groupC.substring(0, groupC.length()-1);
				from=from.substring(0, from.length()-1);
				where=where.substring(0, where.length()-4);
				String newSql=from+" from ("+text+") a "+where+groupC;
				atts.put("sql", newSql);
				rd.setAttribute(atts);//设置数据源
				Map<String, Object> next = rd.next();
				List<String> vs=new ArrayList<String>();
				for(int i=0;i<rowField.split(",").length-1;i++){
					Object o1 = next.get(rowField.split(",")[i]);
					if (o1 instanceof Date){
						vs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)o1));
					} else {
						vs.add(String.valueOf(o1));
					}
				}
				Object o1 = next.get("tt");
				if (o1 instanceof Date){
					vs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)o1));
				} else {
					vs.add(String.valueOf(next.get("tt")));
				}
				rebuildItems(items,vs);
			}
			fillItems(items,list);
			for(int i=0,len=list.size(); i<len;i++){
				CellData cdata=new CellData();cdata.setValue(list.get(i));
				// Each value goes into startCol on its own row, stacking the results vertically.
				data.set(startRow, startCol, cdata);
				if(getAttributes().get("type")!=null){
					String type=getAttributes().get("type");
					String format=getAttributes().get("format");
					if(format!=null&&data!=null){
						Style style =  data.getStyle(startRow, startCol);
						if(style==null) {
							style=new Style();
							data.setStyle(startRow, startCol, style);
						}
						style.setType(type);style.setFormat(format);
					}
				}
				if(data.getStyle(startRow, startCol)!=null){
					data.getStyle(startRow, startCol).copyWithoutType(style1);
				}else{
					data.setStyle(startRow, startCol, style1);
				}
				if (getHandler() != null){
					getHandler().afterCreate(list.get(i), startRow, startCol, data);
				} else if (getAttributes().get("handler") != null && script != null){
					try {
					script.invoke(getAttributes().get("handler"), list.get(i),startRow, startCol, data);
					} catch (Exception e) {
						Map<String, Object> binds = new HashMap<String, Object>();
						binds.put("data", data);
						binds.put("row", startRow);
						binds.put("col", startCol);
						binds.put("value", list.get(i));
						try {
							JScript.eval(getAttributes().get("handler"), binds);
						} catch (ScriptException e1) {
							e1.printStackTrace();
						}
					}
				}
				startRow++;
			}
		}
		try {
			// Closes the cloned query source after all branches.
			rd.close();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * When the sum attribute parses as true (case-insensitive), each top node gets its subtotal,
	 * and a trailing node titled with the grand total is added if any node exists. Example: one
	 * node "2020" with leaves 5 and 7 flattens to [5, 7, 12.0, 12.0].
	 */
	private void fillItems(List<Item> items, List<String> list) {
		if(Boolean.parseBoolean(getAttributes().get("sum"))){//是否总计
			double sumall=0;
			for(Item item:items){
				double sum=calcItems(item);//计算
				sumall+=sum;
				item.setSum(sum);
			}
			if(items.size()>0){
				Item it=new Item();
				it.setTitle(String.valueOf(sumall));
				items.add(it);
			}
		}
		for(Item item:items){fill(item,list);}
	}

	/**
	 * Depth-first: leaves add their title; inner nodes add their children, then their own sum
	 * after them when sum is on.
	 */
	private void fill(Item item, List<String> list) {
		if(item.getSubs().size()>0){
			for(Item it:item.getSubs()){
				fill(it,list);
			}
			if(Boolean.parseBoolean(getAttributes().get("sum"))){//不忽略总计
				list.add(String.valueOf(item.getSum()));
			}
		}else {
			// Both a null title and the text "null" from String.valueOf(null) become an empty
			// cell.
			list.add(item.getTitle()!=null&&!"null".equals(item.getTitle())?item.getTitle():"");
		}
	}

	/**
	 * Stores the sum on every inner node and returns it. A leaf that does not parse as a number
	 * counts as 0, so non-numeric leaves do not stop the totals.
	 */
	private double calcItems(Item item) {
		if(item.getSubs().size()>0){
			double sum=0;
			for(Item it:item.getSubs()){
				sum+=calcItems(it);
			}
			item.setSum(sum);
			return sum;
		}else {
			try{
				return Double.parseDouble(item.getTitle()!=null&&!"null".equals(item.getTitle())?item.getTitle():"");
			}catch(Exception e){}
		}
		return 0;
	}

	/**
	 * All entries of s except the last form a title path. Each step reuses the first child with an
	 * equal title, or appends a new one. The last entry is always appended as a new leaf and is
	 * never merged. With a one-element s, the value becomes a new top-level leaf, so a single key
	 * field gives one leaf per key combination.
	 */
	private  void rebuildItems(List<Item> items, List<String> s) {
		Item current=null;
		for(int i=0;i<s.size()-1;i++){
			String title=s.get(i);
			if(current==null){
				for(Item item:items){
					// Titles come from String.valueOf, so they are never null and equals is safe
					// here.
					if(item.getTitle().equals(title)){
						current=item;break;
					}
				}
				if(current==null){
					current=new Item();
					current.setTitle(title);
					items.add(current);
				}
			}else{
				List<Item> subs=current.getSubs();
				Item tmp=current;
				for(Item it:subs){
					if(it.getTitle().equals(title)){
						current=it;break;
					}
				}
				if(tmp==current){//未找到
					Item ite=new Item();
					ite.setTitle(title);
					current.addItem(ite);
					current=ite;
				}
			}
		}
		if(current==null){//只有一个
			current=new Item();
			items.add(current);
			current.setTitle(s.get(s.size()-1));
		}else{
			Item t=new Item();
			t.setTitle(s.get(s.size()-1));
			current.addItem(t);
		}
	}
	
	/**
	 * Tree node: title is a group value or a leaf value, sum is filled by calcItems/fillItems, and
	 * subs is empty for leaves.
	 */
	private class Item{//封装
		private String title;
		private double sum;
		private List<Item> subs=new ArrayList<Item>();
		public String getTitle() {
			return this.title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public double getSum() {
			return sum;
		}
		public void setSum(double sum) {
			this.sum = sum;
		}
		public List<Item> getSubs() {
			return subs;
		}
		public void setSubs(List<Item> subs) {
			this.subs = subs;
		}
		public void addItem(Item it) {
			this.subs.add(it);
		}
		@Override
		public String toString() {
			// Prints inner nodes as title(sum)[children] and leaves as title alone.
			return title+(subs.size()>0?"("+sum+")":"")+(subs.size()>0?subs.toString():"");
		}
	}

	/**
	 * Keys have the form "source.fields", where fields may be comma-separated. rdrow and rdcol are
	 * built only while null, so later calls reuse the sources from the first.
	 */
	private  void initDataSource(){
		String rowKey=getAttributes().get("rowKey");
		String colKey=getAttributes().get("colKey");
		// An absent attribute only ever clears its flag; nothing in this class sets it back to
		// true.
		if(rowKey==null)rowKeyEnable=false;
		if(colKey==null)colKeyEnable=false;
		String rowKeys[]=null;
		String colKeys[]=null;
		if(rowKeyEnable){
			// Only the first two dot-separated parts are used: [0] names the source and [1] the
			// field list.
			rowKeys=rowKey.split("\\.");
			rowField=rowKeys[1];
		}
		if(colKeyEnable){
			colKeys=colKey.split("\\.");
			colField=colKeys[1];
		}
		if(rdrow==null&&rowKeyEnable){
			//初始化为传入的数据源，方便作为值内查询标
			ReportDataSource rdr = dsManager.getDataSource(rowKeys[0]+"_group_"+rowKeys[1]);
			// Prefers a source registered as "<source>_group_<fields>", then the plain one; one of
			// them must exist or the getEmpty call below fails.
			if (rdr == null) rdr = dsManager.getDataSource(rowKeys[0]);
			//生成行Key的数据源
			ReportDataSource rd = rdr.getEmpty();
			// The new row source takes the found source's context, queries and a copy of its
			// attributes, with variable parsing turned off.
			rd.setParseQuery(false);//不解析变量
			rd.setContext(rdr.getContext());//设置环境内容
			rd.setQuerys(rdr.getQuerys());
			Map<String,String> att=new HashMap<String,String>();
			for(Map.Entry<String, String> entry:rdr.getAttributes().entrySet())att.put(entry.getKey(),entry.getValue());
			rd.setAttribute(att);//设置数据源
			rdrow=rd;//指向新数据源
		}
		if(rdcol==null&&colKeyEnable){
			//初始化为传入的数据源，方便作为变量内查询
			ReportDataSource rdc = dsManager.getDataSource(colKeys[0]+"_group_"+colKeys[1]);
			// With no prepared grouping source, builds one listing each distinct field combination
			// in order. Example: "orders.year,month" gives "select a.year,a.month from (...) a
			// group by a.year,a.month order by a.year,a.month".
			if (rdc == null) {
				ReportDataSource copyDs = dsManager.getDataSource(colKeys[0]).getEmpty();
				Map<String,String> atts=dsManager.getDataSource(colKeys[0]).getAttributes();
				String from="";
				String group=" group by ";
				String order=" order by ";
				for(String s:colKeys[1].split(",")){
					from+="a."+s+",";group+="a."+s+",";order+="a."+s+",";
				}
				from=from.substring(0, from.length()-1);
				group=group.substring(0,group.length()-1);
				order=order.substring(0,order.length()-1);
				String newSql="select "+from+" from ("+dsManager.getDataSource(colKeys[0]).getAttributes().get("sql")+") a "+group+order;
				atts.put("sql", newSql);
				copyDs.setQuerys(dsManager.getDataSource(colKeys[0]).getQuerys());
				copyDs.setAttribute(atts);
				// Registered under the grouping name, so later cells with the same colKey find it
				// instead of rebuilding it.
				dsManager.addDataSource(colKeys[0]+"_group_"+colKeys[1], copyDs);
				rdc = copyDs;
			}
			// A per-cell clone, so iterating and resetting it does not move the registered source.
			rdcol = rdc.clone(context);//生成列Key的数据源
		}
	}
	
	
}
