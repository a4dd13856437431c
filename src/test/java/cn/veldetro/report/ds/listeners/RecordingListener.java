package cn.veldetro.report.ds.listeners;

import cn.veldetro.report.ReportData;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell's handler class: records its calls; the cell makes a new one for each call.
 */
public class RecordingListener implements ReportCellListener {
	/**
	 * Static, because the cell makes a new listener for each call. Tests must clear it.
	 */
	public static final List<String> calls = new ArrayList<String>();

	public void beforeCreate(Object cell, int row, int col, ReportData data) {
		calls.add("before " + cell + " " + row + "," + col);
	}

	public void afterCreate(Object cell, int row, int col, ReportData data) {
		// Reads the data after the write, so it shows the value stored at row,col.
		calls.add("after " + data.get(row, col) + " " + row + "," + col);
	}
}
