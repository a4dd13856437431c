/*
 * Abstract base whose subclasses resolve values by key from the context and data source manager.
 */
package cn.veldetro.report;

public abstract class Parameter {
	

	
	public Parameter(DataSourceManager dsManager, Context context){
		this.context = context;
		this.dsManager = dsManager;
	}
	
	protected Context context;
	protected DataSourceManager dsManager;

	public abstract Object getValue(String key);

}
