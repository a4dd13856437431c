/*
 * Contract for transforming a list of chart data objects.
 */
package cn.veldetro.report.chart;

import java.util.List;

public interface IChartDataFilter {
	public List<Object> filter(List<Object> os);
}
