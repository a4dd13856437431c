/*
 * Checks that ThreadInitEngine fills a report's data the same way DefaultInitEngine does, and that
 * a failing cell ends only its own source. The fill helper parses a report, groups the inner cells
 * of its body by data source with Exporter.classifyCells and unwraps them to plain cells. It then
 * runs one engine into a fresh ReportData and turns every row into text, so two runs can be
 * compared as strings.
 */
package cn.veldetro.report.engine;

import static org.junit.Assert.assertEquals;

import cn.veldetro.report.MergeData;
import cn.veldetro.report.ReportData;
import cn.veldetro.report.ReportDataSource;
import cn.veldetro.report.Reports;
import cn.veldetro.report.export.Exporter;
import cn.veldetro.report.model.Cell;
import cn.veldetro.report.model.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ThreadInitEngineTest {

	/** Fills the report's data with one engine, as EngineManager runs it. */
	private static String fill(InitEngine engine) {
		return fill(engine, "reports/threads.xml");
	}

	private static String fill(InitEngine engine, String path) {
		Report report = Reports.parse(path);
		Map<ReportDataSource, List<Cell>> cells = new HashMap<ReportDataSource, List<Cell>>();
		for (Map.Entry<ReportDataSource, List<Exporter.InnerCell>> entry : Exporter.classifyCells(report.getBody()).entrySet()) {
			List<Cell> list = new ArrayList<Cell>();
			for (Exporter.InnerCell c : entry.getValue()) {
				list.add(c.getCell());
			}
			cells.put(entry.getKey(), list);
		}
		ReportData data = new ReportData();
		// The latch is set before execute; each fill makes a new one with a count of one.
		engine.setLatch(new CountDownLatch(1));
		engine.execute(cells, data, new ArrayList<MergeData>(), report);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < data.getRows(); i++) {
			rows.append(data.getRowData(i)).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void fillsAsTheDefaultEngineDoes() {
		String expected = fill(new DefaultInitEngine());
		// The threaded fill runs five times, since a threaded run could order rows differently on
		// one run and not on another.
		for (int i = 0; i < 5; i++) {
			assertEquals(expected, fill(new ThreadInitEngine()));
		}
	}

	@Test(timeout = 20000)
	public void aCellThatFailsEndsOnlyItsSource() {
		// Three rows still fill although one cell fails; the timeout fails the test if the engine
		// never finishes.
		assertEquals("[0]\n[1]\n[2]\n", fill(new ThreadInitEngine(), "reports/broken.xml"));
	}
}
