/*
 * Acts as a chart data filter for tests: it parses the text of each value as a double and returns
 * a new list holding twice each value, leaving the input list unchanged.
 */
package cn.veldetro.report.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell's chartFilter: doubles each value.
 */
public class TwiceFilter implements IChartDataFilter {

	public List<Object> filter(List<Object> os) {
		List<Object> twice = new ArrayList<Object>();
		for (Object o : os) {
			// String.valueOf lets numbers and numeric strings parse alike; for example, 3 and
			// "7.5" become 6.0 and 15.0.
			twice.add(2 * Double.parseDouble(String.valueOf(o)));
		}
		return twice;
	}
}
