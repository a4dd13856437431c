/*
 * Initialises cells with one thread per data source. Each thread steps its source row by row, and
 * for every row each cell of that source writes into the shared report data while holding a lock
 * on data. The method waits on a latch with one count per source.
 */
package cn.veldetro.report.engine;

import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.model.Cell;
import cn.veldetro.report.model.Report;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * 线程引擎<br>
 * 每个数据源使用一个线程进行解析.
 */
public class ThreadInitEngine extends InitEngine {
	@Override
	protected void initData(final Map<ReportDataSource, List<Cell>> cells,
			final ReportData data,final List<MergeData> mdata,final Report report) {
		int size = cells.keySet().size();
		// Iterates over a copy of the keys because each thread removes its own entry from cells
		// when it finishes.
		Set<ReportDataSource> keys = new HashSet<ReportDataSource>(cells.keySet());
		final CountDownLatch latch = new CountDownLatch(size);
		for (final ReportDataSource key : keys) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					do {
						if (key != null) {
							if (!key.hasNext()) {
								latch.countDown();
								synchronized (data) {
									cells.remove(key);
								}
								try {
									key.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							}
							key.next();
						}
						// 各线程轮流写入data
						synchronized (data) {
							// The lock on data also guards cells, which other threads modify
							// through remove.
							for (Cell ce : cells.get(key)) {
								ce.initData(data, mdata, report.getStyleMar());
							}
						}
						// 考虑到key可能为空
					} while (key != null);
					// Reached only for a null key: its cells run once, and then the entry is
					// removed.
					synchronized (data) {
						cells.remove(null);
					}
					latch.countDown();
				}
			});
			// 出错的线程也要计数并关闭数据源，否则一直等待
			thread.setUncaughtExceptionHandler((t, e) -> {
				e.printStackTrace();
				latch.countDown();
				try {
					if (key != null) key.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			});
			thread.start();
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
