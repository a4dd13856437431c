/*
 * Fills cells by moving every data source forward one row per pass and having its cells initialize
 * from that row; a source leaves the map once it has no more rows.
 */
package cn.veldetro.report.engine;

import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.model.Cell;
import cn.veldetro.report.model.Report;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultInitEngine extends InitEngine {

	@Override
	protected void initData(final Map<ReportDataSource, List<Cell>> cells, final ReportData data,
			final List<MergeData> mdata,final Report report) {
		int size = cells.keySet().size();
		Set<ReportDataSource> keys = cells.keySet();
		// 每个数据源读取完毕后将size减1，全部读取完毕后跳出while循环
		while (size > 0) {
			for (ReportDataSource key : keys) {
				if (key != null) {
					if (!key.hasNext()) {
						size--;
						cells.remove(key);
						// Breaking right after the remove restarts the pass over the key set view,
						// which the removal has just changed.
						break;
					}
					key.next();
				}
				List<Cell> l = cells.get(key);
				for (Cell ce : l) {
					ce.initData(data, mdata, report.getStyleMar());
				}
				// 考虑到key可能为空
				if (key == null) {
					// Cells under a null key are filled only once, then dropped.
					cells.remove(null);
					size--;
					break;
				}
			}
		}
	}

}
