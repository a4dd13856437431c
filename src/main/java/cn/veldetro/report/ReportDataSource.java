/*
 * Base for report data sources: subclasses supply row iteration, lookup, reset and querying, while
 * this class holds the attribute map, the dom4j element and its children, the optional Querys and
 * the Context. Setting the attributes checks them against the names returned by checkValue and
 * calls the subclass init only when every name has a value, so init always sees a complete
 * attribute map. parse expands $name{arg} tokens in text through parameter classes registered in
 * ConfigUtil.
 */
package cn.veldetro.report;

import cn.veldetro.report.exception.DSParaException;
import cn.veldetro.report.model.Element;
import cn.veldetro.report.query.Query;
import cn.veldetro.utils.ConfigUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ReportDataSource extends Element{
	
	public ReportDataSource(Context context) {
		this.context = context;
	}
	/**
	 * Names of attributes that must be non-null before init may run; returning null skips both the
	 * check and init.
	 */
	public abstract String[] checkValue();
	
	public abstract Object getValue(int fromRow,String field);
	
	public abstract boolean hasNext();
	
	public abstract Map<String,Object> next();
	
	public abstract Map<String,Object> current();
	
	public abstract boolean getCaseSensitive();
	
	public abstract int getCount();
	
	public abstract  void close() throws Exception;
	
	public abstract boolean reset() throws Throwable;
	
	public abstract boolean reset(boolean force)  throws Throwable;
	
	public abstract boolean reset(List<Query> queries)  throws Throwable;
	
	public abstract Map<Object, Object>  query(String queryStr,String keyCol,String valueCol,String dateFormat);
	
	public abstract Map<String,String> querySingle(String queryStr);
	
	protected boolean parseQuery = true;
	
	protected Map<String,String> para = new HashMap<String,String>();
	
	protected Querys querys;
	
	protected Context context;
	
	/**
	 * Builds a fresh subclass instance through getInstance, copies the attribute entries into a
	 * new map and shares the same element and children. setAttribute comes last so that the init
	 * it triggers already sees the text, element and children.
	 */
	public ReportDataSource clone(Context context){
		ReportDataSource rd = getInstance(context);
		rd.setText(this.getText());
		Map<String, String> att = new HashMap<String, String>();
		for(Map.Entry<String, String> entry:this.getAttributes().entrySet()){
			att.put(entry.getKey(), entry.getValue());
		}
		rd.setChildren(this.getChildren());
		rd.setElement(this.getElement());
		rd.setAttribute(att);
		return rd;
	}
	
	public abstract ReportDataSource getInstance(Context context);
	
	public ReportDataSource clone(Context c,boolean includeQuerys){
		return clone(c);
	}
	
	public ReportDataSource clone(){
		return clone(new Context());
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	public Context getContext(){
		return this.context;
	}

	@Override
	public void setAttribute(Map<String,String> para) {
		this.para = para;
		String[] atts = this.checkValue();
		if(atts==null){
			return;
		}
		List<String> notin = new ArrayList<String>();
		boolean has = true;
		for(String s:atts){
			if(this.para.get(s)==null){
				has = false;
				notin.add(s);
			}
		}
		// Example: with url and sql missing, the builder holds ",url,sql", and substring(1) trims
		// it to "url,sql".
		if(!has){
			StringBuilder sb = new StringBuilder();
			for(String s : notin){
				sb.append(new StringBuilder(",").append(s));
			}
			throw new DSParaException(sb.toString().substring(1));
		}else{
			this.init();
		}
	}
	
	protected abstract void init();
	
	@Override
	public void addAttribute(String para, String value) {
		this.para.put(para, value);
	}

	@Override
	public Map<String, String> getAttributes() {
		return para;
	}
	
	public Querys getQuerys(){
		return this.querys;
	}
	
	public void setQuerys(Querys querys){
		this.querys = querys;
	}
	
	/**
	 * Re-runs validation and init on the current attribute map.
	 */
	public void refresh(){
		setAttribute(getAttributes());
	}
	
	public abstract ReportDataSource getEmpty();
	
	public boolean isParseQuery() {
		return parseQuery;
	}

	public void setParseQuery(boolean parseQuery) {
		this.parseQuery = parseQuery;
	}

	/**
	 * The dom4j element this source was parsed from; children holds its direct child elements.
	 */
	protected org.dom4j.Element self;

	protected List<org.dom4j.Element> children;

	@Override
	public org.dom4j.Element getElement() {
		return this.self;
	}

	@Override
	public void setElement(org.dom4j.Element e) {
		this.self = e;
	}

	@Override
	public List<org.dom4j.Element> getChildren() {
		return this.children;
	}

	@Override
	public void setChildren(List<org.dom4j.Element> l) {
		this.children = l;
	}


	protected String parse(String value){
		// Group 2 is the parameter name, which cannot contain an uppercase C or a brace, and group
		// 3 is the argument up to the first closing brace, so "$req{id}" calls getValue("id") on
		// the class mapped to "req".
		Pattern pattern = Pattern.compile("(\\$([^C\\{]+)\\{([^\\}]+)\\})");
		Matcher m = pattern.matcher(value);
		// The matcher keeps scanning the original text while replacements go into value, and
		// String.replace swaps every copy of a token at once.
		while(m.find()){
			Class<?> c = ConfigUtil.getParaMapping().get(m.group(2));
			Parameter p = null;
			try {
				Constructor<?> cons = c.getConstructor(DataSourceManager.class,Context.class);
				p = (Parameter) cons.newInstance(null,context);
			} catch (Exception e) {
				// A name with no mapping, or a class with no (DataSourceManager, Context)
				// constructor, ends up here, and its token stays in the text unchanged.
				e.printStackTrace();
			}
			if(p!=null){
				value = value.replace(m.group(1), String.valueOf(p.getValue(m.group(3))));
			}
		}
		return value;
	}
}
