package cn.veldetro.report;

import java.util.HashMap;
import java.util.Map;

public class DataSourceManager {
	
	private Map<String,ReportDataSource> dsManager = new HashMap<String, ReportDataSource>();
	
	public void addDataSource(String key,ReportDataSource ds){
		dsManager.put(key, ds);
	}
	
	public ReportDataSource getDataSource(String key){
		return dsManager.get(key);
	}
	
	public Map<String, ReportDataSource> getDs(){
		return this.dsManager;
	}
}
