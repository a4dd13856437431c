/*
 * Checks that HtmlExport turns parsed report definitions and report groups into HTML, both as a
 * file and as a stream. Each test parses reports from the classpath, exports them, and matches the
 * markup with regular expressions. The (?s) flag lets "." cross line breaks, so one pattern can
 * span the whole document.
 */
package cn.veldetro.report.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.veldetro.report.Context;
import cn.veldetro.report.Reports;
import cn.veldetro.report.ds.impl.FruitListSource;
import cn.veldetro.report.model.Report;
import cn.veldetro.report.model.ReportGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlExportTest {

	/**
	 * The rule gives each test a fresh folder that is deleted afterwards, so fixed file names such
	 * as report.html cannot clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listReportBecomesTable() throws Exception {
		File file = tmp.newFile("report.html");
		new HtmlExport(Reports.parse("reports/list.xml")).export(file.getPath());
		String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// The title cell spans all three columns, and its space is written as &nbsp;.
		assertTrue(html, html.matches("(?s).*<td  colspan=\"3\"[^>]*>Fruit&nbsp;sales</td></tr>.*"));
		// In the Pears row the region cell holds a dash and the amount has two decimals.
		assertTrue(html, html.matches("(?s).*>Pears</td><td [^>]*>-</td><td [^>]*>7.50</td></tr>.*"));
		// the formula total is computed from the table's formatted cells
		assertTrue(html, html.matches("(?s).*>1,210.75</td></tr>\\s*</tbody>.*"));

		// the sources are closed once the table is filled
		Report report = Reports.parse("reports/extensions.xml");
		// The stream is closed without being read: filling the table in getInputStream is enough
		// to close the sources.
		new HtmlExport(report).getInputStream().close();
		// The source registered under id "a" is a FruitListSource, whose public closed flag
		// records the close.
		assertTrue(((FruitListSource) report.getDsManager().getDataSource("a")).closed);

		// a path that cannot be written is an error
		try {
			// The target path puts a name under an existing regular file, so it cannot be written.
			// fail() throws an AssertionError, which is not a RuntimeException, so the test fails
			// if export returns normally.
			new HtmlExport(Reports.parse("reports/list.xml")).export(file.getPath() + "/report.html");
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void groupShowsEveryReportInOrder() throws Exception {
		ReportGroup group = new ReportGroup(new Context());
		group.addReport(Reports.parse("reports/list.xml"));
		group.addReport(Reports.parse("reports/rules.xml"));
		String stream = new String(new HtmlExport(group).getInputStream().readAllBytes(), "UTF-8");
		// Each report is wrapped in a div named by its id, and the list div must come before the
		// rules div.
		assertTrue(stream, stream.matches("(?s)<div id='list'>.*>Fruit&nbsp;sales<.*<div id='rules'>.*>12&nbsp;kg<.*"));
		// a number formula that the table cannot compute is shown as written
		assertTrue(stream, stream.contains(">max(D2:D4)</td>"));

		// The group is rebuilt from freshly parsed reports, so the file export does not reuse the
		// reports already exported to the stream.
		group = new ReportGroup(new Context());
		group.addReport(Reports.parse("reports/list.xml"));
		group.addReport(Reports.parse("reports/rules.xml"));
		File file = tmp.newFile("group.html");
		new HtmlExport(group).export(file.getPath());
		// The file must match the stream byte for byte.
		assertEquals(stream, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void percentWidthIsAShareOfThePage() throws Exception {
		String html = new String(new HtmlExport(Reports.parse("reports/print.xml")).getInputStream().readAllBytes(), "UTF-8");
		// half of A4's 210 mm, 2.8 px a mm
		assertTrue(html, html.contains("width:294.0px;"));
	}
}
