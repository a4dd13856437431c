/*
 * Keeps report data sources in a map by key: adding under an existing key replaces the earlier
 * entry, and an unknown key returns null.
 */
package cn.veldetro.report;

import java.util.HashMap;
import java.util.Map;

public class DataSourceManager {
	
	private Map<String,ReportDataSource> dataSources = new HashMap<String, ReportDataSource>();
	
	public void addDataSource(String key,ReportDataSource ds){
		dataSources.put(key, ds);
	}
	
	public ReportDataSource getDataSource(String key){
		return dataSources.get(key);
	}
	
	public Map<String, ReportDataSource> getDs(){
		return this.dataSources;
	}
}
