/*
 * Keeps a titled, ordered list of reports, gives each report added through addReport the group's
 * context, and closes every held report when the group closes.
 */
package cn.veldetro.report.model;

import cn.veldetro.report.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表组
 *
 */
public class ReportGroup{
	private List<Report> reports = new ArrayList<Report>();
	private String title;
	private Context context;
	
	public ReportGroup(Context context){
		this.context = context;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * The report is stored before it receives this group's context.
	 */
	public void addReport(Report report){
		reports.add(report);
		report.setContext(context);
	}
	
	public Report removeReport(int index){
		return reports.remove(index);
	}
	
	public boolean removeReport(Report r){
		return reports.remove(r);
	}
	
	/**
	 * Returns the live list, so reports added through it skip the context assignment.
	 */
	public List<Report> getReports() {
		return reports;
	}
	
	public void close(){
		for(Report report : reports){
			report.close();
		}
	}
}
