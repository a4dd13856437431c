/*
 * Checks that Report.export picks its exporter from the out type: with "html" set, the written
 * file opens with the list report's div and holds its title cell.
 */
package cn.veldetro.report.model;

import static org.junit.Assert.assertTrue;

import cn.veldetro.report.Reports;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ReportTest {

	@Test
	public void exportsWithTheExporterThatOutTypeNames() throws Exception {
		Report report = Reports.parse("reports/list.xml");
		report.setOutType("html");
		File file = File.createTempFile("report", ".html");
		file.deleteOnExit();
		report.export(file.getPath());
		String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(html, html.startsWith("<div id='list'>") && html.contains(">Fruit&nbsp;sales</td>"));
	}
}
