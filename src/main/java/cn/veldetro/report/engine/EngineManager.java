/*
 * Splits a report's data sources across a set of init engines and runs each engine on its own
 * thread. The engine list is built by reflection from the engines element of a class-path
 * datasource.xml, on a background thread. If that fails or yields nothing, a single
 * DefaultInitEngine is used. Sources are dealt round-robin into one map per engine. Each engine
 * gets its map and a shared latch, and initReportData blocks on that latch.
 */
package cn.veldetro.report.engine;

import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.model.Cell;
import cn.veldetro.report.model.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 引擎管理器<br>
 * 负责初始化所有引擎<br>
 * 引擎从datasource.xml的engines节点中读取并通过反射实例化.<br>
 *
 */
public class EngineManager {
	/**
	 * 未来模式内部类 用于创建需要回掉的调用
	 */
	private class FutureCallable implements Callable<List<InitEngine>> {
		/**
		 * Each child of engines must carry a class attribute naming an InitEngine that has a
		 * no-argument constructor.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public List<InitEngine> call() throws Exception {
			List<InitEngine> list = new ArrayList<>();
			String path = "cn/veldetro/report/ds/datasource.xml";
			SAXReader reader = new SAXReader();
			Document doc = reader.read(EngineManager.class.getClassLoader()
					.getResourceAsStream(path));
			Element root = doc.getRootElement();
			Element engines = root.element("engines");
			List<Element> es = engines.elements();
			Iterator<Element> iter = es.iterator();
			while (iter.hasNext()) {
				Element e = iter.next();
				Class<?> c = Class.forName(e.attributeValue("class"));
				list.add((InitEngine) c.newInstance());
			}
			return list;
		}
	}

	private List<InitEngine> engines = new ArrayList<>();

	public void addEngine(InitEngine engine) {
		this.engines.add(engine);
	}

	public InitEngine removeEngine(int index){
		return this.engines.remove(index);
	}
	/**
	 * 多线程进行单元格解析
	 * 将单元格数组分割为多个数组
	 * 线程的进行
	 */
	@SuppressWarnings("unchecked")
	public void initReportData(Map<ReportDataSource, List<Cell>> cells,
			final ReportData data, final List<MergeData> mdata,final Report report) {
		// 采取Future模式来初始化
		FutureCallable call = new FutureCallable();
		FutureTask<List<InitEngine>> future = new FutureTask<>(call);
		new Thread(future).start();
		// 得到单元格容器关键
		Iterator<ReportDataSource> iter = cells.keySet().iterator();
		List<Map<ReportDataSource, List<Cell>>> subCells = new ArrayList<>();// 划分的单元格关系
		try {
			// This assignment replaces any engines added through addEngine, and any load or
			// reflection failure falls back to one DefaultInitEngine.
			this.engines = future.get();
		} catch (Exception e1) {
			this.engines = new ArrayList<>();
			this.engines.add(new DefaultInitEngine());
		}
		if (engines == null || engines.isEmpty()) {
			this.engines = new ArrayList<>();
			this.engines.add(new DefaultInitEngine());
		}
		// 划分空间
		final CountDownLatch latch = new CountDownLatch(engines.size());
		for (int i = 0; i < engines.size(); i++) {
			subCells.add(new HashMap<>());
		}
		// 划分单元格
		out: while (iter.hasNext()) {
			for (Map<ReportDataSource, List<Cell>> map : subCells) {
				if (iter.hasNext()) {
					ReportDataSource rds = iter.next();
					map.put(rds, cells.get(rds));
				} else {
					break out;
				}
			}
		}
		for (int i = 0; i < engines.size(); i++) {
			final InitEngine engine = engines.get(i);
			// The latch holds one count per engine, so await returns once those counts reach zero.
			engine.setLatch(latch);
			final Map<ReportDataSource, List<Cell>> sub = subCells.get(i);
			new Thread(new Runnable() {

				@Override
				public void run() {
					engine.execute(sub, data, mdata,report);
				}
			}).start();
		}
		try {
			// Interruption is printed and swallowed, so the method can return before the engines
			// finish.
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
