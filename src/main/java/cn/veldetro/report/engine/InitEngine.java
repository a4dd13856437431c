/*
 * Base for cell-filling engines: execute runs the subclass's initData and then counts down a latch
 * shared by the engines, so a waiting caller learns when they are done.
 */
package cn.veldetro.report.engine;

import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.model.Cell;
import cn.veldetro.report.model.Report;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 初始化引擎<br>
 * 默认引擎为DefaultInitEngine
 */
public abstract class InitEngine {

	private CountDownLatch latch;

	/**
	 * 得到执行的闭锁
	 */
	public CountDownLatch getLatch() {
		return latch;
	}

	/**
	 * 设置多个该类执行的闭锁器
	 */
	public void setLatch(CountDownLatch latch) {
		this.latch = latch;
	}

	/**
	 * 实际初始化过程，填充数据过程.
	 */
	protected abstract void initData(Map<ReportDataSource, List<Cell>> cells,
			final ReportData data, final List<MergeData> mdata,final Report report);

	/**
	 * 默认从流程控制类里调用这个execute方法.
	 * 线程任务执行的内嵌方法
	 */
	public void execute(Map<ReportDataSource, List<Cell>> cells,
			ReportData data, List<MergeData> mdata,Report report) {
		try {
			initData(cells, data, mdata,report);
		} finally {
			// This sits in finally so the latch drops even when initData throws; setLatch must be
			// called first, since latch starts out null.
			this.latch.countDown();
		}
	}
}
